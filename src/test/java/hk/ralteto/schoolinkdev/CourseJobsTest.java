/*
 * Walks a teacher through the course module: the timetable pager, one class's attendance grid,
 * single taps and mark-all, saving, and the activities web page. Before sign-in the semester row
 * is rewritten to end today, and a disabled attendance row is added, so the page count and the
 * chosen day follow the current date. The small helpers read the attendance summary line, tap a
 * student cell, and press a mark-all button and then confirm its dialog.
 */
package hk.ralteto.schoolinkdev;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.net.URL;
import java.time.LocalDate;
import java.util.Scanner;
import java.util.concurrent.Callable;

import hk.ralteto.schoolinkdev.fragments.course.CourseActivityAttendanceFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseAttendanceFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.CoursePagerFragment;

import static hk.ralteto.schoolinkdev.ChatJobsTest.alert;
import static hk.ralteto.schoolinkdev.ChatJobsTest.menu;
import static hk.ralteto.schoolinkdev.ChatJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CourseJobsTest extends Harness {

    private static String stat(View v) {
        return ((TextView) v.findViewById(R.id.attendanceStat)).getText().toString();
    }

    /**
     * Each tap moves an enabled student one step round Normal, Late, Absent and back to Normal, as
     * the assertions below trace. Student 1 is the one the disabled row marks Absent, and it stays
     * Absent through taps and mark-all.
     */
    private static void tap(View v, int student) {
        ((AdapterView<?>) v.findViewById(R.id.attendanceGrid)).performItemClick(null, student, student);
    }

    private static void markAll(View v, int button) throws Exception {
        v.findViewById(button).performClick();
        alert();
    }

    // Timetable ends on the semester's last day and opens on today; attendance taps, mark-all and save; activities page.
    @Test
    public void takesAttendanceFromTheTimetable() throws Exception {
        LocalDate today = LocalDate.now();
        // day is today from Monday to Friday, and the Friday before on a weekend: Saturday (6)
        // steps back 1 day, and Sunday (7) steps back 2.
        final LocalDate day = today.minusDays(Math.max(0, today.getDayOfWeek().getValue() - 5));
        // The weekday number, 1 to 5, is used as the scheduleMapID of the attendance row added
        // below.
        int map = day.getDayOfWeek().getValue();
        JsonObject sem = server.find("courseSemesters", "semesterID", 1);
        // A semester from ten days ago to today, with no holidays, spans eleven days, which the
        // pager count checks.
        sem.addProperty("startDate", today.minusDays(10).toString());
        sem.addProperty("endDate", today.toString());
        sem.addProperty("holidays", "");
        // Adds a disabled record with flag 2 for student 104 on that day; the grid shows it as the
        // Absent student from the start.
        server.table("courseAttendances").add(JsonParser.parseString("{scheduleMapID:" + map + ",calendarDate:'" + day + "',studentID:104,attendanceFlag:2,disabled:1}"));

        final MainActivity a = ChatJobsTest.open(this, "teacher01", "teach123", "course");
        AdapterView<?> courseMenu = (AdapterView<?>) await(a, CourseMainFragment.class).getView();
        assertEquals("Timetable |Attendance Reports |Mentor Groups |Course Activities |", rows(courseMenu, "Activities"));
        courseMenu.performItemClick(null, 0, 0);
        final CoursePagerFragment pager = await(a, CoursePagerFragment.class);
        ViewPager pages = (ViewPager) pager.getView().findViewById(R.id.pager);
        // One page per semester day, opening on the last page, index 10, which is today.
        assertEquals(11, pages.getAdapter().getCount());
        assertEquals(10, pages.getCurrentItem());

        // Steps back by the days between day and today: on Sunday that is 2, giving page 8; on a
        // weekday it stays 10.
        pages.setCurrentItem(10 - (int) (today.toEpochDay() - day.toEpochDay()));
        final AdapterView<?>[] classes = {null};
        // Fragments for neighbouring pages may also exist, so the wait picks the one whose date
        // argument equals day.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment f : pager.getChildFragmentManager().getFragments())
                    if (day.toString().equals(f.getArguments().getString("date"))) classes[0] = (AdapterView<?>) f.getView();
                return classes[0] != null;
            }
        });
        assertEquals("P5 13:30-14:10 - Basketball A - Hall |", rows(classes[0], "Hall"));
        classes[0].performItemClick(null, 0, 0);
        final View v = await(a, CourseAttendanceFragment.class).getView();
        // Waits for both students with their starting states before any tap.
        rows((AdapterView<?>) v.findViewById(R.id.attendanceGrid), "3A-05 Wong Ka Ho\nNormal |3A-08 Lee Ka Yan\nAbsent |");
        assertEquals("Normal: 1 Late: 0 Absent: 1", stat(v));
        tap(v, 0);
        assertEquals("Normal: 0 Late: 1 Absent: 1", stat(v));
        tap(v, 0);
        assertEquals("Normal: 0 Late: 0 Absent: 2", stat(v));
        // The third tap returns student 0 to Normal; the tap on the disabled student 1 changes
        // nothing, which leaves Normal 1 and Absent 1.
        tap(v, 0);
        tap(v, 1);
        assertEquals("Normal: 1 Late: 0 Absent: 1", stat(v));
        // Mark-all Late reaches only the enabled student; the disabled one stays Absent.
        markAll(v, R.id.lateButton);
        assertEquals("Normal: 0 Late: 1 Absent: 1", stat(v));
        menu(a).performIdentifierAction(R.id.save_attendance, 0);
        assertEquals("The attendance has been saved.", alert());
        // The second row stored for the day must hold flag 1 after the save.
        assertEquals(1, server.where("courseAttendances", "calendarDate", day).get(1).get("attendanceFlag").getAsInt());

        // The first back press leaves the attendance page and the second leaves the pager, which
        // returns to the course menu.
        a.onBackPressed();
        a.onBackPressed();
        AdapterView<?> m = (AdapterView<?>) await(a, CourseMainFragment.class).getView();
        rows(m, "Activities");
        // Position 3 is Course Activities in the menu text read above.
        m.performItemClick(null, 3, 3);
        final CourseActivityAttendanceFragment web = await(a, CourseActivityAttendanceFragment.class);
        // The web view loads after the fragment appears, so the wait is for any loaded URL.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(web.webView).getLastLoadedUrl() != null; }
        });
        String url = shadowOf(web.webView).getLastLoadedUrl();
        assertTrue(url, url.contains("/courseActivity/mainMenu?access_token="));
        // Fetches the loaded URL over HTTP, reading the whole stream through the \A delimiter, and
        // checks that the page names the class seen in the timetable.
        assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("Basketball A"));
    }
}
