/*
 * Checks the modules that show server pages in a web view (calendar, homework, leave and message
 * payment), plus the calendar's native list. Other tests share the static helpers. url waits for a
 * web fragment's first load. page checks that URL's prefix and that its access token belongs to
 * the expected user, then fetches the body with get so its content can be asserted. The payment
 * test also calls into the web view's JavaScript bridge and reads back the script the app
 * evaluates in answer.
 */
package hk.ralteto.schoolinkdev;

import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Test;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarWebFragment;
import hk.ralteto.schoolinkdev.fragments.homework.HomeworkMainFragment;
import hk.ralteto.schoolinkdev.fragments.homework.HomeworkWebFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.messages.payment.MessagePaymentWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CalendarItem;
import hk.ralteto.schoolinkdev.models.message.Messages;
import wendu.dsbridge.DWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModuleWebJobsTest extends Harness {

    static String url(final BaseWebFragment f) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(f.webView).getLastLoadedUrl() != null; }
        });
        return shadowOf(f.webView).getLastLoadedUrl();
    }

    static String get(String url) throws Exception {
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // body as one token; an empty body makes Scanner throw.
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    static String page(Harness h, String url, String path, int tokenUser) throws Exception {
        assertTrue(url, url.startsWith(OAuthManager.getBaseUrl(h.app) + path));
        // Keeps the hex digits after access_token=, e.g. "...&access_token=a1b2&x" gives "a1b2"; a
        // URL with no token comes back unchanged, and the lookup below then finds no row.
        String token = url.replaceAll(".*access_token=([0-9a-f]+).*", "$1");
        // The token must map to tokenUser in the server's accessTokens table, which shows whose
        // session opened the page.
        assertEquals(tokenUser, h.server.find("accessTokens", "accessToken", token).get("userID").getAsInt());
        return get(url);
    }

    @Test
    public void calendarListsThisMonthAndShowsTheSchoolPage() throws Exception {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        String nextDay = new SimpleDateFormat("yyyy-MM-dd").format(next.getTime());
        // The dates come from today, so the events fall in the month the calendar opens on and in
        // the next one; the last event keeps today's month and day but another year, so it must
        // not be listed.
        server.data().add("calendars", JsonParser.parseString("[{customerID:1,calendarDate:'" + day + "',calendarEvent:'Book fair'},"
                + "{customerID:1,calendarDate:'" + nextDay + "',calendarEvent:'Concert'},{customerID:1,calendarDate:'" + nextDay + "',calendarEvent:'Fun fair'},"
                + "{customerID:1,calendarDate:'1999" + day.substring(4) + "',calendarEvent:'Later'}]"));
        MainActivity a = signIn(1, "teacher01", "teach123");
        final ListView list;
        synchronized (server) { // the answer comes once the list is shown
            MenuListFragment.openModule(a, "calendar", false);
            list = (ListView) await(a, CalendarMainFragment.class).getView().findViewById(android.R.id.list);
        }
        // Until the UI thread takes the answer in, the adapter keeps the count the list was told of.
        for (int i = 0; i < 40 && list.getAdapter().getCount() == 0; i++) Thread.sleep(25);
        assertEquals(list.getCount(), list.getAdapter().getCount());
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return list.getCount() > 0; }
        });
        // Only today's event counts; the other-year event on the same month and day is left out.
        assertEquals(1, list.getCount());
        assertEquals("Book fair", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        // The next month's arrow lists that month's events.
        ((CaldroidFragment) a.getSupportFragmentManager().findFragmentById(R.id.calendar1)).getRightArrowButton().performClick();
        settle();
        // After the arrow, both next-month events are listed.
        assertEquals(2, list.getCount());
        MenuListFragment.openModule(a, "calendarWeb", false);
        String html = shadowOf(await(a, CalendarWebFragment.class).webView).getLastLoadDataWithBaseURL().data;
        // The page is loaded as HTML data that links to the calendar page with the signed-in
        // teacher's id, never 0.
        assertTrue(html, html.contains("/calendar/index?userID=101\"") && !html.contains("userID=0"));
        assertTrue(get(OAuthManager.getBaseUrl(app) + "/calendar/index?userID=101").contains("Book fair"));
        // handlJsonArray groups items by their year-month prefix: three dates in two months give
        // two keys, and items of one month keep their input order, so the second-listed date of
        // that month sits at index 1.
        Map<String, List<CalendarItem>> m = CalendarItem.handlJsonArray((JsonArray) JsonParser.parseString(
                "[{calendarDate:'2027-01-15'},{calendarDate:'2026-12-18'},{calendarDate:'2027-01-05'}]"));
        assertEquals(2, m.size());
        assertEquals("2027-01-05", m.get("2027-01").get(1).calendarDate);
        assertEquals(1, m.get("2026-12").size());
    }

    @Test
    public void homeworkAndLeaveOpenForTheChosenUserOrTheDefaultOne() throws Exception {
        MainActivity a = signIn(1, "parent01", "parent123");
        waitFor(new Callable<Boolean>() {
            // The related user arrives asynchronously after sign-in, so the test waits for it
            // before opening the modules that depend on it.
            public Boolean call() { return AppUser.getRelatedUsers().size() == 1; }
        });
        MenuListFragment.openModule(a, "homework", false);
        // Only the child can submit homework, so the page opens for the child.
        assertTrue(page(this, url(await(a, HomeworkWebFragment.class)), "/homework/index?userID=103&defaultUserID=102&", 102).contains("Workbook p.12"));
        MenuListFragment.openModule(a, "leave", false);
        // The leave page opens with the parent's own token.
        assertTrue(page(this, url(await(a, LeaveApplicationWebFragment.class)), "/leave/index?", 102).contains("Fever"));

        // Granting homework to the parent, both on the server and in the local user record, makes
        // the homework module list both users instead of opening one page.
        server.find("users", "userID", 102).addProperty("canSubmitHomework", true);
        AppUser.createOrUpdateUser(server.find("users", "userID", 102), true);
        MenuListFragment.openModule(a, "homework", false);
        ListView list = (ListView) await(a, HomeworkMainFragment.class).getView();
        settle();
        // One row per user; row 1 opens the child's page, which must show only the child's
        // homework.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        String html = page(this, url(await(a, HomeworkWebFragment.class)), "/homework/index?userID=103&defaultUserID=102&", 102);
        assertTrue(html, html.contains("Workbook p.12") && !html.contains("Composition"));
    }

    @Test
    public void leavePageListsTheUsersLeave() throws Exception {
        MainActivity a = signIn(1, "student01", "student123");
        MenuListFragment.openModule(a, "leave", false);
        String u = url(await(a, LeaveApplicationWebFragment.class));
        // A student is both the page's user and its default user.
        assertTrue(u, u.endsWith("&defaultUserID=103&userID=103"));
        assertTrue(page(this, u, "/leave/index?", 103).contains("Fever"));
    }

    @Test
    public void paymentPageGetsAlipaysUnpaidAnswer() throws Exception {
        server.table("payments").add(JsonParser.parseString("{paymentID:1,statusID:5011,messageID:1004,userID:102,amount:500,"
                + "status:'unpaid',items:[{itemName:'Join',amount:500}]}"));
        MainActivity a = signIn(1, "parent01", "parent123");
        Messages m = new Messages();
        m.messageID = 1004;
        m.statusID = 5011;
        m.userID = 103;
        // Pushes the payment screen for user 103's copy while the parent is signed in, so the page
        // must carry the parent's token.
        a.pushContent(MessagePaymentWebFragment.newInstance(m));
        MessagePaymentWebFragment f = await(a, MessagePaymentWebFragment.class);
        final DWebView web = f.webView;
        String html = page(this, url(f), "/message/payment?messageID=1004&statusID=5011&userID=103&", 102);
        // (?s) lets . span lines, so the data-bridge-arg attribute is found anywhere in the page;
        // &quot; is unescaped before &amp;, so an encoded ampersand is never turned into a quote.
        String arg = html.replaceAll("(?s).*data-bridge-arg=\"([^\"]*)\".*", "$1").replace("&quot;", "\"").replace("&amp;", "&");
        ((DWebView.Bridge) shadowOf(web).getJavascriptInterface("_dsbridge")).call("makePaymentAlipay", arg, "paid");
        // The bridge call answers asynchronously by evaluating script in the web view, so the test
        // waits for that script.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(web).getLastEvaluatedJavascript() != null; }
        });
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The page lists the payment item, and the answer calls the window["paid"] callback named
        // in the bridge call with a JSON string whose resultStatus does not contain 9000.
        assertTrue(js, html.contains("Join") && js.startsWith("window[\"paid\"](\"{\\\"resultStatus\\\":") && !js.contains("9000"));
    }
}
