/*
 * Opens the server's payment page for a message in the inherited web view. newInstance copies the
 * message's IDs into the arguments, and once an OAuth token arrives they are sent in the page URL.
 * The screen is titled on resume.
 */
package hk.ralteto.schoolinkdev.fragments.messages.payment;

import android.os.Bundle;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.payment.CommonPaymentFragment;

/**
 * The server's payment page for a message's payment reply. The page pays through the bridge's
 * makePaymentAlipay (CommonPaymentFragment).
 */
public class MessagePaymentWebFragment extends CommonPaymentFragment {

    /**
     * The payer is the message's user.
     */
    public static MessagePaymentWebFragment newInstance(Messages message) {
        // Only the three IDs are stored, so the fragment needs nothing else from the message once
        // it is built.
        Bundle bundle = new Bundle();
        bundle.putInt("messageID", message.messageID);
        bundle.putInt("statusID", message.statusID);
        bundle.putInt("userID", message.userID);

        MessagePaymentWebFragment fragment = new MessagePaymentWebFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onTokenReceived(String token) {
        // With a null token nothing is loaded.
        if (token != null) {
            Bundle bundle = getArguments();
            // For example, messageID 7, statusID 3 and userID 12 give
            // /message/payment?messageID=7&statusID=3&userID=12&access_token=<token> after the
            // base URL.
            String url = OAuthManager.getBaseUrl(application) + String.format("/message/payment?messageID=%d&statusID=%d&userID=%d&access_token=%s",
                    bundle.getInt("messageID"), bundle.getInt("statusID"), bundle.getInt("userID"), token);

            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.message_payment);
    }
}
