// Stand-in for the school's server: its push side, an in-process MQTT broker (moquette) and a publisher (paho)
// for the topics the app's NotificationService and ChatService subscribe to.
package schoolserver;

import io.moquette.broker.*;
import io.moquette.broker.config.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.util.*;
import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.*;

/**
 * Runs an in-process moquette MQTT broker on the loopback address and publishes text to it through
 * one paho client that connects on first use; start must come before publish, and stop drops both.
 */
public class PushBroker {
    private Server broker;
    private int port;
    private MqttClient publisher;

    /** Starts on 127.0.0.1:port (0 = a free port), anonymous clients allowed, nothing persisted; returns the port. */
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
        return this.port = port;
    }

    public String uri() { return "tcp://127.0.0.1:" + port; }

    public synchronized void stop() {
        try {
            if (publisher != null) publisher.disconnectForcibly(1000);
        } catch (MqttException ignored) {
        }
        publisher = null;
        if (broker != null) broker.stopServer();
        broker = null;
    }

    /** Publishes a text payload with QoS 1. */
    public synchronized void publish(String topic, String payload) {
        try {
            if (publisher == null || !publisher.isConnected()) {
                publisher = new MqttClient(uri(), "school-server-" + System.nanoTime(), new MemoryPersistence());
                publisher.connect();
            }
            publisher.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            throw new IllegalStateException("publish to " + topic, e);
        }
    }

    /** NotificationService's topic: "/messages/" + the device's udid (from /api/registerDevice). */
    public static String messageTopic(String udid) { return "/messages/" + udid; }

    /** ChatService's topic: "/chatMessages/" + app key + "/" + groupID. */
    public static String chatTopic(String apiKey, int groupID) { return "/chatMessages/" + apiKey + "/" + groupID; }
}
