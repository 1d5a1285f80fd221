/*
 * Wraps the server's booking endpoints: simple reads for the semester, timetable days, periods,
 * resource types and resources, and two calls that send a booking form. Every call goes through
 * APIHttpClient and AppManager.jsonCallback, where true hands the callback only the answer's
 * "data" and false the whole answer. Both form calls share buildRequestBody, so a search for free
 * resources and the later submission send the same fields. No state is kept, so the calls may be
 * made in any order.
 */
package hk.ralteto.schoolinkdev.managers;

import hk.ralteto.schoolinkdev.models.booking.BookingRequestForm;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Booking calls. Each callback gets the answer's "data".
 */
public class BookingManager {

    public static void getSemester(AppManager.GetJsonCallback callback) {
        APIHttpClient.getJsonObject("/api/getBookingSemester", AppManager.jsonCallback(true, callback));
    }

    public static void getTimetableDays(AppManager.GetJsonCallback callback) {
        APIHttpClient.getJsonObject("/api/getBookingTimetableDays", AppManager.jsonCallback(true, callback));
    }

    /**
     * The caller builds the body, and it is posted as given.
     */
    public static void getPeriods(RequestBody body, AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/getBookingPeriods", body, AppManager.jsonCallback(true, callback));
    }

    public static void getResourceTypes(int userID, AppManager.GetJsonCallback callback) {
        // The ID is appended as a plain number, so the query string needs no encoding.
        APIHttpClient.getJsonObject("/api/getBookingResourceTypes?userID=" + userID, AppManager.jsonCallback(true, callback));
    }

    public static void getResources(int resourceTypeID, AppManager.GetJsonCallback callback) {
        APIHttpClient.getJsonObject("/api/getBookingResources?resourceTypeID=" + resourceTypeID, AppManager.jsonCallback(true, callback));
    }

    /**
     * The resources free for the whole request (only the requested one unless its ID is -1).
     */
    public static void findBookableResources(int userID, BookingRequestForm form, AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/findBookableResources", buildRequestBody(userID, form), AppManager.jsonCallback(true, callback));
    }

    /**
     * Gets the whole answer, so the caller can show the server's message when booking fails.
     */
    public static void submitRequest(int userID, BookingRequestForm form, AppManager.GetJsonCallback callback) {
        APIHttpClient.post("/api/submitBookingRequest", buildRequestBody(userID, form), AppManager.jsonCallback(false, callback));
    }

    private static RequestBody buildRequestBody(int userID, BookingRequestForm form) {
        // The nine base fields go out on every request, with booleans sent as "true" or "false";
        // the fields after them depend on the form. Example: timeType 1, isRecurring false,
        // isConsecutive true and consecutiveDays 3 adds startPeriodID, endPeriodID and
        // consecutiveDays=3, but no recurrence fields.
        FormBody.Builder builder = new FormBody.Builder()
                .add("userID", Integer.toString(userID))
                .add("resourceTypeID", Integer.toString(form.resourceTypeID))
                .add("resourceID", Integer.toString(form.resourceID))
                .add("calendarDate", form.calendarDate)
                .add("timeType", Integer.toString(form.timeType))
                .add("startTime", form.startTime)
                .add("endTime", form.endTime)
                .add("isRecurring", Boolean.toString(form.isRecurring))
                .add("isConsecutive", Boolean.toString(form.isConsecutive));
        addOptional(builder, "bookingPurpose", form.bookingPurpose);
        addOptional(builder, "destination", form.destination);
        addOptional(builder, "remarks", form.remarks);
        // Period IDs are sent only for time type 1; any other time type sends none.
        if (form.timeType == 1) {
            builder.add("startPeriodID", Integer.toString(form.startPeriodID));
            builder.add("endPeriodID", Integer.toString(form.endPeriodID));
        }
        // A one-off booking leaves the recurrence fields out even when the form holds values for
        // them.
        if (form.isRecurring) {
            addOptional(builder, "weekDayTypes", form.weekDayTypes);
            addOptional(builder, "repeatUntil", form.repeatUntil);
            addOptional(builder, "repeatEndDate", form.repeatEndDate);
        }
        if (form.isConsecutive) {
            builder.add("consecutiveDays", Integer.toString(form.consecutiveDays));
        }
        return builder.build();
    }

    private static void addOptional(FormBody.Builder builder, String name, String value) {
        // A null value leaves the field out of the body, while an empty string is still sent.
        if (value != null) {
            builder.add(name, value);
        }
    }
}
