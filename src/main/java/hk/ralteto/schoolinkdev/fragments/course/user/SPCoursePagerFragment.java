/*
 * Loads the student timetable page for the "appUser" argument once an OAuth token arrives; nothing
 * is loaded when the token is null.
 */
package hk.ralteto.schoolinkdev.fragments.course.user;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The course timetable of the "appUser" argument (a user who does not mark attendance), as the
 * server's page.
 */
public class SPCoursePagerFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token == null) { return; }
        // The caller must supply an AppUser under "appUser"; the page is fetched for that user's
        // ID.
        AppUser user = (AppUser) getArguments().getSerializable("appUser");
        webView.loadUrl(OAuthManager.getBaseUrl(application) + String.format("/course/studentTimetable?access_token=%s&userID=%d", token, user.userID));
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.course_timetable);
    }
}
