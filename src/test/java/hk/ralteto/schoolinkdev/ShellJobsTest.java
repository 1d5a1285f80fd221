/*
 * Drives the signed-in MainActivity through its navigation: the side drawer, the landing menu,
 * back presses and sign-out. After each step it checks which fragment is the content, using
 * Harness's await and content. TEACHER holds the fragment classes in the order the first school's
 * menus list them for a teacher, so a list position indexes straight into it.
 */
package hk.ralteto.schoolinkdev;

import android.widget.ListView;

import org.junit.Test;

import hk.ralteto.schoolinkdev.fragments.AppMenuFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.fragments.SettingsFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.fragments.homework.HomeworkWebFragment;
import hk.ralteto.schoolinkdev.fragments.login.LoginFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.RestClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ShellJobsTest extends Harness {

    /** A teacher's modules at the first school, in menu order (then sign-out); 4 is the chat tab. */
    static final Class<?>[] TEACHER = {MainFragment.class, CalendarMainFragment.class, HomeworkWebFragment.class,
            BookingMainFragment.class, ChatListFragment.class, CourseMainFragment.class, PortfolioMainFragment.class,
            PageListFragment.class, ScheduleMainFragment.class, ContactRecordMainFragment.class,
            TeacherLeaveMainFragment.class, SettingsFragment.class};

    /**
     * The drawer is the ListView of the MenuListFragment placed at R.id.menuFragment.
     */
    private static ListView drawer(MainActivity a) {
        return ((MenuListFragment) a.getSupportFragmentManager().findFragmentById(R.id.menuFragment)).getListView();
    }

    @Test
    public void drawerOpensEveryModuleAndBackReturnsToTheMessages() throws Exception {
        MainActivity a = signIn(1, "teacher01", "teach123");
        // The drawer has one row more than TEACHER, the sign-out entry.
        assertEquals(TEACHER.length + 1, drawer(a).getCount());
        // Starts at 1 because position 0, MainFragment, is already showing after sign-in.
        for (int i = 1; i < TEACHER.length; i++) {
            drawer(a).performItemClick(null, i, i);
            await(a, TEACHER[i]);
            // Chat is skipped because a back press from it finishes the activity instead of
            // returning to MainFragment; that case is checked after the loop.
            if (i == 4) continue;
            a.onBackPressed();
            await(a, MainFragment.class);
        }
        drawer(a).performItemClick(null, 4, 4);
        await(a, ChatListFragment.class);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void landingMenuOpensEveryModuleAndSettingsSignsOut() throws Exception {
        // With defaultLandingPage false, sign-in lands on AppMenuFragment, whose list the loop
        // walks in TEACHER's order.
        server.find("customers", "customerID", 1).addProperty("defaultLandingPage", false);
        MainActivity a = signIn(1, "teacher01", "teach123");
        for (int i = 0; i < TEACHER.length; i++) {
            ((ListView) await(a, AppMenuFragment.class).getView()).performItemClick(null, i, i);
            await(a, TEACHER[i]);
            // No back press after the last entry, so SettingsFragment stays shown for its sign-out
            // button.
            if (i < TEACHER.length - 1) a.onBackPressed();
        }
        content(a).getView().findViewById(R.id.signOutButton).performClick();
        // The sign-out confirmation dialog is accepted through LoginJobsTest's helpers; afterwards
        // no default user remains.
        LoginJobsTest.ok(LoginJobsTest.awaitDialog(a, R.string.settings_sign_out_message));
        await(a, LoginFragment.class);
        assertNull(AppUser.getDefaultUser());
    }

    @Test
    public void backAtTheMenuLeavesASchoolWithoutMessages() throws Exception {
        // Customer 3 with loginPageType 0 lands on AppMenuFragment, and a back press there must
        // finish the activity.
        server.find("customers", "customerID", 3).addProperty("loginPageType", 0);
        MainActivity a = signIn(3, "lk.staff", "lake123");
        await(a, AppMenuFragment.class);
        a.onBackPressed();
        // settle lets queued main-thread work run before the finishing check.
        settle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void portfolioStillLoadsAfterTheRestClientIsReleased() throws Exception {
        MainActivity a = signIn(1, "teacher01", "teach123");
        // The singleton RestClient is released before opening the portfolio at drawer position 6.
        // The fragment must still load, and settle lets its pending work run without error.
        RestClient.getInstance().release();
        drawer(a).performItemClick(null, 6, 6);
        await(a, PortfolioMainFragment.class);
        settle();
    }
}
