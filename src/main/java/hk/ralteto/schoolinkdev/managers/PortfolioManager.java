/*
 * Wraps the portfolio endpoints, mixing REST reads under /rest with API calls under /api. Most
 * calls hand the answer to their callback through AppManager.jsonCallback. syncPages instead saves
 * the fetched settings and pages into the local models and then reports only completion.
 * getSettings and syncPages read the stored default user when called, so a user must be signed in
 * first.
 */
package hk.ralteto.schoolinkdev.managers;

import android.net.Uri;

import com.activeandroid.query.Delete;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.network.RestClient;

import okhttp3.RequestBody;

/**
 * Portfolio calls. Callbacks of the "data" calls get the answer's "data"; deleteActivity,
 * updateActivity and submitPortfolioRequest hand over the whole answer, whose "success" the
 * callers read.
 */
public class PortfolioManager {

    public static void deleteActivity(String activityPath, AppManager.GetJsonCallback callback) {
        // activityPath is appended as it is, so it must start with "/" (for example "/42").
        RestClient.deleteJsonObject("/rest/portfolioActivities" + activityPath, AppManager.jsonCallback(false, callback));
    }

    /**
     * The query is "?filter=" followed by a JSON filter, which is URL-encoded here.
     */
    public static void getCategoryRecords(String query, AppManager.GetJsonCallback callback) {
        // Only the part after the first '=' is encoded. Example: ?filter={"a":1} gives start 8,
        // which keeps "?filter=" and encodes the JSON. With no '=', indexOf gives -1, start is 0
        // and the whole query is encoded.
        int start = query.indexOf('=') + 1;
        RestClient.getJson("/rest/portfolioCategoryRecords" + query.substring(0, start) + Uri.encode(query.substring(start)), AppManager.jsonCallback(true, callback));
    }

    public static void updateActivity(RequestBody body, AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/updatePortfolioActivity", body, AppManager.jsonCallback(false, callback));
    }

    public static void submitPortfolioRequest(RequestBody body, AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/submitPortfolioActivity", body, AppManager.jsonCallback(false, callback));
    }

    public static void getCategoryTypes(AppManager.GetJsonCallback callback) {
        RestClient.getJson("/rest/portfolioCategoryTypes", AppManager.jsonCallback(true, callback));
    }

    public static void getSections(AppManager.GetJsonCallback callback) {
        RestClient.getJson("/rest/portfolioSections", AppManager.jsonCallback(true, callback));
    }

    /**
     * Succeeds only for a user who may manage the report order.
     */
    public static void getReportOrder(int userID, AppManager.GetJsonCallback callback) {
        APIHttpClient.getJsonObject("/api/getPortfolioReportOrder?userID=" + userID, AppManager.jsonCallback(true, callback));
    }

    public static void getPortfolioYears(int userID, AppManager.GetJsonCallback callback) {
        APIHttpClient.getJsonObject("/api/getPortfolioYears?userID=" + userID, AppManager.jsonCallback(true, callback));
    }

    /**
     * A user's activities of one school year: {"mainSectionID": .., "activities": [..]}.
     */
    public static void getActivities(int userID, int schoolYear, AppManager.GetJsonCallback callback) {
        APIHttpClient.getJsonObject("/api/getPortfolioActivities?userID=" + userID + "&schoolYear=" + schoolYear, AppManager.jsonCallback(true, callback));
    }

    /**
     * The settings object (PortfolioSettings, with its roles).
     */
    public static void getSettings(AppManager.GetJsonCallback callback) {
        // A default user must be stored; with none, reading its userID throws before any request
        // is made.
        APIHttpClient.getJsonObject("/api/getPortfolioSettings?userID=" + AppUser.getDefaultUser().userID, AppManager.jsonCallback(true, callback));
    }

    /**
     * Replaces the stored portfolio pages and the customer's portfolio settings.
     */
    public static void syncPages(final AppManager.CompletionCallback callback) {
        APIHttpClient.getJsonObject("/api/getPortfolioPages?userID=" + AppUser.getDefaultUser().userID, AppManager.jsonCallback(true, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement data) {
                JsonObject object = data.getAsJsonObject();
                // The settings object is parsed from "settings" and the page list from "pages" of
                // the same answer.
                PortfolioSettings settings = APIHttpClient.parseObject(object.getAsJsonObject("settings"), PortfolioSettings.class);
                // This customer's rows are deleted before saving, so one settings row per customer
                // remains and other customers' rows are kept.
                new Delete().from(PortfolioSettings.class).where("customerID = ?", settings.customerID).execute();
                settings.save();
                // Pages are replaced as a whole through AppManager.replaceAll, after the settings.
                AppManager.replaceAll(PortfolioPages.class, object.getAsJsonArray("pages"));
                // Called only after both writes, so the caller can read the new settings and pages
                // together.
                callback.onSuccess();
            }

            @Override
            public void onFailure(Exception e) {
                // The exception is dropped, so the caller only learns that the sync failed.
                callback.onFailure();
            }
        }));
    }
}
