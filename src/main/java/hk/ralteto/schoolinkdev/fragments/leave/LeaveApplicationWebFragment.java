/*
 * Once an OAuth token arrives, loads the leave application web page, passing the token and the
 * default user's ID. A null token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.leave;

import android.util.Log;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class LeaveApplicationWebFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            AppUser defaultUser = AppUser.getDefaultUser();

            // The default user's ID fills both defaultUserID and userID, so this page is only ever
            // opened for the default user.
            String url = OAuthManager.getBaseUrl(application) +
                    String.format("/leave/index?access_token=%s&defaultUserID=%d&userID=%d", token, defaultUser.userID, defaultUser.userID);

            // Mask the access token before logging
            Log.v("SchooLinkLog", url.replace(token, "***"));

            webView.loadUrl(url);
        }
    }

}
