/*
 * Sends REST calls authenticated by HTTP_X_REST_* headers rather than the base SchooLinkKey
 * header, reusing the URL, user name and key that APIHttpClient.initialize stored; each method
 * builds its request with this class's buildRequest, enqueues it on this class's client and parses
 * the reply as a JsonObject.
 */
package hk.ralteto.schoolinkdev.network;

import com.google.gson.JsonObject;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Has its own singleton, instance, with its own OkHttpClient. The static URL and credentials are
 * shared with APIHttpClient, so initialize on either one sets both.
 */
public class RestClient extends APIHttpClient {

    private static RestClient instance;

    public static RestClient getInstance() {
        if (instance == null)
            instance = new RestClient();
        return instance;
    }

    public static void getJson(String relativePath, final FutureCallback<JsonObject> callback) {
        // Unqualified buildRequest resolves to RestClient's version here, while getAbsoluteUrl
        // still creates the base singleton if it does not exist.
        Request request = buildRequest(APIHttpClient.getAbsoluteUrl(relativePath)).build();
        getInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(callback));

    }


    /**
     * Hides only the RequestBody overload; RestClient.post called with a Map resolves to
     * APIHttpClient.post and so uses the base headers and the base client.
     */
    public static void post(String relativePath, RequestBody body, final FutureCallback<JsonObject> callback){
        Request request = buildRequest(APIHttpClient.getAbsoluteUrl(relativePath)).post(body).build();
        getInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    public static void deleteJsonObject(String relativePath,final FutureCallback<JsonObject> callback) {
        Request request = buildRequest(APIHttpClient.getAbsoluteUrl(relativePath)).delete().build();
        getInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    protected static Request.Builder buildRequest(String url) {
        return new Request.Builder()
                .url(url)
                .addHeader("HTTP_X_REST_USERNAME", RestClient.getInstance().getUserName())
                .addHeader("HTTP_X_REST_PASSWORD", RestClient.getInstance().getApiKey())
                .addHeader("HTTP_X_REST_VERSION", "2.1");
    }
}
