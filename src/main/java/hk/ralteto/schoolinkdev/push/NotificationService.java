/*
 * Keeps a background MQTT connection to the push broker and turns messages on this device's topic
 * into notifications. onStartCommand builds the client on the first start, then connects and
 * subscribes on a worker thread. On later starts it only reconnects when disconnected. A repeating
 * two-minute alarm and a connectivity receiver both restart the service, and since connectionLost
 * does nothing, these restarts are the only retry path. Incoming messages are parsed as JSON and
 * passed to PushNotificationHelper according to the key they carry.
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

import com.activeandroid.ActiveAndroid;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.managers.DatabaseManager;
import hk.ralteto.schoolinkdev.network.APIHttpClient;
import hk.ralteto.schoolinkdev.push.helpers.PushNotificationHelper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class NotificationService extends BaseNotificationService implements MqttCallback {

    private static final long KEEP_ALIVE_INTERVAL = 120000L;
    private static final String TOPIC_PREFIX = "/messages/";

    private NetworkConnectionIntentReceiver networkConnectionMonitor;
    private MqttClient mqttClient;

    private String getTopic() {
        // Used both when subscribing and when matching incoming topics, so both sides see the same
        // value.
        return TOPIC_PREFIX + SystemHelper.getPushTopicId(this);
    }

    private void handleMessage(String topic, MqttMessage message) {
        Log.v("SchooLinkLog", "MQTT: OnPublish");

        if(topic.equals(getTopic())) {
            Log.v("SchooLinkLog", "Get Messages from MQTT: " + message.toString());

            JsonObject messageJson = APIHttpClient.parseForJsonObject(message.toString());

            // A payload with leaveApplicationID is handled as a leave application even if it also
            // has messageID; payloads with neither key are dropped.
            if (messageJson.has("leaveApplicationID")) {
                pushNotificationHelper.handleLeaveApplication(messageJson);
            } else if (messageJson.has("messageID")) {
                pushNotificationHelper.handleMessage(messageJson);
            }
        }
    }

    private void keepAlive() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        //create an intent that you want to start again
        Intent it = new Intent();
        it.setClass(this, NotificationService.class);
        // The action string is part of the intent's identity. Flags 0 return an existing matching
        // PendingIntent, so repeated calls keep a single alarm.
        it.setAction("notification."+ getApplicationContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, it, 0);

        // The first restart is 120000 ms (two minutes) from now and then every two minutes, waking
        // the device if needed.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pendingIntent);
    }

    private void registerBroadcastReceivers() {
        if (networkConnectionMonitor == null) {
            networkConnectionMonitor = new NetworkConnectionIntentReceiver();
            registerReceiver(networkConnectionMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void subscribe() throws MqttException {
        // When subscription is disabled the client still connects but never subscribes, so no
        // messages arrive.
        if(SystemHelper.isPushSubscriptionEnabled(this)) {
            // QoS 1 delivers at least once, so a handler may see the same message twice.
            mqttClient.subscribe(getTopic(), 1); // QoS
        }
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
        // Online means an active network that is both available and connected.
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
        // Called on the MQTT client's thread, so the helper's work runs off the main thread.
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
            unregisterBroadcastReceivers();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("SchooLinkLog", "NotificationService: onStartCommand");

        final MqttConnectOptions options = new MqttConnectOptions();
        // A clean session means the broker forgets subscriptions between connects, so the connect
        // runnable subscribes again after every connect.
        options.setCleanSession(true);
        options.setKeepAliveInterval(30);
        options.setUserName("MQTT_USERNAME");
        options.setPassword("MQTT_PASSWORD".toCharArray());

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
            // Only the first start initializes the HTTP client and the ActiveAndroid database and
            // builds the helpers; later starts reuse these along with the client.
            APIHttpClient.getInstance().initialize(this);
            ActiveAndroid.initialize(DatabaseManager.getConfiguration(this));

            notificationHelper = getNotificationHelper(this);
            pushNotificationHelper = new PushNotificationHelper(notificationHelper, this, false);

            // generate a client ID for identifying it by the MQTT service
            String clientId = MqttClient.generateClientId();

            try {
                // If creating the client throws, mqttClient stays null and the next start retries
                // this branch; keepAlive and the receiver are set up either way.
                mqttClient = new MqttClient(PreferenceHelper.getSetting(this, R.string.setting_push_broker_uri), clientId, new MemoryPersistence());
                // Set before connecting so no message can arrive without a callback in place.
                mqttClient.setCallback(this);
                new Thread(connect).start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            keepAlive();
            registerBroadcastReceivers();
        }
        else if (!mqttClient.isConnected()) {
            Log.v("SchooLinkLog", "NotificationService: Reconnecting");
            new Thread(connect).start();
        }
        // START_STICKY lets the system recreate the service; the intent is never read, so a null
        // restart intent is handled like any other start.
        return START_STICKY;
    }

    /**
     * Starts the service again whenever connectivity changes and the device is online, which
     * reconnects a dropped client.
     */
    private class NetworkConnectionIntentReceiver extends BroadcastReceiver {

        public NetworkConnectionIntentReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isOnline()) {
                startService(new Intent(getApplicationContext(), NotificationService.class));
            }
        }
    }
}
