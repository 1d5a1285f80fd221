/*
 * Gives the push services a shared base: fields for the two helpers and a factory for a
 * NotificationHelper bound to a given context.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import hk.ralteto.schoolinkdev.push.helpers.NotificationHelper;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

/**
 * Base of the push services. PushHandleService takes its pushes as enqueued work; the MQTT
 * services take theirs through onStartCommand and their broker callbacks.
 */
public class BaseNotificationService extends JobIntentService {

    protected NotificationHelper notificationHelper;
    protected PushNotificationHelper pushNotificationHelper;

    /**
     * Builds a new helper on every call, and each construction registers the notification channel
     * again on Android O and later.
     */
    public NotificationHelper getNotificationHelper(Context context) {
        return new NotificationHelper(context);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The MQTT services enqueue no work, so nothing reaches here for them.
    }
}
