/*
 * Stores each user's copy of the server's messages and keeps it in step with the server.
 * handleMultipleMessages stores every received message, replacing any earlier row with the same
 * messageID and userID, and getLastUpdateTime gives the newest stored update time.
 * removeNonExistingMessages then drops messages whose type is no longer meant for the user's type.
 * Dates stay as text and are parsed only when the expiry date is formatted or checked.
 */
package hk.ralteto.schoolinkdev.models.message;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One user's copy of a message (the server's message JSON; attachments kept as JSON text). Dates are
 * "yyyy-MM-dd HH:mm:ss"; an empty expiryDate never expires.
 */
@Table(name = "Messages")
public class Messages extends Model {
    @Column(name = "messageID")
    public int messageID;
    @Column(name = "userID")
    public int userID;
    @Column(name = "messageTypeID")
    public int messageTypeID;
    @Column(name = "statusID")
    public int statusID;
    @Column(name = "messageTitle")
    public String messageTitle;
    @Column(name = "messageContent")
    public String messageContent;
    @Column(name = "sendDate")
    public String sendDate;
    @Column(name = "expiryDate")
    public String expiryDate;
    @Column(name = "attachments")
    public String attachments;
    @Column(name = "isRead")
    public boolean isRead;
    @Column(name = "isFlexibleReply")
    public boolean isFlexibleReply;
    @Column(name = "isSimpleReply")
    public boolean isSimpleReply;
    @Column(name = "questionCount")
    int questionCount;
    @Column(name = "modifyBeforeDeadline")
    public boolean modifyBeforeDeadline;
    @Column(name = "hasUserReplies")
    boolean hasUserReplies;
    @Column(name = "hasSimpleReplied")
    boolean hasSimpleReplied;
    @Column(name = "lastUpdateTime")
    String lastUpdateTime;

    public static Messages findMessage(int messageID, int userID) {
        return new Select().from(Messages.class).where("messageID = ? AND userID = ?", messageID, userID).executeSingle();
    }

    public static List<Messages> findUserMessages(int userID) {
        // Sorting sendDate as text works as a time sort because the yyyy-MM-dd HH:mm:ss form puts
        // the largest unit first.
        return new Select().from(Messages.class).where("userID = ?", userID).orderBy("sendDate DESC").execute();
    }

    public static String getLastUpdateTime(int userID) {
        // The same text sort applies here; a user with no stored messages gets "" instead of null.
        Messages newest = new Select().from(Messages.class).where("userID = ?", userID).orderBy("lastUpdateTime DESC").executeSingle();
        return newest == null ? "" : newest.lastUpdateTime;
    }

    public static void handleMultipleMessages(int userID, JsonArray array) {
        for (int i = 0; i < array.size(); i++) {
            // Working on a deep copy keeps the caller's array intact while attachments is removed.
            // The removed element's JSON text is then stored in one string column.
            JsonObject json = array.get(i).getAsJsonObject().deepCopy();
            String attachments = json.remove("attachments").toString();
            Messages message = APIHttpClient.parseObject(json, Messages.class);
            // A message already stored for this user is deleted and replaced by a freshly parsed
            // row, so every field comes from the new JSON. userID is then set from the argument,
            // so the row belongs to the given user whatever the JSON holds.
            Messages old = findMessage(message.messageID, userID);
            if (old != null)
                old.delete();
            message.userID = userID;
            message.attachments = attachments;
            message.save();
        }
    }

    public static void removeAllUserMessages(String userId) {
        new Delete().from(Messages.class).where("userID = ?", userId).execute();
    }

    /**
     * Removes the user's messages whose type is no longer stored for the user's type.
     */
    public static void removeNonExistingMessages(AppUser user, String userType) {
        // For example, with types whose userTypes are "1,2" and "2" and a userType of "2", both
        // type IDs are kept, and a message whose type is in neither is deleted. If no types are
        // stored at all, every message of the user is deleted.
        List<Integer> typeIDs = new ArrayList<>();
        for (MessageTypes type : MessageTypes.getAllTypes()) {
            if (type.isForUserType(userType))
                typeIDs.add(type.messageTypeID);
        }
        for (Messages message : findUserMessages(user.userID)) {
            if (!typeIDs.contains(message.messageTypeID))
                message.delete();
        }
    }

    private static Date parse(String date) throws ParseException {
        // A fresh formatter is made on each call, so no SimpleDateFormat instance is shared
        // between callers.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
    }

    public String getExpiryDate(String format) {
        try {
            // Parses the stored text and reformats it in the caller's pattern and the default
            // locale. Text that does not parse, such as an empty expiryDate, comes back unchanged.
            return new SimpleDateFormat(format, Locale.getDefault()).format(parse(expiryDate));
        } catch (ParseException e) {
            return expiryDate;
        }
    }

    public boolean hasReplyFields() {
        return questionCount > 0;
    }

    public boolean hasUserReplies() {
        return hasUserReplies;
    }

    public boolean hasSimpleReplied() {
        return hasSimpleReplied;
    }

    public boolean isEditable() {
        return modifyBeforeDeadline;
    }

    public boolean isActualExpired() {
        try {
            // An empty expiryDate stops at the isEmpty check and gives false before any parsing,
            // and text that cannot be parsed also counts as not expired. Otherwise the message is
            // expired when its expiry moment is before now.
            return !expiryDate.isEmpty() && parse(expiryDate).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
