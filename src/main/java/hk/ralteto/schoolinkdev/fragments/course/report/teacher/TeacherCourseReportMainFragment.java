/*
 * Loads the teacher report page once an OAuth token arrives, using the signed-in user's ID rather
 * than an argument, so the fragment needs no arguments.
 */
package hk.ralteto.schoolinkdev.fragments.course.report.teacher;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The signed-in teacher's course attendance reports, as the server's page.
 */
public class TeacherCourseReportMainFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing.
        if (token == null) { return; }
        AppUser user = AppUser.getDefaultUser();
        webView.loadUrl(OAuthManager.getBaseUrl(application) + String.format("/course/teacherReport?access_token=%s&userID=%d", token, user.userID));
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.course_attendance);
    }
}
