/*
 * Covers start-up routing and every way in: choosing a school on the server's page, page
 * passwords, username and password, Google sign-in, guest access, startup page buttons and the
 * enquiry forms. Each test picks a school through chooseSchool, sometimes after editing that
 * school's row in the server's customers table, then launches MainActivity and reads the fragment
 * in frame_content. The static helpers wait for a dialog by its message resource, press its
 * positive button, and type into either a plain EditText or an EasyTextInputLayout. Results are
 * checked both on screen and in the server's tables.
 */
package hk.ralteto.schoolinkdev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.emmasuzuki.easyform.EasyTextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hk.ralteto.schoolinkdev.fragments.AboutSchoolFragment;
import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.ChangePasswordFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarWebFragment;
import hk.ralteto.schoolinkdev.fragments.general.ForgetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.ResetPasswordFragment;
import hk.ralteto.schoolinkdev.fragments.general.TechnicalSupportFragment;
import hk.ralteto.schoolinkdev.fragments.login.InformationFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.login.PasswordAccessFragment;
import hk.ralteto.schoolinkdev.fragments.login.SelectCustomerFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PublicPageListFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageFragment;
import hk.ralteto.schoolinkdev.fragments.pages.StartupPageListFragment;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.StartupPage;
import schoolserver.SchoolServer;
import wendu.dsbridge.DWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobsTest extends Harness {

    /**
     * Matches the exact message text, so a showing dialog with another message never ends the
     * wait; String.valueOf turns a null message into "null" instead of throwing.
     */
    static AlertDialog awaitDialog(MainActivity a, final int message) throws Exception {
        final String text = a.getString(message);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Settles after the click, so the screen the dialog leads to is in place before the caller
     * continues.
     */
    static void ok(AlertDialog d) throws Exception {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * An EasyTextInputLayout wraps its EditText, so the text goes into the inner field; any other
     * view must be an EditText, or the cast throws.
     */
    static void type(View root, int id, String text) {
        View v = root.findViewById(id);
        (v instanceof EasyTextInputLayout ? ((EasyTextInputLayout) v).getEditText() : (EditText) v).setText(text);
    }

    /**
     * Fills and submits the form without waiting for an answer, so callers await the next screen
     * or dialog themselves.
     */
    private LoginFragment login(MainActivity a, String username, String password) throws Exception {
        LoginFragment f = await(a, LoginFragment.class);
        f.username.setText(username);
        f.password.setText(password);
        f.loginButton.performClick();
        return f;
    }

    /**
     * Forces loginPageType 0 before the school is chosen, so the launched activity opens on the
     * LoginFragment for any school, which the cast below requires.
     */
    private LoginFragment loginPage(int customerID) throws Exception {
        server.find("customers", "customerID", customerID).addProperty("loginPageType", 0);
        chooseSchool(customerID);
        return (LoginFragment) content(launch());
    }

    @Test
    public void startRoutesByChosenSchoolAndSignedInUser() throws Exception {
        // With no school chosen, the activity opens on the school picker.
        assertTrue(content(launch()) instanceof SelectCustomerFragment);
        Class<?>[] first = {LoginFragment.class, PasswordAccessFragment.class, InformationFragment.class};
        MainActivity a = null;
        // Schools are chosen from 3 down to 1, so the last activity is on school 1's login page,
        // whose spinner is used next.
        for (int c = 3; c >= 1; c--) {
            chooseSchool(c);
            a = launch();
            assertEquals(first[c - 1], content(a).getClass());
        }
        ((LoginFragment) content(a)).selectCustomer.setSelection(1);
        login(a, "parent01", "parent123");
        await(a, MainFragment.class);
        // A new activity after sign-in goes straight to the landing page, so the signed-in user is
        // kept.
        assertTrue(content(launch()) instanceof MainFragment);
    }

    @Test
    public void choosesASchoolOnTheServersPageAtFirstLaunch() throws Exception {
        MainActivity a = launch();
        final DWebView web = ((SelectCustomerFragment) content(a)).webView;
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(web).getLastLoadedUrl() != null; }
        });
        String html = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        // Finds the argument attached to the selectCustomer control labelled Hillside. The
        // attribute is HTML-escaped, so &quot; and &amp; are undone before the value is passed to
        // the _dsbridge interface, which does what a tap in the page would do.
        Matcher m = Pattern.compile("selectCustomer\" data-bridge-arg=\"([^\"]*)\"[^>]*>Hillside").matcher(html);
        assertTrue(html, m.find());
        ((DWebView.Bridge) shadowOf(web).getJavascriptInterface("_dsbridge")).call("selectCustomer",
                m.group(1).replace("&quot;", "\"").replace("&amp;", "&"), "");
        // Hillside is customer 2, which opens on the page-password screen.
        await(a, PasswordAccessFragment.class);
        assertEquals(2, CustomerInfo.getDefaultCustomer(app).customerID);
    }

    @Test
    public void pagePasswordUnlocksTheLoginAndTheSchoolForcesAPasswordChange() throws Exception {
        chooseSchool(2);
        MainActivity a = launch();
        PasswordAccessFragment f = (PasswordAccessFragment) content(a);
        f.passwordInput.setText("guess");
        f.loginButton.performClick();
        // A wrong page password shows the failure dialog, leaves the button usable and stores no
        // school.
        awaitDialog(a, R.string.login_fragment_failed_message).dismiss();
        assertTrue(f.loginButton.isEnabled());
        assertNull(CustomerInfo.getDefaultCustomer(app));
        f.passwordInput.setText("hillside2026");
        f.loginButton.performClick();
        // The right page password leads on to the login page; this school's user is then sent to
        // change the password before reaching the landing page.
        login(a, "hs.parent", "hill123");
        View v = await(a, ChangePasswordFragment.class).getView();
        type(v, R.id.oldPassword, "hill123");
        type(v, R.id.newPassword, "hill999");
        type(v, R.id.confirmPassword, "hill999");
        v.findViewById(R.id.submitButton).performClick();
        ok(awaitDialog(a, R.string.change_password_success_message));
        await(a, MainFragment.class);
        // The server must store the SHA-256 of the new password for user 201.
        assertEquals(SchoolServer.sha256("hill999"), server.find("users", "userID", 201).get("passwordHash").getAsString());
    }

    @Test
    public void informationPageOpensThePublicPagesAndTheLogin() throws Exception {
        // School 3 opens on the information page.
        chooseSchool(3);
        MainActivity a = launch();
        ((InformationFragment) content(a)).informationImage.performClick();
        final ListView list = await(a, PublicPageListFragment.class).getListView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return list.getCount() == 2; }
        });
        assertEquals("Visit us", ((Pages) list.getItemAtPosition(0)).getPageTitle());
        // Position 1 holds sub-pages, so clicking it opens a PageListFragment instead of a single
        // page.
        list.performItemClick(null, 1, 1);
        settle();
        ListView sub = ((PageListFragment) content(a)).getListView();
        assertEquals("Primary years", ((Pages) sub.getItemAtPosition(0)).getPageTitle());
        // Two back presses leave the sub-page list and the public list, which returns to the
        // information page.
        a.onBackPressed();
        a.onBackPressed();
        await(a, InformationFragment.class).enterButton.performClick();
        // This school's staff user lands on the app menu rather than MainFragment; menu item 1
        // opens the calendar web page.
        login(a, "lk.staff", "lake123");
        ((ListView) await(a, AppMenuFragment.class).getView()).performItemClick(null, 1, 1);
        await(a, CalendarWebFragment.class);
        // A relaunch returns to the app menu, so this landing page is kept along with the user.
        assertTrue(content(launch()) instanceof AppMenuFragment);
    }

    @Test
    public void signsInWithUsernameAndPasswordToTheLandingPage() throws Exception {
        chooseSchool(1);
        MainActivity a = launch();
        login(a, "parent01", "nope");
        awaitDialog(a, R.string.login_fragment_failed_message).dismiss();
        assertNull(AppUser.getDefaultUser());
        login(a, "parent01", "parent123");
        await(a, MainFragment.class);
        assertEquals(102, AppUser.getDefaultUser().userID);
        // The device row, keyed by this device's UDID, must name the signed-in user 102.
        assertEquals(102, server.find("devices", "udid", SystemHelper.getUdid(app)).get("userID").getAsInt());
        assertEquals(10, AppMenuItems.getMenuItems().size());
    }

    @Test
    public void aFailedLoginForgetsTheSchoolChosenOnTheSpinner() throws Exception {
        // Saves customer 2 without choosing it, so the spinner offers a second school besides
        // customer 1; with these two saved, it must hold three entries.
        CustomerInfo.saveCustomerInfo(server.find("customers", "customerID", 2));
        chooseSchool(1);
        MainActivity a = launch();
        LoginFragment f = login(a, "parent01", "parent123");
        assertEquals(3, f.selectCustomer.getCount());
        awaitDialog(a, R.string.login_fragment_select_school_message).dismiss();
        f.selectCustomer.setSelection(1);
        // With the server stopped, the next login fails at the network, and the school picked on
        // the spinner must be forgotten.
        server.stop();
        f.loginButton.performClick();
        awaitDialog(a, R.string.login_fragment_failed_message);
        assertNull(CustomerInfo.getDefaultCustomer(app));
    }

    private static LinearLayout buttons(MainActivity a) throws Exception {
        // Waits until the login page has added its three startup page buttons.
        final LinearLayout l = await(a, LoginFragment.class).startupPageButtons;
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return l.getChildCount() == 3; }
        });
        return l;
    }

    @Test
    public void startupPageButtonsOpenListsPagesOrTheBrowser() throws Exception {
        chooseSchool(1);
        MainActivity a = launch();
        LinearLayout l = buttons(a);
        l.getChildAt(1).performClick();
        // Button 1 opens the page link outside the app, seen as the data of the next started
        // activity.
        assertEquals(StartupPage.findPage(2).getPageLink(), shadowOf(a).getNextStartedActivity().getDataString());
        l.getChildAt(2).performClick();
        // Button 2 opens a list whose first page has ID 4.
        assertEquals(4, ((StartupPage) await(a, StartupPageListFragment.class).getListView().getItemAtPosition(0)).pageID);
        a.onBackPressed();
        // The login page shown after going back may be a new fragment, so its buttons are looked
        // up again.
        buttons(a).getChildAt(0).performClick();
        // Button 0 shows a page whose HTML is loaded into the web view as data, with a base URL.
        assertTrue(shadowOf(await(a, StartupPageFragment.class).webView).getLastLoadDataWithBaseURL().data.contains("Applications open"));
    }

    @Test
    public void aLoginAnswerCarryingTheDeviceLands() throws Exception {
        chooseSchool(1);
        MainActivity a = launch();
        // Builds a login answer by hand, with the user taken from the server's users table and a
        // device udid, so checkLoginStatus is tested apart from the network login.
        JsonObject answer = JsonParser.parseString("{success:true,data:{relatedUsers:[]},device:{udid:'u7'}}").getAsJsonObject();
        answer.getAsJsonObject("data").add("user", server.find("users", "userID", 101));
        ((LoginFragment) content(a)).checkLoginStatus(answer);
        await(a, MainFragment.class);
        // The device is registered after the landing page appears, so the test polls until the
        // server holds it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return server.find("devices", "udid", "u7") != null; }
        });
        assertEquals(101, server.find("devices", "udid", "u7").get("userID").getAsInt());
    }

    @Test
    public void theSchoolsLoginPageComesBackWhenTheScreenIsRecreated() throws Exception {
        chooseSchool(1);
        // The controller keeps hold of the activity, so recreate can rebuild it as a configuration
        // change would.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        await(c.get(), LoginFragment.class);
        c.recreate();
        settle();
        assertEquals(1, await(c.get(), LoginFragment.class).selectedCustomer.customerID);
    }

    @Test
    public void aFailedMessageTypeFetchEndsTheLoginWithAnError() throws Exception {
        // Routes the message-type request to DOWN, so that step alone fails during an otherwise
        // valid login.
        server.route("/api/getMessageTypes", "key", DOWN);
        chooseSchool(1);
        MainActivity a = launch();
        LoginFragment f = login(a, "parent01", "parent123");
        awaitDialog(a, R.string.login_fragment_failed_message);
        // After the failure, the button is usable again and the progress bar is hidden.
        assertTrue(f.loginButton.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.mainProgressBar).getVisibility());
    }

    @Test
    public void signsInWithGoogle() throws Exception {
        chooseSchool(1);
        MainActivity a = launch();
        LoginFragment f = (LoginFragment) content(a);
        f.googleLogInButton.performClick();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // The result goes straight to onActivityResult with the ID token as an extra; a token the
        // server does not know must fail the sign-in.
        f.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("idToken", "unknown-token"));
        awaitDialog(a, R.string.login_fragment_failed_message).dismiss();
        assertTrue(f.googleLogInButton.isEnabled());
        chooseSchool(1); // a failed sign-in forgets the school
        f.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("idToken", "google-id-token-teacher01"));
        await(a, MainFragment.class);
        assertEquals(101, AppUser.getDefaultUser().userID);
    }

    @Test
    public void aGuestSignsInAtOnceWhenTheSchoolSkipsTheLoginPage() throws Exception {
        // Setting skipLoginPage on the customer row before choosing the school makes the launch
        // reach MainFragment as a guest.
        server.find("customers", "customerID", 1).addProperty("skipLoginPage", true);
        chooseSchool(1);
        await(launch(), MainFragment.class);
        final AppUser guest = AppUser.getDefaultUser();
        assertTrue(guest.isGuest);
        // The guest's device registration arrives later; the wait ends when the device row names
        // the guest's user ID.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return server.find("devices", "udid", SystemHelper.getUdid(app)).get("userID").getAsInt() == guest.userID; }
        });
    }

    @Test
    public void forgetPasswordAndSupportEnquiriesReachTheServer() throws Exception {
        chooseSchool(1);
        MainActivity a = launch();
        ((LoginFragment) content(a)).forgetPasswordButton.performClick();
        // The forgotten-password and technical-support forms are sent with different student
        // names, so the two enquiries can be told apart in the table.
        enquire(a, await(a, ForgetPasswordFragment.class), "Amy");
        await(a, LoginFragment.class).technicalSupportButton.performClick();
        Fragment f = await(a, TechnicalSupportFragment.class);
        type(f.getView(), R.id.technicalSupport, "No sound");
        enquire(a, f, "Ben");
        await(a, LoginFragment.class);
        JsonObject forget = server.find("enquiries", "studentName", "Amy"), tech = server.find("enquiries", "studentName", "Ben");
        // Checks the enquiry type, customer ID and email of the forgotten-password enquiry in one
        // string.
        assertEquals("forgetPassword/1/a@b.hk", forget.get("enquiryType").getAsString() + "/" + forget.get("customerID").getAsString() + "/" + forget.get("email").getAsString());
        assertEquals("technical/No sound", tech.get("enquiryType").getAsString() + "/" + tech.get("technicalSupport").getAsString());
    }

    private void enquire(MainActivity a, Fragment form, String student) throws Exception {
        // Fills the fields both forms share and submits, then confirms two dialogs in turn: the
        // submit dialog, then the success dialog.
        type(form.getView(), R.id.studentName, student);
        type(form.getView(), R.id.parentEmail, "a@b.hk");
        form.getView().findViewById(R.id.submitButton).performClick();
        ok(awaitDialog(a, R.string.contact_form_submit_message));
        ok(awaitDialog(a, R.string.contact_form_success_message_both));
    }

    @Test
    public void loginButtonsFollowTheSchoolsFlags() throws Exception {
        // Each string lists, for one school, whether the forgot-password, technical-support, guest
        // and Google buttons are visible, in that order; for example school 2's "1000" shows only
        // forgot-password.
        String[] shown = {"1111", "1000", "0010"};
        for (int c = 1; c <= 3; c++) {
            LoginFragment f = loginPage(c);
            Button[] b = {f.forgetPasswordButton, f.technicalSupportButton, f.guestLoginButton, f.googleLogInButton};
            for (int i = 0; i < 4; i++) assertEquals(c + ":" + i, shown[c - 1].charAt(i) == '1', b[i].getVisibility() == View.VISIBLE);
            // School 2's forgot-password button opens the reset page, not the enquiry form that
            // school 1 gets.
            if (c == 2) {
                f.forgetPasswordButton.performClick();
                await((MainActivity) f.getActivity(), ResetPasswordFragment.class);
            }
            // School 3's guest button opens the about-school page showing that school's name.
            if (c == 3) {
                f.guestLoginButton.performClick();
                View about = await((MainActivity) f.getActivity(), AboutSchoolFragment.class).getView();
                assertEquals("Lakeside International School", ((TextView) about.findViewById(R.id.schoolName)).getText().toString());
            }
        }
    }
}
