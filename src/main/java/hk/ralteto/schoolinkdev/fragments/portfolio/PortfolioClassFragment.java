/*
 * Loads the server's class records page for the signed-in user into the inherited web view once an
 * OAuth token arrives, and titles the screen on resume.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The portfolio records of the signed-in teacher's students, as the server's page.
 */
public class PortfolioClassFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token == null) { return; }
        // The user comes from AppUser's default user rather than from the arguments, so this
        // fragment needs none.
        AppUser user = AppUser.getDefaultUser();
        webView.loadUrl(OAuthManager.getBaseUrl(application) + String.format("/portfolio/classRecords?access_token=%s&userID=%d", token, user.userID));
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.portfolio_view_student_records);
    }
}
