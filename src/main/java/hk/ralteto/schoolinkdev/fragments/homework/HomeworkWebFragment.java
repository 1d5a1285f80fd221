/*
 * Once an OAuth token arrives, loads the homework web page for the user whose ID was passed in the
 * "userID" argument. The default user's ID and the token are sent as query parameters too. A null
 * token loads nothing.
 */
package hk.ralteto.schoolinkdev.fragments.homework;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class HomeworkWebFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            // The "userID" argument must name a user that findUser can resolve, since user.userID
            // is read below.
            AppUser user = AppUser.findUser(getArguments().getInt("userID"));
            AppUser defaultUser = AppUser.getDefaultUser();

            String url = OAuthManager.getBaseUrl(application) +
                    String.format("/homework/index?userID=%d&defaultUserID=%s&access_token=%s", user.userID, defaultUser.userID, token);
            webView.loadUrl(url);
        }
    }

}
