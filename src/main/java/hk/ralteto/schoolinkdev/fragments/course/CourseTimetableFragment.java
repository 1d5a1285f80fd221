/*
 * Lists one day's classes from stored schedule data and opens attendance for the class the user
 * taps. The date string given to newInstance is looked up in the semester calendar. The calendar
 * entry's dayID then selects the schedule maps. That same calendar entry and the tapped map are
 * passed on to CourseAttendanceFragment.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;

import java.util.ArrayList;
import java.util.List;

/**
 * The classes of one day (a page of the course timetable); a class opens its attendance.
 */
public class CourseTimetableFragment extends BaseCommonListFragment {
    private SemesterCalendars calendar;
    private List<CourseScheduleMap> classes;

    public static CourseTimetableFragment newInstance(String date) {
        Bundle args = new Bundle();
        args.putString("date", date);

        CourseTimetableFragment fragment = new CourseTimetableFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A date that is not a school day has no calendar entry and no classes.
        calendar = SemesterCalendars.findCalendar(getArguments().getString("date"));
        // An empty list keeps the adapter and onItemClick working with zero rows.
        classes = calendar != null ? CourseScheduleMap.findByDay(calendar.dayID) : new ArrayList<CourseScheduleMap>();

        listView.setAdapter(new ObjectListArrowAdapter(getActivity(), classes) {
            @Override
            public String getDisplayText(Object object) {
                CourseScheduleMap scheduleMap = (CourseScheduleMap) object;
                // The row text joins period name, course group and room with " - "; for example,
                // period "P1", group "4A" and room "201" give "P1 - 4A - 201".
                return CourseSchedules.findSchedule(scheduleMap.courseScheduleID).getCoursePeriod().periodName + " - "
                        + scheduleMap.getCourseGroup().courseGroupName + " - " + scheduleMap.getCourseRooms().roomName;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // classes and the adapter share the same order, so the position picks the tapped map;
        // calendar cannot be null here, because an empty day has no rows to tap.
        pushFragment(CourseAttendanceFragment.newInstance(classes.get(position), calendar));
    }
}
