/*
 * Tests the push side of the app. NotificationService is started on boot, PushHandleService turns
 * push extras into notifications whose tap intents open matching screens, and ChatService
 * subscribes to a chat group's broker topic. Messages are injected through the server's push and
 * publish calls. Results are read from shadow notifications, scheduled alarms, started-service
 * intents and the chat list on screen. Because the services connect off the main thread, checks
 * repeat the push or publish inside waitFor until the effect appears.
 */
package hk.ralteto.schoolinkdev.push;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import hk.ralteto.schoolinkdev.*;
import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import schoolserver.PushBroker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PushJobsTest extends Harness {

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /**
     * Waits for the notification with this tag and id, then returns the intent saved in its
     * content PendingIntent, the one a tap would start.
     */
    private Intent tapOf(final String tag, final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(nm()).getNotification(tag, id) != null; }
        });
        return shadowOf(shadowOf(nm()).getNotification(tag, id).contentIntent).getSavedIntent();
    }

    /**
     * Pops started-service intents until one whose class name ends with name. Skipped intents are
     * consumed, and null means none is left.
     */
    private Intent startedService(String name) {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null && !i.getComponent().getClassName().endsWith(name)) ;
        return i;
    }

    /**
     * Chooses school 1 and stores each given user; only the first id becomes the default user.
     */
    private void user(int... ids) throws Exception {
        chooseSchool(1);
        for (int id : ids) AppUser.createOrUpdateUser(server.find("users", "userID", id), id == ids[0]);
    }

    // Boot starts NotificationService (unless disabled); a pushed message notifies and its tap opens the detail.
    @Test
    public void bootStartsPushServiceAndMessagePushOpensDetail() throws Exception {
        signIn(1, "parent01", "parent123");
        SystemHelper.setPushServiceDisabled(app, true);
        // Clearing started services first keeps any start made during sign-in from counting as a
        // boot start.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertNull(startedService("NotificationService"));
        SystemHelper.setPushServiceDisabled(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        // The service is built from the very intent the boot broadcast started.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, startedService("NotificationService")).create().startCommand(0, 1);
        // The service connects off the main thread: push until it listens.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll pushes message 1001 again and requires one entry in the result.
                // Repeating covers the time before the service is listening.
                assertEquals(1, server.pushMessage(1001).size());
                return shadowOf(nm()).getNotification("message", 1001) != null;
            }
        });
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapOf("message", 1001)).setup().get();
        service.destroy();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView title = activity.findViewById(R.id.messageTitle);
                return title != null && "Typhoon arrangements".equals(title.getText().toString());
            }
        });
    }

    private Intent handle(String tag, int id, String... kv) throws Exception {
        Intent in = new Intent();
        // kv alternates keys and values, so ("messageID", "1003") becomes the string extra
        // messageID = "1003".
        for (int k = 0; k < kv.length; k += 2) in.putExtra(kv[k], kv[k + 1]);
        // Runs the work synchronously on the test thread instead of through the job queue.
        Robolectric.buildService(PushHandleService.class).create().get().onHandleWork(in);
        return tapOf(tag, id);
    }

    // Each kind of push extras gives a notification that opens the screen of that kind.
    @Test
    public void pushExtrasNotifyAndOpenTheirScreens() throws Exception {
        user(102, 103);
        // Of users 104 and 103, only 103 is stored here, and the tap's Message JSON names user
        // 103.
        Intent tap = handle("message", 1003, "messageID", "1003", "messageTypeID", "2", "messageTitle", "Museum trip", "users", "104,103");
        assertTrue(tap.getBooleanExtra("OPEN_FROM_NOTIFICATION", false));
        assertEquals("{\"messageID\":1003,\"userID\":103}", tap.getStringExtra("Message"));
        assertTrue(handle("leave", 7, "leaveApplicationID", "7", "title", "Leave", "content", "ok", "leaveAction", "approve")
                .getStringExtra("LeaveApplication").contains("\"leaveApplicationID\":7"));
        assertTrue(handle("booking", 0, "booking", "1", "bookingAction", "new").getBooleanExtra("OPEN_FROM_BOOKING", false));
        // A schedule push with a sub action opens substitute record 4. The next one, with no
        // action and id 0, opens the schedule screen instead.
        assertEquals(4, handle("schedule", 4, "schedule", "1", "scheduleAction", "sub", "substituteScheduleID", "4")
                .getIntExtra("substituteScheduleID", 0));
        assertTrue(handle("schedule", 0, "schedule", "1", "substituteScheduleID", "0").getBooleanExtra("OPEN_FROM_SCHEDULE", false));
        tap = handle("emergency", 1, "emergency", "1", "recordID", "1", "title", "Fire drill");
        assertEquals(ReceiveEmergencyActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("recordID", 0));
        // A chat push also stores the message, which is read back as message 77.
        tap = handle("chat", 1, "chat", "1", "chatMessageID", "77", "groupID", "1", "userID", "101", "content", "Hi", "lastUpdateTime", "2027-01-01 10:00:00");
        assertTrue(tap.getBooleanExtra("OPEN_FROM_CHAT", false));
        assertEquals("Hi", ChatMessages.findMessage(77).content);
        assertTrue(handle("contact", 5, "contactRecordID", "5", "title", "Call", "contactAction", "new").getBooleanExtra("OPEN_FROM_CONTACT", false));
        // The teacher leave notification's id is the hashCode of its leaveReactUrl.
        assertTrue(handle("teacherLeave", "/t/1".hashCode(), "leaveReactUrl", "/t/1", "title", "Leave")
                .getStringExtra("teacherLeave").contains("/t/1"));
    }

    // A chat message another user publishes on the group's topic reaches the open conversation; one's own does not.
    @Test
    public void liveChatMessageReachesOpenConversation() throws Exception {
        user(101);
        final MainActivity activity = launch();
        ChatMessageFragment fragment = new ChatMessageFragment();
        Bundle args = new Bundle();
        args.putSerializable("chatGroup", ChatGroups.createOrUpdateGroup(server.find("chatGroups", "groupID", 1)));
        fragment.setArguments(args);
        activity.switchContent(fragment);
        settle();
        // ChatService is built from the intent queued when the conversation opened.
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, startedService("ChatService")).create().startCommand(0, 1);
        // Waiting for message 89 to arrive shows the service is subscribed, so the publishes below
        // are not lost.
        arrives(1, 89);
        String topic = PushBroker.chatTopic(server.apiKey(), 1);
        server.publish(topic, chat(90, 101, "Mine"));
        server.publish(topic, chat(91, 102, "Theirs"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return text(activity).contains("Theirs"); }
        });
        service.destroy();
        // Mine, from the signed-in user 101, was published before Theirs, so its absence once
        // Theirs shows means it was dropped.
        assertFalse(text(activity).contains("Mine"));
    }

    /** Publishes another member's message on the group's topic until ChatService has stored it (it listens there). */
    private void arrives(final int groupID, final int id) throws Exception {
        final JsonObject m = chat(id, 102, "Hello");
        m.addProperty("groupID", groupID);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                server.publish(PushBroker.chatTopic(server.apiKey(), groupID), m);
                return ChatMessages.findMessage(id) != null;
            }
        });
    }

    private Intent group(int groupID) {
        return new Intent(app, ChatService.class).putExtra("chatGroup", ChatGroups.createOrUpdateGroup(server.find("chatGroups", "groupID", groupID)));
    }

    // A start for another group moves the running ChatService's subscription, keep-alive alarm and network
    // restart to that group.
    @Test
    public void chatServiceFollowsAnotherGroup() throws Exception {
        user(101);
        ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, group(1)).create().startCommand(0, 1);
        arrives(1, 92);
        // The same instance gets a second start with group 2's intent and startId 2.
        service.withIntent(group(2)).startCommand(0, 2);
        arrives(2, 93);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent carries the group, which must now be group 2.
        Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(2, ((ChatGroups) alarm.getSerializableExtra("chatGroup")).groupID);
        shadowOf(app).clearStartedServices();
        // The connectivity broadcast restarts ChatService, and the restart must name group 2.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(2, ((ChatGroups) startedService("ChatService").getSerializableExtra("chatGroup")).groupID);
        service.destroy();
    }

    // A broker that does not answer (and drops the connection after 8 s) does not hold the main thread
    // while ChatService starts.
    @Test
    public void chatServiceStartDoesNotWaitForTheBroker() throws Exception {
        user(101);
        // A loopback socket on a free port with backlog 1 accepts connections but never answers.
        final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Closes the socket after 8 s, so a connect waiting on it is released and the port freed.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(8000);
                    silent.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
        // Points the push broker setting at the silent socket before the service starts.
        PreferenceHelper.getSharedPreferences(app).edit().putString("setting_push_broker_uri", "tcp://127.0.0.1:" + silent.getLocalPort()).commit();
        long start = System.nanoTime();
        Robolectric.buildService(ChatService.class, group(1)).create().startCommand(0, 1).destroy();
        // Create, start and destroy together must take under 5 s, less than the 8 s a connect
        // waiting on the silent socket could block.
        assertTrue(System.nanoTime() - start < 5000000000L);
    }

    private static JsonObject chat(int id, int userID, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("messageID", id);
        // groupID defaults to 1; arrives overwrites it for other groups.
        o.addProperty("groupID", 1);
        o.addProperty("userID", userID);
        o.addProperty("content", content);
        o.addProperty("lastUpdateTime", "2027-01-01 10:00:00");
        return o;
    }

    /**
     * Joins the content of every item in the chat list, each followed by '|', so contains checks
     * see every shown message.
     */
    private static String text(MainActivity activity) {
        ListView list = activity.findViewById(R.id.messageListView);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(((ChatMessages) list.getAdapter().getItem(i)).content).append('|');
        return sb.toString();
    }
}
