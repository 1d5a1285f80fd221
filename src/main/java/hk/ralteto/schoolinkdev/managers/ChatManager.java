/*
 * Fetches and sends chat data and writes each answer into the local chat models. Every call wraps
 * its CompletionCallback in a Store, so the server's "data" is saved first and the caller only
 * learns that the work finished; the data itself is never passed on. Callers therefore read chat
 * groups, messages and users back from the models after onSuccess.
 */
package hk.ralteto.schoolinkdev.managers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat calls. Each stores the answer's data into the chat models before the callback runs.
 */
public class ChatManager {

    /**
     * Adapts a JSON callback to a CompletionCallback, and each call supplies its own store step.
     */
    private static abstract class Store extends AppManager.GetJsonCallback {
        private final AppManager.CompletionCallback cb;

        Store(AppManager.CompletionCallback cb) {
            this.cb = cb;
        }

        abstract void store(JsonElement data);

        @Override
        public void onSuccess(JsonElement data) {
            // Storing comes first so the caller's onSuccess sees the updated models; if store
            // throws, onSuccess is not called.
            store(data);
            cb.onSuccess();
        }

        @Override
        public void onFailure(Exception e) {
            // The exception is dropped, so the caller only learns that the call failed.
            cb.onFailure();
        }
    }

    public static void fetchChatGroups(int userID, AppManager.CompletionCallback callback) {
        APIHttpClient.getJsonObject("/api/getChatGroups?userID=" + userID, AppManager.jsonCallback(true, new Store(callback) {
            void store(JsonElement data) {
                ChatGroups.handleJsonArray(data.getAsJsonArray());
            }
        }));
    }

    public static void fetchChatMessages(final int userID, AppManager.CompletionCallback callback) {
        APIHttpClient.getJsonObject("/api/getChatMessages?userID=" + userID, AppManager.jsonCallback(true, new Store(callback) {
            void store(JsonElement data) {
                // The user is looked up once and shared by every message in the answer.
                AppUser user = AppUser.findUser(userID);
                JsonArray array = data.getAsJsonArray();
                // Each element must be a JSON object. Messages are created or updated one by one,
                // and stored messages missing from the answer are not removed.
                for (int i = 0; i < array.size(); i++) {
                    ChatMessages.createOrUpdateMessage(user, array.get(i).getAsJsonObject());
                }
            }
        }));
    }

    public static void fetchChatUsers(int userID, AppManager.CompletionCallback callback) {
        APIHttpClient.getJsonObject("/api/getChatUsers?userID=" + userID, AppManager.jsonCallback(true, new Store(callback) {
            void store(JsonElement data) {
                ChatUsers.handleJsonArray(data.getAsJsonArray());
            }
        }));
    }

    public static void sendChatMessage(final int userID, int groupID, String content, AppManager.CompletionCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userID", Integer.toString(userID));
        params.put("groupID", Integer.toString(groupID));
        params.put("content", content);
        // The answer's data is a single message object, stored so the sent message is in the
        // models without fetching again.
        APIHttpClient.post("/api/sendChatMessage", params, AppManager.jsonCallback(true, new Store(callback) {
            void store(JsonElement data) {
                ChatMessages.createOrUpdateMessage(AppUser.findUser(userID), data.getAsJsonObject());
            }
        }));
    }

    /**
     * groupID 0 creates a new group; memberIDs is a comma list of user IDs.
     */
    public static void saveChatGroup(int userID, int groupID, String name, String memberIDs, AppManager.CompletionCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("userID", Integer.toString(userID));
        params.put("groupID", Integer.toString(groupID));
        params.put("name", name);
        params.put("memberIDs", memberIDs);
        // The stored group is the one in the answer, so a group created with groupID 0 is saved as
        // the server returned it.
        APIHttpClient.post("/api/saveChatGroup", params, AppManager.jsonCallback(true, new Store(callback) {
            void store(JsonElement data) {
                ChatGroups.createOrUpdateGroup(data.getAsJsonObject());
            }
        }));
    }
}
