// Stand-in for the school's server: the /api calls of sign-in, sessions, devices, customers, settings, pages,
// messages (lists, detail, questions, replies, payments), calendars, contact forms and emergencies.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import schoolserver.SchoolServer.Fail;
import schoolserver.SchoolServer.Reply;
import schoolserver.SchoolServer.Req;

import static schoolserver.SchoolServer.array;
import static schoolserver.SchoolServer.csvHas;
import static schoolserver.SchoolServer.now;
import static schoolserver.SchoolServer.str;
import static schoolserver.SchoolServer.without;

class ApiCalls {
    /** Fields of users and customers that never leave the server. */
    static final String[] USER_SECRETS = {"password", "passwordHash", "relatedUserIDs", "googleIdTokens", "disabled"};
    static final String[] CUSTOMER_SECRETS = {"loginPagePassword", "appSetting", "hwSetting", "stampSettings",
            "speSettings", "schoolInfo"};

    private final SchoolServer s;

    ApiCalls(SchoolServer s) { this.s = s; }

    void register() {
        s.route("/api/userLogin", "key", this::userLogin);
        s.route("/api/googleLogin", "key", this::googleLogin);
        s.route("/api/guestUserLogin", "key", this::guestUserLogin);
        s.route("/api/grantLoginPageAccess", "key", this::grantLoginPageAccess);
        s.route("/api/checkMessagePassword", "key", this::checkMessagePassword);
        s.route("/api/changePassword", "key", this::changePassword);
        s.route("/api/resetPassword", "key", this::resetPassword);
        s.route("/api/getCustomerSettings", "key", this::getCustomerSettings);
        s.route("/api/requestSessionToken", "key", this::requestSessionToken);
        s.route("/api/updateSessionToken", "key", this::updateSessionToken);
        s.route("/api/getRelatedUsers", "key", q -> Reply.ok(relatedUsers(q.user("userID"))));
        s.route("/api/getUserInfo", "key", this::getUserInfo);
        s.route("/api/userLogout", "key", this::userLogout);
        s.route("/api/registerDevice", "key", this::registerDevice);
        s.route("/api/updateDeviceInfo", "key", this::updateDeviceInfo);
        s.route("/api/getAccessToken", "key", q -> {
            JsonObject d = new JsonObject();
            d.addProperty("accessToken", s.issueAccessToken(q.integer("userID", 0)));
            return Reply.ok(d);
        });
        s.route("/api/getStartupPages", "key", q -> Reply.ok(customerRows("startupPages", q)));
        s.route("/api/getPublicPages", "key", q -> Reply.ok(customerRows("publicPages", q)));
        s.route("/api/getPages", "key", q -> Reply.ok(customerRows("pages", q)));
        s.route("/api/getAppMenuItems", "key", this::getAppMenuItems);
        s.route("/api/getSchoolInfo", "key", q -> Reply.ok(s.contextCustomer(q).getAsJsonObject("schoolInfo")));
        s.route("/api/submitContactForm", "key", this::submitContactForm);
        s.route("/api/getMessageTypes", "key", q -> Reply.ok(customerRows("messageTypes", q)));
        s.route("/api/getMessageList", "key", q -> messageList(q, false));
        s.route("/api/getUpdatedMessageList", "key", q -> messageList(q, true));
        s.route("/api/getMessageDetail", "key", this::getMessageDetail);
        s.route("/api/getMessageQuestions", "key", this::getMessageQuestions);
        s.route("/api/getMessageReplies", "key", q -> Reply.ok(array(replies(q.integer("statusID")))));
        s.route("/api/replyMessage", "key", q -> reply(q, false));
        s.route("/api/createPaymentReply", "key", q -> reply(q, true));
        s.route("/api/getCalendars", "key", q -> Reply.ok(customerRows("calendars", q)));
        s.route("/api/acknowledgeEmergency", "key", this::acknowledgeEmergency);
    }

    // ---------------------------------------------------------------- users and sign-in

    JsonObject publicUser(JsonObject u) { return without(u, USER_SECRETS); }

    JsonObject publicCustomer(JsonObject c) { return without(c, CUSTOMER_SECRETS); }

    JsonArray relatedUsers(JsonObject u) {
        JsonArray out = new JsonArray();
        if (u.has("relatedUserIDs")) {
            for (JsonElement id : u.getAsJsonArray("relatedUserIDs")) {
                JsonObject r = s.find("users", "userID", id.getAsInt());
                if (r != null) out.add(publicUser(r));
            }
        }
        return out;
    }

    boolean isRelated(JsonObject user, int otherID) {
        if (user.get("userID").getAsInt() == otherID) return true;
        if (!user.has("relatedUserIDs")) return false;
        for (JsonElement id : user.getAsJsonArray("relatedUserIDs")) {
            if (id.getAsInt() == otherID) return true;
        }
        return false;
    }

    private Reply loginAnswer(Req q, JsonObject u) {
        s.setContextUser(q, u);
        JsonObject d = new JsonObject();
        d.add("user", publicUser(u));
        d.add("relatedUsers", relatedUsers(u));
        return Reply.ok(d);
    }

    Reply userLogin(Req q) {
        String name = q.str("username").trim();
        for (JsonElement e : s.table("users")) {
            JsonObject u = e.getAsJsonObject();
            if (str(u, "userName").equalsIgnoreCase(name) && !passwordHash(u).isEmpty()
                    && passwordHash(u).equals(q.str("password"))) {
                if (u.has("disabled") && u.get("disabled").getAsBoolean()) return Reply.refuse("Account disabled");
                return loginAnswer(q, u);
            }
        }
        return Reply.refuse("Wrong username or password");
    }

    /** The ID token must be one the data file lists for a user whose school allows Google sign-in. */
    Reply googleLogin(Req q) {
        String token = q.str("idToken");
        for (JsonElement e : s.table("users")) {
            JsonObject u = e.getAsJsonObject();
            if (!u.has("googleIdTokens")) continue;
            for (JsonElement t : u.getAsJsonArray("googleIdTokens")) {
                if (t.getAsString().equals(token)) {
                    JsonObject c = s.find("customers", "customerID", u.get("customerID").getAsInt());
                    if (c == null || !c.get("allowGoogleLogin").getAsBoolean()) return Reply.refuse("Google sign-in not allowed");
                    return loginAnswer(q, u);
                }
            }
        }
        return Reply.refuse("Unknown Google account");
    }

    /** Creates a guest user of the school the app last named (when that school allows guests). */
    Reply guestUserLogin(Req q) {
        JsonObject c = s.contextCustomer(q);
        if (!c.get("allowGuestLogin").getAsBoolean()) return Reply.refuse("Guest login not allowed");
        JsonObject g = s.data().getAsJsonObject("guestTemplate").deepCopy();
        int id = s.nextId("users", "userID");
        g.addProperty("userID", id);
        g.addProperty("customerID", c.get("customerID").getAsInt());
        g.addProperty("userName", "guest" + id);
        g.addProperty("deviceType", q.str("deviceType", ""));
        s.table("users").add(g);
        for (JsonObject m : s.where("messages", "customerID", c.get("customerID").getAsInt())) {
            if (m.has("toGuests") && m.get("toGuests").getAsBoolean()) newStatus(m.get("messageID").getAsInt(), id);
        }
        return loginAnswer(q, g);
    }

    /** A wrong page password is a 403: the app takes every 200 as access granted. */
    Reply grantLoginPageAccess(Req q) {
        String given = q.str("loginPagePassword");
        JsonObject c = s.contextCustomer(q);
        List<JsonObject> candidates = c.get("loginPageType").getAsInt() == 1 ? List.of(c) : s.where("customers", "loginPageType", 1);
        for (JsonObject o : candidates) {
            if (SchoolServer.sha256(str(o, "loginPagePassword")).equals(given)) return Reply.ok();
        }
        throw new Fail(403, "Wrong page password");
    }

    /** The sign-in password in the form the app sends it: the data file's plain "password", or a changed one's hash. */
    static String passwordHash(JsonObject u) {
        if (u.has("passwordHash")) return str(u, "passwordHash");
        return str(u, "password").isEmpty() ? "" : SchoolServer.sha256(str(u, "password"));
    }

    Reply changePassword(Req q) {
        JsonObject u = q.user("userID");
        if (!u.get("canChangePassword").getAsBoolean()) return Reply.refuse("Not allowed to change the password");
        if (!passwordHash(u).equals(q.str("oldPassword"))) return Reply.refuse("Wrong password");
        u.addProperty("passwordHash", q.str("newPassword"));
        return Reply.ok();
    }

    Reply resetPassword(Req q) {
        JsonObject c = s.find("customers", "customerID", q.integer("customerID", 0));
        if (c == null || !c.get("allowResetPassword").getAsBoolean()) return Reply.refuse("Password reset not offered");
        for (JsonObject u : s.where("users", "customerID", c.get("customerID").getAsInt())) {
            if (str(u, "userName").equalsIgnoreCase(q.str("username").trim())) {
                JsonObject row = new JsonObject();
                row.addProperty("enquiryType", "resetPassword");
                row.addProperty("customerID", c.get("customerID").getAsInt());
                row.addProperty("userID", u.get("userID").getAsInt());
                row.addProperty("received", now());
                s.table("enquiries").add(row);
                return Reply.ok();
            }
        }
        return Reply.refuse("No such user at this school");
    }

    Reply checkMessagePassword(Req q) {
        JsonObject u = q.user("userID");
        if (!passwordHash(u).equals(q.str("password"))) return Reply.refuse("Wrong password");
        JsonObject d = new JsonObject();
        d.addProperty("userID", u.get("userID").getAsInt());
        return Reply.ok(d);
    }

    Reply getCustomerSettings(Req q) {
        JsonObject c = s.find("customers", "customerID", q.integer("customerID", 0));
        if (c == null) c = s.contextCustomer(q);
        JsonObject d = new JsonObject();
        d.add("customer", publicCustomer(c));
        d.add("appSetting", c.get("appSetting"));
        d.add("hwSetting", c.get("hwSetting"));
        d.add("stampSettings", c.has("stampSettings") ? c.get("stampSettings") : null);
        d.add("speSettings", c.has("speSettings") ? c.get("speSettings") : null);
        return Reply.ok(d);
    }

    Reply requestSessionToken(Req q) {
        JsonObject u = q.user("userID");
        JsonObject row = new JsonObject();
        row.addProperty("sessionToken", UUID.randomUUID().toString());
        row.addProperty("userID", u.get("userID").getAsInt());
        row.addProperty("deviceID", q.str("deviceID", ""));
        row.addProperty("active", true);
        row.addProperty("created", now());
        s.table("sessions").add(row);
        JsonObject d = new JsonObject();
        d.addProperty("sessionToken", row.get("sessionToken").getAsString());
        return Reply.ok(d);
    }

    Reply updateSessionToken(Req q) {
        JsonObject row = s.find("sessions", "sessionToken", q.str("sessionToken", ""));
        if (row == null || !row.get("active").getAsBoolean() || row.get("userID").getAsInt() != q.integer("userID", -1)) {
            return Reply.refuse("Session ended");
        }
        row.addProperty("lastSeen", now());
        return Reply.ok();
    }

    Reply getUserInfo(Req q) {
        JsonObject u = s.find("users", "userID", q.integer("userID", 0));
        if (u == null || (u.has("disabled") && u.get("disabled").getAsBoolean())) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("forceLogout", true);
            o.addProperty("message", "User signed out");
            return Reply.json(200, o);
        }
        return Reply.ok(publicUser(u));
    }

    Reply userLogout(Req q) {
        for (JsonObject row : s.where("sessions", "userID", q.integer("userID", 0))) row.addProperty("active", false);
        return Reply.ok();
    }

    Reply registerDevice(Req q) {
        JsonObject row = new JsonObject();
        row.addProperty("udid", UUID.randomUUID().toString().replace("-", ""));
        row.addProperty("userID", q.integer("userID", 0));
        row.addProperty("deviceID", q.str("deviceID", ""));
        row.addProperty("deviceType", q.str("deviceType", ""));
        row.addProperty("deviceToken", q.str("deviceToken", ""));
        row.addProperty("registered", now());
        s.table("devices").add(row);
        JsonObject d = new JsonObject();
        d.addProperty("udid", row.get("udid").getAsString());
        return Reply.ok(d);
    }

    Reply updateDeviceInfo(Req q) {
        JsonObject row = s.find("devices", "udid", q.str("udid", ""));
        if (row == null) {
            row = new JsonObject();
            row.addProperty("udid", q.str("udid", ""));
            s.table("devices").add(row);
        }
        row.addProperty("userID", q.integer("userID", 0));
        row.addProperty("deviceType", q.str("deviceType", ""));
        row.addProperty("updated", now());
        return Reply.ok();
    }

    /** The udids of the devices a user signed in on (the MQTT topics "/messages/<udid>" reach them). */
    List<String> udidsOf(int userID) {
        List<String> out = new ArrayList<>();
        for (JsonObject d : s.where("devices", "userID", userID)) out.add(d.get("udid").getAsString());
        return out;
    }

    // ---------------------------------------------------------------- customer rows

    /** The rows of a table that belong to the customer of the request, sorted by sortOrder when present. */
    JsonArray customerRows(String table, Req q) {
        int cid = s.contextCustomer(q).get("customerID").getAsInt();
        List<JsonObject> rows = s.where(table, "customerID", cid);
        rows.sort(Comparator.comparingInt(o -> o.has("sortOrder") ? o.get("sortOrder").getAsInt() : 0));
        JsonArray out = new JsonArray();
        for (JsonObject o : rows) out.add(without(o, "toUserTypes"));
        return out;
    }

    /** The customer's modules that the user's type may use. */
    Reply getAppMenuItems(Req q) {
        JsonObject u = s.find("users", "userID", q.integer("userID", 0));
        JsonArray out = new JsonArray();
        for (JsonElement e : customerRows("appMenuItems", q)) {
            JsonObject m = s.find("appMenuItems", "menuItemID", e.getAsJsonObject().get("menuItemID").getAsInt());
            if (u == null || !m.has("toUserTypes") || csvHas(m, "toUserTypes", str(u, "userType"))) out.add(e);
        }
        return Reply.ok(out);
    }

    Reply submitContactForm(Req q) {
        JsonObject row = new JsonObject();
        for (String k : q.params.keySet()) row.addProperty(k, q.params.get(k));
        row.addProperty("customerID", s.contextCustomer(q).get("customerID").getAsInt());
        row.addProperty("received", now());
        s.table("enquiries").add(row);
        return Reply.ok();
    }

    // ---------------------------------------------------------------- messages

    /** One user's copy of a message: the message joined with that user's status row. */
    JsonObject messageCopy(JsonObject status) {
        JsonObject m = s.find("messages", "messageID", status.get("messageID").getAsInt());
        JsonObject o = without(m, "questions", "customerID", "toGuests");
        o.addProperty("userID", status.get("userID").getAsInt());
        o.addProperty("statusID", status.get("statusID").getAsInt());
        o.addProperty("isRead", status.get("isRead").getAsBoolean());
        o.addProperty("hasUserReplies", status.get("hasUserReplies").getAsBoolean());
        o.addProperty("hasSimpleReplied", status.get("hasSimpleReplied").getAsBoolean());
        o.addProperty("questionCount", m.getAsJsonArray("questions").size());
        String last = str(status, "lastUpdateTime");
        if (last.compareTo(str(m, "lastUpdateTime")) < 0) last = str(m, "lastUpdateTime");
        o.addProperty("lastUpdateTime", last);
        if (!o.has("attachments")) o.add("attachments", new JsonArray());
        return o;
    }

    /** Pages of the user's messages, newest first; "total" is the number of pages (at least 1). */
    Reply messageList(Req q, boolean updatedOnly) {
        JsonObject user = q.user("userID");
        JsonObject viewer = s.find("users", "userID", q.integer("defaultUserID", user.get("userID").getAsInt()));
        if (viewer == null || !isRelated(viewer, user.get("userID").getAsInt())) return Reply.refuse("Not a related user");
        String since = q.str("lastUpdateTime", "");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject st : s.where("messageStatuses", "userID", user.get("userID").getAsInt())) {
            JsonObject copy = messageCopy(st);
            if (!updatedOnly || since.isEmpty() || str(copy, "lastUpdateTime").compareTo(since) > 0) list.add(copy);
        }
        list.sort((a, b) -> str(b, "sendDate").compareTo(str(a, "sendDate")));
        int size = s.data().getAsJsonObject("auth").get("messagePageSize").getAsInt();
        int page = Math.max(0, q.integer("page", 0));
        int total = Math.max(1, (list.size() + size - 1) / size);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("data", array(list.subList(Math.min(list.size(), page * size), Math.min(list.size(), (page + 1) * size))));
        o.addProperty("total", total);
        return Reply.json(200, o);
    }

    /** A new unread status row: the message reaches that user. */
    JsonObject newStatus(int messageID, int userID) {
        JsonObject st = new JsonObject();
        st.addProperty("statusID", s.nextId("messageStatuses", "statusID"));
        st.addProperty("messageID", messageID);
        st.addProperty("userID", userID);
        st.addProperty("isRead", false);
        st.addProperty("hasUserReplies", false);
        st.addProperty("hasSimpleReplied", false);
        st.addProperty("lastUpdateTime", now());
        s.table("messageStatuses").add(st);
        return st;
    }

    JsonObject statusOf(int messageID, int userID) {
        for (JsonObject st : s.where("messageStatuses", "messageID", messageID)) {
            if (st.get("userID").getAsInt() == userID) return st;
        }
        return null;
    }

    Reply getMessageDetail(Req q) {
        JsonObject st = statusOf(q.integer("messageID", 0), q.integer("userID", 0));
        if (st == null) return Reply.refuse("No such message for this user");
        return Reply.ok(messageCopy(st));
    }

    Reply getMessageQuestions(Req q) {
        JsonObject m = s.find("messages", "messageID", q.integer("messageID", 0));
        if (m == null || statusOf(m.get("messageID").getAsInt(), q.integer("userID", 0)) == null) {
            return Reply.refuse("No such message for this user");
        }
        List<JsonObject> qs = new ArrayList<>();
        for (JsonElement e : m.getAsJsonArray("questions")) qs.add(e.getAsJsonObject());
        qs.sort(Comparator.comparingInt(o -> o.get("questionNumber").getAsInt()));
        return Reply.ok(array(qs));
    }

    List<JsonObject> replies(int statusID) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : s.where("messageReplies", "statusID", statusID)) out.add(without(r, "statusID"));
        return out;
    }

    /**
     * replyMessage / createPaymentReply: 403 when the user may not reply to that status, 400 when a required
     * answer is missing, success false for a wrong password, an expired message or a reply that may not change.
     */
    Reply reply(Req q, boolean payment) {
        JsonObject st = s.find("messageStatuses", "statusID", q.integer("statusID", 0));
        JsonObject user = s.find("users", "userID", q.integer("userID", 0));
        if (st == null || user == null || st.get("messageID").getAsInt() != q.integer("messageID", 0)
                || !isRelated(user, st.get("userID").getAsInt())) {
            throw new Fail(403, "Not allowed to reply");
        }
        JsonObject m = s.find("messages", "messageID", st.get("messageID").getAsInt());
        if (!csvHas(user, "replyMessageTypes", m.get("messageTypeID").getAsInt())) throw new Fail(403, "Not allowed to reply");
        if (q.params.containsKey("password") && !passwordHash(user).equals(q.str("password"))) {
            return Reply.refuse("Wrong password");
        }
        if (!str(m, "expiryDate").isEmpty() && str(m, "expiryDate").compareTo(now()) < 0) return Reply.refuse("Message expired");
        boolean answers = "1".equals(q.str("userReply", ""));
        if (answers) {
            if (st.get("hasUserReplies").getAsBoolean() && !m.get("modifyBeforeDeadline").getAsBoolean()) {
                return Reply.refuse("Reply cannot be changed");
            }
            JsonArray given = JsonParser.parseString(q.str("messageReplies", "[]")).getAsJsonArray();
            for (JsonElement e : m.getAsJsonArray("questions")) {
                JsonObject question = e.getAsJsonObject();
                if (question.has("isRequired") && question.get("isRequired").getAsBoolean()
                        && answerOf(given, question.get("questionID").getAsInt()).isEmpty()) {
                    throw new Fail(400, "Missing answer: " + str(question, "questionTitle"));
                }
            }
            s.table("messageReplies").asList().removeIf(r -> r.getAsJsonObject().get("statusID").getAsInt() == st.get("statusID").getAsInt());
            for (JsonElement e : given) {
                JsonObject r = new JsonObject();
                r.addProperty("statusID", st.get("statusID").getAsInt());
                r.addProperty("questionID", e.getAsJsonObject().get("questionID").getAsInt());
                r.addProperty("replyValue", str(e.getAsJsonObject(), "replyValue"));
                r.addProperty("repliedBy", user.get("userID").getAsInt());
                s.table("messageReplies").add(r);
            }
            st.addProperty("hasUserReplies", true);
        } else {
            st.addProperty("hasSimpleReplied", true);
        }
        st.addProperty("isRead", true);
        st.addProperty("lastUpdateTime", now());
        if (!payment) return Reply.ok();
        return Reply.ok(createPayment(st, m, user));
    }

    static String answerOf(JsonArray given, int questionID) {
        for (JsonElement e : given) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("questionID").getAsInt() == questionID) return str(r, "replyValue");
        }
        return "";
    }

    /** An unpaid payment of the payment items chosen on a status (replaces an unpaid one of the same status). */
    JsonObject createPayment(JsonObject st, JsonObject m, JsonObject user) {
        int statusID = st.get("statusID").getAsInt();
        s.table("payments").asList().removeIf(p -> p.getAsJsonObject().get("statusID").getAsInt() == statusID
                && "unpaid".equals(str(p.getAsJsonObject(), "status")));
        JsonArray items = new JsonArray();
        double total = 0;
        for (JsonObject r : s.where("messageReplies", "statusID", statusID)) {
            for (JsonElement qe : m.getAsJsonArray("questions")) {
                JsonObject question = qe.getAsJsonObject();
                if (question.get("questionID").getAsInt() != r.get("questionID").getAsInt()) continue;
                for (String value : str(r, "replyValue").split("--;;--")) {
                    for (JsonElement oe : question.getAsJsonArray("options")) {
                        JsonObject opt = oe.getAsJsonObject();
                        if (opt.get("isPaymentItem").getAsBoolean() && str(opt, "optionValue").equals(value)) {
                            JsonObject item = new JsonObject();
                            item.addProperty("questionID", question.get("questionID").getAsInt());
                            item.addProperty("itemName", str(opt, "optionText"));
                            item.addProperty("amount", opt.get("amount").getAsDouble());
                            items.add(item);
                            total += opt.get("amount").getAsDouble();
                        }
                    }
                }
            }
        }
        JsonObject p = new JsonObject();
        p.addProperty("paymentID", s.nextId("payments", "paymentID"));
        p.addProperty("statusID", statusID);
        p.addProperty("messageID", m.get("messageID").getAsInt());
        p.addProperty("userID", user.get("userID").getAsInt());
        p.add("items", items);
        p.addProperty("amount", total);
        p.addProperty("status", "unpaid");
        p.addProperty("created", now());
        s.table("payments").add(p);
        JsonObject d = new JsonObject();
        d.addProperty("paymentID", p.get("paymentID").getAsInt());
        return d;
    }

    Reply acknowledgeEmergency(Req q) {
        JsonObject rec = s.find("emergencies", "recordID", q.integer("recordID", 0));
        if (rec == null) return Reply.refuse("No such emergency record");
        JsonObject ack = new JsonObject();
        ack.addProperty("recordID", rec.get("recordID").getAsInt());
        ack.addProperty("userID", q.integer("userID", 0));
        ack.addProperty("acknowledged", true);
        ack.addProperty("time", now());
        s.table("emergencyAcks").add(ack);
        return Reply.ok(without(ack, "time"));
    }
}
