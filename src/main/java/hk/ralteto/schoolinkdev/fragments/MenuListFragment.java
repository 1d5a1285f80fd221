/*
 * Turns the stored AppMenuItems into drawer rows and routes a module name to its screen.
 * findShownItems keeps only items that createModuleFragment can build, plus logout, so every row
 * leads somewhere. openModule signs out, or hands the built fragment to the activity, which either
 * replaces the content or pushes it. The static helpers are shared with AppMenuFragment, and
 * selectedPosition remembers the highlighted row across reloads.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.fragments.booking.BookingMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarMainFragment;
import hk.ralteto.schoolinkdev.fragments.calendar.CalendarWebFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.contact.ContactRecordMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.CourseMainFragment;
import hk.ralteto.schoolinkdev.fragments.homework.HomeworkMainFragment;
import hk.ralteto.schoolinkdev.fragments.leave.LeaveApplicationWebFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PageListFragment;
import hk.ralteto.schoolinkdev.fragments.portfolio.PortfolioMainFragment;
import hk.ralteto.schoolinkdev.fragments.schedule.ScheduleMainFragment;
import hk.ralteto.schoolinkdev.fragments.teacherLeave.TeacherLeaveMainFragment;
import hk.ralteto.schoolinkdev.models.AppMenuItems;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer: the customer's modules as stored by AppManager.fetchAppMenuItems. The activity calls
 * onResume to reload it when the drawer opens or after sign-in.
 */
public class MenuListFragment extends BaseListFragment {

    /**
     * An index into the shown list, not the stored one, and re-applied on each resume.
     */
    public int selectedPosition = 0;

    private List<AppMenuItems> menuItems = new ArrayList<AppMenuItems>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Single choice lets setItemChecked highlight exactly one row.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        menuItems = findShownItems(getBaseActivity());
        List<String> names = new ArrayList<String>();
        for (AppMenuItems item : menuItems) {
            names.add(item.getName());
        }
        // simple_list_item_activated_1 draws the checked row as activated, which marks the open
        // module.
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, names));
        // Re-checked after the new adapter is set, because setting an adapter clears the list's
        // choices.
        getListView().setItemChecked(selectedPosition, true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Recorded before the module opens, so the highlight survives the next onResume.
        selectedPosition = position;
        openModule(getBaseActivity(), menuItems.get(position).moduleName, false);
    }

    /**
     * The stored menu items that have a screen in this app (or sign out).
     */
    public static List<AppMenuItems> findShownItems(BaseActionBarActivity activity) {
        List<AppMenuItems> items = new ArrayList<AppMenuItems>();
        for (AppMenuItems item : AppMenuItems.getMenuItems()) {
            // createModuleFragment is called here only as a test, and its fragment is dropped;
            // logout has no screen but is kept as a row.
            if ("logout".equals(item.moduleName) || createModuleFragment(activity, item.moduleName) != null)
                items.add(item);
        }
        return items;
    }

    /**
     * Opens a module as the content (push: over the current one instead).
     */
    public static void openModule(BaseActionBarActivity activity, String moduleName, boolean push) {
        // logout is handled before createModuleFragment because it has no fragment; the cast
        // requires the activity to be a MainActivity.
        if ("logout".equals(moduleName)) {
            ((MainActivity) activity).signOut();
            return;
        }

        // For names that came from findShownItems this is never null.
        Fragment fragment = createModuleFragment(activity, moduleName);
        if (push)
            activity.pushContent(fragment);
        else
            activity.switchContent(fragment);
    }

    /**
     * @return the module's first screen, or null for a module without one
     */
    public static Fragment createModuleFragment(BaseActionBarActivity activity, String moduleName) {
        // A switch on a String matches by equals, and a null moduleName throws before any case is
        // reached.
        switch (moduleName) {
            case "message":
                // Returns the instance the activity already holds rather than a new one.
                return activity.getMainFragment();
            case "calendar":
                return new CalendarMainFragment();
            case "calendarWeb":
                return new CalendarWebFragment();
            case "homework":
                return new HomeworkMainFragment();
            case "leave":
                return new LeaveApplicationWebFragment();
            case "booking":
                return new BookingMainFragment();
            case "chat":
                return new ChatListFragment();
            case "course":
                return new CourseMainFragment();
            case "portfolio":
                return new PortfolioMainFragment();
            case "pages":
                return new PageListFragment();
            case "schedule":
                return new ScheduleMainFragment();
            case "contact":
                return new ContactRecordMainFragment();
            case "teacherLeave":
                return new TeacherLeaveMainFragment();
            case "settings":
                return new SettingsFragment();
            case "aboutSchool":
                return new AboutSchoolFragment();
            // Unknown names, logout among them, give null, which is how findShownItems drops them.
            default:
                return null;
        }
    }
}
