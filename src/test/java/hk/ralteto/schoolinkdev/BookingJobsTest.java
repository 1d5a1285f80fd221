/*
 * Robolectric tests drive the booking screens against the harness's server: openForm signs in as a
 * teacher, opens the booking module's first menu entry and waits for the new-request form. The
 * helpers find form rows by their RowDescriptor tags, then tap them, pick from list dialogs, type
 * into text cells, set date and time pickers or press the action button, each followed by settle.
 * The tests check that a booking reaches the server and the lists, which rows each resource type
 * shows, that failed lookups show the network error, and the order of validation messages.
 */
package hk.ralteto.schoolinkdev;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.quemb.qmbform.descriptor.RowDescriptor;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.Callable;

import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.fragments.booking.*;

import static hk.ralteto.schoolinkdev.ModuleWebJobsTest.page;
import static hk.ralteto.schoolinkdev.ModuleWebJobsTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookingJobsTest extends Harness {
    /**
     * JUnit makes a new instance per test, so these fields start empty in each test until openForm
     * fills them.
     */
    MainActivity a;
    BookingNewRequestFragment form;
    ListView list;

    /**
     * item is the row of the booking main list, passed as both position and id; the tests use 0
     * for the new-request form and 2 for the manage page.
     */
    void menu(int item) throws Exception {
        MenuListFragment.openModule(a, "booking", false);
        ((ListView) await(a, BookingMainFragment.class).getView()).performItemClick(null, item, item);
    }

    void openForm() throws Exception {
        a = signIn(1, "teacher01", "teach123");
        menu(0);
        form = await(a, BookingNewRequestFragment.class);
        list = (ListView) form.getView().findViewById(R.id.formListView);
        // No row is looked up until the calendarDate row is in the adapter.
        awaitTag("calendarDate");
    }

    /**
     * Returns the RowDescriptor tags in list order, each followed by a comma, such as
     * "resourceTypeID,resourceID,"; other items are skipped, and a missing adapter gives an empty
     * string.
     */
    String tags() {
        String s = "";
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof RowDescriptor) s += ((RowDescriptor) o).getTag() + ",";
        }
        return s;
    }

    void awaitTag(final String tag) throws Exception {
        waitFor(new Callable<Boolean>() {
            // The trailing comma stops a partial match: "repeatEnd," is not found in
            // "repeatEndDate,".
            public Boolean call() { return tags().contains(tag + ","); }
        });
    }

    View cell(String tag) {
        int i = 0;
        while (!(list.getItemAtPosition(i) instanceof RowDescriptor && ((RowDescriptor) list.getItemAtPosition(i)).getTag().equals(tag))) i++;
        // Builds the cell through the adapter with no recycled view, so the row need not be on
        // screen.
        return list.getAdapter().getView(i, null, list);
    }

    void tap(String tag) throws Exception {
        cell(tag).performClick();
        settle();
    }

    void pick(String tag, int which) throws Exception {
        tap(tag);
        // which is the item's index in the list dialog the tap opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        settle();
    }

    void type(String tag, String text) {
        ((EditText) ((ViewGroup) cell(tag)).getChildAt(1)).setText(text);
    }

    void set(String tag, int x, int y, int z) throws Exception {
        tap(tag);
        Dialog d = ShadowDialog.getLatestDialog();
        // For a time cell x and y are hour and minute and z goes unused; for a date cell they are
        // year, zero-based month and day.
        if (d instanceof TimePickerDialog) ((TimePickerDialog) d).updateTime(x, y);
        else ((DatePickerDialog) d).updateDate(x, y, z);
        ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    void setMonday() throws Exception {
        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so adding 9 minus it always lands
        // on a Monday 2 to 8 days ahead: Wednesday (4) adds 5, Sunday (1) adds 8, Monday (2) adds
        // 7.
        c.add(Calendar.DATE, 9 - c.get(Calendar.DAY_OF_WEEK));
        set("calendarDate", c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
    }

    String next() throws Exception {
        // Runs the form's action button through its menu handler and returns the latest alert's
        // message for the validation checks.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.actionButton));
        settle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void booksAFreeResourceAndListsTheBookings() throws Exception {
        openForm();
        // The resource type whose resource 1 offers consecutive days, as the row test shows.
        pick("resourceTypeID", 1);
        awaitTag("resourceID");
        pick("resourceID", 1);
        type("bookingPurpose", "Match");
        type("remarks", "Two balls");
        set("startTime", 10, 0, 0);
        set("endTime", 11, 30, 0);
        tap("isConsecutive");
        // The second consecutive-days option, which produces the two server rows awaited below.
        pick("consecutiveDays", 1);
        next();
        final ListView found = (ListView) await(a, BookableResourcesFragment.class).getView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return found.getCount() == 1; }
        });
        // Books the single free resource found.
        found.performItemClick(null, 0, 0);
        waitFor(new Callable<Boolean>() {
            // Two rows with this purpose, one per consecutive day.
            public Boolean call() { return server.where("bookings", "bookingPurpose", "Match").size() == 2; }
        });
        String b = server.where("bookings", "bookingPurpose", "Match").get(1).toString();
        // The second row holds the following day with the chosen resource and times, as the server
        // stores them.
        assertTrue(b, b.contains("\"resourceID\":3,\"calendarDate\":\"2027-01-05\",\"startTime\":\"10:00:00\",\"endTime\":\"11:30:00\""));
        settle();
        // Closes the success dialog, after which My bookings opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        String u = url(await(a, MyBookingsFragment.class));
        String mine = page(this, u, "/booking/myBookings?", 101);
        // My bookings shows the new booking but not "Assembly rehearsal", which the manage page
        // lists, and its URL names user 101.
        assertTrue(mine, mine.contains("2027-01-04") && mine.contains("Basketballs") && !mine.contains("Assembly rehearsal") && u.endsWith("&userID=101"));
        // Entry 2 opens the manage page, which lists both bookings.
        menu(2);
        u = url(await(a, ManageBookingFragment.class));
        String all = page(this, u, "/booking/manage?", 101);
        assertTrue(all, all.contains("Match") && all.contains("Assembly rehearsal") && u.endsWith("&userID=101"));
    }

    @Test
    public void formRowsFollowScheduleTypeAndRepeatMode() throws Exception {
        // Adds a third resource type, scheduled by period with repeatMode none, for the checks
        // that follow.
        server.table("bookingResourceTypes").add(JsonParser.parseString("{resourceTypeID:3,customerID:1,resourceTypeName:'Labs',"
                + "scheduleType:'byPeriod',repeatMode:'none',remarksField:0,destinationField:0,userTypes:'teacher'}"));
        openForm();
        pick("resourceTypeID", 0);
        awaitTag("resourceID");
        // Before a date is set there are no period or time rows yet.
        assertEquals("resourceTypeID,resourceID,bookingPurpose,remarks,calendarDate,timeType,isRecurring,", tags());
        setMonday();
        // Time type 0 brings the start and end period rows.
        pick("timeType", 0);
        awaitTag("endPeriodID");
        assertTrue(tags(), tags().endsWith("calendarDate,timeType,startPeriodID,endPeriodID,isRecurring,"));
        // Time type 1 brings start and end times; recurring with repeatUntil option 1 adds the end
        // date and a row per weekday.
        pick("timeType", 1);
        tap("isRecurring");
        pick("repeatUntil", 1);
        assertTrue(tags(), tags().endsWith("timeType,startTime,endTime,isRecurring,repeatUntil,repeatEndDate,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,Sunday,"));
        // This type has no time type or repeat rows, only periods.
        pick("resourceTypeID", 2);
        setMonday();
        awaitTag("endPeriodID");
        assertEquals("resourceTypeID,resourceID,bookingPurpose,remarks,calendarDate,startPeriodID,endPeriodID,", tags());
        // This type adds the destination row, and its resource 1 the consecutive rows.
        pick("resourceTypeID", 1);
        awaitTag("destination");
        pick("resourceID", 1);
        tap("isConsecutive");
        assertEquals("resourceTypeID,resourceID,destination,bookingPurpose,remarks,calendarDate,startTime,endTime,isConsecutive,consecutiveDays,", tags());
        // A one-day resource drops the consecutive rows; a multi-day one brings them back.
        pick("resourceID", 0);
        assertEquals("resourceTypeID,resourceID,destination,bookingPurpose,remarks,calendarDate,startTime,endTime,", tags());
        pick("resourceID", 1);
        assertTrue(tags(), tags().endsWith("endTime,isConsecutive,consecutiveDays,"));
    }

    // A failed lookup hides the progress and shows the network error: periods, resources, then each one of opening the form.
    @Test
    public void failedLookupsShowTheNetworkError() throws Exception {
        // Only the periods route fails at first, so the error comes from the lookup that follows
        // time type 0.
        server.route("/api/getBookingPeriods", "key", DOWN);
        openForm();
        pick("resourceTypeID", 0);
        awaitTag("resourceID");
        pick("timeType", 0);
        ChatJobsTest.networkError(a);
        // The resources route then fails, reached by switching resource type.
        server.route("/api/getBookingResources", "key", DOWN);
        pick("resourceTypeID", 1);
        ChatJobsTest.networkError(a);
        // Each lookup made when the form opens fails in turn and reopening must show the error;
        // earlier routes stay down, since nothing restores them.
        for (String path : new String[]{"ResourceTypes", "TimetableDays", "Semester"}) {
            server.route("/api/getBooking" + path, "key", DOWN);
            menu(0);
            ChatJobsTest.networkError(a);
        }
    }

    @Test
    public void validationNamesAnEmptyPurposeFirst() throws Exception {
        openForm();
        pick("resourceTypeID", 1);
        awaitTag("resourceID");
        // With nothing entered, the purpose error comes first even though no resource is chosen.
        assertEquals(app.getString(R.string.booking_error_no_purpose), next());
        type("bookingPurpose", "Match");
        // The general error is formatted with the resource label to name the missing field.
        assertEquals(app.getString(R.string.booking_error_general, app.getString(R.string.booking_resource)), next());
        pick("resourceID", 1);
        // With a resource chosen, this type still asks for remarks.
        assertEquals(app.getString(R.string.booking_error_no_remarks), next());
        // A failed validation leaves the form on screen.
        assertTrue(content(a) instanceof BookingNewRequestFragment);
    }
}
