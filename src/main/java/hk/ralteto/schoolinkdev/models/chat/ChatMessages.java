/*
 * Stores chat messages locally and serves them per group in messageID order. Incoming messages go
 * through createOrUpdateMessage, which upserts by messageID, and markGroupRead clears the unread
 * state of a whole group. The sender's name is looked up in ChatUsers on every call.
 */
package hk.ralteto.schoolinkdev.models.chat;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.io.Serializable;
import java.util.List;

/**
 * A chat message (the keys of a chat push: messageID, groupID, userID, content, lastUpdateTime).
 * Read state is kept here only: the sender's own messages start read, others
 * unread until their conversation is shown.
 */
@Table(name = "ChatMessages")
public class ChatMessages extends Model implements Serializable {

    @Column(name = "messageID")
    public int messageID;

    @Column(name = "groupID")
    public int groupID;

    @Column(name = "userID")
    public int userID;

    @Column(name = "content")
    public String content;

    // yyyy-MM-dd HH:mm:ss
    @Column(name = "lastUpdateTime")
    public String lastUpdateTime;

    @Column(name = "isRead")
    public boolean isRead;

    public static ChatMessages findMessage(int messageID) {
        // Returns null when no stored row has this messageID.
        return new Select().from(ChatMessages.class).where("messageID = ?", messageID).executeSingle();
    }

    public static List<ChatMessages> getGroupMessages(int groupID) {
        // Here, messageID order stands for the order the messages were sent; lastUpdateTime is not
        // used for sorting.
        return new Select().from(ChatMessages.class).where("groupID = ?", groupID).orderBy("messageID").execute();
    }

    /**
     * The sender's name among the chat users, or "" when unknown.
     */
    public String getSenderName() {
        ChatUsers sender = ChatUsers.findUser(userID);
        return sender == null ? "" : sender.name;
    }

    public static ChatMessages createOrUpdateMessage(AppUser user, JsonObject json) {
        // Read state is set only when the row is first created; updating an existing message keeps
        // the isRead value it already had.
        ChatMessages chatMessage = findMessage(json.get("messageID").getAsInt());
        if (chatMessage == null) {
            chatMessage = new ChatMessages();
            chatMessage.messageID = json.get("messageID").getAsInt();
            chatMessage.isRead = json.get("userID").getAsInt() == user.userID;
        }
        // All other fields are overwritten on every call, so a later copy of the same messageID
        // replaces its group, sender, content and time.
        chatMessage.groupID = json.get("groupID").getAsInt();
        chatMessage.userID = json.get("userID").getAsInt();
        chatMessage.content = APIHelper.asString(json.get("content"));
        chatMessage.lastUpdateTime = APIHelper.asString(json.get("lastUpdateTime"));
        chatMessage.save();
        return chatMessage;
    }

    public static void markGroupRead(int groupID) {
        // Each unread row is saved on its own, one write per message; rows that are already read
        // are not touched.
        List<ChatMessages> unread = new Select().from(ChatMessages.class).where("groupID = ? AND isRead = ?", groupID, 0).execute();
        for (ChatMessages chatMessage : unread) {
            chatMessage.isRead = true;
            chatMessage.save();
        }
    }
}
