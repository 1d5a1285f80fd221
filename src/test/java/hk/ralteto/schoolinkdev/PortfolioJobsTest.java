/*
 * Walks the student portfolio module: nested guideline pages, the new-activity form and its
 * validation messages, viewing, editing and deleting a record, and the network errors each request
 * can give. Screens are awaited by class and driven through their lists. Form fields are found by
 * their row descriptor tags, a fresh row view is built for each action, and choices are made in
 * the dialog a row opens. Saves go through the activity's options menu and are checked by the
 * alert they raise and by the rows the server then holds; a picture pick is made by feeding a
 * fixed string to onGetImage.
 */
package hk.ralteto.schoolinkdev;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quemb.qmbform.descriptor.RowDescriptor;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.concurrent.Callable;

import schoolserver.SchoolServer;

import hk.ralteto.schoolinkdev.base.BasePortfolioFormFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioEditRequest;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioNewRequest;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioPageListFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioSelectYearFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioViewFragment;

import static hk.ralteto.schoolinkdev.ChatJobsTest.alert;
import static hk.ralteto.schoolinkdev.ChatJobsTest.menu;
import static hk.ralteto.schoolinkdev.ChatJobsTest.networkError;
import static hk.ralteto.schoolinkdev.ChatJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PortfolioJobsTest extends Harness {
    /**
     * A fixed base64 string fed to onGetImage as the picked picture; the saved attachment's file
     * row must hold exactly this string.
     */
    private static final String PICTURE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * The activity under test, set by each test from ChatJobsTest.open before any helper runs.
     */
    private MainActivity a;

    private Fragment tap(Class<?> screen, String part, int row) throws Exception {
        Fragment f = (Fragment) await(a, screen);
        // Some screens are the list themselves and others hold it under android.R.id.list, so both
        // layouts are handled.
        View v = f.getView(), l = v instanceof AdapterView ? v : v.findViewById(android.R.id.list);
        // The rows are checked against part before the click; row is a position in the adapter.
        rows((AdapterView<?>) l, part);
        ((AdapterView<?>) l).performItemClick(null, row, row);
        return f;
    }

    private static ViewGroup cell(BasePortfolioFormFragment f, String tag) throws Exception {
        ListView l = (ListView) f.getView().findViewById(R.id.formListView);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            Object row = l.getAdapter().getItem(i);
            // Only descriptor rows carry tags, so other items are skipped; the returned view is
            // newly built by the adapter with no recycled view.
            if (row instanceof RowDescriptor && tag.equals(((RowDescriptor) row).getTag())) return (ViewGroup) l.getAdapter().getView(i, null, l);
        }
        // A missing tag fails the test with the tag as its message.
        throw new AssertionError(tag);
    }

    private static void type(BasePortfolioFormFragment f, String tag, String text) throws Exception {
        // The editable field is the cell's last child.
        ViewGroup c = cell(f, tag);
        ((EditText) c.getChildAt(c.getChildCount() - 1)).setText(text);
    }

    private static void choose(BasePortfolioFormFragment f, String tag, int option) throws Exception {
        // Clicking the cell opens its choice dialog; option is the item's position in that newest
        // dialog.
        cell(f, tag).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    private static void pick(BasePortfolioFormFragment f) throws Exception {
        cell(f, "attachment").performClick();
        // Delivers PICTURE as the picker's result right after the attachment cell asks for it.
        f.onGetImage(PICTURE);
    }

    private void submit(int item, String message) throws Exception {
        menu(a).performIdentifierAction(item, 0);
        // alert returns the message of the dialog the action raised, which must match exactly.
        assertEquals(message, alert());
    }

    /** The menu item's request, refused and then with the server down, shows the network error each time. */
    private void failsBothWays(String path, int item) throws Exception {
        // REFUSE and DOWN come from Harness; each replaces the path's handler in turn, and both
        // must end in the network error.
        for (SchoolServer.Handler answer : new SchoolServer.Handler[]{REFUSE, DOWN}) {
            server.route(path, "key", answer);
            menu(a).performIdentifierAction(item, 0);
            networkError(a);
        }
    }

    private <T extends BasePortfolioFormFragment> T form(Class<T> c) throws Exception {
        final T f = await(a, c);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The form is ready once its category rows, which include Physical, have loaded;
                // rows gets an empty part here.
                return f.getView() != null && rows((ListView) f.getView().findViewById(R.id.formListView), "").contains("Physical");
            }
        });
        return f;
    }

    // Menu, nested pages, records by year, editing and deleting a record, a new activity with its validation order.
    @Test
    public void keepsAPortfolio() throws Exception {
        // Page 3 sits under page 2, giving the guideline page list a second level.
        server.table("portfolioPages").add(JsonParser.parseString("{pageID:3,customerID:1,parentPageID:2,pageTitle:'Step 1'}"));
        a = ChatJobsTest.open(this, "student01", "student123", "portfolio");
        tap(PortfolioMainFragment.class, "Guidelines", 3);
        final Fragment pages = tap(PortfolioPageListFragment.class, "How to submit |", 0);
        // Clicking a page that has children opens another page list, so the test waits for a new
        // instance rather than the one it clicked in.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return content(a) instanceof PortfolioPageListFragment && content(a) != pages; }
        });
        rows((AdapterView<?>) content(a).getView().findViewById(android.R.id.list), "Step 1 |");
        a.onBackPressed();
        a.onBackPressed();

        assertEquals("View Records |New Activity Request |Self Account (Chinese) |Guidelines |", rows((AdapterView<?>) await(a, PortfolioMainFragment.class).getView(), "Guidelines"));
        tap(PortfolioMainFragment.class, "", 1);
        PortfolioNewRequest f = form(PortfolioNewRequest.class);
        // Checks come in this order: a picture first, then that the end year is not before the
        // start year, then the required fields and at least one category.
        submit(R.id.actionButton, "Please attach at least one picture.");
        pick(f);
        choose(f, "location", 1);
        choose(f, "startSchoolYear", 6);
        choose(f, "endSchoolYear", 5);
        submit(R.id.actionButton, "The end school year cannot be earlier than the start school year.");
        choose(f, "endSchoolYear", 6);
        type(f, "programmeNameEng", "Harbour swim");
        type(f, "programmeNameChi", "海港泳");
        type(f, "organisation", "Swim club");
        choose(f, "participatingRole", 1);
        submit(R.id.actionButton, "Please fill in all required fields and choose at least one category.");
        cell(f, "Physical Development").performClick();
        submit(R.id.actionButton, "The activity has been saved.");
        JsonObject added = server.find("portfolioActivities", "activityName", "Harbour swim");
        // Year option 6 is saved as the current year plus 3 (year Y gives Y + 3), and that year
        // followed by " - " labels its row in the year list.
        String id = added.get("activityID").getAsString(), year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 3);
        // schoolYear is compared through the element's JSON text, which matches only a number, not
        // a quoted string; location option 1 is stored as OutsideSchool, and role option 1 as
        // roleID 2.
        assertEquals("OutsideSchool 2 " + year, added.get("location").getAsString() + " " + added.get("roleID").getAsString() + " " + added.get("schoolYear"));
        String picture = added.getAsJsonArray("attachments").get(0).getAsString();
        // The attachment is a file path, and its portfolioFiles row holds the picked string.
        assertEquals(PICTURE, server.find("portfolioFiles", "path", picture).get("base64").getAsString());

        tap(PortfolioMainFragment.class, "Guidelines", 0);
        tap(PortfolioSelectYearFragment.class, year + " - ", 0);
        tap(PortfolioViewFragment.class, "Harbour swim |", 0);
        PortfolioEditRequest edit = form(PortfolioEditRequest.class);
        type(edit, "organisation", "City swim club");
        submit(R.id.saveButton, "The activity has been saved.");
        // added is the server's own row, read again after the save, so the check sees the server's
        // update; the server field is organization while the form tag is organisation, and the
        // picture path is unchanged.
        assertEquals("City swim club " + picture, added.get("organization").getAsString() + " " + added.getAsJsonArray("attachments").get(0).getAsString());
        // The category chosen when the activity was created is still recorded, with id 3.
        assertEquals(3, server.find("portfolioCategoryRecords", "activityID", id).get("categoryID").getAsInt());

        tap(PortfolioViewFragment.class, "Harbour swim |", 0);
        // The first child of the picture cell takes the picture off, so the next save is refused.
        cell(form(PortfolioEditRequest.class), "attachment1").getChildAt(0).performClick();
        submit(R.id.saveButton, "Please attach at least one picture.");
        menu(a).performIdentifierAction(R.id.deleteButton, 0);
        // The first alert asks to confirm the delete; the second reports it.
        alert();
        assertEquals("The activity has been deleted.", alert());
        assertNull(server.find("portfolioActivities", "activityID", id));
        rows((AdapterView<?>) await(a, PortfolioMainFragment.class).getView(), "Guidelines");
    }

    // A picture result with no pick waiting; a new activity that the server refuses, then cannot reach.
    @Test
    public void newRequestTellsWhenTheSubmitFails() throws Exception {
        a = ChatJobsTest.open(this, "student01", "student123", "portfolio");
        tap(PortfolioMainFragment.class, "Guidelines", 1);
        PortfolioNewRequest f = form(PortfolioNewRequest.class);
        f.onGetImage(PICTURE);
        pick(f);
        choose(f, "location", 1);
        choose(f, "startSchoolYear", 3);
        choose(f, "endSchoolYear", 3);
        type(f, "programmeNameEng", "Harbour swim");
        type(f, "programmeNameChi", "海港泳");
        type(f, "organisation", "Swim club");
        choose(f, "participatingRole", 1);
        cell(f, "Physical Development").performClick();
        // Every field is valid by now, so only the submit request can fail.
        failsBothWays("/api/submitPortfolioActivity", R.id.actionButton);
    }

    // A picture result with no pick waiting; a save that is refused, then cannot reach the server; a record's
    // category records, then its category types, then the year list that cannot load.
    @Test
    public void recordsTellWhenLoadingOrSavingFails() throws Exception {
        a = ChatJobsTest.open(this, "student01", "student123", "portfolio");
        tap(PortfolioMainFragment.class, "Guidelines", 0);
        tap(PortfolioSelectYearFragment.class, "2026 - ", 0);
        tap(PortfolioViewFragment.class, "Choir festival |", 0);
        PortfolioEditRequest edit = form(PortfolioEditRequest.class);
        edit.onGetImage(PICTURE);
        pick(edit);
        failsBothWays("/api/updatePortfolioActivity", R.id.saveButton);
        // Each path is made to fail in turn and the record is reopened, so the view screen's load
        // hits the failure and shows the network error.
        for (String path : new String[]{"/rest/portfolioCategoryRecords", "/rest/portfolioCategoryTypes"}) {
            server.route(path, "key", DOWN);
            a.onBackPressed();
            tap(PortfolioViewFragment.class, "Choir festival |", 0);
            networkError(a);
        }
        // With the years request failing, three backs return to the portfolio menu and View
        // Records is opened again.
        server.route("/api/getPortfolioYears", "key", DOWN);
        a.onBackPressed();
        a.onBackPressed();
        a.onBackPressed();
        tap(PortfolioMainFragment.class, "Guidelines", 0);
        networkError(a);
    }
}
