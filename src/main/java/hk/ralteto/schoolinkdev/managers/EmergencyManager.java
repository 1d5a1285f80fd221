/*
 * Sends one acknowledgement of an emergency record for a user; on success the callback gets the
 * answer's "data".
 */
package hk.ralteto.schoolinkdev.managers;

import java.util.Map;
import java.util.WeakHashMap;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

public class EmergencyManager {

    /**
     * Tells the server that the user has seen the emergency record. A "success": false answer
     * reaches onFailure with "FailResponseForRequest" in the exception.
     */
    public static void acknowledgeEmergency(int userID, int recordId, AppManager.GetJsonCallback callback) {
        Map<String, String> params = new WeakHashMap<String, String>();
        params.put("userID", Integer.toString(userID));
        // Sent as "recordID", whatever the argument's spelling.
        params.put("recordID", Integer.toString(recordId));

        // Nothing is stored locally, and the caller decides what to do with the answer.
        APIHttpClient.post("/api/acknowledgeEmergency", params, AppManager.jsonCallback(true, callback));
    }
}
