/*
 * Wraps NotificationManager: the constructor registers one high-importance channel, and notify
 * builds a heads-up notification whose tap launches the given Intent. Notifications are keyed by
 * tag and id, so a repeat with the same pair replaces the earlier one instead of adding another.
 */
package hk.ralteto.schoolinkdev.push.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import hk.ralteto.schoolinkdev.R;

/**
 * Posts the push notifications on the app's channel.
 */
public class NotificationHelper {
    /**
     * Every notification posts to this channel; the user's channel settings belong to this ID, so
     * a new ID would make a new channel with default settings.
     */
    public static final String CHANNEL_ID = "schoolink_push";

    private Context context;
    private NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; creating one whose ID already exists keeps the
        // user's changes, so repeating this in every constructor leaves settings as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Shows one notification whose tap starts the activity of intent. A later one with the same
     * tag and id replaces it.
     */
    public void notify(String tag, int id, String title, String content, Intent intent) {
        // The action keeps the pending intents of different notifications apart; extras alone
        // do not.
        intent.setAction(tag + "." + id);
        // NEW_TASK lets the activity start from a service context; CLEAR_TOP removes activities
        // above an existing instance of the target rather than stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // id is the request code and FLAG_UPDATE_CURRENT swaps in the new extras when an equal
        // pending intent already exists, so the tap carries the latest payload.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        // Tag and id together form the key: chat group 5 and message 5 give two separate
        // notifications, while a second push for group 5 replaces the first.
        notificationManager.notify(tag, id, notification);
    }
}
