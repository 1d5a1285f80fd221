/*
 * Tests SyncService, which refreshes the signed-in user, related users, the session and message
 * lists. Each test builds the service with Robolectric, starts it with an intent, and usually
 * waits until it stops itself. With no extras the service runs the full sync; a fetchMessages
 * extra runs only a message fetch, and its value selects updated-only mode. Outcomes are read from
 * stored Messages through titles, from the server's tables and from the activity's content.
 */
package hk.ralteto.schoolinkdev;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.concurrent.Callable;

import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import schoolserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SyncJobsTest extends Harness {

    /**
     * Joins the stored titles of userID's messages in the order findUserMessages returns them,
     * each followed by ';', so an empty string means none are stored.
     */
    static String titles(int userID) {
        StringBuilder b = new StringBuilder();
        for (Messages m : Messages.findUserMessages(userID)) b.append(m.messageTitle).append(';');
        return b.toString();
    }

    /**
     * Builds, creates and starts the service with flags 0 and startId 1, returning without waiting
     * for it.
     */
    private static SyncService start(Intent intent) {
        return Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
    }

    static void sync(Intent intent) throws Exception {
        stopped(start(intent));
    }

    /**
     * Polls until the service has called stopSelf, then settle lets queued main-thread work run.
     */
    private static void stopped(final SyncService service) throws Exception {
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

    /**
     * The fetchMessages value is the updated-only flag: false refetches every message, true asks
     * only for newer ones.
     */
    static Intent fetch(boolean updatedOnly) {
        return new Intent(RuntimeEnvironment.getApplication(), SyncService.class).putExtra("fetchMessages", updatedOnly);
    }

    private void awaitSignOut(final MainActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return content(activity) instanceof LoginFragment && AppUser.getDefaultUser() == null; }
        });
        // Signing out also removes user 103's stored messages.
        assertEquals("", titles(103));
    }

    // User info, related users, a session, every page of every user's messages; an ended session signs out.
    @Test
    public void syncsUserRelatedUsersSessionAndMessagePagesThenSignsOutAnEndedSession() throws Exception {
        MainActivity activity = signIn(1, "parent01", "parent123");
        JsonObject parent = server.find("users", "userID", 102);
        parent.addProperty("nameEng", "Wong Renamed");
        parent.getAsJsonArray("relatedUserIDs").add(104);
        sync(new Intent(app, SyncService.class));
        assertEquals("Wong Renamed", AppUser.getDefaultUser().getName());
        // Adding user 104 on the server makes two related users after the full sync.
        assertEquals(2, AppUser.getRelatedUsers().size());
        JsonObject session = server.find("sessions", "sessionToken", SystemHelper.getSessionToken(app));
        assertEquals(102, session.get("userID").getAsInt());
        assertEquals("Summer camp fee;Museum trip;Sports Day;Typhoon arrangements;", titles(103));
        assertEquals("Museum trip;Typhoon arrangements;", titles(104));
        assertEquals(8, ((ListView) content(activity).getView().findViewById(android.R.id.list)).getAdapter().getCount());

        // Marking every session inactive ends the signed-in one. The service is only started here,
        // and the test waits for the sign-out rather than for stopSelf.
        for (JsonElement row : server.table("sessions")) row.getAsJsonObject().addProperty("active", false);
        start(new Intent(app, SyncService.class));
        awaitSignOut(activity);
    }

    // A user the server no longer knows is signed out by the sync's user info.
    @Test
    public void disabledUserIsSignedOut() throws Exception {
        MainActivity activity = signIn(1, "parent01", "parent123");
        // A first full fetch stores messages, so the later sign-out's removal of them can be seen.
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
        // Three titles change and the three status rows get a newer lastUpdateTime, while message
        // 1003's title change comes with no newer status.
        for (int id : new int[]{5003, 5007, 5011}) server.find("messageStatuses", "statusID", id).addProperty("lastUpdateTime", "2027-01-01 00:00:00");
        sync(fetch(true));
        // Only the messages with newer statuses are refetched: 1001, 1002 and 1004 show new
        // titles, and 1003 keeps its stored title.
        assertEquals("New 1004;Museum trip;New 1002;New 1001;", titles(103));
        // With status 5011 removed, the full fetch replaces the stored list. 1004 disappears and
        // 1003 finally shows its changed title.
        server.table("messageStatuses").remove(server.find("messageStatuses", "statusID", 5011));
        sync(fetch(false));
        assertEquals("Trip changed;New 1002;New 1001;", titles(103));
    }

    // A sync whose calls cannot reach the server runs in full on the service's next start.
    @Test
    public void syncRunsAgainAfterAFailedStart() throws Exception {
        signIn(1, "parent01", "parent123");
        server.stop();
        SyncService service = start(new Intent(app, SyncService.class));
        settle();
        // Restarts the server on the port of the API base URL, the address the app calls.
        server.start(URI.create(PreferenceHelper.getSetting(app, R.string.setting_api_base_url)).getPort());
        // A second start of the same instance with startId 2 must now run the whole sync, not skip
        // it.
        service.onStartCommand(new Intent(app, SyncService.class), 0, 2);
        stopped(service);
        assertEquals("Summer camp fee;Museum trip;Sports Day;Typhoon arrangements;", titles(103));
    }

    // With one user, a message list the server refuses, or a server that cannot be reached, ends the fetch
    // and the service.
    @Test
    public void oneUsersFailedFetchStopsTheService() throws Exception {
        chooseSchool(1);
        AppUser.createOrUpdateUser(server.find("users", "userID", 101), true);
        server.route("/api/getMessageList", "key", REFUSE);
        // The first sync meets Harness's REFUSE answer on getMessageList, the second a stopped
        // server. Each sync call returns only once the service has stopped itself.
        sync(fetch(false));
        server.stop();
        sync(fetch(false));
    }

    // A fetch request that arrives while the sync's own message fetch runs starts no second fetch.
    @Test
    public void fetchRequestDuringSyncFetchStartsNoSecond() throws Exception {
        signIn(1, "parent01", "parent123");
        final int[] updatedLists = {0};
        // Counts every call to the updated-list endpoint and refuses it.
        server.route("/api/getUpdatedMessageList", "key", new SchoolServer.Handler() {
            public SchoolServer.Reply handle(SchoolServer.Req q) { updatedLists[0]++; return SchoolServer.Reply.refuse("Counted"); }
        });
        SyncService service = start(new Intent(app, SyncService.class));
        // The sync's fetch has stored a page; its next step waits for the main looper.
        for (int i = 0; i < 400 && (titles(102) + titles(103)).isEmpty(); i++) Thread.sleep(25);
        service.onStartCommand(fetch(true), 0, 2);
        stopped(service);
        // Zero calls show that the fetch request arriving mid-fetch made no updated-list request.
        assertEquals(0, updatedLists[0]);
    }
}
