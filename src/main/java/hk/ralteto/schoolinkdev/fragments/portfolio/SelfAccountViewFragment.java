/*
 * Loads the server's self-account page into the inherited web view once an OAuth token arrives,
 * with the language and title taken from fields a subclass may change.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

/**
 * The Chinese self account of the "viewUserID" user, seen by "loginUserID", as the server's page.
 */
public class SelfAccountViewFragment extends BaseOAuthWebFragment {
    /**
     * Set before the token arrives and before onResume, so a subclass constructor can override
     * them.
     */
    protected String language = "chi";
    protected int titleID = R.string.portfolio_self_account_chi;

    @Override
    public void onTokenReceived(String token) {
        if (token == null) { return; }
        // For example, viewUserID 12, loginUserID 3 and "chi" give
        // /portfolio/selfAccount?access_token=<token>&viewUserID=12&loginUserID=3&lang=chi.
        webView.loadUrl(OAuthManager.getBaseUrl(application) + String.format("/portfolio/selfAccount?access_token=%s&viewUserID=%d&loginUserID=%d&lang=%s",
                token, getArguments().getInt("viewUserID"), getArguments().getInt("loginUserID"), language));
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(titleID);
    }
}
