/*
 * Gives a web page, through a DSBridge JS interface, a way to start an Alipay app payment and get
 * the result back. makePaymentAlipay builds the signed order string from the page's data, runs the
 * blocking payV2 call on a new thread, and completes the page's handler with the result map as a
 * JSON string. When a permission request with code 8193 is granted, the stored pendingData and
 * pendingHandler are passed to makePaymentAlipay again.
 */
package hk.ralteto.schoolinkdev.payment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public abstract class CommonPaymentFragment extends BaseOAuthWebFragment{
    private Object pendingData;
    private CompletionHandler pendingHandler;


    /**
     * Called from the web page through the JS bridge. o must be a JSONObject that has orderSpec
     * and signedString. If either key is missing, the JSONException is printed and handler gets an
     * empty result.
     */
    @JavascriptInterface
    public void makePaymentAlipay(final Object o, final CompletionHandler handler) {
        // Selects the SDK's online environment before each payment.
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        final JSONObject data = (JSONObject) o;

        String orderInfo;
        try {
            // For orderSpec "a=1" and signedString "xyz" this gives
            // a=1&sign="xyz"&sign_type="RSA2".
            orderInfo = String.format("%s&sign=\"%s\"&sign_type=\"RSA2\"", data.getString("orderSpec"), data.getString("signedString"));
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(getActivity());
                    Map<String, String> paymentResult = alipay.payV2(orderInfo, true);
                    JsonObject resp = new JsonObject();
                    // Every key and value of the SDK's result map is copied as a string property,
                    // so the page receives a flat JSON object.
                    for (Map.Entry<String, String> entry : paymentResult.entrySet())
                    {
                        resp.addProperty(entry.getKey(), entry.getValue());
                    }
                    Log.v("SchooLinkLog", resp.toString());
                    // The handler completes on the payment thread, not on the UI thread.
                    handler.complete(resp.toString());
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (JSONException e) {
            e.printStackTrace();
            handler.complete(new JsonObject().toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions,  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 8193) {
            // Only the grant result of the first permission is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingData != null && pendingHandler != null) {
                    makePaymentAlipay(pendingData, pendingHandler);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
