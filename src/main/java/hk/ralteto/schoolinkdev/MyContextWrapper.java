/*
 * Builds the context an activity should use so that its resources follow the language saved in
 * preferences.
 */
package hk.ralteto.schoolinkdev;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;

/**
 * Applies the language chosen in the app (preference "language", a tag such as "zh-TW"); without
 * one the device language stays.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        // An empty default means no language was chosen.
        String language = PreferenceHelper.getSharedPreferences(context).getString("language", "");

        if (!language.isEmpty()) {
            // Underscores become hyphens, so a stored "zh_TW" is read as the tag "zh-TW".
            Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
            // The process-wide default locale changes too, so locale-aware formatting elsewhere
            // follows the choice.
            Locale.setDefault(locale);

            // A copy of the current configuration, so only the locale differs in the new context.
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        }
        return new MyContextWrapper(context);
    }
}
