/*
 * Shows the course section's top-level menu for one user and pushes the matching screen when an
 * item is tapped. onActivityCreated picks the user from a userID argument, from a serialized
 * AppUser argument, or the default user when there are no arguments. initData then syncs course
 * data and course info in sequence, each step continuing on failure as well, before populateMenu
 * fills the list. Whether the user can mark attendance decides both which items appear and which
 * fragment each tap opens.
 */
package hk.ralteto.schoolinkdev.fragments.course;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.fragments.course.mentor.MentorGroupSelectionFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.CourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.report.teacher.TeacherCourseReportMainFragment;
import hk.ralteto.schoolinkdev.fragments.course.user.SPCoursePagerFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import java.util.ArrayList;

public class CourseMainFragment extends BaseCommonListFragment {
	private AppUser user;

	private ArrayList<String> menuItems;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getArguments() != null) {
			if (getArguments().containsKey("userID")) {
				user = AppUser.findUser(getArguments().getInt("userID"));
			} else if (getArguments().containsKey("appUser")) {
				user = (AppUser) getArguments().getSerializable("appUser");
			}
		} else {
			user = AppUser.getDefaultUser();
		}

		menuItems = new ArrayList<String>();

		showProgress(false);

		initData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions follow the order in which populateMenu adds items: timetable, then attendance,
		// then mentor and activities, which are added only for users who can mark attendance.
		if (position == 0) {
			// timetable
			if (user.canMarkAttendance()) {
				pushFragment(new CoursePagerFragment());
			} else {
				// Users who cannot mark attendance get the per-user view, with the user passed as
				// a Serializable argument.
				Fragment fragment = new SPCoursePagerFragment();
				Bundle args = new Bundle();
				args.putSerializable("appUser", user);
				fragment.setArguments(args);
				pushFragment(fragment);
			}
		} else if (position == 1) {
			// reports
			if (user.canMarkAttendance()) {
				pushFragment(new TeacherCourseReportMainFragment());
			} else {
				Fragment fragment = new CourseReportMainFragment();
				Bundle args = new Bundle();
				args.putSerializable("appUser", user);
				fragment.setArguments(args);
				pushFragment(fragment);
			}
		} else if (position == 2) {
			// mentor
			if (user.canMarkAttendance()) {
				pushFragment(MentorGroupSelectionFragment.newInstance(AppUser.getDefaultUser()));
			}
		} else {
			// course activities
			if (menuItems.get(position).equals(getString(R.string.course_activities))) {
				pushFragment(new CourseActivityAttendanceFragment());
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The user's name is added to the title only when viewing someone other than the default
		// user.
		if (AppUser.getDefaultUser().userID == user.userID) {
			setTitle(R.string.menu_course);
		} else {
			setTitle(getString(R.string.menu_course) + " - " + user.getName());
		}
	}

	/**
	 * Course info is synced only after the course data sync returns, and the menu is built whether
	 * or not either sync succeeds.
	 */
	private void initData() {
		AppManager.syncCourseData(new AppManager.CompletionCallback() {
			@Override
			public void onFailure() {
				loadMenu();
			}

			@Override
			public void onSuccess() {
				loadMenu();
			}
		});

	}

	private void loadMenu() {
		AppManager.syncCourseInfo(new AppManager.CompletionCallback() {
			@Override
			public void onFailure() {
				hideProgress();
				populateMenu();
			}

			@Override
			public void onSuccess() {
				hideProgress();
				populateMenu();
			}
		});
	}

	private void populateMenu() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The fragment may have been detached while syncing, and getString and the adapter
				// need an attached activity.
				if (getActivity() != null) {
					CustomerInfo customer = CustomerInfo.getDefaultCustomer(application);

					menuItems.add(getString(R.string.course_timetable));
					menuItems.add(getString(R.string.course_attendance));

					if (user.canMarkAttendance()) {
						menuItems.add(getString(R.string.course_mentor));

						if (customer.hasCourseActivityModule()) {
							menuItems.add(getString(R.string.course_activities));
						}
					}

					listView.setAdapter(new CommonListArrowAdapter(getActivity(), menuItems));
				}
			}
		});
	}
}
