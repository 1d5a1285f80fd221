/*
 * Loads the server's non-reply list for one message into the inherited web view once an OAuth
 * token arrives, and titles the screen on resume.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

/**
 * The server's page of the recipients who have not replied to the message in the "messageID"
 * argument.
 */
public class ViewNonReplyFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        // With a null token nothing is loaded and the web view keeps whatever it showed.
        if (token != null) {
            // For example, messageID 5 and user 12 give
            // /message/nonReply?messageID=5&userID=12&access_token=<token> after the base URL.
            String url = OAuthManager.getBaseUrl(application) + String.format("/message/nonReply?messageID=%d&userID=%d&access_token=%s",
                    getArguments().getInt("messageID"), AppUser.getDefaultUser().userID, token);

            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.message_view_non_reply);
    }
}
