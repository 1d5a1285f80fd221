/*
 * Posts one notification of each push type through PushNotificationHelper. It then starts
 * MainActivity with each notification's saved content intent, as a tap would, and checks which
 * screen opens. Notifications are found in the shadow NotificationManager by the tag and id the
 * helper used. back checks that a message or chat screen returns to its list. A last test starts
 * the activity with notification extras before anyone has signed in.
 */
package hk.ralteto.schoolinkdev;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.messages.MessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationRoutingTest extends Harness {

    private Notification notification(String tag, int id) {
        // Null until the helper has posted under that tag and id; tap needs it to exist.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, id);
    }

    /** Taps the notification: MainActivity starts with the intent the push helper put in it. */
    private MainActivity tap(String tag, int id) throws Exception {
        // setup takes the activity through create, start and resume, and settle lets the routing
        // it starts finish before the content is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(notification(tag, id).contentIntent).getSavedIntent()).setup().get();
        settle();
        return activity;
    }

    private void awaitContent(final MainActivity activity, final Class<?> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            // content can be null while the activity builds; isInstance is false for null, so the
            // polling goes on.
            public Boolean call() { return type.isInstance(content(activity)); }
        });
    }

    private void back(MainActivity activity, Class<?> from, Class<?> to) throws Exception {
        awaitContent(activity, from);
        activity.onBackPressed();
        awaitContent(activity, to);
    }

    // Each push's notification opens its screen; back from a message or a chat goes to its list.
    @Test
    public void notificationsOpenTheirScreensAndGoBackToTheLists() throws Exception {
        signIn(1, "teacher01", "teach123");
        SyncJobsTest.syncAll(app);
        // The chat notification needs group 1 known locally, so the groups are fetched and awaited
        // before the pushes.
        ChatManager.fetchChatGroups(101, new AppManager.CompletionCallback() { });
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ChatGroups.getGroup(1) != null; }
        });
        PushNotificationHelper push = new PushNotificationHelper(new NotificationHelper(app), app, false);
        JsonParser p = new JsonParser();
        push.handleMessage(p.parse("{messageID:1002,messageTitle:'Sports Day',users:'101'}").getAsJsonObject());
        push.handleLeaveApplication(p.parse("{leaveApplicationID:1,content:'Approved'}").getAsJsonObject());
        // An empty booking payload still posts a notification, which is tapped below under id 0.
        push.handleBooking(p.parse("{}").getAsJsonObject());
        push.handleSchedule(p.parse("{substituteScheduleID:0,content:'Changed'}").getAsJsonObject());
        push.handleChatMessage(p.parse("{messageID:99,groupID:1,userID:102,content:'Hi',lastUpdateTime:'2026-12-10 09:00:00'}").getAsJsonObject());
        push.handleContactRecord(p.parse("{contactRecordID:1,content:'Call'}").getAsJsonObject());
        push.handleLeaveReact(p.parse("{leaveReactUrl:'/teacherLeave/react?leaveID=5',content:'Leave'}").getAsJsonObject());
        // Waits for the notification from the first handler call before tapping any of them.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return notification("message", 1002) != null; }
        });

        back(tap("message", 1002), MessageDetailFragment.class, MainFragment.class);
        // Chat notifications use the group id, not the message id, as their id.
        back(tap("chat", 1), ChatMessageFragment.class, ChatListFragment.class);
        assertTrue(content(tap("leave", 1)) instanceof LeaveApplicationWebFragment);
        assertTrue(content(tap("booking", 0)) instanceof BookingMainFragment);
        assertTrue(content(tap("schedule", 0)) instanceof ScheduleMainFragment);
        assertTrue(content(tap("contact", 1)) instanceof ContactRecordMainFragment);
        // The teacher-leave notification's id is the hash code of its leaveReactUrl, so the test
        // computes it the same way.
        TeacherLeaveMainFragment leave = (TeacherLeaveMainFragment) content(tap("teacherLeave", "/teacherLeave/react?leaveID=5".hashCode()));
        assertTrue(ModuleWebJobsTest.get(ModuleWebJobsTest.url(leave)).contains("Medical appointment"));
    }

    @Test
    public void aMessageNotificationWithNobodySignedInOpensTheLogin() throws Exception {
        chooseSchool(1);
        // Only a school is chosen, so no user is signed in; the extras mark the intent as opened
        // from a notification for message 1002.
        Intent tap = new Intent(app, MainActivity.class).putExtra("OPEN_FROM_NOTIFICATION", true).putExtra("Message", "1002");
        awaitContent(Robolectric.buildActivity(MainActivity.class, tap).setup().get(), LoginFragment.class);
    }
}
