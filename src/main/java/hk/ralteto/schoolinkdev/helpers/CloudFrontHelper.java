/*
 * Turns a stored file path into a full URL on the configured API base URL and leaves absolute
 * http(s) URLs alone.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.content.Context;

public class CloudFrontHelper {

    /**
     * Stored files are served under the API base URL; paths that are already absolute http(s)
     * URLs are returned unchanged.
     */
    public static String getUrl(Context ctx, String path) {
        if (path.startsWith("http://") || path.startsWith("https://"))
            return path;

        String baseUrl = APIHelper.getBaseUrl(ctx);
        // Both "img/a.png" and "/img/a.png" give base + "/img/a.png".
        if (path.startsWith("/"))
            return baseUrl + path;
        return baseUrl + "/" + path;
    }
}
