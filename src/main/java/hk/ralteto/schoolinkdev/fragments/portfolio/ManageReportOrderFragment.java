/*
 * Loads the server's portfolio report-order page into the inherited web view once an OAuth token
 * arrives, and titles the screen on resume.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

/**
 * The portfolio report order of the "viewUserID" user, managed by "loginUserID", as the server's
 * page.
 */
public class ManageReportOrderFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token == null) { return; }
        // For example, viewUserID 12 and loginUserID 3 give
        // /portfolio/reportOrder?access_token=<token>&viewUserID=12&loginUserID=3. A missing key
        // is read by getInt as 0.
        webView.loadUrl(OAuthManager.getBaseUrl(application) + String.format("/portfolio/reportOrder?access_token=%s&viewUserID=%d&loginUserID=%d",
                token, getArguments().getInt("viewUserID"), getArguments().getInt("loginUserID")));
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.portfolio_manage_report_order);
    }
}
