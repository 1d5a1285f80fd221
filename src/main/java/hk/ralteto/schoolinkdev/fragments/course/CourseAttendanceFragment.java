/*
 * Shows one class session's attendance as a grid that the user edits and saves back.
 * onActivityCreated reads the calendar date and schedule map that newInstance put in the
 * arguments. loadAttendances then fetches the records through AppManager and fills the shared
 * attendances list, which the grid adapter, the tap handler, the bulk-mark buttons and updateStats
 * all read and change in place. Tapping a cell cycles one record's flag, and the three buttons set
 * every enabled record to one flag after confirmation. The save menu item posts the list and
 * reloads it on either outcome, and onCreateView must run before onActivityCreated because the
 * latter writes to the title view.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.AttendanceGridAdapter;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.List;

public class CourseAttendanceFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private CourseScheduleMap courseScheduleMap;
	private CourseSchedules courseSchedules;
	private SemesterCalendars calendar;
	/**
	 * Records for the session in server order; null until the first non-empty load, and replaced
	 * by a new list on each reload so the grid adapter is rebuilt around it.
	 */
	private List<CourseAttendances> attendances;

	private TextView titleView;
	private TextView statView;
	private TextView totalCountView;
	private GridView attendanceGrid;

	private LinearLayout normalButton;
	private LinearLayout lateButton;
	private LinearLayout absentButton;

	private AttendanceGridAdapter gridAdapter;

	/**
	 * Fetches the session's records and, only when the response is a non-empty array, parses each
	 * element into a CourseAttendances, then sets the total, rebuilds the adapter and refreshes
	 * the counts; a null or empty response leaves the previous list and grid as they were.
	 */
	public void loadAttendances() {
		showProgress();

		AppManager.getCourseAttendances(courseScheduleMap, calendar, new AppManager.GetJsonCallback() {
			@Override
			public void onFailure(Exception exception) {
				hideProgress();
			}

			@Override
			public void onSuccess(JsonElement response) {
				if (response != null) {
					JsonArray results = response.getAsJsonArray();
					if (results.size() > 0) {
						attendances = new ArrayList<CourseAttendances>();

						for (int i = 0; i < results.size(); i++) {
							CourseAttendances item = APIHttpClient.parseObject(results.get(i).getAsJsonObject(), CourseAttendances.class);
							attendances.add(item);
						}

						// View changes are posted to the UI thread because the network callback is
						// not assumed to run there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								totalCountView.setText(getString(R.string.attendance_total) + ": " + attendances.size() + " " + getString(R.string.attendance_students));

								gridAdapter = new AttendanceGridAdapter(getActivity(), LayoutInflater.from(getActivity()), attendances);
								attendanceGrid.setAdapter(gridAdapter);

								updateStats();
							}
						});
					}
				}
				// Progress is hidden on every success path, including null or empty responses.
				hideProgress();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		// Arguments come from newInstance: the calendar is looked up again by its date string,
		// while the schedule map arrives as a Serializable.
		calendar = SemesterCalendars.findCalendar(getArguments().getString("calendarDate"));
		courseScheduleMap = (CourseScheduleMap) getArguments().getSerializable("courseScheduleMap");

		// If either lookup fails, the fragment sets no title and never loads.
		if (courseScheduleMap != null && calendar != null) {
			courseSchedules = CourseSchedules.findSchedule(courseScheduleMap.courseScheduleID);

			setTitle(courseScheduleMap.getCourseGroup().courseGroupName);

			// The header reads as the date display, the period name and the room name joined by
			// dashes.
			titleView.setText(calendar.calendarDateDisplay() + " - " + courseSchedules.getCoursePeriod().periodName + " - " + courseScheduleMap.getCourseRooms().roomName);

			loadAttendances();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.normalButton) {
			confirmMarkAllNormal();
		} else if (v.getId() == R.id.lateButton) {
			confirmMarkAllLate();
		} else if (v.getId() == R.id.absentButton) {
			confirmMarkAllAbsent();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.attendance_grid, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_course_attendance, container, false);

		titleView = (TextView) view.findViewById(R.id.attendanceTitle);
		statView = (TextView) view.findViewById(R.id.attendanceStat);
		totalCountView = (TextView) view.findViewById(R.id.totalCount);
		attendanceGrid = (GridView) view.findViewById(R.id.attendanceGrid);
		attendanceGrid.setOnItemClickListener(this);

		normalButton = (LinearLayout) view.findViewById(R.id.normalButton);
		normalButton.setOnClickListener(this);

		lateButton = (LinearLayout) view.findViewById(R.id.lateButton);
		lateButton.setOnClickListener(this);

		absentButton = (LinearLayout) view.findViewById(R.id.absentButton);
		absentButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes attendances directly because the adapter was built from this same
		// list.
		CourseAttendances attendance = attendances.get(position);

		// Disabled records keep their flag, but the grid and counts are still refreshed; enabled
		// ones cycle normal (0) to late (1) to absent (2) and back, and any record that is neither
		// normal nor late becomes normal.
		if (!attendance.isDisabled()) {
			if (attendance.isNormal()) {
				// make late
				attendance.attendanceFlag = 1;
			} else if (attendance.isLate()) {
				// make absent
				attendance.attendanceFlag = 2;
			} else {
				// make normal
				attendance.attendanceFlag = 0;
			}
		}

		gridAdapter.notifyDataSetChanged();

		updateStats();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.save_attendance) {
			showProgress();

			// Sends the whole list as edited in place, then reloads on both outcomes so the grid
			// is redrawn from the server's copy.
			AppManager.saveCourseAttendances(courseScheduleMap, calendar, attendances, new AppManager.CompletionCallback() {
				@Override
				public void onFailure() {
					hideProgress();
					UIHelpers.showMessageDialog(getActivity(), R.string.course_save_failed_title, R.string.course_save_failed_message, null);

					loadAttendances();
				}

				@Override
				public void onSuccess() {
					hideProgress();
					UIHelpers.showMessageDialog(getActivity(), R.string.course_saved_title, R.string.course_saved_message, null);

					loadAttendances();
				}
			});

			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Asks before setting every enabled record to late (flag 1); normal and absent below work the
	 * same way with flags 0 and 2.
	 */
	public void confirmMarkAllLate() {
		UIHelpers.showConfirmDialog(getActivity(), "Mark all as Late?", "It will mark all as Late.", new Runnable() {
			@Override
			public void run() {
				setAllAttendanceFlag(1);
			}
		});
	}

	public void confirmMarkAllNormal() {
		UIHelpers.showConfirmDialog(getActivity(), "Mark all as Normal?", "It will mark all as Normal.", new Runnable() {
			@Override
			public void run() {
				setAllAttendanceFlag(0);
			}
		});
	}

	/**
	 * Counts records per state and shows label and count pairs, e.g. 20 normal, 2 late and 1
	 * absent render as the normal label then 20, the late label then 2, and the absent label then
	 * 1. A record matching none of the three states is left out, so the counts can sum to less
	 * than the total shown.
	 */
	public void updateStats() {
		int normalCount = 0;
		int lateCount = 0;
		int absentCount = 0;

		for (int i = 0; i < attendances.size(); i++) {
			CourseAttendances attendance = attendances.get(i);

			if (attendance.isNormal()) {
				normalCount++;
			} else if (attendance.isLate()) {
				lateCount++;
			} else if (attendance.isAbsent()) {
				absentCount++;
			}
		}

		statView.setText(String.format("%s: %d %s: %d %s: %d",
				getString(R.string.attendance_normal), normalCount,
				getString(R.string.attendance_late), lateCount,
				getString(R.string.attendance_absent), absentCount));
	}

	/**
	 * Only the calendar's date string is stored, so onActivityCreated has to find the same
	 * calendar again through SemesterCalendars.findCalendar.
	 */
	public static CourseAttendanceFragment newInstance(CourseScheduleMap courseScheduleMap, SemesterCalendars calendar) {
		Bundle args = new Bundle();
		args.putString("calendarDate", calendar.calendarDate);
		args.putSerializable("courseScheduleMap", courseScheduleMap);

		CourseAttendanceFragment fragment = new CourseAttendanceFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Shared by the three confirm dialogs; disabled records are skipped here just as in tap
	 * cycling.
	 */
	public void setAllAttendanceFlag(int flag) {
		// nothing loaded yet
		if (attendances == null) {
			return;
		}

		for (int i = 0; i < attendances.size(); i++) {
			CourseAttendances attendance = attendances.get(i);

			if (!attendance.isDisabled()) {
				attendance.attendanceFlag = flag;
			}
		}

		gridAdapter.notifyDataSetChanged();

		updateStats();
	}

	public void confirmMarkAllAbsent() {
		UIHelpers.showConfirmDialog(getActivity(), "Mark all as Absent?", "It will mark all as Absent.", new Runnable() {
			@Override
			public void run() {
				setAllAttendanceFlag(2);
			}
		});
	}
}
