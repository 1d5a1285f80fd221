/*
 * Turns each kind of push payload into a notification: a handler reads its IDs from the JSON,
 * sometimes stores data first, then calls notify or notifyMain, which build the tap Intent and
 * hand it to NotificationHelper. The tag names the push kind and the id comes from the payload, so
 * a repeat for the same record replaces its notification. Most taps open MainActivity with a
 * boolean flag naming the source and the payload as text under a key; emergencies and
 * substitutions open their own activities with an int extra. Only handleMessage calls the server,
 * and waitForServer decides whether it blocks.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.ReceiveEmergencyActivity;
import hk.ralteto.schoolinkdev.SchedulePopupActivity;
import hk.ralteto.schoolinkdev.SyncService;
import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;

import java.util.concurrent.CountDownLatch;

/**
 * Turns pushes into stored data and notifications. Each notification's tap opens what
 * BaseActionBarActivity.openFromNotification (MainActivity), ReceiveEmergencyActivity or
 * SchedulePopupActivity read from their intent.
 */
public class PushNotificationHelper {
    private NotificationHelper notificationHelper;
    private Context context;

    /**
     * True for a job (PushHandleService), whose work ends when the handler returns: handleMessage
     * then waits for its server call. The MQTT services keep running, so they do not wait.
     */
    private boolean waitForServer;

    public PushNotificationHelper(NotificationHelper notificationHelper, Context context, boolean waitForServer) {
        this.notificationHelper = notificationHelper;
        this.context = context;
        this.waitForServer = waitForServer;
    }

    /**
     * Fetches and stores the recipient's copy of the message, starts the updated-only message
     * sync and notifies. The recipient is the first user in "users" that is signed in on this
     * device, else the default user.
     */
    public void handleMessage(JsonObject json) {
        // Gson's get returns null for a missing member, so a push without messageID throws here
        // before anything is fetched or shown.
        final int messageID = json.get("messageID").getAsInt();
        final String messageTitle = APIHelper.asString(json.get("messageTitle"));
        int userID = AppUser.getDefaultUser().userID;

        // users is a comma-separated ID list: for "7, 12", 7 is skipped if no user 7 is stored on
        // this device and 12 is chosen if it is; blank entries are skipped, and a non-numeric one
        // throws NumberFormatException.
        String users = APIHelper.asString(json.get("users"));
        if (users != null) {
            for (String id : users.split(",")) {
                if (!id.trim().isEmpty() && AppUser.findUser(Integer.parseInt(id.trim())) != null) {
                    userID = Integer.parseInt(id.trim());
                    break;
                }
            }
        }

        // The key comes from the detail fragment's own arguments, so a tap opens exactly the entry
        // that fragment reads.
        final String messageKey = BaseMessageDetailFragment.messageArguments(messageID, userID).getString("Message");
        // A single count, released by whichever callback fires, so await returns once the fetch
        // has ended either way.
        final CountDownLatch done = new CountDownLatch(1);

        // Notified once the answer is in, so a tap finds the message stored; a failed fetch still
        // notifies, and the detail screen fetches again.
        BaseMessageDetailFragment.fetchMessage(messageID, userID, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement data) {
                notifyMain("message", messageID, context.getString(R.string.app_name), messageTitle, "OPEN_FROM_NOTIFICATION", "Message", messageKey);
                done.countDown();
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                notifyMain("message", messageID, context.getString(R.string.app_name), messageTitle, "OPEN_FROM_NOTIFICATION", "Message", messageKey);
                done.countDown();
            }
        });

        // The sync starts at once and does not wait for the fetch; fetchMessages is the extra
        // SyncService reads.
        Intent syncIntent = new Intent(context, SyncService.class);
        syncIntent.putExtra("fetchMessages", true);
        context.startService(syncIntent);

        if (waitForServer) {
            try {
                // No timeout: a job waits as long as the fetch takes.
                done.await();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, so the notification may then appear after the
                // handler has returned.
                e.printStackTrace();
            }
        }
    }

    public void handleLeaveApplication(JsonObject json) {
        // Keyed by the application's ID, so a later push for the same application replaces its
        // notification.
        notify("leave", json.get("leaveApplicationID").getAsInt(), json, "OPEN_FROM_LEAVE_NOTIFICATION", "LeaveApplication");
    }

    public void handleBooking(JsonObject json) {
        // Every booking push shares tag "booking" and id 0, so only the latest shows; the body is
        // fixed text and the payload goes only into the extra.
        notifyMain("booking", 0, context.getString(R.string.app_name), context.getString(R.string.push_booking_message), "OPEN_FROM_BOOKING", "booking", json.toString());
    }

    /**
     * A substitution opens its popup; a schedule push without one opens the schedule screen.
     */
    public void handleSchedule(JsonObject json) {
        // 0 means the push carries no substitution.
        int substituteScheduleID = json.get("substituteScheduleID").getAsInt();

        if (substituteScheduleID != 0) {
            Intent intent = new Intent(context, SchedulePopupActivity.class);
            intent.putExtra("substituteScheduleID", substituteScheduleID);
            // Each substitution gets its own notification, keyed by its ID.
            notificationHelper.notify("schedule", substituteScheduleID, title(json), APIHelper.asString(json.get("content")), intent);
        } else {
            // Plain schedule pushes share id 0, so each replaces the previous one.
            notify("schedule", 0, json, "OPEN_FROM_SCHEDULE", "schedule");
        }
    }

    public void handleEmergency(JsonObject json) {
        // The record ID comes as text; the activity reads an int.
        int recordID = Integer.parseInt(json.get("recordID").getAsString());

        Intent intent = new Intent(context, ReceiveEmergencyActivity.class);
        intent.putExtra("recordID", recordID);
        // Keyed by the record ID, so separate emergencies stay separate notifications.
        notificationHelper.notify("emergency", recordID, title(json), APIHelper.asString(json.get("content")), intent);
    }

    /**
     * Stores the chat message, tells the open chat screens, then notifies; the tap opens the
     * group's conversation.
     */
    public void handleChatMessage(JsonObject json) {
        // Stored for the default user whatever the payload holds, and before the broadcast, so
        // listeners are told only after the message is saved.
        ChatMessages chatMessage = ChatMessages.createOrUpdateMessage(AppUser.getDefaultUser(), json);

        // Open chat screens registered for this action get the message at once, whether or not the
        // notification is tapped.
        Intent chatIntent = new Intent("hk.schoolink.chat.push.action");
        chatIntent.putExtra("chatMessage", chatMessage);
        context.sendBroadcast(chatIntent);

        String content = APIHelper.asString(json.get("content"));
        // A message with only an attachment has no content, so the attachment's name becomes the
        // notification text.
        if (content == null || content.isEmpty())
            content = APIHelper.asString(json.get("attachmentName"));

        // Keyed by groupID, so a group's newer message replaces its older notification rather than
        // stacking.
        notifyMain("chat", json.get("groupID").getAsInt(), context.getString(R.string.app_name), content, "OPEN_FROM_CHAT", "chat", json.toString());
    }

    public void handleContactRecord(JsonObject json) {
        notify("contact", json.get("contactRecordID").getAsInt(), json, "OPEN_FROM_CONTACT", "contactRecord");
    }

    public void handleLeaveReact(JsonObject json) {
        // The id is leaveReactUrl's hashCode: the same URL always gives the same id, so a repeat
        // replaces its notification, and two URLs with equal hashes replace each other too.
        notify("teacherLeave", json.get("leaveReactUrl").getAsString().hashCode(), json, "OPEN_FROM_TEACHER_LEAVE", "teacherLeave");
    }

    private String title(JsonObject json) {
        String title = APIHelper.asString(json.get("title"));
        // The app name is used whenever asString gives null for the title.
        return title != null ? title : context.getString(R.string.app_name);
    }

    /**
     * A push with its own title and content, opening MainActivity with the push as JSON text.
     */
    private void notify(String tag, int id, JsonObject json, String openFlag, String key) {
        notifyMain(tag, id, title(json), APIHelper.asString(json.get("content")), openFlag, key, json.toString());
    }

    /**
     * openFlag is stored as true and value under key; the tap hands both to MainActivity.
     */
    private void notifyMain(String tag, int id, String title, String content, String openFlag, String key, String value) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(openFlag, true);
        intent.putExtra(key, value);
        notificationHelper.notify(tag, id, title, content, intent);
    }
}
