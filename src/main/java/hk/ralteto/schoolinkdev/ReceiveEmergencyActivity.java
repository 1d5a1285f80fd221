/*
 * Shows an emergency notice for the record ID passed in the launching intent and rings an alarm
 * until the user acknowledges it. onCreate asks OAuthManager for an access token with this
 * activity as the listener. onAccessTokenReceived then builds a non-cancelable dialog whose
 * WebView loads the server's emergency page with that token, and it starts a looping ringtone. The
 * confirm button sends the acknowledgement through EmergencyManager and retries on one kind of
 * failure. Every final outcome dismisses the dialog, and the dismiss listener then finishes the
 * activity.
 */
package hk.ralteto.schoolinkdev;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.EmergencyManager;
import hk.ralteto.schoolinkdev.managers.OAuthManager;
import hk.ralteto.schoolinkdev.models.AppUser;

public class ReceiveEmergencyActivity extends Activity implements OAuthManager.OAuthListener {
    /**
     * Set from the "recordID" extra, where 0 means there is no record and makes onCreate finish at
     * once.
     */
    private int recordId;
    private WebView webView;
    private Dialog dialog;
    /**
     * Created in playAlarm and released by the acknowledgement callbacks; when the ring volume is
     * zero it is created but never started.
     */
    MediaPlayer alarmPlayer;
    AppUser currentUser;
    /**
     * Retry budget for acknowledgeEmergency: retryCount persists across the recursive calls, so
     * with maxRetries 5 at most six requests go out (the first plus five retries).
     */
    private int maxRetries = 5;
    private int retryCount = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_background);

        // A missing extra yields the default 0, so a missing extra and an explicit 0 both close
        // the activity without any dialog.
        recordId = this.getIntent().getIntExtra("recordID", 0);
        if (recordId != 0)
            OAuthManager.requestAccessToken(this, this);
        else
            finish();
    }

    public void showEmergencyDialog(final String accessToken) {
        // All dialog and WebView work is posted to the UI thread, whichever thread the token
        // callback arrives on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(ReceiveEmergencyActivity.this);
                // Not cancelable, so back presses and outside taps cannot close it; the dialog
                // closes only through the acknowledgement callbacks.
                dialog.setCancelable(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_emergency);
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
                        // The default user is read at click time, and acknowledgeEmergency sends
                        // its userID.
                        currentUser = AppUser.getDefaultUser();
                        System.out.println("userid" + currentUser.userID);
                        acknowledgeEmergency();
                    }
                });

                // Any dismissal finishes the activity, so the host activity never stays open
                // without its dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.show();

                String baseUrl = OAuthManager
                        .getBaseUrl(getApplicationContext());
                // For base URL B, record 42 and token abc this gives
                // B/emergency/view?recordID=42&access_token=abc.
                String urlString = baseUrl
                        + String.format(
                        "/emergency/view?recordID=%d&access_token=%s",
                        recordId, accessToken);

                webView.loadUrl(urlString);
            }
        });
    }

    public void playAlarm() {
        try {
            // Uses the default ringtone rather than the notification sound, and plays it on the
            // ring stream.
            Uri notification = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            alarmPlayer = new MediaPlayer();
            alarmPlayer.setDataSource(this, notification);

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Sound plays only when the ring stream volume is non-zero, so a silenced phone still
            // gets the dialog but no alarm; looping keeps it ringing until release.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                alarmPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                alarmPlayer.setLooping(true);
                alarmPlayer.prepare();
                alarmPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccessTokenReceived(String accessToken) {
        // showEmergencyDialog may only post its work to the UI thread, so the alarm can start
        // before the dialog is visible.
        showEmergencyDialog(accessToken);
        playAlarm();
    }

    public void acknowledgeEmergency() {
        EmergencyManager.acknowledgeEmergency(currentUser.userID, recordId,
                new AppManager.GetJsonCallback() {

                    @Override
                    public void onFailure(Exception ex) {
                        // Only exceptions whose string form contains FailResponseForRequest are
                        // retried; any other failure at once releases the player and closes the
                        // dialog.
                        if (ex.toString().contains("FailResponseForRequest")) {
                            if (retryCount < maxRetries) {
                                retryCount++;
                                acknowledgeEmergency();
                            } else {
                                alarmPlayer.release();
                                dialog.dismiss();
                            }
                        } else {
                            alarmPlayer.release();
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(JsonElement json) {
                        Log.v("SchooLinkLog", "" + json);
                        // Closing the dialog also finishes the activity through the dismiss
                        // listener.
                        dialog.dismiss();
                        alarmPlayer.release();
                    }
                });
    }

}
