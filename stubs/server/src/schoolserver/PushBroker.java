// Stand-in for the school's server: its push side, an in-process MQTT broker (moquette) on this machine,
// and a publisher (paho) that sends pushes to the topics the app's NotificationService and ChatService subscribe to.
package schoolserver;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class PushBroker {
    private Server broker;
    private int port;
    private MqttClient publisher;

    /** Starts the broker on 127.0.0.1:port (0 = a free port; anonymous clients allowed, nothing persisted) and returns the port. */
    public synchronized int start(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = free.getLocalPort();
            }
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", Integer.toString(port));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(p));
        this.port = port;
        return this.port;
    }

    public int port() { return port; }

    public String uri() { return "tcp://127.0.0.1:" + port; }

    public synchronized void stop() {
        if (publisher != null) {
            try {
                publisher.disconnect();
                publisher.close();
            } catch (MqttException ignored) {
            }
            publisher = null;
        }
        if (broker != null) broker.stopServer();
        broker = null;
    }

    /** Publishes a text payload (QoS 1) through this broker. */
    public synchronized void publish(String topic, String payload) {
        try {
            if (publisher == null || !publisher.isConnected()) {
                publisher = new MqttClient(uri(), "school-server-" + System.nanoTime(), new MemoryPersistence());
                MqttConnectOptions options = new MqttConnectOptions();
                options.setCleanSession(true);
                publisher.connect(options);
            }
            publisher.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            throw new IllegalStateException("publish to " + topic + " failed", e);
        }
    }

    /** Publishes once to any broker (e.g. a broker started by another process): brokerUri like tcp://127.0.0.1:1883. */
    public static void publishTo(String brokerUri, String topic, String payload) throws MqttException {
        MqttClient client = new MqttClient(brokerUri, "school-server-" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
    }

    /** Topic of NotificationService: "/messages/" + the device's udid (from /api/registerDevice). */
    public static String messageTopic(String udid) { return "/messages/" + udid; }

    /** Topic of ChatService: "/chatMessages/" + the app key + "/" + groupID. */
    public static String chatTopic(String apiKey, int groupID) { return "/chatMessages/" + apiKey + "/" + groupID; }
}
