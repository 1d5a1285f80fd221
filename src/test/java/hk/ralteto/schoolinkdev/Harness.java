/*
 * Base for the UI tests. Before each test it starts a new SchoolServer on a free port, starts one
 * PushBroker for the whole run, and writes their addresses into the app's preferences before the
 * HTTP clients are set up. Tests then drive the real MainActivity under Robolectric, with waitFor
 * and settle running the main looper while network replies arrive on other threads. chooseSchool,
 * launch and signIn run in that order to reach a signed-in screen, because the launched activity
 * routes on the school chosen before it starts.
 */
package hk.ralteto.schoolinkdev;

import android.support.v4.app.Fragment;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;
import schoolserver.PushBroker;
import schoolserver.SchoolServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in school server and push broker on free ports and points the app's settings at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /** Stand-in answers that make a call fail: a server error, or a refusal ({"success":false}). */
    protected static final SchoolServer.Handler DOWN = new SchoolServer.Handler() {
        // Throwing Fail with status 500 makes the server answer any route given this handler with
        // an error.
        public SchoolServer.Reply handle(SchoolServer.Req q) { throw new SchoolServer.Fail(500, "Down"); }
    };
    protected static final SchoolServer.Handler REFUSE = new SchoolServer.Handler() {
        public SchoolServer.Reply handle(SchoolServer.Req q) { return SchoolServer.Reply.refuse("Not now"); }
    };

    /**
     * Static, so the broker started by the first test serves every later test in the run; it is
     * never stopped here.
     */
    private static PushBroker broker;
    protected SchoolServer server;
    protected SchooLinkApplication app;

    @Before
    public void startStandIns() throws Exception {
        if (broker == null) {
            broker = new PushBroker();
            broker.start(0);
        }
        server = new SchoolServer();
        server.setBroker(broker);
        // Port 0 lets the server pick a free port; start returns the bound port, which forms the
        // base of every URL written below.
        String url = "http://127.0.0.1:" + server.start(0);
        app = (SchooLinkApplication) RuntimeEnvironment.getApplication();
        // A crash on a background thread fails the test instead of ending the test run through ACRA.
        ACRA.getErrorReporter().setEnabled(false);
        // commit writes synchronously, so the settings are in place before the clients below read
        // them. API and web base URLs point at the same server, and the crash-report and webhook
        // URLs are routes on it too.
        PreferenceHelper.getSharedPreferences(app).edit()
                .putString("setting_api_base_url", url)
                .putString("setting_web_base_url", url)
                .putString("setting_push_broker_uri", broker.uri())
                .putString("setting_crash_report_url", url + "/acra/report")
                .putString("setting_slack_webhook_url", url + "/slack/webhook")
                .commit();
        // Initialized after the preferences are written so that they pick up this test's server;
        // since each test gets a new port, reversing the order would aim them at an old address.
        APIHttpClient.getInstance().initialize(app);
        RestClient.getInstance().initialize(app);
    }

    @After
    public void stopStandIns() {
        // Only the server stops; the broker and the stored preferences outlive the test.
        server.stop();
    }

    /** Runs the main looper until the condition holds (the app's network calls run on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 400 polls of 25 ms each, plus looper time, so about ten seconds before the test
        // fails.
        for (int i = 0; i < 400; i++) {
            // Idling first runs posted callbacks, such as screen updates from finished network
            // calls, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("timed out waiting");
    }

    protected static void settle() throws Exception {
        // Twenty looper runs with 25 ms pauses, about half a second, for work that has no
        // condition to wait on.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Makes the server's customer the chosen school and loads its settings, as the school page's choice does. */
    protected CustomerInfo chooseSchool(int customerID) throws Exception {
        // The row comes from the server's customers table, so any edits a test makes to it
        // beforehand take effect here.
        JsonObject json = server.find("customers", "customerID", customerID);
        CustomerInfo customer = CustomerInfo.saveCustomerInfo(json);
        CustomerInfo.setDefaultCustomerID(app, customerID);
        app.setCustomerInfo(customer);
        final boolean[] loaded = {false};
        // A load that fails never sets the flag, so the wait times out and the test fails.
        AppManager.loadCustomerSettings(app, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                loaded[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return loaded[0]; }
        });
        return customer;
    }

    /**
     * Waits until the fragment in frame_content is an instance of c, then returns it cast to that
     * type.
     */
    protected static <T> T await(final MainActivity a, final Class<T> c) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return c.isInstance(content(a)); }
        });
        return c.cast(content(a));
    }

    protected static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    protected MainActivity launch() throws Exception {
        // setup takes the activity through create, start and resume before the looper settles.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Signs in through the school's login page and waits for the landing page. */
    protected MainActivity signIn(int customerID, String username, String password) throws Exception {
        // The school must be chosen before launch, and its first page must be the LoginFragment
        // for this helper to work.
        chooseSchool(customerID);
        final MainActivity activity = launch();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return content(activity) instanceof LoginFragment; }
        });
        LoginFragment login = (LoginFragment) content(activity);
        login.username.setText(username);
        login.password.setText(password);
        login.loginButton.performClick();
        // Ends only when a default user exists and the login page has been replaced, so a failed
        // login times out here.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppUser.getDefaultUser() != null && !(content(activity) instanceof LoginFragment);
            }
        });
        settle();
        return activity;
    }
}
