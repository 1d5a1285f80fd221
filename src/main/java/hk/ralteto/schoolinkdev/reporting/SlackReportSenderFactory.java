/*
 * Plugs a crash report sender into ACRA: create returns a sender whose send writes a summary line
 * plus stack trace into a {"text": ...} JSON body and posts it with OkHttp to the webhook URL kept
 * in the app settings. The post runs synchronously inside send, and any I/O failure or non-2xx
 * reply is thrown as ReportSenderException, so ACRA treats the send as failed.
 */
package hk.ralteto.schoolinkdev.reporting;

import android.content.Context;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;

import java.io.IOException;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts each crash report as a text message to the Slack webhook named by the
 * setting_slack_webhook_url setting.
 */
public class SlackReportSenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        // A new sender per create; it keeps no state of its own and uses the context ACRA passes
        // to send.
        return new ReportSender() {
            @Override
            public void send(Context context, CrashReportData report) throws ReportSenderException {
                JsonObject body = new JsonObject();
                // The first line holds package, app version, Android version and phone model, and
                // the full stack trace follows from the next line.
                body.addProperty("text", "Crash in " + context.getPackageName()
                        + " " + report.getProperty(ReportField.APP_VERSION_NAME)
                        + " (Android " + report.getProperty(ReportField.ANDROID_VERSION)
                        + ", " + report.getProperty(ReportField.PHONE_MODEL) + ")\n"
                        + report.getProperty(ReportField.STACK_TRACE));

                // getSetting reads the URL from preferences; a value OkHttp cannot parse throws
                // from url() here, before the try, so it is not wrapped.
                Request request = new Request.Builder()
                        .url(PreferenceHelper.getSetting(context, R.string.setting_slack_webhook_url))
                        .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                        .build();

                try {
                    // execute blocks until the reply arrives, so send returns only after the
                    // webhook has answered.
                    Response response = new OkHttpClient().newCall(request).execute();
                    // The body is never read, so the response is closed at once to free the
                    // connection; its code and success state can still be read afterwards.
                    response.close();

                    // isSuccessful means a code from 200 to 299; any other code, such as 404,
                    // fails the send with that code in the message.
                    if (!response.isSuccessful())
                        throw new ReportSenderException("Slack answered " + response.code());
                } catch (IOException e) {
                    // Connection and timeout errors arrive as IOException and are wrapped the same
                    // way.
                    throw new ReportSenderException("Slack report failed", e);
                }
            }
        };
    }
}
