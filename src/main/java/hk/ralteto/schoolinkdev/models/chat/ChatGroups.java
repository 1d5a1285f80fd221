/*
 * Keeps the local copy of the user's chat groups and answers group-level questions from the stored
 * ChatMessages rows. A sync clears the table and then saves every group in the server's array, and
 * single groups can also be upserted by groupID. Membership is checked against the comma list as
 * text, without parsing it into numbers.
 */
package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.List;

/**
 * A chat group of the signed-in user. Its last message and unread count come from the stored
 * ChatMessages.
 */
@Table(name = "ChatGroups")
public class ChatGroups extends Model implements Serializable {

    @Column(name = "groupID")
    public int groupID;

    @Column(name = "name")
    public String name;

    // Comma list of the members' user IDs
    @Column(name = "memberIDs")
    public String memberIDs;

    public static ChatGroups getGroup(int groupID) {
        return new Select().from(ChatGroups.class).where("groupID = ?", groupID).executeSingle();
    }

    public static List<ChatGroups> getAllGroups() {
        return new Select().from(ChatGroups.class).orderBy("name").execute();
    }

    /**
     * Replaces the stored groups with the server's list.
     */
    public static void handleJsonArray(JsonArray array) {
        // Clearing the table first drops groups the server no longer sends. Because of this, each
        // createOrUpdateGroup call below finds no row and inserts one, unless the array repeats a
        // groupID.
        new Delete().from(ChatGroups.class).execute();
        for (int i = 0; i < array.size(); i++) {
            createOrUpdateGroup(array.get(i).getAsJsonObject());
        }
    }

    public static ChatGroups createOrUpdateGroup(JsonObject json) {
        ChatGroups group = getGroup(json.get("groupID").getAsInt());
        if (group == null) {
            group = new ChatGroups();
            group.groupID = json.get("groupID").getAsInt();
        }
        group.name = json.get("name").getAsString();
        group.memberIDs = json.get("memberIDs").getAsString();
        group.save();
        return group;
    }

    public ChatMessages getLastMessage() {
        // The message with the highest messageID counts as the last; this returns null when the
        // group has no messages.
        return new Select().from(ChatMessages.class).where("groupID = ?", groupID).orderBy("messageID DESC").executeSingle();
    }

    public int getUnreadCount() {
        // isRead is compared with 0 to pick unread rows, and all of those rows are loaded just to
        // count them.
        return new Select().from(ChatMessages.class).where("groupID = ? AND isRead = ?", groupID, 0).execute().size();
    }

    public boolean hasMember(int userID) {
        // Wrapping both sides in commas stops partial matches. With memberIDs "12,5", userID 2
        // looks for ",2," in ",12,5," and fails, while userID 5 matches.
        return ("," + memberIDs + ",").contains("," + userID + ",");
    }
}
