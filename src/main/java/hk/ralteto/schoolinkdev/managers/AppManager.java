/*
 * Wraps each server endpoint the app uses. It builds form parameters or query strings from the
 * default user and customer, sends them through APIHttpClient, and turns the JSON answer into
 * stored ActiveAndroid rows or preference values. jsonCallback unwraps the answer's success flag
 * and data, and Store runs a storing step for each request before it tells the caller's
 * CompletionCallback. Most sync methods empty a model's table and refill it through replaceAll, so
 * a failed request leaves the old rows in place while a successful one replaces them entirely.
 * clearSession undoes a sign-in unless keepSession is set.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.UpdateService;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;
import hk.ralteto.schoolinkdev.models.course.CourseGroups;
import hk.ralteto.schoolinkdev.models.course.CoursePeriods;
import hk.ralteto.schoolinkdev.models.course.CourseRooms;
import hk.ralteto.schoolinkdev.models.course.CourseScheduleMap;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.models.spe.SPESettings;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

/**
 * The app's calls to the school server. Answers arrive on the HTTP client's thread; what comes back is
 * stored in the models before the callback runs.
 */
public class AppManager {

    /**
     * The default handlers do nothing; onFailure forwards to onError, so a subclass may override
     * either one to hear of failures.
     */
    public static abstract class CompletionCallback {
        public void onSuccess() {
        }

        public void onFailure() {
            onError();
        }

        public void onError() {
        }
    }

    /**
     * onSuccess must be implemented; failures reach onError by way of onFailure, as in
     * CompletionCallback.
     */
    public static abstract class GetJsonCallback {
        public abstract void onSuccess(JsonElement json);

        public void onFailure(Exception e) {
            onError(e);
        }

        public void onError(Exception e) {
        }
    }

    public static abstract class UpdateCallback {
        public abstract void onUpdated();
    }

    /**
     * The three outcomes of fetchUserInfo: the user is stored, a request error occurs, or the
     * answer is refused and the user is signed out.
     */
    public static abstract class GetUserInfoCallback {
        public void onSuccess() {
        }

        public void onFailure() {
        }

        public void onForceLogout() {
        }
    }

    /**
     * dataOnly: a "success" answer gives its "data", any other answer is a failure. Otherwise the whole
     * answer is given.
     */
    public static APIHttpClient.FutureCallback<JsonObject> jsonCallback(final boolean dataOnly, final GetJsonCallback cb) {
        return new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int code, JsonObject answer) {
                // With dataOnly false, even a refused answer goes to onSuccess, and fetchUserInfo
                // reads success itself. When data is asked for, a refusal carries the server's
                // message in the exception, or the text "null" when it has none.
                if (!dataOnly)
                    cb.onSuccess(answer);
                else if (answer.get("success").getAsBoolean())
                    cb.onSuccess(answer.get("data"));
                else
                    cb.onFailure(new Exception("FailResponseForRequest: " + APIHelper.asString(answer.get("message"))));
            }

            @Override
            public void onException(int code, Exception exception) {
                // Errors reported by the client take the same failure path as a refused answer,
                // and the code is dropped.
                cb.onFailure(exception);
            }
        };
    }

    /**
     * Stores a successful answer's data, then tells the completion callback (may be null).
     */
    private static class Store extends GetJsonCallback {
        /**
         * Null for requests whose outcome nothing waits for.
         */
        private final CompletionCallback cb;

        Store(CompletionCallback cb) {
            this.cb = cb;
        }

        /**
         * The default does nothing, for answers that need no storing, such as logout or updates.
         */
        void store(JsonElement data) {
        }

        @Override
        public void onSuccess(JsonElement data) {
            // store runs before onSuccess, so the caller's success handler already sees the stored
            // data.
            store(data);
            if (cb != null)
                cb.onSuccess();
        }

        @Override
        public void onError(Exception e) {
            // GetJsonCallback.onFailure lands here; the exception itself is not passed on.
            if (cb != null)
                cb.onFailure();
        }
    }

    /**
     * Wraps a single object so that replaceAll can store a settings object as its table's only
     * row.
     */
    private static JsonArray one(JsonElement item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }

    private static Context context() {
        return DatabaseManager.getContext();
    }

    private static String userID() {
        AppUser user = AppUser.getDefaultUser();
        // With no signed-in user, requests send userID "0".
        return user == null ? "0" : Integer.toString(user.userID);
    }

    private static int customerID() {
        // customerID comes from the default customer, looked up with the database context.
        return CustomerInfo.getDefaultCustomer(context()).customerID;
    }

    /**
     * Form fields from key, value pairs; a null value is sent empty.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        // Steps two at a time: params("a", "1", "b", null) gives {a=1, b=}; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2)
            map.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        return map;
    }

    /**
     * The default customer and its app, homework, stamp and SPE settings. When they name a newer version
     * of the app than this one, UpdateService downloads its package.
     */
    public static void loadCustomerSettings(final Context ctx, CompletionCallback cb) {
        int customerID = CustomerInfo.getDefaultCustomer(ctx).customerID;
        // customerID is read through the ctx passed in, not the database context.
        APIHttpClient.getJsonObject("/api/getCustomerSettings?customerID=" + customerID, jsonCallback(true, new Store(cb) {
            @Override
            void store(JsonElement data) {
                JsonObject json = data.getAsJsonObject();
                CustomerInfo.saveCustomerInfo(json.getAsJsonObject("customer"));
                // appSetting and hwSetting each become the only row of their table.
                replaceAll(AppSetting.class, one(json.get("appSetting")));
                replaceAll(HWSetting.class, one(json.get("hwSetting")));
                // Stamp and SPE settings are updated only when the answer holds an object for
                // them; otherwise the stored ones stay.
                if (json.get("stampSettings").isJsonObject())
                    StampSettings.updateObject(json.getAsJsonObject("stampSettings"));
                if (json.get("speSettings").isJsonObject())
                    SPESettings.updateObject(json.getAsJsonObject("speSettings"));
                try {
                    // A server code of 12 against an installed versionCode of 11 starts
                    // UpdateService with androidDownloadUrl as DOWNLOAD_URL; an equal or lower
                    // code does nothing.
                    if (json.get("androidVersionCode").getAsInt() > ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode)
                        ctx.startService(new Intent(ctx, UpdateService.class).putExtra("DOWNLOAD_URL", json.get("androidDownloadUrl").getAsString()));
                } catch (PackageManager.NameNotFoundException e) {
                    // The app looks up its own package, so this is not expected; if it happens,
                    // only the update check is skipped.
                    e.printStackTrace();
                }
            }
        }));
    }

    public static void refreshSettings(CompletionCallback cb) {
        // The same as loadCustomerSettings, using the database context.
        loadCustomerSettings(context(), cb);
    }

    public static void fetchMessageTypes(final UpdateCallback cb) {
        // Store(null) means failures are ignored and cb hears only of a successful update.
        APIHttpClient.getJsonObject("/api/getMessageTypes", jsonCallback(true, new Store(null) {
            @Override
            void store(JsonElement data) {
                MessageTypes.handleJsonArray(data.getAsJsonArray());
                // cb is called inside store, after the message types have been stored.
                cb.onUpdated();
            }
        }));
    }

    public static void updateSessionToken(String sessionToken, CompletionCallback cb) {
        // Sends the token given rather than the stored one; nothing is saved locally on success.
        APIHttpClient.post("/api/updateSessionToken", params("userID", userID(), "sessionToken", sessionToken),
                jsonCallback(true, new Store(cb)));
    }

    public static void saveSession(Context ctx, String sessionToken, String deviceId) {
        // These are the keys read by SystemHelper.getSessionToken and getDeviceId; clearSession
        // removes both.
        PreferenceHelper.getSharedPreferences(ctx).edit()
                .putString("sessionToken", sessionToken)
                .putString("deviceId", deviceId)
                .commit();
    }

    public static void requestSessionToken(final Context ctx, CompletionCallback cb) {
        // The device id sent is the stored one, or the platform id before any session, and the
        // token in the answer replaces the stored sessionToken.
        APIHttpClient.post("/api/requestSessionToken", params("userID", userID(), "deviceID", SystemHelper.getDeviceId(ctx)),
                jsonCallback(true, new Store(cb) {
                    @Override
                    void store(JsonElement data) {
                        PreferenceHelper.getSharedPreferences(ctx).edit()
                                .putString("sessionToken", data.getAsJsonObject().get("sessionToken").getAsString())
                                .commit();
                    }
                }));
    }

    public static void fetchRelatedUsers(final UpdateCallback updateCallback, CompletionCallback cb) {
        APIHttpClient.post("/api/getRelatedUsers", params("userID", userID()), jsonCallback(true, new Store(cb) {
            @Override
            void store(JsonElement data) {
                // updateCallback runs after the users are stored and before cb.onSuccess.
                AppUser.handleJSONArray(data.getAsJsonArray());
                updateCallback.onUpdated();
            }
        }));
    }

    /**
     * A refused answer means the server no longer accepts the user's session.
     */
    public static void fetchUserInfo(final GetUserInfoCallback cb) {
        // dataOnly is false so that this callback can tell a refused answer from a failed request.
        APIHttpClient.post("/api/getUserInfo", params("userID", userID()), jsonCallback(false, new GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement json) {
                JsonObject answer = json.getAsJsonObject();
                if (answer.get("success").getAsBoolean()) {
                    AppUser.createOrUpdateUser(answer.getAsJsonObject("data"), true);
                    cb.onSuccess();
                } else {
                    // Only an answer with success false forces a logout; request errors do not.
                    cb.onForceLogout();
                }
            }

            @Override
            public void onError(Exception e) {
                cb.onFailure();
            }
        }));
    }

    public static void refreshUserData() {
        // Only the menu items are refreshed, and with no callback.
        fetchAppMenuItems(null);
    }

    /**
     * Set while the activity clears its back stack for new content: a screen it shows again for a moment
     * (InformationFragment clears the session when shown) leaves the session as it is.
     */
    public static boolean keepSession;

    /**
     * Signs out: the session preferences and the signed-in data go, and the server ends the session.
     */
    public static void clearSession(CompletionCallback cb) {
        // When set, the whole sign-out is skipped and cb is never called.
        if (keepSession)
            return;
        // Read before the AppUser rows are deleted; afterwards userID() would give "0".
        String userID = userID();
        PreferenceHelper.getSharedPreferences(context()).edit()
                .remove("sessionToken")
                .remove("deviceId")
                .remove("firstTimeLogin")
                .commit();
        // Local data is cleared at once, before the server's answer arrives and whatever it says.
        new Delete().from(Messages.class).execute();
        new Delete().from(AppMenuItems.class).execute();
        new Delete().from(AppUser.class).execute();

        // cb hears only the server's answer, since the local clearing has already happened either
        // way.
        APIHttpClient.post("/api/userLogout", params("userID", userID), jsonCallback(true, new Store(cb)));
    }

    /**
     * GETs path and replaces the stored rows of modelClass with the answer's array.
     */
    private static void fetchAll(String path, final Class<? extends Model> modelClass, CompletionCallback cb) {
        APIHttpClient.getJsonObject(path, jsonCallback(true, new Store(cb) {
            @Override
            void store(JsonElement data) {
                // A failure keeps the old rows, because deletion happens only inside store.
                replaceAll(modelClass, data.getAsJsonArray());
            }
        }));
    }

    public static void fetchStartupPages(CompletionCallback cb) {
        // Startup pages depend only on the customer.
        fetchAll("/api/getStartupPages?customerID=" + customerID(), StartupPage.class, cb);
    }

    public static void registerDevice(final Context ctx, CompletionCallback cb) {
        APIHttpClient.post("/api/registerDevice", params("userID", userID(),
                "deviceID", SystemHelper.getDeviceId(ctx),
                "deviceType", SystemHelper.getDeviceType(ctx),
                "deviceToken", SystemHelper.getDeviceToken(ctx)), jsonCallback(true, new Store(cb) {
            @Override
            void store(JsonElement data) {
                // Saving the returned udid makes SystemHelper.isDeviceRegistered true and gives
                // the push topic.
                SystemHelper.saveUdid(ctx, data.getAsJsonObject().get("udid").getAsString());
            }
        }));
    }

    public static void updateDeviceInfo(Context ctx, String udid, String deviceType) {
        // Fire-and-forget: Store(null) drops both the result and any failure.
        APIHttpClient.post("/api/updateDeviceInfo", params("userID", userID(), "udid", udid, "deviceType", deviceType),
                jsonCallback(true, new Store(null)));
    }

    public static void fetchAppMenuItems(CompletionCallback cb) {
        // Sent with both the user and the customer; the answer replaces every stored menu item.
        APIHttpClient.post("/api/getAppMenuItems", params("userID", userID(), "customerID", Integer.toString(customerID())),
                jsonCallback(true, new Store(cb) {
                    @Override
                    void store(JsonElement data) {
                        replaceAll(AppMenuItems.class, data.getAsJsonArray());
                    }
                }));
    }

    public static void fetchSchoolInfo(CompletionCallback cb) {
        APIHttpClient.getJsonObject("/api/getSchoolInfo?customerID=" + customerID(), jsonCallback(true, new Store(cb) {
            @Override
            void store(JsonElement data) {
                CustomerInfo.saveSchoolInfo(data.getAsJsonObject());
            }
        }));
    }

    public static void syncPages(CompletionCallback cb) {
        // Signed-in pages and public pages share the Pages table, so each sync replaces what the
        // other stored.
        fetchAll("/api/getPages?customerID=" + customerID() + "&userID=" + userID(), Pages.class, cb);
    }

    public static void syncPublicPages(CompletionCallback cb) {
        fetchAll("/api/getPublicPages?customerID=" + customerID(), Pages.class, cb);
    }

    public static void submitForm(FormBody.Builder builder, CompletionCallback cb) {
        // customerID is added to the caller's builder, so reusing that builder adds it a second
        // time.
        builder.add("customerID", Integer.toString(customerID()));
        APIHttpClient.post("/api/submitContactForm", builder.build(), jsonCallback(true, new Store(cb)));
    }

    public static void getMessageQuestions(int messageID, int userID, GetJsonCallback cb) {
        // The caller's GetJsonCallback gets the answer's data directly, and nothing is stored.
        APIHttpClient.post("/api/getMessageQuestions",
                params("messageID", Integer.toString(messageID), "userID", Integer.toString(userID)), jsonCallback(true, cb));
    }

    public static void getMessageReplies(int statusID, GetJsonCallback cb) {
        APIHttpClient.post("/api/getMessageReplies", params("statusID", Integer.toString(statusID)), jsonCallback(true, cb));
    }

    /**
     * Replaces every stored row of a model class with the given JSON objects.
     */
    static <T extends Model> void replaceAll(Class<T> modelClass, JsonArray items) {
        // The table is emptied first, so an empty array leaves it empty, and an exception partway
        // through leaves only the rows saved up to that point.
        new Delete().from(modelClass).execute();
        // APIHttpClient.parseObject maps each object to a new model, which is saved as a new row.
        for (JsonElement item : items)
            APIHttpClient.parseObject(item.getAsJsonObject(), modelClass).save();
    }

    /**
     * The default user's course periods, groups, rooms, schedules and classes.
     */
    public static void syncCourseData(CompletionCallback cb) {
        APIHttpClient.getJsonObject("/api/getCourseData?userID=" + userID(), jsonCallback(true, new Store(cb) {
            @Override
            void store(JsonElement data) {
                // The five tables are replaced one after another, so code that reads between steps
                // may see a mix of old and new data.
                JsonObject course = data.getAsJsonObject();
                replaceAll(CoursePeriods.class, course.getAsJsonArray("periods"));
                replaceAll(CourseGroups.class, course.getAsJsonArray("groups"));
                replaceAll(CourseRooms.class, course.getAsJsonArray("rooms"));
                replaceAll(CourseSchedules.class, course.getAsJsonArray("schedules"));
                replaceAll(CourseScheduleMap.class, course.getAsJsonArray("scheduleMaps"));
            }
        }));
    }

    /**
     * The semesters and their school days.
     */
    public static void syncCourseInfo(CompletionCallback cb) {
        APIHttpClient.getJsonObject("/api/getCourseInfo?userID=" + userID(), jsonCallback(true, new Store(cb) {
            @Override
            void store(JsonElement data) {
                JsonObject info = data.getAsJsonObject();
                // Semesters are stored before their calendar days.
                replaceAll(CourseSemesters.class, info.getAsJsonArray("semesters"));
                replaceAll(SemesterCalendars.class, info.getAsJsonArray("calendars"));
            }
        }));
    }

    public static void getCourseAttendances(CourseScheduleMap scheduleMap, SemesterCalendars calendar, GetJsonCallback cb) {
        // calendarDate goes into the query exactly as stored.
        APIHttpClient.getJsonObject("/api/getCourseAttendances?userID=" + userID() + "&scheduleMapID=" + scheduleMap.scheduleMapID
                + "&calendarDate=" + calendar.calendarDate, jsonCallback(true, cb));
    }

    public static void saveCourseAttendances(CourseScheduleMap scheduleMap, SemesterCalendars calendar, List<CourseAttendances> attendances, CompletionCallback cb) {
        // Gson serializes the whole attendance list into a single form field.
        APIHttpClient.post("/api/saveCourseAttendances", params("userID", userID(), "scheduleMapID", Integer.toString(scheduleMap.scheduleMapID),
                "calendarDate", calendar.calendarDate, "attendances", new Gson().toJson(attendances)), jsonCallback(true, new Store(cb)));
    }
}
