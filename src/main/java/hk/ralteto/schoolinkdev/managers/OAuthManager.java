/*
 * Fetches an access token for the server's web pages and hands it to a listener on the main
 * thread. It also reads, from the app settings, the base URL those pages live under. Each request
 * stands alone, and no token is cached.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Access tokens for the server's web pages (?access_token=...).
 */
public class OAuthManager {

    public interface OAuthListener {
        void onAccessTokenReceived(String accessToken);
    }

    /**
     * Asks the server for a token of the signed-in user ("0" before sign-in). The listener gets it, or
     * null when the request fails, on the UI thread.
     */
    public static void requestAccessToken(Context ctx, final OAuthListener listener) {
        AppUser user = AppUser.getDefaultUser();
        Map<String, String> params = new HashMap<>();
        // With no stored default user the request still goes out, with userID "0".
        params.put("userID", user == null ? "0" : Integer.toString(user.userID));

        APIHttpClient.post("/api/getAccessToken", params, AppManager.jsonCallback(true, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement data) {
                // The token is read from the "accessToken" field of the answer's data.
                deliver(listener, data.getAsJsonObject().get("accessToken").getAsString());
            }

            @Override
            public void onError(Exception e) {
                // Failures deliver null, so the listener must handle a missing token.
                deliver(listener, null);
            }
        }));
    }

    private static void deliver(final OAuthListener listener, final String accessToken) {
        // Posting to the main looper moves delivery off whatever thread the network answer arrived
        // on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAccessTokenReceived(accessToken);
            }
        });
    }

    public static String getBaseUrl(Context ctx) {
        // Read from the stored setting on every call.
        return PreferenceHelper.getSetting(ctx, R.string.setting_web_base_url);
    }
}
