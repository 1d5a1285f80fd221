/*
 * Robolectric tests of the app's background and pop-up jobs, run against the server object
 * inherited from Harness. They cover the emergency and substitution alerts (activities that show a
 * dialog), the update download service, the crash report senders, per-customer stamp and SPE
 * settings, and the key both HTTP clients send. Most tests first pick a school and store a
 * signed-in user. They then drive an activity, a service or a client callback, and poll with
 * waitFor until the server's tables or the shadowed Android state show the effect. popup records
 * the activity it launches in shown, so later checks can cast or inspect it.
 */
package hk.ralteto.schoolinkdev;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.HttpSender;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;

import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.spe.SPESettings;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;
import hk.ralteto.schoolinkdev.reporting.SlackReportSenderFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ServiceJobsTest extends Harness {
    /**
     * The activity most recently launched by popup; later assertions cast it or ask whether it is
     * finishing.
     */
    private Activity shown;

    /**
     * Prefixes path with the configured web base URL, so expected addresses follow whatever host
     * and port the settings name.
     */
    private String url(String path) {
        return PreferenceHelper.getSetting(app, R.string.setting_web_base_url) + path;
    }

    /**
     * Chooses school 1 and stores user 101 from the server's users table as the default user (the
     * true flag). It then launches cls with one int extra and waits until ShadowDialog reports any
     * latest dialog, which it returns.
     */
    private Dialog popup(Class<? extends Activity> cls, String extra, int id) throws Exception {
        chooseSchool(1);
        AppUser.createOrUpdateUser(server.find("users", "userID", 101), true);
        shown = Robolectric.buildActivity(cls, new Intent(app, cls).putExtra(extra, id)).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowDialog.getLatestDialog() != null; }
        });
        return ShadowDialog.getLatestDialog();
    }

    // The emergency page opens for the record; acknowledging reaches the server and closes it.
    @Test
    public void emergencyAlertShowsPageAndAcknowledges() throws Exception {
        final Dialog d = popup(ReceiveEmergencyActivity.class, "recordID", 1);
        // Only the prefix up to access_token= is compared, so the token's value is left free.
        assertTrue(shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadedUrl().startsWith(url("/emergency/view?recordID=1&access_token=")));
        d.findViewById(R.id.confirmButton).performClick();
        // The wait ends only when both hold: the server has an acknowledgement row for user 101
        // and the dialog has closed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return server.find("emergencyAcks", "userID", 101) != null && !d.isShowing(); }
        });
    }

    /** An emergency record whose recordID counts the server's lookups (one per acknowledge request). */
    static class Lookups extends JsonElement {
        /**
         * Volatile so the test thread sees counts made by whichever thread reads the row.
         */
        volatile int n;
        /**
         * Returning itself instead of a copy keeps this one counter in any copy of the row,
         * because Gson's JsonObject.deepCopy calls deepCopy on each member.
         */
        public JsonElement deepCopy() { return this; }
        /**
         * Each read of recordID as a string counts once, so n equals the number of such reads.
         */
        public String getAsString() { n++; return "0"; }
    }

    // A refused acknowledge (FailResponseForRequest) is retried five times, then the alert closes.
    @Test
    public void refusedAcknowledgeIsRetriedFiveTimes() throws Exception {
        Lookups lookups = new Lookups();
        JsonObject row = new JsonObject();
        row.add("recordID", lookups);
        // Adding the row to the emergencies table makes it one of the rows the server reads when
        // it handles an emergency request; the alert itself is opened for record 99.
        server.table("emergencies").add(row);
        final Dialog d = popup(ReceiveEmergencyActivity.class, "recordID", 99);
        d.findViewById(R.id.confirmButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return !d.isShowing(); }
        });
        // Six reads are one first acknowledge plus five retries, counting one read of this row per
        // request.
        assertEquals(6, lookups.n);
    }

    // With the ring volume at zero the alarm is never prepared (a device's player then refuses stop());
    // an acknowledge that cannot reach the server still closes the alert.
    @Test
    public void silentAlarmAlertClosesWhenAcknowledgeFails() throws Exception {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        final Dialog d = popup(ReceiveEmergencyActivity.class, "recordID", 1);
        final ReceiveEmergencyActivity alert = (ReceiveEmergencyActivity) shown;
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return alert.alarmPlayer != null; }
        });
        // ASSERT makes the shadow player fail the test on any call its current state does not
        // allow, so stop() on the never-prepared player would fail here.
        shadowOf(alert.alarmPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // With the server stopped, the acknowledge request cannot connect; the dialog must still
        // close.
        server.stop();
        d.findViewById(R.id.confirmButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return !d.isShowing(); }
        });
    }

    // The substitution popup loads its page with a token of the signed-in teacher; confirm calls the page's substituteAck.
    @Test
    public void substitutionPopupShowsPageAndConfirms() throws Exception {
        Dialog d = popup(SchedulePopupActivity.class, "substituteScheduleID", 1);
        WebView web = d.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page.startsWith(url("/schedule/viewSubstitution/1?access_token=")));
        // Fetches the loaded page itself to check its body: it must contain the text 3B and define
        // substituteAck, the function the confirm button calls.
        String html = new String(new URL(page).openStream().readAllBytes(), "UTF-8");
        assertTrue(html.contains("3B") && html.contains("function substituteAck("));
        d.findViewById(R.id.confirmButton).performClick();
        // Confirm evaluates exactly this script in the WebView, and the activity is finishing
        // right after the click.
        assertEquals("substituteAck();", shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(shown.isFinishing());
    }

    // Settings naming a newer version start UpdateService, which downloads the APK and hands it to the installer.
    @Test
    public void updateDownloadsApkAndStartsInstaller() throws Exception {
        chooseSchool(1);
        // Popping the next started service also drains it; with the server's current appUpdate
        // version no UpdateService start is queued.
        assertNull(shadowOf(app).getNextStartedService());
        // Raising versionCode to 2, then choosing the school again to reload settings, makes the
        // app see a newer version and queue UpdateService.
        server.data().getAsJsonObject("appUpdate").addProperty("versionCode", 2);
        chooseSchool(1);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(url("/app/latest.apk"), update.getStringExtra("DOWNLOAD_URL"));
        // The service is driven directly with flags 0 and startId 1, using the intent the app
        // queued.
        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(app).peekNextStartedActivity() != null; }
        });
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent points at the downloaded file through a URI that the content
        // resolver can open, so its bytes are read back here.
        byte[] apk = app.getContentResolver().openInputStream(install.getData()).readAllBytes();
        // ISO-8859-1 maps every byte to one char, so the binary APK survives the conversion for
        // the prefix and substring checks: it starts like a zip archive and holds an update.txt
        // entry.
        assertTrue(new String(apk, "ISO-8859-1").startsWith("PK") && new String(apk, "ISO-8859-1").contains("update.txt"));
    }

    // A download the server answers with an error status, or that cannot connect, is not installed;
    // the notification tells of the failure and the service stops.
    @Test
    public void failedUpdateDownloadIsReportedAndStops() throws Exception {
        // The route answers the APK path with Harness's DOWN handler. The first loop pass
        // therefore meets that error status, and the second, after server.stop(), a failed
        // connection.
        server.route("/app/latest.apk", "none", DOWN);
        Intent update = new Intent(app, UpdateService.class).putExtra("DOWNLOAD_URL", url("/app/latest.apk"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each pass builds a fresh service from the same intent and waits for it to call stopSelf.
        for (int i = 0; i < 2; i++) {
            final UpdateService service = Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1).get();
            waitFor(new Callable<Boolean>() {
                public Boolean call() { return shadowOf(service).isStoppedBySelf(); }
            });
            assertNull(shadowOf(app).getNextStartedActivity());
            // Both failure kinds end with the network error text in the notification tagged
            // SchooLinkLog with id 1.
            assertEquals(app.getString(R.string.network_error_message),
                    shadowOf(shadowOf(nm).getNotification("SchooLinkLog", 1)).getContentText());
            server.stop();
        }
    }

    // ACRA's HTTP sender (the app's configuration) and the Slack sender deliver a crash report to their addresses.
    @Test
    public void crashReportsReachAcraAndSlack() throws Exception {
        ACRAConfiguration cfg = ACRA.getConfig();
        // The app's ACRA configuration must name the crash report URL setting as its form URI.
        assertEquals(app.getString(R.string.setting_crash_report_url), cfg.formUri());
        CrashReportData report = new CrashReportData();
        report.putString(ReportField.REPORT_ID, "r1");
        // REPORT_ID r1 is the key the server row is looked up by; the version and model fields
        // only need some value.
        for (ReportField f : new ReportField[]{ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL}) report.putString(f, "1");
        report.putString(ReportField.STACK_TRACE, "IllegalStateException: boom");
        // The sender takes the configuration's method and report type but the local /acra/report
        // address, so the report lands in the server's acraReports table.
        new HttpSender(cfg, cfg.httpMethod(), cfg.reportType(), url("/acra/report"), null).send(app, report);
        new SlackReportSenderFactory().create(app, cfg).send(app, report);
        JsonObject acra = server.find("acraReports", "reportID", "r1");
        // PUT here shows the method the configuration supplies.
        assertEquals("PUT", acra.get("method").getAsString());
        assertTrue(acra.get("report").toString().contains("boom"));
        assertTrue(server.table("slackMessages").toString().contains("boom"));
    }

    // Stamp settings are kept per customer, SPE settings as one row; names follow the locale.
    @Test
    public void stampAndSpeSettingsPerCustomerWithLocalizedNames() throws Exception {
        // Customer 2 receives a copy of customer 1's stamp settings with its own customerID and
        // English menu name. After both schools are chosen, each customer reads back its own name.
        JsonObject stamps = server.find("customers", "customerID", 1).getAsJsonObject("stampSettings").deepCopy();
        stamps.addProperty("customerID", 2);
        stamps.addProperty("mainMenuNameEng", "Merits");
        server.find("customers", "customerID", 2).add("stampSettings", stamps);
        chooseSchool(1);
        chooseSchool(2);
        StampSettings stamp = StampSettings.findByCustomer(1);
        assertEquals("Reward stamps", stamp.getMenuName());
        assertEquals("Merits", StampSettings.findByCustomer(2).getMenuName());
        // Placeholders take the plural and singular stamp names: "My {{stamps}}, one {{stamp}}"
        // becomes "My stamps, one stamp".
        assertEquals("My stamps, one stamp", stamp.getMenuItemName("My {{stamps}}, one {{stamp}}"));
        // The default locale is process-wide, so it is restored in finally whatever an assertion
        // does.
        Locale old = Locale.getDefault();
        try {
            Locale.setDefault(Locale.forLanguageTag("zh-Hant-MO"));
            assertEquals("獎勵印章", stamp.getMenuName());
            Locale.setDefault(Locale.forLanguageTag("zh-HK"));
            assertEquals("學生表現", SPESettings.speSettings().getName());
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            assertEquals("奖励印章", stamp.getMenuName());
        } finally {
            Locale.setDefault(old);
        }
    }

    /**
     * Keeps either the JSON on success or the exception on failure in one volatile field. Non-null
     * then means finished, and the value's type tells the outcome.
     */
    static class Result extends AppManager.GetJsonCallback {
        volatile Object value;
        public void onSuccess(JsonElement json) { value = json; }
        public void onFailure(Exception e) { value = e; }
    }

    /**
     * Starts one request through each client, the message fetch for message 1001 of user 101 and
     * the portfolio sections, and waits until both callbacks have run. Each result must be an
     * instance of expected, and the result's text is the failure message.
     */
    private void bothClients(Class<?> expected) throws Exception {
        final Result api = new Result(), rest = new Result();
        BaseMessageDetailFragment.fetchMessage(1001, 101, api);
        PortfolioManager.getSections(rest);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return api.value != null && rest.value != null; }
        });
        assertTrue(String.valueOf(api.value), expected.isInstance(api.value));
        assertTrue(String.valueOf(rest.value), expected.isInstance(rest.value));
    }

    // Rule: APIHttpClient's SchooLinkKey and RestClient's HTTP_X_REST_* headers carry the key; a key the server does not expect is refused.
    @Test
    public void clientsSendTheAppKey() throws Exception {
        chooseSchool(1);
        bothClients(JsonElement.class);
        // A new expected secret on the server makes the key both clients send wrong, so both calls
        // now fail.
        server.data().getAsJsonObject("auth").addProperty("apiKeySecret", "another-secret");
        bothClients(Exception.class);
    }
}
