/*
 * Turns an incoming push payload, delivered as string extras, into a JsonObject and hands it to
 * the matching PushNotificationHelper handler. onHandleWork initializes the HTTP client and
 * ActiveAndroid database and stops if there is no default user. It then checks marker keys in a
 * fixed order and handles only the first one present. Fields are copied or renamed into the JSON
 * each handler receives, and most ids are parsed from strings to integers.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

public class PushHandleService extends BaseNotificationService {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("SchooLinkLog", "PushHandleService started.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("SchooLinkLog", "PushHandleService ended.");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.v("SchooLinkLog", "PushHandleService:onHandleIntent");

        Tracker gaTracker = ((SchooLinkApplication) getApplication()).getTracker();

        // Both are initialized before any model lookup or handler call below.
        APIHttpClient.getInstance().initialize(this);
        ActiveAndroid.initialize(DatabaseManager.getConfiguration(this));

        // With no default user the payload is dropped and no notification is shown.
        if(AppUser.getDefaultUser() == null) {
            return;
        }

        notificationHelper = getNotificationHelper(this);
        // The third argument is true here, while the MQTT services pass false.
        pushNotificationHelper = new PushNotificationHelper(notificationHelper, this, true);

        Bundle extras = intent.getExtras();
        Log.v("SchooLinkLog", extras.toString());

        // Marker keys are tested in this order and only the first match is handled, so a payload
        // with both leaveApplicationID and messageID counts as a leave application; payloads with
        // none of the keys are ignored.
        if (extras.containsKey("leaveApplicationID")) {
            JsonObject application = new JsonObject();
            application.addProperty("title", extras.getString("title"));
            application.addProperty("content", extras.getString("content"));
            // The bundle key leaveAction is stored under "action", as bookingAction,
            // scheduleAction and contactAction are below.
            application.addProperty("action", extras.getString("leaveAction"));
            // Ids must arrive as decimal strings; Integer.parseInt throws NumberFormatException on
            // a missing or non-numeric value, which ends the job.
            application.addProperty("leaveApplicationID", Integer.parseInt(extras.getString("leaveApplicationID")));

            pushNotificationHelper.handleLeaveApplication(application);

        } else if (extras.containsKey("messageID")) {
            // Only message pushes are tracked; the event value is the receive time in
            // milliseconds.
            gaTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Message")
                            .setAction("PushReceive")
                            .setValue(System.currentTimeMillis())
                            .build()
            );

            int messageID = Integer.parseInt(extras.getString("messageID"));
            int messageTypeID = Integer.parseInt(extras.getString("messageTypeID"));
            String messageTitle = extras.getString("messageTitle");
            String received = extras.getString("users");
            // Re-alert is signalled by the key's presence, not its value, and the JSON flag is
            // added only in that case, so otherwise the property is absent.
            boolean isRealert = extras.containsKey("re-alert");
            JsonObject message = new JsonObject();
            message.addProperty("messageID", messageID);
            message.addProperty("messageTypeID", messageTypeID);
            message.addProperty("messageTitle", messageTitle);
            message.addProperty("users", received);

            if(isRealert) {
                message.addProperty("re-alert", true);
            }

            pushNotificationHelper.handleMessage(message);

        } else if (extras.containsKey("booking")) {
            JsonObject message = new JsonObject();
            // Only the booking action is forwarded; no other booking fields are copied.
            message.addProperty("action", extras.getString("bookingAction"));

            pushNotificationHelper.handleBooking(message);

        } else if (extras.containsKey("schedule")) {
            JsonObject message = new JsonObject();
            message.addProperty("title", extras.getString("title"));
            message.addProperty("content", extras.getString("content"));
            message.addProperty("action", extras.getString("scheduleAction"));
            message.addProperty("substituteScheduleID", Integer.parseInt(extras.getString("substituteScheduleID")));

            pushNotificationHelper.handleSchedule(message);

        } else if (extras.containsKey("emergency")) {
            JsonObject message = new JsonObject();
            // recordID stays a string, unlike the ids parsed to integers in the other branches.
            message.addProperty("recordID", extras.getString("recordID"));
            message.addProperty("title", extras.getString("title"));
            message.addProperty("content", extras.getString("content"));

            pushNotificationHelper.handleEmergency(message);

        } else if (extras.containsKey("chat")) {
            JsonObject message = new JsonObject();
            message.addProperty("messageID", Integer.parseInt(extras.getString("chatMessageID")));
            message.addProperty("groupID", Integer.parseInt(extras.getString("groupID")));
            message.addProperty("userID", Integer.parseInt(extras.getString("userID")));
            // A missing string extra gives null, which Gson stores as JSON null rather than
            // leaving the property out.
            message.addProperty("content", extras.getString("content"));
            message.addProperty("attachmentName", extras.getString("attachmentName"));
            message.addProperty("attachmentType", extras.getString("attachmentType"));
            message.addProperty("attachmentPath", extras.getString("attachmentPath"));
            message.addProperty("attachmentThumbPath", extras.getString("attachmentThumbPath"));
            message.addProperty("lastUpdateTime", extras.getString("lastUpdateTime"));
            message.addProperty("status", extras.getString("status"));

            pushNotificationHelper.handleChatMessage(message);
        } else if (extras.containsKey("contactRecordID")) {
            JsonObject message = new JsonObject();
            message.addProperty("title", extras.getString("title"));
            message.addProperty("content", extras.getString("content"));
            message.addProperty("action", extras.getString("contactAction"));
            message.addProperty("contactRecordID", Integer.parseInt(extras.getString("contactRecordID")));

            pushNotificationHelper.handleContactRecord(message);
        } else if (extras.containsKey("leaveReactUrl")) {
            JsonObject message = new JsonObject();
            message.addProperty("title", extras.getString("title"));
            message.addProperty("content", extras.getString("content"));
            // The URL is passed through as a plain string without parsing.
            message.addProperty("leaveReactUrl", extras.getString("leaveReactUrl"));

            pushNotificationHelper.handleLeaveReact(message);
        }
    }
}
