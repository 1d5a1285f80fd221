/*
 * Holds the list of users available for chat. The list is rebuilt in full from each server array
 * and read back ordered by name.
 */
package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * A user the signed-in user may chat with; admins may always create groups.
 */
@Table(name = "ChatUsers")
public class ChatUsers extends Model {

    @Column(name = "userID")
    public int userID;

    @Column(name = "name")
    public String name;

    @Column(name = "isAdmin")
    public boolean isAdmin;

    public static ChatUsers findUser(int userID) {
        return new Select().from(ChatUsers.class).where("userID = ?", userID).executeSingle();
    }

    public static List<ChatUsers> getAllUsers() {
        return new Select().from(ChatUsers.class).orderBy("name").execute();
    }

    /**
     * Replaces the stored users with the server's list.
     */
    public static void handleJsonArray(JsonArray array) {
        // Wiping the table first makes users missing from the new array disappear. Rows are only
        // inserted, never updated, so a userID repeated in the array gives two rows.
        new Delete().from(ChatUsers.class).execute();
        for (int i = 0; i < array.size(); i++) {
            JsonObject json = array.get(i).getAsJsonObject();
            ChatUsers user = new ChatUsers();
            user.userID = json.get("userID").getAsInt();
            user.name = json.get("name").getAsString();
            // Every element must carry userID, name and isAdmin; nothing here supplies defaults.
            user.isAdmin = json.get("isAdmin").getAsBoolean();
            user.save();
        }
    }

    @Override
    public String toString() {
        // Lets a list of users show their names directly.
        return name;
    }
}
