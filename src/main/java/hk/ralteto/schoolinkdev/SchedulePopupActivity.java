/*
 * Shows a substitute-schedule notice for the ID in the launching intent's "substituteScheduleID"
 * extra. onCreate requests an access token with this activity as the listener. The callback builds
 * a non-cancelable dialog whose WebView loads that schedule's page with the token. The confirm
 * button runs the page's substituteAck() script, then dismisses the dialog and finishes the
 * activity.
 */
package hk.ralteto.schoolinkdev;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.OAuthManager;

public class SchedulePopupActivity extends Activity implements OAuthManager.OAuthListener {
    private int substituteScheduleId;
    private WebView webView;
    private Dialog dialog;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped by MyContextWrapper before the activity attaches it, so
        // every later resource and configuration lookup goes through the wrapped context.
        super.attachBaseContext(MyContextWrapper.wrap(base));

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_background);

        // 0 is both the default and the "no schedule" value, so a missing extra closes the
        // activity without requesting a token.
        substituteScheduleId = this.getIntent().getIntExtra(
                "substituteScheduleID", 0);
        if (substituteScheduleId != 0)
            OAuthManager.requestAccessToken(this, this);
        else
            finish();
    }

    public void showScheduleDialog(final String accessToken) {
        // The dialog is built on the UI thread, whichever thread delivers the token.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(SchedulePopupActivity.this);
                // Not cancelable; only the confirm button closes it.
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_schedule);
                RelativeLayout layout = (RelativeLayout) dialog
                        .findViewById(R.id.layout);
                int topBarColor = UIHelpers
                        .getTopBarColor(getApplicationContext());
                layout.setBackgroundColor(topBarColor);

                webView = (WebView) dialog.findViewById(R.id.webView);
                webView.getSettings().setJavaScriptEnabled(true);

                Button confirmButton = (Button) dialog
                        .findViewById(R.id.confirmButton);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // evaluateJavascript exists only from KitKat on; older versions run the
                        // same call by loading a javascript: URL.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webView.evaluateJavascript("substituteAck();", null);
                        } else {
                            webView.loadUrl("javascript:substituteAck();");
                        }
                        // The script call is not awaited: the dialog is dismissed and the activity
                        // finished right away, so substituteAck() gets no result back to this
                        // code.
                        dialog.dismiss();
                        finish();
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.show();

                String baseUrl = OAuthManager
                        .getBaseUrl(getApplicationContext());
                // For ID 7 and token abc this appends
                // /schedule/viewSubstitution/7?access_token=abc to the base URL; here the ID is a
                // path segment, not a query parameter.
                String urlString = baseUrl
                        + String.format(
                        "/schedule/viewSubstitution/%d?access_token=%s",
                        substituteScheduleId, accessToken);
                webView.loadUrl(urlString);
            }
        });
    }

    @Override
    public void onAccessTokenReceived(String accessToken) {
        // Unlike the emergency screen, receiving the token plays no alarm here.
        showScheduleDialog(accessToken);
    }

}
