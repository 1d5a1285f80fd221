// Stand-in for the school's server: /api calls of sign-in, sessions, devices, settings, pages and messages.
package schoolserver;

import com.google.gson.*;
import java.util.*;
import schoolserver.SchoolServer.Fail;
import schoolserver.SchoolServer.Reply;
import schoolserver.SchoolServer.Req;
import static schoolserver.SchoolServer.*;

class ApiCalls {
    private final SchoolServer s;

    ApiCalls(SchoolServer s) { this.s = s; }

    void register() {
        s.route("/api/userLogin", "key", this::userLogin);
        s.route("/api/googleLogin", "key", this::googleLogin);
        s.route("/api/guestUserLogin", "key", this::guestUserLogin);
        s.route("/api/grantLoginPageAccess", "key", this::grantLoginPageAccess);
        s.route("/api/checkMessagePassword", "key", q -> passwordHash(q.user("userID")).equals(q.str("password"))
                ? Reply.ok(obj("userID", q.integer("userID"))) : Reply.refuse("Wrong password"));
        s.route("/api/changePassword", "key", this::changePassword);
        s.route("/api/resetPassword", "key", this::resetPassword);
        s.route("/api/getCustomerSettings", "key", q -> {
            JsonObject c = s.contextCustomer(q);
            return Reply.ok(obj("customer", publicCustomer(c), "appSetting", appSetting(c), "hwSetting", c.get("hwSetting"),
                    "stampSettings", c.get("stampSettings"), "speSettings", c.get("speSettings"),
                    "androidVersionCode", s.data().getAsJsonObject("appUpdate").get("versionCode"), "androidDownloadUrl", "http://" + q.header("Host") + "/app/latest.apk"));
        });
        s.route("/api/requestSessionToken", "key", q -> {
            String t = UUID.randomUUID().toString();
            s.table("sessions").add(obj("sessionToken", t, "userID", i(q.user("userID"), "userID"), "deviceID", q.str("deviceID", ""), "active", true));
            return Reply.ok(obj("sessionToken", t));
        });
        s.route("/api/updateSessionToken", "key", q -> {
            JsonObject row = s.find("sessions", "sessionToken", q.str("sessionToken", ""));
            return row != null && b(row, "active") && i(row, "userID") == q.integer("userID", -1) ? Reply.ok() : Reply.refuse("Session ended");
        });
        s.route("/api/getRelatedUsers", "key", q -> Reply.ok(relatedUsers(q.user("userID"))));
        s.route("/api/getUserInfo", "key", q -> {
            JsonObject u = s.find("users", "userID", q.integer("userID", 0));
            return u == null || b(u, "disabled") ? Reply.json(200, obj("success", false, "forceLogout", true, "message", "Signed out"))
                    : Reply.ok(publicUser(u));
        });
        s.route("/api/userLogout", "key", q -> {
            for (JsonObject row : s.where("sessions", "userID", q.integer("userID", 0))) row.addProperty("active", false);
            return Reply.ok();
        });
        s.route("/api/registerDevice", "key", q -> {
            String udid = UUID.randomUUID().toString().replace("-", "");
            s.table("devices").add(obj("udid", udid, "userID", q.integer("userID", 0), "deviceID", q.str("deviceID", ""),
                    "deviceType", q.str("deviceType", ""), "deviceToken", q.str("deviceToken", "")));
            return Reply.ok(obj("udid", udid));
        });
        s.route("/api/updateDeviceInfo", "key", q -> {
            JsonObject row = s.find("devices", "udid", q.str("udid", ""));
            if (row == null) s.table("devices").add(row = obj("udid", q.str("udid", "")));
            row.addProperty("userID", q.integer("userID", 0));
            row.addProperty("deviceType", q.str("deviceType", ""));
            return Reply.ok();
        });
        s.route("/api/getAccessToken", "key", q -> Reply.ok(obj("accessToken", s.issueAccessToken(q.integer("userID", 0)))));
        s.route("/api/getStartupPages", "key", q -> Reply.ok(customerRows("startupPages", q)));
        s.route("/api/getPublicPages", "key", q -> Reply.ok(customerRows("publicPages", q)));
        s.route("/api/getPages", "key", q -> Reply.ok(customerRows("pages", q)));
        s.route("/api/getAppMenuItems", "key", q -> {
            JsonObject u = s.find("users", "userID", q.integer("userID", 0));
            JsonArray out = new JsonArray();
            for (JsonElement e : customerRows("appMenuItems", q)) {
                JsonObject m = e.getAsJsonObject();
                JsonArray n = s.data().getAsJsonObject("moduleNames").getAsJsonArray(str(m, "moduleName"));
                m = obj("menuItemID", i(m, "menuItemID"), "moduleName", str(m, "moduleName"), "nameEng", n.get(0), "nameChi", n.get(1), "nameSChi", n.get(2),
                        "sortOrder", i(m, "sortOrder"), "toUserTypes", str(m, "toUserTypes"));
                if (u == null || str(m, "toUserTypes").isEmpty() || csvHas(m, "toUserTypes", str(u, "userType"))) out.add(without(m, "toUserTypes"));
            }
            return Reply.ok(out);
        });
        s.route("/api/getSchoolInfo", "key", q -> Reply.ok(s.contextCustomer(q).get("schoolInfo")));
        s.route("/api/submitContactForm", "key", q -> {
            JsonObject row = obj("customerID", i(s.contextCustomer(q), "customerID"), "received", now());
            q.params.forEach((k, v) -> row.addProperty(k, v.get(0)));
            s.table("enquiries").add(row);
            return Reply.ok();
        });
        s.route("/api/getMessageTypes", "key", q -> Reply.ok(customerRows("messageTypes", q)));
        s.route("/api/getMessageList", "key", q -> messageList(q, false));
        s.route("/api/getUpdatedMessageList", "key", q -> messageList(q, true));
        s.route("/api/getMessageDetail", "key", q -> {
            JsonObject st = statusOf(q.integer("messageID", 0), q.integer("userID", 0));
            return st == null ? Reply.refuse("No such message for this user") : Reply.ok(messageCopy(st));
        });
        s.route("/api/getMessageQuestions", "key", q -> {
            JsonObject st = statusOf(q.integer("messageID", 0), q.integer("userID", 0));
            if (st == null) return Reply.refuse("No such message for this user");
            List<JsonObject> qs = list(s.find("messages", "messageID", i(st, "messageID")).getAsJsonArray("questions"));
            qs.sort(Comparator.comparingInt(o -> i(o, "questionNumber")));
            return Reply.ok(array(qs));
        });
        s.route("/api/getMessageReplies", "key", q -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject r : s.where("messageReplies", "statusID", q.integer("statusID"))) out.add(obj("questionID", i(r, "questionID"), "replyValue", str(r, "replyValue")));
            return Reply.ok(array(out));
        });
        s.route("/api/replyMessage", "key", q -> reply(q, false));
        s.route("/api/createPaymentReply", "key", q -> reply(q, true));
        s.route("/api/getCalendars", "key", q -> Reply.ok(customerRows("calendars", q)));
        s.route("/api/acknowledgeEmergency", "key", q -> {
            JsonObject rec = s.find("emergencies", "recordID", q.integer("recordID", 0));
            if (rec == null) return Reply.refuse("No such emergency record");
            JsonObject ack = obj("recordID", i(rec, "recordID"), "userID", q.integer("userID", 0), "acknowledged", true);
            s.table("emergencyAcks").add(ack);
            return Reply.ok(ack);
        });
    }

    static List<JsonObject> list(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    // ---------------------------------------------------------------- users and sign-in

    JsonObject publicUser(JsonObject u) { return without(u, "password", "passwordHash", "relatedUserIDs", "googleIdTokens", "disabled"); }

    JsonObject publicCustomer(JsonObject c) {
        return without(c, "loginPagePassword", "hwSetting", "stampSettings", "speSettings", "schoolInfo");
    }

    JsonObject appSetting(JsonObject customer) { return s.find("appSettings", "customerID", i(customer, "customerID")); }

    JsonArray relatedUsers(JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonElement id : u.getAsJsonArray("relatedUserIDs")) out.add(publicUser(s.find("users", "userID", id.getAsInt())));
        return out;
    }

    boolean isRelated(JsonObject user, int otherID) {
        return i(user, "userID") == otherID || user.getAsJsonArray("relatedUserIDs").contains(new com.google.gson.JsonPrimitive(otherID));
    }

    /** The sign-in password as the app sends it: sha256 of the data file's "password", or a changed one's hash. */
    static String passwordHash(JsonObject u) {
        return u.has("passwordHash") ? str(u, "passwordHash") : str(u, "password").isEmpty() ? "-" : sha256(str(u, "password"));
    }

    private Reply loginAnswer(Req q, JsonObject u) {
        s.setContextUser(q, u);
        return Reply.ok(obj("user", publicUser(u), "relatedUsers", relatedUsers(u)));
    }

    Reply userLogin(Req q) {
        for (JsonObject u : list(s.table("users"))) {
            if (str(u, "userName").equalsIgnoreCase(q.str("username").trim()) && passwordHash(u).equals(q.str("password"))) {
                return b(u, "disabled") ? Reply.refuse("Account disabled") : loginAnswer(q, u);
            }
        }
        return Reply.refuse("Wrong username or password");
    }

    /** Signs in the user whose listed googleIdTokens hold the token, when the school allows Google sign-in; refuses others with 401. */
    Reply googleLogin(Req q) {
        for (JsonObject u : list(s.table("users"))) {
            if (u.has("googleIdTokens") && u.getAsJsonArray("googleIdTokens").contains(new com.google.gson.JsonPrimitive(q.str("idToken")))) {
                if (!b(s.find("customers", "customerID", i(u, "customerID")), "allowGoogleLogin")) throw new Fail(401, "Google sign-in not allowed");
                return loginAnswer(q, u);
            }
        }
        throw new Fail(401, "Unknown Google account");
    }

    /** A new guest user of the school last named with this key (when it allows guests); gets the messages "toGuests". */
    Reply guestUserLogin(Req q) {
        JsonObject c = s.contextCustomer(q);
        if (!b(c, "allowGuestLogin")) return Reply.refuse("Guest login not allowed");
        JsonObject g = s.fill("users", s.data().getAsJsonObject("guestTemplate").deepCopy());
        int id = s.nextId("users", "userID");
        g.addProperty("userID", id);
        g.addProperty("customerID", i(c, "customerID"));
        g.addProperty("userName", "guest" + id);
        s.table("users").add(g);
        for (JsonObject m : s.where("messages", "customerID", i(c, "customerID"))) {
            if (b(m, "toGuests")) s.table("messageStatuses").add(s.fill("messageStatuses", obj("statusID", s.nextId("messageStatuses", "statusID"),
                    "messageID", i(m, "messageID"), "userID", id, "lastUpdateTime", now())));
        }
        return loginAnswer(q, g);
    }

    /** The page password of the chosen school (or of any page-password school when none was chosen); wrong = 403. */
    Reply grantLoginPageAccess(Req q) {
        JsonObject c = s.contextCustomer(q);
        for (JsonObject o : i(c, "loginPageType") == 1 ? List.of(c) : s.where("customers", "loginPageType", 1)) {
            if (sha256(str(o, "loginPagePassword")).equals(q.str("loginPagePassword"))) return Reply.ok();
        }
        throw new Fail(403, "Wrong page password");
    }

    Reply changePassword(Req q) {
        JsonObject u = q.user("userID");
        if (!b(u, "canChangePassword") || !passwordHash(u).equals(q.str("oldPassword"))) return Reply.refuse("Wrong password");
        u.addProperty("passwordHash", q.str("newPassword"));
        return Reply.ok();
    }

    Reply resetPassword(Req q) {
        for (JsonObject u : s.where("users", "customerID", q.integer("customerID", 0))) {
            if (str(u, "userName").equalsIgnoreCase(q.str("username").trim())) {
                s.table("enquiries").add(obj("enquiryType", "resetPassword", "customerID", i(u, "customerID"), "userID", i(u, "userID"), "received", now()));
                return Reply.ok();
            }
        }
        return Reply.refuse("No such user at this school");
    }

    /** The rows of a table that belong to the request's customer, by sortOrder. */
    JsonArray customerRows(String table, Req q) {
        List<JsonObject> rows = s.where(table, "customerID", i(s.contextCustomer(q), "customerID"));
        rows.sort(Comparator.comparingInt(o -> i(o, "sortOrder")));
        return array(rows);
    }

    // ---------------------------------------------------------------- messages

    /** One user's copy of a message: the message joined with that user's status row. */
    JsonObject messageCopy(JsonObject st) {
        JsonObject m = s.find("messages", "messageID", i(st, "messageID"));
        JsonObject o = without(m, "questions", "customerID", "toGuests");
        for (String f : new String[]{"userID", "statusID", "isRead", "hasUserReplies", "hasSimpleReplied"}) o.add(f, st.get(f));
        o.addProperty("questionCount", m.getAsJsonArray("questions").size());
        o.addProperty("lastUpdateTime", str(st, "lastUpdateTime").compareTo(str(m, "lastUpdateTime")) > 0 ? str(st, "lastUpdateTime") : str(m, "lastUpdateTime"));
        return o;
    }

    /**
     * A page of the user's messages, newest first; "total" = the number of pages (at least 1). The updated-only list is
     * answered whole, since the app asks again with its newest time before each page.
     */
    Reply messageList(Req q, boolean updatedOnly) {
        JsonObject user = q.user("userID");
        JsonObject viewer = s.find("users", "userID", q.integer("defaultUserID", i(user, "userID")));
        if (viewer == null || !isRelated(viewer, i(user, "userID"))) return Reply.refuse("Not a related user");
        String since = q.str("lastUpdateTime", "");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject st : s.where("messageStatuses", "userID", i(user, "userID"))) {
            JsonObject copy = messageCopy(st);
            if (!updatedOnly || str(copy, "lastUpdateTime").compareTo(since) > 0) list.add(copy);
        }
        list.sort((x, y) -> str(y, "sendDate").compareTo(str(x, "sendDate")));
        if (updatedOnly) return Reply.json(200, obj("success", true, "data", array(list), "total", 1));
        int size = i(s.data().getAsJsonObject("auth"), "messagePageSize"), page = Math.max(0, q.integer("page", 0));
        return Reply.json(200, obj("success", true, "data", array(list.subList(Math.min(list.size(), page * size), Math.min(list.size(), (page + 1) * size))),
                "total", Math.max(1, (list.size() + size - 1) / size)));
    }

    JsonObject statusOf(int messageID, int userID) {
        for (JsonObject st : s.where("messageStatuses", "messageID", messageID)) {
            if (i(st, "userID") == userID) return st;
        }
        return null;
    }

    /**
     * replyMessage / createPaymentReply: 403 when the user may not reply to that status, 400 when a required answer is
     * missing, success false for a wrong password, an expired message or an answered one that may not change.
     */
    Reply reply(Req q, boolean payment) {
        JsonObject st = s.find("messageStatuses", "statusID", q.integer("statusID", 0));
        JsonObject user = s.find("users", "userID", q.integer("userID", 0));
        JsonObject m = st == null ? null : s.find("messages", "messageID", i(st, "messageID"));
        if (m == null || user == null || i(m, "messageID") != q.integer("messageID", 0) || !isRelated(user, i(st, "userID"))
                || !csvHas(user, "replyMessageTypes", i(m, "messageTypeID"))) throw new Fail(403, "Not allowed to reply");
        if (q.has("password") && !passwordHash(user).equals(q.str("password"))) return Reply.refuse("Wrong password");
        if (!str(m, "expiryDate").isEmpty() && str(m, "expiryDate").compareTo(now()) < 0) return Reply.refuse("Message expired");
        int statusID = i(st, "statusID");
        if ("1".equals(q.str("userReply", ""))) {
            if (b(st, "hasUserReplies") && !b(m, "modifyBeforeDeadline")) return Reply.refuse("Reply cannot be changed");
            List<JsonObject> given = list(JsonParser.parseString(q.str("messageReplies", "[]")).getAsJsonArray());
            for (JsonObject question : list(m.getAsJsonArray("questions"))) {
                if (b(question, "isRequired") && given.stream().noneMatch(r -> i(r, "questionID") == i(question, "questionID") && !str(r, "replyValue").isEmpty())) {
                    throw new Fail(400, "Missing answer: " + str(question, "questionTitle"));
                }
            }
            s.table("messageReplies").asList().removeIf(r -> i(r.getAsJsonObject(), "statusID") == statusID);
            for (JsonObject r : given) {
                s.table("messageReplies").add(obj("statusID", statusID, "questionID", i(r, "questionID"), "replyValue", str(r, "replyValue"), "repliedBy", i(user, "userID")));
            }
            st.addProperty("hasUserReplies", true);
        } else {
            st.addProperty("hasSimpleReplied", true);
        }
        st.addProperty("isRead", true);
        st.addProperty("lastUpdateTime", now());
        return payment ? Reply.ok(obj("paymentID", createPayment(st, m, user))) : Reply.ok();
    }

    /** An unpaid payment of the payment items chosen on a status (replacing its earlier unpaid one). */
    int createPayment(JsonObject st, JsonObject m, JsonObject user) {
        int statusID = i(st, "statusID");
        s.table("payments").asList().removeIf(p -> i(p.getAsJsonObject(), "statusID") == statusID && "unpaid".equals(str(p.getAsJsonObject(), "status")));
        JsonArray items = new JsonArray();
        double total = 0;
        for (JsonObject r : s.where("messageReplies", "statusID", statusID)) {
            for (JsonObject question : list(m.getAsJsonArray("questions"))) {
                for (JsonObject opt : i(question, "questionID") == i(r, "questionID") ? list(question.getAsJsonArray("options")) : List.<JsonObject>of()) {
                    if (b(opt, "isPaymentItem") && List.of(str(r, "replyValue").split("--;;--")).contains(str(opt, "optionValue"))) {
                        items.add(obj("itemName", str(opt, "optionText"), "amount", opt.get("amount").getAsDouble()));
                        total += opt.get("amount").getAsDouble();
                    }
                }
            }
        }
        int id = s.nextId("payments", "paymentID");
        s.table("payments").add(obj("paymentID", id, "statusID", statusID, "messageID", i(m, "messageID"), "userID", i(user, "userID"),
                "items", items, "amount", total, "status", "unpaid"));
        return id;
    }
}
