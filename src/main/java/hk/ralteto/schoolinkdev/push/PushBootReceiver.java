/*
 * Starts NotificationService on every broadcast it receives, without checking the intent's action,
 * unless SystemHelper reports that the push service is disabled.
 */
package hk.ralteto.schoolinkdev.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import hk.ralteto.schoolinkdev.helpers.SystemHelper;

public class PushBootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v("SchooLinkLog", "PushBootReceiver: Auto Start Service for SchooLink");

        if (!SystemHelper.isPushServiceDisabled(context)) {
            context.startService(new Intent(context, NotificationService.class));
        }
    }
}
