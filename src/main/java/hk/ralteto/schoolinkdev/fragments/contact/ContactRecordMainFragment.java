/*
 * Loads the server's contact record page into the web view once an OAuth token arrives, passing
 * the token and the signed-in user's ID in the query string.
 */
package hk.ralteto.schoolinkdev.fragments.contact;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The signed-in user's contact records page.
 */
public class ContactRecordMainFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // A null token loads nothing and leaves the web view as it was.
        if (token != null) {
            AppUser user = AppUser.getDefaultUser();
            webView.loadUrl(OAuthManager.getBaseUrl(application)
                    + String.format("/contactRecord/index?access_token=%s&userID=%d", token, user.userID));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_contact_records);
    }
}
