/*
 * Loads the server's schedule page for the signed-in user into the inherited web view once an
 * OAuth token arrives, and titles the screen on resume.
 */
package hk.ralteto.schoolinkdev.fragments.schedule;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The signed-in user's substitution schedule page.
 */
public class ScheduleMainFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            // For example, user 12 gives /schedule/index?access_token=<token>&userID=12 after the
            // base URL.
            webView.loadUrl(OAuthManager.getBaseUrl(application)
                    + String.format("/schedule/index?access_token=%s&userID=%d", token, user.userID));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_schedule);
    }
}
