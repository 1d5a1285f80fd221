/*
 * Reads the app's default shared preferences and resolves settings, where a stored preference
 * overrides the built-in string resource.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    public static SharedPreferences getSharedPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * A setting is the preference stored under the resource's entry name (e.g.
     * "setting_api_base_url") when there is one, else the string resource itself.
     */
    public static String getSetting(Context ctx, int resId) {
        SharedPreferences preferences = getSharedPreferences(ctx);
        String key = ctx.getResources().getResourceEntryName(resId);

        // contains is checked instead of reading with a null default, so any stored value wins
        // over the resource, even an empty one.
        if (preferences.contains(key)) {
            return preferences.getString(key, null);
        }
        return ctx.getString(resId);
    }
}
