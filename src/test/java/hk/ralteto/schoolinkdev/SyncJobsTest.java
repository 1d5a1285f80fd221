package hk.ralteto.schoolinkdev;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SyncJobsTest extends Harness {

    static String titles(int userID) {
        StringBuilder b = new StringBuilder();
        for (Messages m : Messages.findUserMessages(userID)) b.append(m.messageTitle).append(';');
        return b.toString();
    }

    private static SyncService start(Intent intent) {
        return Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
    }

    static void sync(Intent intent) throws Exception {
        final SyncService service = start(intent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(service).isStoppedBySelf(); }
        });
        settle();
    }

    /** The sync the app starts on launch; it also loads the school's settings, as choosing the school does. */
    static void syncAll(final SchooLinkApplication app) throws Exception {
        sync(new Intent(app, SyncService.class));
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return app.getSettings() != null; }
        });
    }

    static Intent fetch(boolean updatedOnly) {
        return new Intent(RuntimeEnvironment.getApplication(), SyncService.class).putExtra("fetchMessages", updatedOnly);
    }

    private void awaitSignOut(final MainActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return content(activity) instanceof LoginFragment && AppUser.getDefaultUser() == null; }
        });
        assertEquals("", titles(103));
    }

    // Job 8: user info, related users, a session, every page of every user's messages; an ended session signs out.
    @Test
    public void syncsUserRelatedUsersSessionAndMessagePagesThenSignsOutAnEndedSession() throws Exception {
        MainActivity activity = signIn(1, "parent01", "parent123");
        JsonObject parent = server.find("users", "userID", 102);
        parent.addProperty("nameEng", "Wong Renamed");
        parent.getAsJsonArray("relatedUserIDs").add(104);
        sync(new Intent(app, SyncService.class));
        assertEquals("Wong Renamed", AppUser.getDefaultUser().getName());
        assertEquals(2, AppUser.getRelatedUsers().size());
        JsonObject session = server.find("sessions", "sessionToken", SystemHelper.getSessionToken(app));
        assertEquals(102, session.get("userID").getAsInt());
        assertEquals("Summer camp fee;Museum trip;Sports Day;Typhoon arrangements;", titles(103));
        assertEquals("Museum trip;Typhoon arrangements;", titles(104));
        assertEquals(8, ((ListView) content(activity).getView().findViewById(android.R.id.list)).getAdapter().getCount());

        for (JsonElement row : server.table("sessions")) row.getAsJsonObject().addProperty("active", false);
        start(new Intent(app, SyncService.class));
        awaitSignOut(activity);
    }

    // A user the server no longer knows is signed out by the sync's user info.
    @Test
    public void disabledUserIsSignedOut() throws Exception {
        MainActivity activity = signIn(1, "parent01", "parent123");
        sync(fetch(false));
        server.find("users", "userID", 102).addProperty("disabled", true);
        start(new Intent(app, SyncService.class));
        awaitSignOut(activity);
    }

    // Updated-only mode keeps stored messages and asks only for those newer than the newest stored, over every page;
    // a full sync replaces.
    @Test
    public void updatedOnlySyncFetchesOnlyNewerMessages() throws Exception {
        signIn(1, "parent01", "parent123");
        sync(fetch(false));
        server.find("messages", "messageID", 1003).addProperty("messageTitle", "Trip changed");
        for (int id : new int[]{1001, 1002, 1004}) server.find("messages", "messageID", id).addProperty("messageTitle", "New " + id);
        for (int id : new int[]{5003, 5007, 5011}) server.find("messageStatuses", "statusID", id).addProperty("lastUpdateTime", "2027-01-01 00:00:00");
        sync(fetch(true));
        assertEquals("New 1004;Museum trip;New 1002;New 1001;", titles(103));
        server.table("messageStatuses").remove(server.find("messageStatuses", "statusID", 5011));
        sync(fetch(false));
        assertEquals("Trip changed;New 1002;New 1001;", titles(103));
    }
}
