/*
 * Picks one of three ready-made strings (English, traditional Chinese or simplified Chinese) from
 * the device's default locale.
 */
package hk.ralteto.schoolinkdev.helpers;

import java.util.Locale;

public class LanguageHelper {

    /**
     * Traditional Chinese for zh in Taiwan, Hong Kong or the Hant script, simplified Chinese for
     * any other zh, English otherwise.
     */
    public static String getLocalizedString(String eng, String chi, String sChi) {
        Locale locale = Locale.getDefault();

        if ("zh".equals(locale.getLanguage())) {
            String country = locale.getCountry();
            // A zh locale with neither a country nor a script, such as plain "zh", falls through
            // to simplified.
            if ("TW".equals(country) || "HK".equals(country) || "Hant".equals(locale.getScript()))
                return chi;
            return sChi;
        }
        return eng;
    }
}
