/*
 * Reads and writes device and push state in the default shared preferences: the device id, session
 * token, udid and push switch. A device counts as registered once saveUdid has stored the udid
 * that registration returns. Push subscription needs both that registration and the push switch
 * not being turned off.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.provider.Settings;

/**
 * Device and session values kept in the default shared preferences. The session token and device
 * id are written by AppManager.saveSession.
 */
public class SystemHelper {

    public static String getDeviceId(Context ctx) {
        String deviceId = PreferenceHelper.getSharedPreferences(ctx).getString("deviceId", null);
        // Until saveSession stores an id, the platform's ANDROID_ID is returned; nothing here
        // writes it back.
        if (deviceId == null)
            deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    public static String getSessionToken(Context ctx) {
        return PreferenceHelper.getSharedPreferences(ctx).getString("sessionToken", null);
    }

    /**
     * Pushes for this device are published to its udid's topic.
     */
    public static String getPushTopicId(Context ctx) {
        return getUdid(ctx);
    }

    public static boolean isPushSubscriptionEnabled(Context ctx) {
        // Off when the user has disabled push or when no udid has been stored yet.
        return !isPushServiceDisabled(ctx) && isDeviceRegistered(ctx);
    }

    public static boolean isPushServiceDisabled(Context ctx) {
        return PreferenceHelper.getSharedPreferences(ctx).getBoolean("pushServiceDisabled", false);
    }

    public static void setPushServiceDisabled(Context ctx, boolean disabled) {
        // commit writes synchronously, so the change is on disk before this returns.
        PreferenceHelper.getSharedPreferences(ctx).edit().putBoolean("pushServiceDisabled", disabled).commit();
    }

    public static String getDeviceType(Context ctx) {
        return "android";
    }

    public static void saveUdid(Context ctx, String udid) {
        PreferenceHelper.getSharedPreferences(ctx).edit().putString("udid", udid).commit();
    }

    public static boolean isDeviceRegistered(Context ctx) {
        // AppManager.registerDevice stores the udid from its answer, and that makes this true.
        return getUdid(ctx) != null;
    }

    public static String getUdid(Context ctx) {
        return PreferenceHelper.getSharedPreferences(ctx).getString("udid", null);
    }

    public static String getDeviceToken(Context ctx) {
        return PreferenceHelper.getSharedPreferences(ctx).getString("deviceToken", null);
    }
}
