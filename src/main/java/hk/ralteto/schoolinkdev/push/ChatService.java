/*
 * Keeps one MQTT connection open for a single chat group and rebroadcasts other users' messages on
 * that group's topic to the rest of the app. onStartCommand takes the group from the "chatGroup"
 * extra. On the first start it builds the client, then connects and subscribes on a worker thread.
 * On later starts it either reconnects or moves the subscription to a new group. A repeating alarm
 * and a connectivity receiver both restart the service with the current group, so a dropped
 * connection is retried every two minutes or when the network returns. onDestroy removes both.
 */
package hk.ralteto.schoolinkdev.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class ChatService extends BaseNotificationService implements MqttCallback {

    private NetworkConnectionIntentReceiver networkConnectionMonitor;
    private AppUser currentUser;
    private MqttClient mqttClient;
    private ChatGroups chatGroup;

    /**
     * The PendingIntent built here matches the one from keepAlive because intent matching ignores
     * extras, so cancel removes that alarm even though the group extra is left out.
     */
    private void cancelKeepAlive() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        //create an intent that you want to start again
        Intent it = new Intent(getApplicationContext(), ChatService.class);//start this class
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);//pending intent to start

        alarmMgr.cancel(pendingIntent);
    }

    private String getTopic() {
        // Reads chatGroup, so it must not be called before onStartCommand has stored a group; the
        // topic changes whenever the group does.
        return "/chatMessages/" + APIHttpClient.getInstance().getApiKey() + "/" + chatGroup.groupID;
    }

    private void handleMessage(String topic, MqttMessage message) {
        Log.v("SchooLinkLog", "MQTT: OnPublish");

        if(topic.equals(getTopic())) {
            Log.v("SchooLinkLog", "Get Messages from MQTT: " + message.toString());

            JsonObject messageJson = APIHttpClient.parseForJsonObject(message.toString());
            // Messages posted by the current user are skipped, so the sender's own messages coming
            // back from the broker are not rebroadcast.
            if(currentUser.userID != messageJson.get("userID").getAsInt()) {
                ChatMessages chatMessage = ChatMessages.createOrUpdateMessage(currentUser, messageJson);

                // Receivers get the stored message as the "chatMessage" extra of this broadcast
                // action.
                Intent chatConversationIntent = new Intent("hk.schoolink.chat.service.action");
                chatConversationIntent.putExtra("chatMessage", chatMessage);
                sendBroadcast(chatConversationIntent);
            }
        }
    }

    private void keepAlive() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        //create an intent that you want to start again
        Intent it = new Intent(getApplicationContext(), ChatService.class);//start this class
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // calling this again after a group change makes the alarm restart the service with the new
        // group.
        it.putExtra("chatGroup", chatGroup);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);//pending intent to start

        // 120000 ms is two minutes: the first restart fires two minutes from now and then every
        // two minutes; setRepeating with the same PendingIntent replaces the earlier schedule
        // instead of adding one.
        long interval = 120000L;
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
    }

    private void registerBroadcastReceivers() {
        // The null check registers the receiver only once across repeated starts;
        // unregisterBroadcastReceivers clears the field so it can be registered again.
        if (networkConnectionMonitor == null) {
            networkConnectionMonitor = new NetworkConnectionIntentReceiver(chatGroup);
            registerReceiver(networkConnectionMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void subscribe() throws MqttException {
        Log.v("SchooLinkLog", "ChatService: subscribe to " + getTopic());
        // QoS 0 delivers at most once, so messages published while the client is offline are never
        // received later.
        mqttClient.subscribe(getTopic(), 0); // QoS
    }

    private void unregisterBroadcastReceivers() {
        if (networkConnectionMonitor != null) {
            unregisterReceiver(networkConnectionMonitor);
            networkConnectionMonitor = null;
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Counts as online only when an active network exists and is both available and connected.
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    // MQTT Client listener
    @Override
    public void connectionLost(Throwable throwable) {
    }

    // MQTT Client listener
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        // Called on the MQTT client's thread, not the main thread.
        handleMessage(topic, message);
    }

    // MQTT Client listener
    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
    }

    @Override
    public void onDestroy() {
        // disconnect() would wait for a connect still in progress, which cannot be cancelled.
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        Log.v("SchooLinkLog", "ChatService:onDestroy()");
        // The receiver and alarm are removed whether or not the client was connected, so neither
        // restarts the service after it is destroyed.
        unregisterBroadcastReceivers();
        cancelKeepAlive();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("SchooLinkLog", "ChatService: onStartCommand");

        // With START_STICKY the system may restart the service with a null intent. Without a group
        // there is no topic, so such a start is ignored and the keep-alive alarm, which carries
        // the group, starts it again later.
        if (intent == null || !intent.hasExtra("chatGroup")) {
            return START_NOT_STICKY;
        }

        final MqttConnectOptions options = new MqttConnectOptions();
        // With a clean session the broker drops subscriptions on every connect, which is why the
        // connect runnable subscribes again right after each connect.
        options.setCleanSession(true);
        options.setKeepAliveInterval(30);
        options.setUserName("MQTT_USERNAME");
        options.setPassword("MQTT_PASSWORD".toCharArray());

        // The old topic must be read before chatGroup is replaced; a null client means this is the
        // first start and there is no previous group.
        final String oldTopic = mqttClient == null ? null : getTopic();
        this.chatGroup = (ChatGroups) intent.getSerializableExtra("chatGroup");
        if (oldTopic != null && !oldTopic.equals(getTopic())) {
            // Another group: the keep-alive alarm and the network receiver restart the service with it, and the
            // subscription moves to its topic (a reconnect below subscribes to it).
            keepAlive();
            networkConnectionMonitor.chatGroup = chatGroup;
            // When the client is disconnected nothing is moved here; the reconnect below
            // subscribes to the new topic because subscribe reads getTopic at call time.
            if (mqttClient.isConnected()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mqttClient.unsubscribe(oldTopic);
                            subscribe();
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }

        // Connecting waits on the network, so it runs off the main thread.
        Runnable connect = new Runnable() {
            @Override
            public void run() {
                try {
                    mqttClient.connect(options);
                    subscribe();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (mqttClient == null) {
            // Only the first start loads the user and builds the helpers and the client; later
            // starts reuse all of them.
            this.currentUser = AppUser.getDefaultUser();

            notificationHelper = getNotificationHelper(this);
            pushNotificationHelper = new PushNotificationHelper(notificationHelper, this, false);

            // generate a client ID for identifying it by the MQTT service
            String clientId = MqttClient.generateClientId();

            try {
                // If creating the client throws, mqttClient stays null and the next start runs
                // this whole branch again, while the alarm and receiver below are still set up.
                mqttClient = new MqttClient(PreferenceHelper.getSetting(this, R.string.setting_push_broker_uri), clientId, new MemoryPersistence());
                // The callback is set before connecting so messages arriving right after subscribe
                // already reach messageArrived.
                mqttClient.setCallback(this);
                new Thread(connect).start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            keepAlive();
            registerBroadcastReceivers();
        }
        else if (!mqttClient.isConnected()) {
            Log.v("SchooLinkLog", "ChatService: Reconnecting");
            new Thread(connect).start();
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Restarts the service with the current group whenever connectivity changes and the device is
     * online; onStartCommand then reconnects only if the client is disconnected.
     */
    private class NetworkConnectionIntentReceiver extends BroadcastReceiver {

        private ChatGroups chatGroup;

        public NetworkConnectionIntentReceiver(ChatGroups chatGroup) {
            super();
            this.chatGroup = chatGroup;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isOnline()) {
                Intent it = new Intent(getApplicationContext(), ChatService.class);
                it.putExtra("chatGroup", chatGroup);
                startService(it);
            }
        }
    }
}
