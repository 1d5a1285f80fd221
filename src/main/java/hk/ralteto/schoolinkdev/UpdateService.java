/*
 * Downloads an APK from the "DOWNLOAD_URL" extra and opens the system installer on it.
 * onStartCommand stores the URL and builds the progress notification, then downloadUpdate shows it
 * and enqueues an OkHttp request. The callback writes the body to the app's external cache,
 * removes the notification, starts an ACTION_VIEW intent for the file and stops the service. A
 * network error or a non-2xx response changes the notification text to the network error message
 * and stops the service.
 */
package hk.ralteto.schoolinkdev;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

public class UpdateService extends Service {
    /**
     * Both are set in createNotification, which must run before downloadUpdate uses them.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private String downloadUrl;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void downloadUpdate() {
        Log.v("SchooLinkLog", "Downloading Update..");
        // The tag and id 1 name this single notification, so the later notify and cancel calls
        // update or remove the same one.
        notificationManager.notify("SchooLinkLog", 1, notificationBuilder.build());
        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();

        // enqueue runs the call on OkHttp's own threads, so both callbacks run off the main
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notificationManager.notify("SchooLinkLog", 1, notificationBuilder.setContentText(getString(R.string.network_error_message)).build());
                stopSelf();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status takes the same failure path; the response is closed here
                // because its body is never read.
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException(response.code() + " " + response.message()));
                    response.close();
                    return;
                }
                // The millisecond timestamp gives each download its own file, named
                // update_<millis>.apk.
                String fileName = "update_" + System.currentTimeMillis() + ".apk";
                File apkOutputFile = new File(getExternalCacheDir(), fileName);
                // try-with-resources closes both the body and the file sink, even when writing
                // fails.
                try (ResponseBody body = response.body(); BufferedSink sink = Okio.buffer(Okio.sink(apkOutputFile))) {
                    sink.writeAll(body.source());
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                notificationManager.cancel("SchooLinkLog", 1);
                Context context = getApplicationContext();
                Uri downloadUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    downloadUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", apkOutputFile);
                } else {
                    downloadUri = Uri.fromFile(apkOutputFile);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The read grant lets the installer open the content URI, and NEW_TASK is required
                // to start an activity from a service context.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(downloadUri, "application/vnd.android.package-archive");
                startActivity(intent);
                stopSelf();
            }
        });
    }

    @Override
    public void onCreate() {
        Log.v("SchooLinkLog", "Update Service started.");
    }

    @Override
    public void onDestroy() {
        Log.v("SchooLinkLog", "Update Service ended.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getExtras() == null) {
            return START_NOT_STICKY;
        }
        downloadUrl = intent.getExtras().getString("DOWNLOAD_URL");
        createNotification();
        downloadUpdate();
        // A START_STICKY restart brings a null intent, which the check above turns away.
        return START_STICKY;
    }

    public void createNotification() {
        Intent intent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The builder is kept so that onFailure can swap the text on the same notification.
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Downloading update")
                .setContentIntent(contentIntent);
    }
}
