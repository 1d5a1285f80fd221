/*
 * Sends asynchronous HTTP calls through OkHttp and hands the results to FutureCallback objects.
 * initialize stores the base URL, the user name and a key derived from it in static fields. Each
 * request method builds a full URL from the base, adds the key header in buildRequest, and
 * enqueues the call on the singleton's client. The ok*Callback factories turn each response into a
 * String, JsonObject or JsonArray for onGetData, or into a code and an exception for onException.
 */
package hk.ralteto.schoolinkdev.network;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class APIHttpClient {
    private static APIHttpClient instance;

    /**
     * Static, so they survive release and are shared with subclasses; initialize is the only place
     * in this class that sets them.
     */
    private static String baseUrl;
    private static String apiKey;
    private static String userName;

    /**
     * Two-minute connect and read timeouts; release sets this to null on the base singleton.
     */
    protected OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(2 * 60, TimeUnit.SECONDS)
            .readTimeout(2 * 60, TimeUnit.SECONDS)
            .build();

    @Keep
    public interface APIHttpResponseHandler {

        /**
         * code is the HTTP status for an unsuccessful response, and 0 or -1 for a transport
         * failure, depending on which callback factory reported it.
         */
        public void onException(int code, Exception exception);
    }

    @Keep
    public interface FutureCallback<T> extends APIHttpResponseHandler {
        public void onGetData(int code, T data);
    }

    public static String getAbsoluteUrl(String relativeUrl) {
        // getInstance only makes sure the singleton exists; baseUrl is static and does not depend
        // on it, so before initialize the result starts with "null".
        getInstance();
        return baseUrl + relativeUrl;

    }

    public static OkHttpClient getHttpClient() {
        return getInstance().httpClient;
    }

    public static APIHttpClient getInstance() {
        if (instance == null)
            instance = new APIHttpClient();
        return instance;
    }

    public void initialize(Context ctx) {
        userName = APIHelper.getUserName(ctx);
        baseUrl = APIHelper.getBaseUrl(ctx);
        // The key comes from the user name read again and reversed, so a user name of "abc" is
        // passed to generateApiKey as "cba".
        apiKey = APIHelper.generateApiKey(new StringBuilder(APIHelper.getUserName(ctx)).reverse().toString());
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Cancels queued and running calls. The static baseUrl, apiKey and userName are kept, so the
     * next getInstance gives a new client with the same credentials. A subclass's own singleton
     * (RestClient's) still holds this object, so only the base singleton drops its OkHttpClient.
     */
    public void release() {
        if (httpClient != null) {
            httpClient.dispatcher().cancelAll();
            if (this == instance)
                httpClient = null;
        }
        instance = null;
    }

    public static void getString(String relativePath, final FutureCallback<String> callback) {
        Request request = buildRequest(getAbsoluteUrl(relativePath)).build();
        getInstance().httpClient.newCall(request).enqueue(okStringCallback(callback));
    }

    @Keep
    public static void getExternalString(String exactPath, final FutureCallback<String> callback) {
        // exactPath is used as the whole URL, without baseUrl, but still gets the key headers from
        // buildRequest.
        Request request = buildRequest(exactPath).build();
        getInstance().httpClient.newCall(request).enqueue(okStringCallback(callback));
    }

    public static void getJsonObject(String relativePath, final FutureCallback<JsonObject> callback) {
        Request request = buildRequest(APIHttpClient.getAbsoluteUrl(relativePath)).build();
        getInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    public  static void post(String relativePath, Map<String, String> data, final FutureCallback<JsonObject> callback){
        FormBody.Builder builder = new FormBody.Builder();
        // Every map entry becomes one form field, in the map's key iteration order; an empty map
        // posts an empty form.
        for (String key: data.keySet()){
            builder.add(key, data.get(key));
        }
        FormBody formBody = builder.build();
        Request request = buildRequest(APIHttpClient.getAbsoluteUrl(relativePath)).post(formBody).build();
        getInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    public static void post(String relativePath, RequestBody body, final FutureCallback<JsonObject> callback){
        Request request = buildRequest(APIHttpClient.getAbsoluteUrl(relativePath)).post(body).build();
        getInstance().httpClient.newCall(request).enqueue(okJsonObjectCallback(callback));
    }

    /*
     * Internals
     */
    protected static Request.Builder buildRequest(String url) {
        // Static, so RestClient's buildRequest hides rather than overrides it, and the static
        // methods of this class always use these headers.
        return new Request.Builder()
                .url(url)
                .addHeader("SchooLinkKey", APIHttpClient.getInstance().getApiKey())
                .addHeader("ApiVersion", "2.1");
    }

    static public Callback okStringCallback(final APIHttpClient.FutureCallback<String> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures are reported with code 0 here but with -1 in the JSON
                // factories.
                callback.onException(0, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.v("SchooLinkLog", "Response From: " + response.request().url().toString());
                    // The body is read fully as text on OkHttp's callback thread, so onGetData
                    // runs off the main thread.
                    callback.onGetData(response.code(), response.body().string());
                } else {
                    callback.onException(response.code(), new Exception(response.message()));
                    // Reading the body after the callback consumes and closes it, which releases
                    // the connection.
                    response.body().string();
                }
            }
        };
    }

    static public Callback okJsonObjectCallback(final APIHttpClient.FutureCallback<JsonObject> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onException(-1, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        Log.v("SchooLinkLog", "Response From: " + response.request().url().toString());
                        // If the body's top-level JSON is not an object, the ClassCastException is
                        // reported through onException.
                        JsonObject data = APIHttpClient.parseForJsonObject(response.body().string());
                        callback.onGetData(response.code(), data);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                        callback.onException(response.code(), e);
                    }
                } else {
                    // The message carries the code, for example "404 Not Found", unlike the string
                    // and array factories, which pass only the status message.
                    callback.onException(response.code(), new Exception(response.code() + " " + response.message()));
                    response.body().string();
                }
            }
        };
    }

    static public Callback okJsonArrayCallback(final APIHttpClient.FutureCallback<JsonArray> callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onException(-1, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        Log.v("SchooLinkLog", "Response From: " + response.request().url().toString());
                        // A top-level JSON object instead of an array gives a ClassCastException,
                        // which is reported through onException.
                        JsonArray data = APIHttpClient.parseForJsonArray(response.body().string());
                        callback.onGetData(response.code(), data);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                        callback.onException(response.code(), e);
                    }
                } else {
                    callback.onException(response.code(), new Exception(response.message()));
                    response.body().string();
                }
            }
        };
    }

    static public JsonObject parseForJsonObject(String text) {
        JsonParser parser = new JsonParser();
        JsonReader reader = new JsonReader(new StringReader(text));
        // Lenient mode lets Gson accept input that strict JSON rejects, such as unquoted names or
        // single-quoted strings.
        reader.setLenient(true);
        // This cast is what throws ClassCastException when the top-level value is not an object.
        return (JsonObject) parser.parse(reader);
    }

    static public JsonArray parseForJsonArray(String text) {
        JsonParser parser = new JsonParser();
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(true);
        return (JsonArray) parser.parse(reader);
    }

    public static <T> T parseObject(JsonObject json, Class<T> cls) {
        // Gson fills the fields of cls from same-named JSON members, and a new Gson is built on
        // each call.
        return new GsonBuilder().create()
                .fromJson(json, cls);
    }
}
