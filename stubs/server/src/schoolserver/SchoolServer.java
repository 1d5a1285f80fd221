// Stand-in for the school's server: state from data/school.json, HTTP routing, app-key and access-token checks.
package schoolserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.text.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

/**
 * Loads its state from school.json into one JSON tree and fills each table's rows with that file's
 * defaults, then lets ApiCalls, ModuleCalls and WebPages register their routes. Each HTTP request
 * is parsed into a Req, matched to a route, checked for an app key or access token, and answered
 * with a Reply. Handlers read and change the tree in place, and pushes go through an optional
 * PushBroker.
 */
public class SchoolServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public interface Handler { Reply handle(Req q) throws Exception; }

    /** A refusal: API routes answer {"success":false,"message":..} with this HTTP code. */
    public static class Fail extends RuntimeException {
        final int code;
        public Fail(int code, String message) { super(message); this.code = code; }
    }

    private final JsonObject data;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, String> auths = new HashMap<>();
    /** Per app key: the user/customer the latest request named (for calls that carry neither). */
    final Map<String, JsonObject> contexts = new HashMap<>();
    final ApiCalls api;
    private HttpServer http;
    private ExecutorService executor;
    private PushBroker broker;

    public SchoolServer() { this(defaultDataDir()); }

    public SchoolServer(File dataDir) {
        try {
            data = JsonParser.parseString(Files.readString(new File(dataDir, "school.json").toPath())).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String t : data.getAsJsonObject("defaults").keySet()) table(t).forEach(e -> fill(t, e.getAsJsonObject()));
        api = new ApiCalls(this);
        api.register();
        new ModuleCalls(this).register();
        new WebPages(this).register();
    }

    static File defaultDataDir() {
        String p = System.getProperty("schoolserver.data");
        return new File(p != null ? p : new File("stubs/server/data").isDirectory() ? "stubs/server/data" : "data");
    }

    /** The live state; tests read (and may change) it. */
    public JsonObject data() { return data; }

    /** Listens on 127.0.0.1:port (0 = a free port); returns the bound port. */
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

    /** Pushes the server makes (chat messages) go to this broker. */
    public void setBroker(PushBroker broker) { this.broker = broker; }

    public boolean publish(String topic, JsonObject payload) {
        if (broker == null) return false;
        broker.publish(topic, payload.toString());
        return true;
    }

    /** NotificationService push of a message to "/messages/<udid>" of each device whose user is (related to) a recipient. */
    public synchronized List<String> pushMessage(int messageID) {
        JsonObject m = find("messages", "messageID", messageID);
        List<String> topics = new ArrayList<>();
        for (JsonElement e : table("devices")) {
            JsonObject u = find("users", "userID", str(e.getAsJsonObject(), "userID"));
            List<String> users = new ArrayList<>();
            for (JsonObject st : where("messageStatuses", "messageID", messageID)) {
                if (u != null && api.isRelated(u, i(st, "userID"))) users.add(str(st, "userID"));
            }
            String topic = PushBroker.messageTopic(str(e.getAsJsonObject(), "udid"));
            if (!users.isEmpty() && publish(topic, obj("messageID", messageID, "messageTypeID", i(m, "messageTypeID"),
                    "messageTitle", str(m, "messageTitle"), "users", String.join(",", users)))) topics.add(topic);
        }
        return topics;
    }

    /** Starts the server (port, default 8080) and the MQTT broker (default 1883); optional data directory. */
    public static void main(String[] args) throws Exception {
        PushBroker broker = new PushBroker();
        int mqtt = broker.start(args.length > 1 ? Integer.parseInt(args[1]) : 1883);
        SchoolServer server = new SchoolServer(args.length > 2 ? new File(args[2]) : defaultDataDir());
        server.setBroker(broker);
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("School server stand-in: http://127.0.0.1:" + port + " MQTT: tcp://127.0.0.1:" + mqtt);
    }

    /** auth: "key" (app key header), "token" (access_token), "none". A path ending in "/" is a prefix. */
    public void route(String path, String auth, Handler h) {
        routes.put(path, h);
        auths.put(path, auth);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        // An exact path wins; otherwise the first registered route ending in "/" that prefixes the
        // path is used, in registration order.
        String path = ex.getRequestURI().getPath(), match = routes.containsKey(path) ? path : null;
        for (String r : routes.keySet()) {
            if (match == null && r.endsWith("/") && path.startsWith(r)) match = r;
        }
        try {
            Req q = new Req(this, ex, match == null ? "" : path.substring(match.length()));
            String auth = auths.get(match);
            // Every handler runs under the server's lock, the same lock pushMessage and
            // issueAccessToken take, so the shared tree is changed by one request at a time.
            synchronized (this) {
                try {
                    if (match == null) throw new Fail(404, "No such path: " + path);
                    checkAuth(auth, q);
                    reply = routes.get(match).handle(q);
                } catch (Fail f) {
                    // Refusals on token routes come back as an HTML page, and all others as JSON.
                    reply = Reply.error(!"token".equals(auth), f.code, f.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(true, 500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        // A length of -1 tells HttpExchange that no body follows.
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private void checkAuth(String auth, Req q) {
        if ("key".equals(auth)) {
            String key = q.header("SchooLinkKey");
            if (key == null && apiUserName().equals(q.header("HTTP_X_REST_USERNAME"))) key = q.header("HTTP_X_REST_PASSWORD");
            if (!apiKey().equals(key)) throw new Fail(401, "Invalid app key");
            q.key = key;
            JsonObject u = find("users", "userID", q.integer("defaultUserID", q.integer("userID", 0)));
            if (u != null) setContextUser(q, u);
            else if (q.integer("customerID", 0) > 0) context(q).addProperty("customerID", q.integer("customerID", 0));
        } else if ("token".equals(auth)) {
            JsonObject t = find("accessTokens", "accessToken", q.str("access_token", ""));
            if (t == null) throw new Fail(401, "Invalid or missing access_token");
            q.tokenUserID = i(t, "userID");
        }
    }

    JsonObject context(Req q) { return contexts.computeIfAbsent(q.key, k -> new JsonObject()); }

    void setContextUser(Req q, JsonObject u) {
        context(q).addProperty("userID", i(u, "userID"));
        context(q).addProperty("customerID", i(u, "customerID"));
    }

    /** The customer named by customerID, else the latest one named with this key, else the first. */
    JsonObject contextCustomer(Req q) {
        JsonObject c = find("customers", "customerID", q.integer("customerID", 0));
        if (c == null && q.key != null && context(q).has("customerID")) c = find("customers", "customerID", i(context(q), "customerID"));
        return c != null ? c : table("customers").get(0).getAsJsonObject();
    }

    String apiUserName() { return str(data.getAsJsonObject("auth"), "apiUserName"); }

    /** The key the app computes: sha256hex(reversed user name + secret). */
    public String apiKey() {
        return sha256(new StringBuilder(apiUserName()).reverse() + str(data.getAsJsonObject("auth"), "apiKeySecret"));
    }

    /** Also the form in which the app sends passwords. */
    public static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An access token for the web pages (userID 0 = nobody signed in). */
    public synchronized String issueAccessToken(int userID) {
        String t = UUID.randomUUID().toString().replace("-", "");
        table("accessTokens").add(obj("accessToken", t, "userID", userID, "issued", now()));
        return t;
    }

    // ---------------------------------------------------------------- state helpers

    /** Adds the data file's "defaults" of a table to a row's missing fields. */
    JsonObject fill(String table, JsonObject row) {
        JsonObject d = data.getAsJsonObject("defaults").getAsJsonObject(table);
        if (d != null) d.entrySet().forEach(e -> { if (!row.has(e.getKey())) row.add(e.getKey(), e.getValue().deepCopy()); });
        return row;
    }

    public JsonArray table(String name) {
        if (!data.has(name)) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    public JsonObject find(String table, String field, Object value) {
        List<JsonObject> l = where(table, field, value);
        return l.isEmpty() ? null : l.get(0);
    }

    public List<JsonObject> where(String table, String field, Object value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : table(table)) {
            // Values are compared as strings, so 5 matches "5", and a missing or null field
            // compares as the empty string.
            if (str(e.getAsJsonObject(), field).equals(String.valueOf(value))) out.add(e.getAsJsonObject());
        }
        return out;
    }

    public int nextId(String table, String field) {
        int max = 0;
        for (JsonElement e : table(table)) max = Math.max(max, i(e.getAsJsonObject(), field));
        return max + 1;
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    /** A copy without the named fields (secrets, server-only links). */
    static JsonObject without(JsonObject o, String... fields) {
        JsonObject c = o.deepCopy();
        for (String f : fields) c.remove(f);
        return c;
    }

    /** A JSON object from name/value pairs. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            o.add((String) kv[k], v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE : GSON.toJsonTree(v));
        }
        return o;
    }

    static boolean csvHas(JsonObject o, String field, Object value) {
        return o != null && List.of(str(o, field).split(",")).contains(String.valueOf(value));
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String str(JsonObject o, String f) { return o != null && o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : ""; }

    static int i(JsonObject o, String f) { return str(o, f).isEmpty() ? 0 : o.get(f).getAsInt(); }

    static boolean b(JsonObject o, String f) { return o.has(f) && o.get(f).getAsBoolean(); }

    // ---------------------------------------------------------------- request / reply

    /** One request: query and form (url-encoded or multipart) params, and the path tail after a prefix route. */
    public static class Req {
        public final String method, path, tail;
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final byte[] body;
        final HttpExchange ex;
        final SchoolServer server;
        String key;
        int tokenUserID;

        Req(SchoolServer server, HttpExchange ex, String tail) throws IOException {
            this.server = server;
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            this.tail = tail;
            parse(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) parse(bodyText());
            if (type.startsWith("multipart/")) {
                String text = new String(body, StandardCharsets.ISO_8859_1);
                // The body is read as ISO-8859-1, which maps each byte to one char, so a part's
                // value can be turned back into its bytes and decoded as UTF-8.
                for (String part : text.split("--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9).replace("\"", "")))) {
                    int split = part.indexOf("\r\n\r\n");
                    Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                    if (m.find()) put(m.group(1), new String(part.substring(split + 4).replaceAll("\r\n$", "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        private void parse(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int e = pair.indexOf('=');
                put(URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), StandardCharsets.UTF_8), e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
            }
        }

        private void put(String k, String v) { params.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }

        /** Every value of a repeated field (e.g. categoryIDs[]). */
        public List<String> all(String name) { return params.getOrDefault(name, List.of()); }

        public String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        public boolean has(String name) { return params.containsKey(name); }

        public String str(String name, String def) { return has(name) ? params.get(name).get(0) : def; }

        public String str(String name) {
            if (!has(name)) throw new Fail(400, "Missing parameter " + name);
            return str(name, "");
        }

        public int integer(String name, int def) {
            try {
                return has(name) ? Integer.parseInt(str(name).trim()) : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        public int integer(String name) { return Integer.parseInt(str(name).trim()); }

        public boolean bool(String name) { return "true".equals(str(name, "")) || "1".equals(str(name, "")); }

        /** The existing user a param names; else a refusal. */
        public JsonObject user(String param) {
            JsonObject u = server.find("users", "userID", integer(param, 0));
            // Code 200 makes this a refusal sent with HTTP 200.
            if (u == null) throw new Fail(200, "Unknown user");
            return u;
        }

        /** The user of the page's access token (null for 0 = nobody). */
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

        public static Reply json(int code, JsonObject o) { return new Reply(code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8)); }

        /** {"success":true[,"data":data]} */
        public static Reply ok(JsonElement data) { return json(200, data == null ? obj("success", true) : obj("success", true, "data", data)); }

        public static Reply ok() { return ok(null); }

        /** {"success":false,"message":..} with HTTP 200. */
        public static Reply refuse(String message) { return json(200, obj("success", false, "message", message)); }

        static Reply error(boolean asJson, int code, String message) {
            return asJson ? json(code, obj("success", false, "message", message)) : html(code, "<h1>" + code + "</h1><p>" + WebPages.esc(message));
        }

        public static Reply html(int code, String html) { return new Reply(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }

        public static Reply bytes(String type, byte[] b) { return new Reply(200, type, b); }
    }
}
