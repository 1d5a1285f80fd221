/*
 * Shows the customer selection web page once an OAuth token arrives, and receives the chosen
 * customer back through selectCustomer, which is exposed to the page's JavaScript. selectCustomer
 * saves the customer's JSON, makes it both the default customer and the application's current one,
 * and loads its settings. It then adds the next screen. The same customer as before goes straight
 * to LoginFragment; a different one goes to the screen chosen by loginPageType.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

import org.json.JSONObject;

public class SelectCustomerFragment extends BaseOAuthWebFragment {

    @Override
    public void onTokenReceived(String token) {
        if (token != null) {
            // The token travels in the query string; a null token loads nothing.
            String url = OAuthManager.getBaseUrl(application) + String.format("/selectCustomer/index?access_token=%s#/", token);

            // Mask the access token before logging
            Log.v("SchooLinkLog", url.replace(token, "***"));

            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the sliding menu stays off on this screen.
        disableSlidingMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    public void selectCustomer(Object data) {
        try {
            // data must be an org.json JSONObject. It is turned back into text and parsed into a
            // Gson JsonObject for saveCustomerInfo. A failed cast or parse lands in the catch,
            // which only prints the trace, so no screen is added.
            JsonObject json = (JsonObject) JsonParser.parseString(((JSONObject)data).toString());

            // Read first, so the comparison below uses the customer that was set before this
            // selection.
            CustomerInfo oldCustomerInfo = CustomerInfo.getDefaultCustomer(application);
            CustomerInfo customerInfo = CustomerInfo.saveCustomerInfo(json);

            CustomerInfo.setDefaultCustomerID(getActivity(), customerInfo.customerID);
            application.setCustomerInfo(customerInfo);

            // Called with no callback; the next screen is added right after this call.
            AppManager.loadCustomerSettings(application, null);

            // Same customer as before: go straight to the login page. On first launch there was none.
            if (oldCustomerInfo != null && oldCustomerInfo.customerID == customerInfo.customerID) {
                addFragment(LoginFragment.newInstance(customerInfo));
            } else {
                // loginPageType 0 adds LoginFragment, 1 adds PasswordAccessFragment and 2 adds
                // InformationFragment. Any other value adds no screen.
                if (customerInfo.loginPageType == 0) {
                    addFragment(LoginFragment.newInstance(customerInfo));
                } else if (customerInfo.loginPageType == 1) {
                    addFragment(new PasswordAccessFragment());
                } else if (customerInfo.loginPageType == 2) {
                    addFragment(new InformationFragment());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
