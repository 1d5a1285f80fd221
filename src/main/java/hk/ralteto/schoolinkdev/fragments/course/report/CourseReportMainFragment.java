/*
 * Loads the course report page for the user in the "appUser" argument once an OAuth token arrives;
 * nothing is loaded when the token is null.
 */
package hk.ralteto.schoolinkdev.fragments.course.report;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The course attendance report of the "appUser" argument, as the server's page.
 */
public class CourseReportMainFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token == null) { return; }
        // There is no newInstance here, so whoever creates this fragment must put an AppUser under
        // "appUser" in its arguments.
        AppUser user = (AppUser) getArguments().getSerializable("appUser");
        webView.loadUrl(OAuthManager.getBaseUrl(application) + String.format("/course/report?access_token=%s&userID=%d", token, user.userID));
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.course_attendance);
    }
}
