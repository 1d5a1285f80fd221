// Stand-in for the school's server: a small working replacement that the app talks to on this machine.
// Core: state (loaded from data/school.json), HTTP routing, the app-key and access-token checks, request parsing.
package schoolserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SchoolServer {
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** A request handler; answers a Reply (JSON, HTML or bytes). */
    public interface Handler { Reply handle(Req q) throws Exception; }

    /** A refusal with an HTTP status; API routes answer {"success":false,"message":..}. */
    public static class Fail extends RuntimeException {
        final int code;
        public Fail(int code, String message) { super(message); this.code = code; }
    }

    private final File dataDir;
    private final JsonObject data;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, String> routeAuth = new HashMap<>();
    /** Per app key: the user and customer the latest request named (for calls that carry neither). */
    final Map<String, JsonObject> contexts = new HashMap<>();
    private HttpServer http;
    private ExecutorService executor;
    private PushBroker broker;
    private final ApiCalls api;

    public SchoolServer() { this(defaultDataDir()); }

    public SchoolServer(File dataDir) {
        this.dataDir = dataDir;
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "school.json").toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + new File(dataDir, "school.json"), e);
        }
        for (String t : new String[]{"sessions", "devices", "accessTokens", "enquiries", "acraReports", "slackMessages",
                "payments", "emergencyAcks", "substituteAcks"}) {
            if (!data.has(t)) data.add(t, new JsonArray());
        }
        api = new ApiCalls(this);
        api.register();
        new ModuleCalls(this).register();
        new WebPages(this).register();
    }

    static File defaultDataDir() {
        String p = System.getProperty("schoolserver.data");
        if (p != null) return new File(p);
        File f = new File("stubs/server/data");
        return f.isDirectory() ? f : new File("data");
    }

    /** The whole live state (tests read and may change it). */
    public JsonObject data() { return data; }

    public File dataDir() { return dataDir; }

    /** Starts the HTTP server on 127.0.0.1:port (0 = a free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
    }

    public int port() { return http.getAddress().getPort(); }

    /** Pushes that the server makes (chat messages) go to this broker. */
    public void setBroker(PushBroker broker) { this.broker = broker; }

    public PushBroker broker() { return broker; }

    /** Publishes a JSON payload when a broker is attached; false otherwise. */
    public boolean publish(String topic, JsonObject payload) {
        if (broker == null) return false;
        broker.publish(topic, payload.toString());
        return true;
    }

    /**
     * Pushes a message to NotificationService: {"messageID","messageTypeID","messageTitle","users"} on "/messages/<udid>"
     * of every device whose user is a recipient or related to one ("users" = those recipients). Returns the topics.
     */
    public synchronized List<String> pushMessage(int messageID) {
        JsonObject m = find("messages", "messageID", messageID);
        List<String> topics = new ArrayList<>();
        for (JsonElement e : table("devices")) {
            JsonObject d = e.getAsJsonObject();
            JsonObject u = find("users", "userID", d.has("userID") ? d.get("userID").getAsInt() : 0);
            List<String> users = new ArrayList<>();
            for (JsonObject st : where("messageStatuses", "messageID", messageID)) {
                if (u != null && api.isRelated(u, st.get("userID").getAsInt())) users.add(st.get("userID").getAsString());
            }
            if (users.isEmpty()) continue;
            JsonObject p = new JsonObject();
            p.addProperty("messageID", messageID);
            p.addProperty("messageTypeID", m.get("messageTypeID").getAsInt());
            p.addProperty("messageTitle", str(m, "messageTitle"));
            p.addProperty("users", String.join(",", users));
            String topic = PushBroker.messageTopic(str(d, "udid"));
            if (publish(topic, p)) topics.add(topic);
        }
        return topics;
    }

    /** Pushes a leave application's change ({"leaveApplicationID","title","content","action"}) to the devices of its user and related users. */
    public synchronized List<String> pushLeave(int leaveApplicationID, String action) {
        JsonObject l = find("leaveApplications", "leaveApplicationID", leaveApplicationID);
        List<String> topics = new ArrayList<>();
        for (JsonElement e : table("devices")) {
            JsonObject d = e.getAsJsonObject();
            JsonObject u = find("users", "userID", d.has("userID") ? d.get("userID").getAsInt() : 0);
            if (u == null || !api.isRelated(u, l.get("userID").getAsInt())) continue;
            JsonObject p = new JsonObject();
            p.addProperty("leaveApplicationID", leaveApplicationID);
            p.addProperty("title", "Leave application " + str(l, "status"));
            p.addProperty("content", str(l, "fromDate") + " - " + str(l, "toDate") + ": " + str(l, "reason"));
            p.addProperty("action", action);
            String topic = PushBroker.messageTopic(str(d, "udid"));
            if (publish(topic, p)) topics.add(topic);
        }
        return topics;
    }

    /** Starts the server (port, default 8080) and the MQTT broker (second argument, default 1883). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int mqttPort = args.length > 1 ? Integer.parseInt(args[1]) : 1883;
        PushBroker broker = new PushBroker();
        broker.start(mqttPort);
        SchoolServer server = new SchoolServer(args.length > 2 ? new File(args[2]) : defaultDataDir());
        server.setBroker(broker);
        int bound = server.start(port);
        System.out.println("School server stand-in on http://127.0.0.1:" + bound + ", MQTT broker on tcp://127.0.0.1:" + mqttPort);
    }

    // ---------------------------------------------------------------- routing

    /** auth: "key" (app key header), "token" (access_token of a web page), "none". A path ending in "/" is a prefix. */
    void route(String path, String auth, Handler h) {
        routes.put(path, h);
        routeAuth.put(path, auth);
    }

    public List<String> paths() { return new ArrayList<>(routes.keySet()); }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getPath();
        String match = routes.containsKey(path) ? path : null;
        if (match == null) {
            for (String r : routes.keySet()) {
                if (r.endsWith("/") && path.startsWith(r) && (match == null || r.length() > match.length())) match = r;
            }
        }
        try {
            Req q = new Req(this, ex, match == null ? "" : path.substring(match.length()));
            if (match == null) {
                reply = Reply.error(path.startsWith("/api/"), 404, "No such path: " + path);
            } else {
                String auth = routeAuth.get(match);
                synchronized (this) {
                    try {
                        checkAuth(auth, q);
                        reply = routes.get(match).handle(q);
                    } catch (Fail f) {
                        reply = Reply.error(!"token".equals(auth), f.code, f.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(true, 500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private void checkAuth(String auth, Req q) {
        if ("key".equals(auth)) {
            String key = q.header("SchooLinkKey");
            if (key == null) {
                key = q.header("HTTP_X_REST_PASSWORD");
                if (key != null && !apiUserName().equals(q.header("HTTP_X_REST_USERNAME"))) key = null;
            }
            if (key == null || !key.equals(apiKey())) throw new Fail(401, "Invalid app key");
            q.key = key;
            rememberContext(q);
        } else if ("token".equals(auth)) {
            JsonObject t = find("accessTokens", "accessToken", q.str("access_token", ""));
            if (t == null) throw new Fail(401, "Invalid or missing access_token");
            q.tokenUserID = t.get("userID").getAsInt();
        }
    }

    private void rememberContext(Req q) {
        JsonObject c = contexts.computeIfAbsent(q.key, k -> new JsonObject());
        int userID = q.integer("defaultUserID", q.integer("userID", 0));
        JsonObject u = userID > 0 ? find("users", "userID", userID) : null;
        if (u != null) {
            c.addProperty("userID", userID);
            c.addProperty("customerID", u.get("customerID").getAsInt());
        } else if (q.integer("customerID", 0) > 0) {
            c.addProperty("customerID", q.integer("customerID", 0));
        }
    }

    /** The customer a call without customerID is about: the latest one named with this app key, else the first. */
    JsonObject contextCustomer(Req q) {
        int id = q.integer("customerID", 0);
        JsonObject c = q.key == null ? null : contexts.get(q.key);
        if (id == 0 && c != null && c.has("customerID")) id = c.get("customerID").getAsInt();
        JsonObject cust = find("customers", "customerID", id);
        return cust != null ? cust : table("customers").get(0).getAsJsonObject();
    }

    void setContextUser(Req q, JsonObject user) {
        JsonObject c = contexts.computeIfAbsent(q.key, k -> new JsonObject());
        c.addProperty("userID", user.get("userID").getAsInt());
        c.addProperty("customerID", user.get("customerID").getAsInt());
    }

    // ---------------------------------------------------------------- auth values

    String apiUserName() { return data.getAsJsonObject("auth").get("apiUserName").getAsString(); }

    /** The key the app computes: sha256hex(reversed user name + secret). */
    public String apiKey() {
        String reversed = new StringBuilder(apiUserName()).reverse().toString();
        return sha256(reversed + data.getAsJsonObject("auth").get("apiKeySecret").getAsString());
    }

    /** The form in which the app sends passwords (APIHelper.encodePassword). */
    public static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Issues an access token for a user (0 = nobody signed in). */
    public String issueAccessToken(int userID) {
        JsonObject t = new JsonObject();
        t.addProperty("accessToken", UUID.randomUUID().toString().replace("-", ""));
        t.addProperty("userID", userID);
        t.addProperty("issued", now());
        table("accessTokens").add(t);
        return t.get("accessToken").getAsString();
    }

    // ---------------------------------------------------------------- state helpers

    public JsonArray table(String name) {
        if (!data.has(name)) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    public JsonObject find(String table, String field, Object value) {
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(String.valueOf(value))) return o;
        }
        return null;
    }

    public List<JsonObject> where(String table, String field, Object value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(String.valueOf(value))) out.add(o);
        }
        return out;
    }

    public int nextId(String table, String field) {
        int max = 0;
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field)) max = Math.max(max, o.get(field).getAsInt());
        }
        return max + 1;
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    /** A copy without the named fields (secrets and server-only links). */
    static JsonObject without(JsonObject o, String... fields) {
        JsonObject c = o.deepCopy();
        for (String f : fields) c.remove(f);
        return c;
    }

    static boolean csvHas(JsonObject o, String field, Object value) {
        if (o == null || !o.has(field)) return false;
        for (String s : o.get(field).getAsString().split(",")) {
            if (s.trim().equals(String.valueOf(value))) return true;
        }
        return false;
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String today() { return new SimpleDateFormat("yyyy-MM-dd").format(new Date()); }

    static String str(JsonObject o, String f) {
        return o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : "";
    }

    // ---------------------------------------------------------------- request / reply

    /** One request: query, form (url-encoded or multipart) and path tail after a prefix route. */
    public static class Req {
        public final String method;
        public final String path;
        public final String tail;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, List<String>> multi = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final byte[] body;
        final HttpExchange ex;
        String key;
        int tokenUserID = -1;
        final SchoolServer server;

        Req(SchoolServer server, HttpExchange ex, String tail) throws IOException {
            this.server = server;
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            this.tail = tail;
            parseUrlEncoded(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("multipart/")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            }
        }

        private void parseUrlEncoded(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
                put(k, v);
            }
        }

        private void parseMultipart(String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String value = part.substring(split + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!m.find()) continue;
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=")) files.put(m.group(1), bytes);
                else put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }

        private void put(String k, String v) {
            params.put(k, v);
            multi.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }

        /** Every value of a repeated field (e.g. categoryIDs[]). */
        public List<String> all(String name) { return multi.getOrDefault(name, new ArrayList<>()); }

        public String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        public String str(String name, String def) { return params.containsKey(name) ? params.get(name) : def; }

        public String str(String name) {
            if (!params.containsKey(name)) throw new Fail(400, "Missing parameter " + name);
            return params.get(name);
        }

        public int integer(String name, int def) {
            try {
                return params.containsKey(name) ? Integer.parseInt(params.get(name).trim()) : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public int integer(String name) {
            try {
                return Integer.parseInt(str(name).trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "Not a number: " + name);
            }
        }

        public boolean bool(String name) { return Boolean.parseBoolean(str(name, "false")) || "1".equals(str(name, "")); }

        /** The user a "userID" param names (must exist). */
        public JsonObject user(String param) {
            JsonObject u = server.find("users", "userID", integer(param));
            if (u == null) throw new Fail(200, "Unknown user");
            return u;
        }

        /** The user of the access token of a web page (0 = nobody; null then). */
        public JsonObject tokenUser() { return server.find("users", "userID", tokenUserID); }

        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }
    }

    public static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        public static Reply json(int code, JsonObject o) {
            return new Reply(code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        /** {"success":true,"data":data} */
        public static Reply ok(JsonElement data) {
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            if (data != null) o.add("data", data);
            return json(200, o);
        }

        public static Reply ok() { return ok(null); }

        /** {"success":false,"message":..} with HTTP 200. */
        public static Reply refuse(String message) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("message", message);
            return json(200, o);
        }

        static Reply error(boolean asJson, int code, String message) {
            if (!asJson) return html(code, "<html><body><h1>" + code + "</h1><p>" + WebPages.esc(message) + "</p></body></html>");
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("message", message);
            return json(code, o);
        }

        public static Reply html(int code, String html) {
            return new Reply(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String type, byte[] b) { return new Reply(200, type, b); }

        public static Reply text(String s) { return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    }
}
