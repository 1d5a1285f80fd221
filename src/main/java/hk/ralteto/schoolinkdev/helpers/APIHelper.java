/*
 * Builds the values the app sends to its server: a request key that is the SHA-256 hex of the
 * given text with a fixed secret appended, and a digest of the password. It also gives the user
 * name from a string resource and the base URL from settings, and reads nullable strings out of
 * Gson elements. All hashing goes through the private sha256 method.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;

import com.google.gson.JsonElement;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import hk.ralteto.schoolinkdev.R;

public class APIHelper {

    /**
     * Appended to every text that generateApiKey hashes, so the key depends on both the text and
     * this constant.
     */
    private static final String API_SECRET = "app-key-secret-7f3a";

    public static String getUserName(Context ctx) {
        return ctx.getString(R.string.api_user_name);
    }

    public static String getBaseUrl(Context ctx) {
        return PreferenceHelper.getSetting(ctx, R.string.setting_api_base_url);
    }

    /**
     * The key is the lowercase hex SHA-256 of the text followed by the app secret; the server
     * computes the same value to check the SchooLinkKey header.
     */
    public static String generateApiKey(String text) {
        return sha256(text + API_SECRET);
    }

    /**
     * Passwords leave the app only as the lowercase hex SHA-256 of their UTF-8 bytes.
     */
    public static String encodePassword(String password) {
        return sha256(password);
    }

    public static String asString(JsonElement element) {
        // A missing member and an explicit JSON null both give null, so callers can pass
        // answer.get(name) straight in.
        if (element == null || element.isJsonNull())
            return null;
        return element.getAsString();
    }

    private static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));

            StringBuilder builder = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters; Formatter treats a negative Byte as unsigned, so -1 gives "ff".
            for (byte b : hash) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256; the checked exception is rethrown
            // unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
