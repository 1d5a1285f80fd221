/*
 * Background service that syncs account data and downloads messages for every stored user. A start
 * intent with the "fetchMessages" extra only fetches messages. Any other start runs the full
 * chain: refresh settings and message types, fetch user info, fetch related users, make sure a
 * session token exists, register it with the server, then fetch messages. The flags isSyncing and
 * isFetchingMessages keep each chain from running twice at once. Messages are fetched one user at
 * a time from the last user backwards, page by page, each page stored by a serial AsyncTask before
 * the next request, and progress is announced by broadcasts.
 */
package hk.ralteto.schoolinkdev;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class SyncService extends Service {
    /**
     * Set when the full chain starts and cleared wherever it ends (failure, forced logout or
     * session saved); starts that arrive in between skip the chain.
     */
    private boolean isSyncing = false;
    private boolean isFetchingMessages = false;
    private SharedPreferences preferences;
    /**
     * Users still to finish in the current message run: fetchMessages sets it to the user count,
     * and onUserFetchDone counts it down to 0, which ends the run; -1 means no run has started.
     */
    private int pendingUserCount = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        this.preferences = PreferenceHelper.getSharedPreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent (a system restart of a sticky service) or a signed-in default user
        // there is nothing to do, and START_NOT_STICKY asks the system not to restart for this
        // call.
        if (intent == null || AppUser.getDefaultUser() == null)
            return START_NOT_STICKY;

        if (hasExtra(intent, "fetchMessages")) {
            if (!isFetchingMessages) {
                isFetchingMessages = true;
                // The extra's boolean picks the mode: true fetches only updated messages, while
                // false replaces every user's message list.
                boolean isUpdatedMessagesOnly = intent.getBooleanExtra("fetchMessages", false);
                fetchMessages(isUpdatedMessagesOnly);
            }
        } else if (!isSyncing) {
            isSyncing = true;
            // Settings and message types refresh alongside the user-info chain; only that chain
            // controls isSyncing.
            AppManager.refreshSettings(null);
            AppManager.fetchMessageTypes(new AppManager.UpdateCallback() {
                @Override
                public void onUpdated() {
                    broadcastUpdate("UPDATED_MESSAGE_TYPES");
                }
            });
            fetchUserInfo();
        }

        // START_STICKY has the system recreate the service if it is killed; that restart brings a
        // null intent, which the check above drops.
        return START_STICKY;
    }

    private void authenticateAndSync() {
        final String deviceID = SystemHelper.getDeviceId(this.getApplicationContext());
        final String sessionToken = SystemHelper.getSessionToken(this.getApplicationContext());
        // The session token is saved locally only after the server accepts it; a rejection
        // broadcasts a forced logout.
        AppManager.updateSessionToken(sessionToken, new AppManager.CompletionCallback() {
            @Override
            public void onFailure() {
                isSyncing = false;
                broadcastUpdate("FORCE_LOGOUT");
            }

            @Override
            public void onSuccess() {
                AppManager.saveSession(SyncService.this.getApplicationContext(), sessionToken, deviceID);
                isSyncing = false;
                if (!isFetchingMessages) {
                    isFetchingMessages = true;
                    // The first run after login (firstTimeLogin still true, its default) fetches
                    // full lists, and later runs fetch only updates; a completed run clears the
                    // flag in onUserFetchDone.
                    fetchMessages(!preferences.getBoolean("firstTimeLogin", true));
                }
            }
        });
    }

    private void syncRelatedUsers() {
        AppManager.fetchRelatedUsers(new AppManager.UpdateCallback() {
            @Override
            public void onUpdated() {
                broadcastUpdate("UPDATED_RELATED_USERS");
            }
        }, new AppManager.CompletionCallback() {
                    @Override
                    public void onFailure() {
                        isSyncing = false;
                    }

                    @Override
                    public void onSuccess() {
                        if (SystemHelper
                                .getSessionToken(getApplicationContext()) == null) {
                            // With no stored session token one is requested first, and
                            // authenticateAndSync runs whether that request succeeds or fails.
                            AppManager.requestSessionToken(
                                    getApplicationContext(),
                                    new AppManager.CompletionCallback() {
                                        @Override
                                        public void onFailure() {
                                                authenticateAndSync();
                                        }
                                        @Override
                                        public void onSuccess() {
                                                authenticateAndSync();
                                        }
                                    });
                        } else
                            authenticateAndSync();
                    }
                });
    }

    public static boolean hasExtra(Intent intent, String key) {
        if (intent.hasExtra(key))
            return true;
        return false;
    }

    private void broadcastUpdate(String name) {
        // All events share one action, and the event name is both the extra's key and its value,
        // so receivers test for the key.
        Intent intent = new Intent("hk.schoolink.network.data.action");
        intent.putExtra(name, name);
        sendBroadcast(intent);
    }

    private void fetchUserInfo() {
        AppManager.fetchUserInfo(new AppManager.GetUserInfoCallback() {
            @Override
            public void onFailure() {
                isSyncing = false;
            }

            @Override
            public void onSuccess() {
                syncRelatedUsers();
                // The related-user sync and the user-data refresh start together; the rest of the
                // chain continues from the related-user callback.
                AppManager.refreshUserData();
            }

            @Override
            public void onForceLogout() {
                isSyncing = false;
                broadcastUpdate("FORCE_LOGOUT");
            }
        });
    }

    private void fetchMessages(boolean updatedMessagesOnly) {
        List<AppUser> userList = AppUser.getAllUsers();
        pendingUserCount = userList.size();
        // The walk starts at the last user and moves down to index 0.
        if (pendingUserCount > 0)
            fetchMessagesForUser(userList, userList.size() - 1, 0,
                    updatedMessagesOnly);
    }

    private void fetchMessagesForUser(final List<AppUser> users,
                                      final int userIndex, final int page, final boolean updatedMessagesOnly) {
        if (userIndex >= 0 && userIndex < users.size()) {
            final AppUser user = users.get(userIndex);

            AppUser defaultUser = AppUser.getDefaultUser();
            // With no default user left, the message run ends and the service stops.
            if (defaultUser == null) {
                isFetchingMessages = false;
                stopSelf();
                return;
            }

            Log.v("SchooLinkLog", "syncFetchMessages: userIndex = " + userIndex
                    + ", page = " + page);
            // A full refetch deletes the user's stored messages just before page 0, so later pages
            // add to a fresh set.
            if (!updatedMessagesOnly && page == 0) {
                Messages.removeAllUserMessages(Integer.toString(user.userID));
            }
            Map<String, String> params = new WeakHashMap<String, String>();

            params.put("userID", Integer.toString(user.userID));
            params.put("defaultUserID", Integer.toString(defaultUser.userID));
            params.put("page", Integer.toString(page));
            params.put("lastUpdateTime", Messages.getLastUpdateTime(user.userID));
            String urlString;
            // The mode only picks the endpoint; lastUpdateTime is sent in both modes.
            if (updatedMessagesOnly)
                urlString = "/api/getUpdatedMessageList";
            else
                urlString = "/api/getMessageList";
            APIHttpClient.post(urlString, params,
                    new APIHttpClient.FutureCallback<JsonObject>() {
                        @Override
                        public void onGetData(int resultCode,
                                              final JsonObject result) {
                            // A successful page whose data is a JSON array is stored off the main
                            // thread; the task then requests the next page or moves to the next
                            // user.
                            if (result.get("success").getAsBoolean()) {
                                if (result.get("data").isJsonArray()) {
                                    new HandleMessageTask(users, userIndex, page, updatedMessagesOnly, user, result, SyncService.this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                }
                            } else {
                                // On an unsuccessful response with several users, that user counts
                                // as done and the next one is tried; with only one user the whole
                                // run stops.
                                if (users.size() > 1)
                                    onUserFetchDone(users, userIndex, result, updatedMessagesOnly);
                                else {
                                    isFetchingMessages = false;
                                    stopSelf();
                                }
                            }
                        }

                        @Override
                        public void onException(int resultCode, Exception e) {
                            // A transport error stops the whole run rather than skipping to the
                            // next user.
                            isFetchingMessages = false;
                            stopSelf();
                        }
                    });
        }
    }

    public void onUserFetchDone(List<AppUser> userList, int userIndex,
                                JsonObject result, boolean updatedMessagesOnly) {
        // With 3 users the run starts at index 2 and the count goes 3, 2, 1, 0; the third call
        // saves firstTimeLogin as false, broadcasts and stops the service.
        --pendingUserCount;
        if (pendingUserCount == 0) {
            preferences.edit().putBoolean("firstTimeLogin", false).commit();
            broadcastUpdate("UPDATED_MESSAGES");

            isFetchingMessages = false;
            stopSelf();
        } else {
            // Otherwise the next user down starts from page 0.
            fetchMessagesForUser(userList, userIndex - 1, 0,
                    updatedMessagesOnly);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static, so it holds the service only through its service field; it runs on SERIAL_EXECUTOR
     * so that pages are stored one at a time in request order.
     */
    private static class HandleMessageTask extends AsyncTask<Void, Void, Void> {
        List<AppUser> users;
        int userIndex;
        int page;
        boolean updatedOnly;
        AppUser user;
        JsonObject response;
        SyncService service;

        @Override
        protected Void doInBackground(Void... params) {
            // Stores this page's messages for the user, then removes stored messages for that user
            // that are no longer present, using the user's type.
            Messages.handleMultipleMessages(user.userID,
                    response.getAsJsonArray("data"));
            Messages.removeNonExistingMessages(user, user.getUserType());
            return null;
        }

        private HandleMessageTask(List<AppUser> users, int userIndex, int page,
                                  boolean updatedOnly, AppUser user, JsonObject response,
                                  SyncService service) {
            this.users = users;
            this.userIndex = userIndex;
            this.page = page;
            this.updatedOnly = updatedOnly;
            this.user = user;
            this.response = response;
            this.service = service;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            service.broadcastUpdate("UPDATED_MESSAGES");

            // total is the page count: with total 3, pages 0 and 1 request the next page, and page
            // 2 finishes this user.
            if (page < response.get("total").getAsInt() - 1)
                service.fetchMessagesForUser(users, userIndex, page + 1,
                        updatedOnly);
            else
                service.onUserFetchDone(users, userIndex, response, updatedOnly);
        }
    }
}
