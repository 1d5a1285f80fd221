/*
 * Pages through the active semester one day per page, each page a CourseTimetableFragment for that
 * day's date, and opens on today's page. onCreateView finds the pager and tab strip.
 * onActivityCreated then copies the semester's start and end dates into the fields the inner
 * adapter reads to count pages and to derive each page's date and title from its position. With no
 * active semester no adapter is set, and the pager stays empty.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.ui.CenterablePageSlidingTabStrip;

import org.joda.time.DateTime;

public class CoursePagerFragment extends BaseFragment {
    public CourseSemesters activeSemester;
    public String startDate;
    public String endDate;

    private CenterablePageSlidingTabStrip tabStrip;
    private ViewPager pager;

    private CourseTimetablePageAdapter pagerAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activeSemester = CourseSemesters.getActiveSemester();

        if (activeSemester != null) {
            startDate = activeSemester.startDate;
            endDate = activeSemester.endDate;

            // The child fragment manager is used because the day pages live inside this fragment.
            pagerAdapter = new CourseTimetablePageAdapter(getChildFragmentManager());
            pager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(pager);

            // jump to today
            String today = new DateTime().toString("yyyy-MM-dd");
            // Page i is the start date plus i days, so today's day offset from the start is its
            // index; a semester that started three days ago opens on page 3.
            int todayIndex = DateTimeHelper.getDateDiff(startDate, today);
            pager.setCurrentItem(todayIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_pager, null);

        pager = (ViewPager) view.findViewById(R.id.pager);
        tabStrip = (CenterablePageSlidingTabStrip) view.findViewById(R.id.tabs);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_course);
    }

    /**
     * FragmentStatePagerAdapter destroys pages away from the current one and keeps only their
     * saved state, so a semester-long run of day pages does not all stay in memory.
     */
    private class CourseTimetablePageAdapter extends FragmentStatePagerAdapter {
        public CourseTimetablePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // one page per day from the start date to the end date, both included
            return DateTimeHelper.getDateDiff(startDate, endDate) + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // The date is rebuilt from startDate on each call, the same way getPageTitle does, so
            // a page and its tab title match for any position.
            DateTime date = new DateTime(startDate);
            date = date.plusDays(position);

            return CourseTimetableFragment.newInstance(date.toString("yyyy-MM-dd"));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return new DateTime(startDate).plusDays(position).toString(DateTimeHelper.getCourseDateFormatter());
        }
    }
}
