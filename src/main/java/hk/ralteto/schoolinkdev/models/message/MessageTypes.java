/*
 * Keeps the server's message types locally, replacing them all on each sync, and lets Messages
 * find which types belong to a user type.
 */
package hk.ralteto.schoolinkdev.models.message;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;

/**
 * A message type; userTypes is the comma list of user types that receive it.
 */
@Table(name = "MessageTypes")
public class MessageTypes extends Model {
    @Column(name = "messageTypeID")
    public int messageTypeID;
    @Column(name = "userTypes")
    String userTypes;

    static List<MessageTypes> getAllTypes() {
        return new Select().from(MessageTypes.class).execute();
    }

    public static void handleJsonArray(JsonArray array) {
        // Deleting first removes types the server dropped; each element is then mapped by
        // APIHttpClient.parseObject and saved as a new row.
        new Delete().from(MessageTypes.class).execute();
        for (int i = 0; i < array.size(); i++)
            APIHttpClient.parseObject(array.get(i).getAsJsonObject(), MessageTypes.class).save();
    }

    boolean isForUserType(String userType) {
        // Commas on both sides avoid partial matches: userTypes "1,3" matches "3" but not "13".
        return ("," + userTypes + ",").contains("," + userType + ",");
    }
}
