// Stand-in for the school's server: the module web pages the app's web views load (plain HTML from the data, checked
// against access_token), files, the app update download and the crash-report receivers.
package schoolserver;

import com.google.gson.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.zip.*;
import javax.imageio.*;
import schoolserver.SchoolServer.Fail;
import schoolserver.SchoolServer.Reply;
import schoolserver.SchoolServer.Req;
import static schoolserver.ApiCalls.list;
import static schoolserver.SchoolServer.*;

class WebPages {
    static final String[] FLAGS = {"Normal", "Late", "Absent"};
    /** The dsbridge stand-in's protocol (api-libs.md): _dsbridge.call(method, argJson, callbackName). */
    static final String SCRIPT = "<script>function callBridge(el, cb) { var n = ''; if (cb) { n = 'dscb' + (window.dscbs = (window.dscbs || 0) + 1); window[n] = cb; }"
            + " window._dsbridge.call(el.getAttribute('data-bridge-method'), el.getAttribute('data-bridge-arg'), n); return false; }</script>";
    private final SchoolServer s;

    WebPages(SchoolServer s) { this.s = s; }

    void register() {
        s.route("/selectCustomer/index", "token", q -> {
            StringBuilder b = new StringBuilder();
            for (JsonObject c : list(s.table("customers"))) b.append(bridgeLink("selectCustomer", s.api.publicCustomer(c), str(c, "nameEng")));
            return page("Select your school", b.toString());
        });
        s.route("/leave/index", "token", q -> listPage(q, "userID", "Leave applications", "leaveApplications", "userID", "fromDate", "toDate", "reason", "status"));
        s.route("/homework/index", "token", this::homework);
        s.route("/booking/myBookings", "token", q -> bookings(q, false));
        s.route("/booking/manage", "token", q -> bookings(q, true));
        s.route("/courseActivity/mainMenu", "token", this::courseTable);
        s.route("/course/studentTimetable", "token", this::courseTable);
        s.route("/course/report", "token", q -> {
            List<String[]> r = rows("Date", "Class", "Attendance");
            for (JsonObject a : s.where("courseAttendances", "studentID", i(pageUser(q, "userID"), "userID"))) {
                r.add(new String[]{str(a, "calendarDate"), schedule(s.find("courseScheduleMaps", "scheduleMapID", i(a, "scheduleMapID")))[2], FLAGS[i(a, "attendanceFlag")]});
            }
            return page("Attendance report", table(r));
        });
        s.route("/course/teacherReport", "token", q -> groupReport(q, "teacherIDs"));
        s.route("/course/mentor", "token", q -> groupReport(q, "mentorIDs"));
        s.route("/emergency/view", "token", q -> {
            JsonObject rec = s.find("emergencies", "recordID", q.integer("recordID", 0));
            if (rec == null || q.tokenUser() == null) throw new Fail(404, "No such emergency");
            return page(str(rec, "title"), "<p>" + esc(str(rec, "content")) + "<p class=\"acks\">Acknowledged by " + s.where("emergencyAcks", "recordID", i(rec, "recordID")).size());
        });
        s.route("/schedule/index", "token", q -> listPage(q, "userID", "Substitutions", "substitutions", "teacherID", "date", "period", "className", "subject", "acknowledged"));
        s.route("/schedule/viewSubstitution/", "token", q -> {
            JsonObject sub = substitution(q);
            return page("Substitution", table(rows("Date", "Period", "Class", "Subject", "Instead of", "Remarks"), new String[]{str(sub, "date"), str(sub, "period"),
                    str(sub, "className"), str(sub, "subject"), name(str(sub, "absentTeacherID")), str(sub, "remarks")})
                    + "<script>function substituteAck() { var x = new XMLHttpRequest(); x.open('POST', '/schedule/substituteAck/" + q.tail
                    + "?access_token=" + esc(q.str("access_token")) + "'); x.send(); }</script>");
        });
        s.route("/schedule/substituteAck/", "token", q -> {
            substitution(q).addProperty("acknowledged", true);
            return Reply.ok();
        });
        s.route("/contactRecord/index", "token", q -> {
            JsonObject u = pageUser(q, "userID");
            List<String[]> r = rows("Date", "Student", "Contact", "Record");
            for (JsonObject c : list(s.table("contactRecords"))) {
                if (i(c, "staffID") == i(u, "userID") || s.api.isRelated(u, i(c, "studentID"))) {
                    r.add(new String[]{str(c, "date"), name(str(c, "studentID")), str(c, "contactPerson"), str(c, "content")});
                }
            }
            return page("Contact records", table(r));
        });
        s.route("/teacherLeave/index", "token", q -> {
            JsonObject u = pageUser(q, "userID");
            List<String[]> r = rows("Teacher", "From", "To", "Reason", "Status");
            for (JsonObject l : list(s.table("teacherLeaves"))) {
                if (i(l, "teacherID") == i(u, "userID") || csvHas(l, "approverIDs", i(u, "userID"))) {
                    r.add(new String[]{name(str(l, "teacherID")), str(l, "fromDate"), str(l, "toDate"), str(l, "reason"), str(l, "status")});
                }
            }
            return page("Teacher leave", table(r));
        });
        s.route("/teacherLeave/react", "token", this::teacherLeaveReact);
        s.route("/message/result", "token", this::messageResult);
        s.route("/message/nonReply", "token", q -> {
            List<String[]> r = rows("Recipient", "Class");
            for (JsonObject st : s.where("messageStatuses", "messageID", i(viewedMessage(q), "messageID"))) {
                if (!b(st, "hasUserReplies") && !b(st, "hasSimpleReplied")) r.add(new String[]{name(str(st, "userID")), str(s.find("users", "userID", str(st, "userID")), "className")});
            }
            return page("Not replied", table(r));
        });
        s.route("/message/payment", "token", this::payment);
        s.route("/portfolio/reportOrder", "token", q -> {
            JsonObject u = pageUser(q, "loginUserID");
            if (!b(u, "canManagePortfolio")) throw new Fail(403, "Not allowed");
            List<String[]> r = rows("Order", "Section");
            for (JsonObject sec : s.where("portfolioSections", "customerID", i(u, "customerID"))) r.add(new String[]{str(sec, "sortOrder"), str(sec, "sectionName")});
            return page("Report order", table(r));
        });
        s.route("/portfolio/selfAccount", "token", q -> {
            pageUser(q, "loginUserID");
            JsonObject a = s.find("portfolioSelfAccounts", "userID", i(pageUser(q, "viewUserID"), "userID"));
            return page("Self account", "<p>" + esc(a == null ? "No self account yet." : str(a, "chi".equals(q.str("lang", "")) ? "textChi" : "textEng")));
        });
        s.route("/portfolio/classRecords", "token", q -> {
            JsonObject t = pageUser(q, "userID");
            if (!b(t, "canManagePortfolio")) throw new Fail(403, "Not allowed");
            List<String[]> r = rows("Student", "Class no.", "Activities");
            for (JsonObject st : s.where("users", "className", str(t, "className"))) {
                if ("student".equals(str(st, "userType"))) r.add(new String[]{str(st, "nameEng"), str(st, "classNo"), "" + s.where("portfolioActivities", "userID", i(st, "userID")).size()});
            }
            return page("Class " + str(t, "className"), table(r));
        });
        s.route("/calendar/index", "none", q -> {
            JsonObject u = s.find("users", "userID", q.integer("userID", 0));
            List<String[]> r = rows("Date", "Event");
            for (JsonObject e : s.where("calendars", "customerID", u != null ? i(u, "customerID") : i(s.contextCustomer(q), "customerID"))) {
                r.add(new String[]{str(e, "calendarDate"), str(e, "calendarEvent")});
            }
            return page("School calendar", table(r));
        });
        s.route("/files/", "none", this::file);
        s.route("/app/latest.apk", "none", this::apk);
        s.route("/acra/report", "none", this::acra);
        s.route("/acra/report/", "none", this::acra);
        s.route("/slack/webhook", "none", q -> {
            s.table("slackMessages").add(obj("received", now(), "payload", JsonParser.parseString(q.bodyText())));
            return new Reply(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        });
    }

    // ---------------------------------------------------------------- HTML helpers

    static String esc(String t) { return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"); }

    static Reply page(String title, String body) {
        return Reply.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>" + SCRIPT
                + "</head><body><h1>" + esc(title) + "</h1>\n" + body + "\n</body></html>");
    }

    /** A link that calls the app's bridge method with a JSON argument (see requests.md "from V"). */
    static String bridgeLink(String method, JsonElement arg, String label) {
        return "<p><a href=\"#\" class=\"bridge\" data-bridge-method=\"" + method + "\" data-bridge-arg=\"" + esc(arg.toString())
                + "\" onclick=\"return callBridge(this" + ("makePaymentAlipay".equals(method) ? ", paid" : "") + ")\">" + esc(label) + "</a></p>\n";
    }

    static List<String[]> rows(String... header) { return new ArrayList<>(List.<String[]>of(header)); }

    /** A table whose first row is the header. */
    static String table(List<String[]> rows, String[]... more) {
        rows.addAll(List.of(more));
        if (rows.size() == 1) return "<p class=\"empty\">None.</p>";
        StringBuilder b = new StringBuilder("<table>");
        for (int r = 0; r < rows.size(); r++) {
            b.append("<tr>");
            for (String c : rows.get(r)) b.append(r == 0 ? "<th>" : "<td>").append(esc(c));
            b.append("\n");
        }
        return b.append("</table>").toString();
    }

    /** The user a page is about: the token's user or one related to it; else 403. */
    JsonObject pageUser(Req q, String param) {
        JsonObject viewer = q.tokenUser(), u = s.find("users", "userID", q.integer(param, q.tokenUserID));
        if (viewer == null || u == null || !(s.api.isRelated(viewer, i(u, "userID")) || s.api.isRelated(u, i(viewer, "userID")))) {
            throw new Fail(403, "This page is not for this user");
        }
        return u;
    }

    String name(String userID) { return str(s.find("users", "userID", userID), "nameEng"); }

    /** The user and the users related to them (a parent's children). */
    List<JsonObject> withRelated(JsonObject u) {
        List<JsonObject> l = new ArrayList<>(List.of(u));
        for (JsonElement id : u.getAsJsonArray("relatedUserIDs")) l.add(s.find("users", "userID", id.getAsInt()));
        return l;
    }

    /** The rows of a table whose userField is the page's user or a user related to them, in the named columns. */
    Reply listPage(Req q, String param, String title, String table, String userField, String... columns) {
        List<String[]> r = rows(columns);
        for (JsonObject u : withRelated(pageUser(q, param))) {
            for (JsonObject o : s.where(table, userField, i(u, "userID"))) {
                String[] row = new String[columns.length];
                for (int k = 0; k < columns.length; k++) row[k] = str(o, columns[k]);
                r.add(row);
            }
        }
        return page(title, table(r));
    }

    // ---------------------------------------------------------------- module pages

    /** A student sees the class's homework, a parent the children's classes'; a homework manager sees the school's. */
    Reply homework(Req q) {
        JsonObject u = pageUser(q, "userID");
        Set<String> classes = new HashSet<>();
        for (JsonObject pu : withRelated(u)) classes.add(str(pu, "className"));
        List<String[]> r = rows("Class", "Subject", "Homework", "Due");
        for (JsonObject h : s.where("homework", "customerID", i(u, "customerID"))) {
            if (b(u, "canManageHomework") || classes.contains(str(h, "className"))) r.add(new String[]{str(h, "className"), str(h, "subject"), str(h, "title"), str(h, "dueDate")});
        }
        return page("Homework", table(r));
    }

    /** My bookings or, for staff, the school's bookings. */
    Reply bookings(Req q, boolean manage) {
        JsonObject u = pageUser(q, "userID");
        if (manage && !"teacher".equals(str(u, "userType"))) throw new Fail(403, "Only staff manage bookings");
        List<String[]> r = rows("Date", "Time", "Resource", "Purpose", "Booked by", "Status");
        for (JsonObject bk : s.where("bookings", manage ? "customerID" : "userID", i(u, manage ? "customerID" : "userID"))) {
            r.add(new String[]{str(bk, "calendarDate"), str(bk, "startTime").substring(0, 5) + "-" + str(bk, "endTime").substring(0, 5),
                    str(s.find("bookingResources", "resourceID", str(bk, "resourceID")), "resourceName"), str(bk, "bookingPurpose"), name(str(bk, "userID")), str(bk, "status")});
        }
        return page(manage ? "Manage bookings" : "My bookings", table(r));
    }

    /** Day, period, class and room of a course schedule map. */
    String[] schedule(JsonObject map) {
        JsonObject sc = s.find("courseSchedules", "courseScheduleID", i(map, "courseScheduleID"));
        return new String[]{DayOfWeek.of(i(sc, "dayID")).getDisplayName(TextStyle.FULL, Locale.ENGLISH), str(s.find("bookingPeriods", "periodID", i(sc, "periodID")), "periodName"),
                str(s.find("courseGroups", "courseGroupID", i(map, "courseGroupID")), "courseGroupName"), str(s.find("courseRooms", "roomID", i(map, "roomID")), "roomName")};
    }

    /** The course classes the user teaches or attends, by day and period. */
    Reply courseTable(Req q) {
        JsonObject u = pageUser(q, "userID");
        TreeMap<Integer, String[]> sorted = new TreeMap<>();
        for (JsonObject g : list(s.table("courseGroups"))) {
            if (!csvHas(g, "teacherIDs", i(u, "userID")) && !csvHas(g, "studentIDs", i(u, "userID"))) continue;
            for (JsonObject m : s.where("courseScheduleMaps", "courseGroupID", i(g, "courseGroupID"))) {
                JsonObject sc = s.find("courseSchedules", "courseScheduleID", i(m, "courseScheduleID"));
                sorted.put(i(sc, "dayID") * 10000 + i(sc, "periodID") * 100 + i(m, "scheduleMapID"), schedule(m));
            }
        }
        List<String[]> r = rows("Day", "Period", "Class", "Room");
        r.addAll(sorted.values());
        return page("Course activities of " + str(u, "nameEng"), table(r));
    }

    /** The attendance taken in the groups the user teaches (teacherIDs) or mentors (mentorIDs). */
    Reply groupReport(Req q, String role) {
        JsonObject u = pageUser(q, "userID");
        List<String[]> r = rows("Group", "Date", "Student", "Attendance");
        for (JsonObject g : list(s.table("courseGroups"))) {
            for (JsonObject m : csvHas(g, role, i(u, "userID")) ? s.where("courseScheduleMaps", "courseGroupID", i(g, "courseGroupID")) : List.<JsonObject>of()) {
                for (JsonObject a : s.where("courseAttendances", "scheduleMapID", i(m, "scheduleMapID"))) {
                    r.add(new String[]{str(g, "courseGroupName"), str(a, "calendarDate"), name(str(a, "studentID")), FLAGS[i(a, "attendanceFlag")]});
                }
            }
        }
        return page("Attendance by group", table(r));
    }

    /** The token's user's substitution named by the path tail; else 404. */
    JsonObject substitution(Req q) {
        JsonObject sub = s.find("substitutions", "substituteScheduleID", q.tail);
        if (sub == null || q.tokenUser() == null || i(sub, "teacherID") != q.tokenUserID) throw new Fail(404, "No such substitution");
        return sub;
    }

    /** The leave an approver reacts to. */
    Reply teacherLeaveReact(Req q) {
        JsonObject l = s.find("teacherLeaves", "leaveID", q.integer("leaveID", 0));
        if (l == null || !csvHas(l, "approverIDs", q.tokenUserID)) throw new Fail(404, "No such leave to react to");
        return page("Leave of " + name(str(l, "teacherID")), table(rows("From", "To", "Reason", "Status"), new String[]{str(l, "fromDate"), str(l, "toDate"), str(l, "reason"), str(l, "status")}));
    }

    // ---------------------------------------------------------------- message pages

    /** The message of a results page: the page's user must view the status of its type. */
    JsonObject viewedMessage(Req q) {
        JsonObject u = pageUser(q, "userID"), m = s.find("messages", "messageID", q.integer("messageID", 0));
        if (m == null || !csvHas(u, "viewStatusMessageTypes", i(m, "messageTypeID")) || i(m, "customerID") != i(u, "customerID")) throw new Fail(403, "Not allowed");
        return m;
    }

    Reply messageResult(Req q) {
        JsonObject m = viewedMessage(q);
        List<JsonObject> statuses = s.where("messageStatuses", "messageID", i(m, "messageID"));
        StringBuilder b = new StringBuilder("<p class=\"summary\">Replied " + statuses.stream().filter(st -> b(st, "hasUserReplies") || b(st, "hasSimpleReplied")).count() + " of " + statuses.size());
        for (JsonObject question : list(m.getAsJsonArray("questions"))) {
            TreeMap<String, Integer> counts = new TreeMap<>();
            List<String[]> answers = rows("Recipient", "Answer");
            for (JsonObject st : statuses) {
                for (JsonObject r : s.where("messageReplies", "statusID", i(st, "statusID"))) {
                    if (i(r, "questionID") != i(question, "questionID")) continue;
                    for (String v : str(r, "replyValue").split("--;;--")) counts.merge(v, 1, Integer::sum);
                    answers.add(new String[]{name(str(st, "userID")), str(r, "replyValue").replace("--;;--", ", ")});
                }
            }
            List<String[]> c = rows("Answer", "Count");
            counts.forEach((k, v) -> c.add(new String[]{k, "" + v}));
            b.append("<h2>").append(esc(str(question, "questionTitle"))).append("</h2>").append(table(c)).append(table(answers));
        }
        return page("Results: " + str(m, "messageTitle"), b.toString());
    }

    /** The unpaid items of a status and a Pay link calling the app's makePaymentAlipay; paid(result) shows the SDK's answer. */
    Reply payment(Req q) {
        JsonObject u = pageUser(q, "userID"), st = s.find("messageStatuses", "statusID", q.integer("statusID", 0)), p = null;
        if (st == null || i(st, "messageID") != q.integer("messageID", 0) || !s.api.isRelated(u, i(st, "userID"))) throw new Fail(403, "Not allowed");
        for (JsonObject o : s.where("payments", "statusID", i(st, "statusID"))) if ("unpaid".equals(str(o, "status"))) p = o;
        if (p == null) return page("Payment", "<p class=\"status\">Nothing to pay.");
        List<String[]> r = rows("Item", "Amount");
        for (JsonObject e : list(p.getAsJsonArray("items"))) r.add(new String[]{str(e, "itemName"), String.format("%.2f", e.get("amount").getAsDouble())});
        String spec = "out_trade_no=P" + i(p, "paymentID") + "&total_amount=" + String.format("%.2f", p.get("amount").getAsDouble());
        JsonObject arg = obj("orderSpec", spec, "signedString", SchoolServer.sha256(spec + str(s.data().getAsJsonObject("auth"), "paymentSecret")));
        return page("Payment", table(r) + bridgeLink("makePaymentAlipay", arg, "Pay with Alipay") + "<p id=\"status\" class=\"status\">Unpaid</p>\n"
                + "<script>function paid(result) { document.getElementById('status').textContent = JSON.parse(result).resultStatus == '9000' ? 'Paid' : 'Unpaid'; }</script>");
    }

    // ---------------------------------------------------------------- files, update, crash reports

    /** Files listed in the data: images drawn in their colour, other files from their text. */
    Reply file(Req q) throws Exception {
        JsonObject f = s.find("files", "path", q.path.substring(1));
        if (f == null) throw new Fail(404, "No such file");
        if (!f.has("color")) return Reply.bytes(str(f, "type"), str(f, "text").getBytes(StandardCharsets.UTF_8));
        BufferedImage img = new BufferedImage(i(f, "width"), i(f, "height"), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(str(f, "color")));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Reply.bytes("image/png", out.toByteArray());
    }

    /** The update package: a zip of the "appUpdate" entries of the data. */
    Reply apk(Req q) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, JsonElement> e : s.data().getAsJsonObject("appUpdate").getAsJsonObject("entries").entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return Reply.bytes("application/vnd.android.package-archive", out.toByteArray());
    }

    /** ACRA's JSON report (PUT <url>/<reportId>, or POST), with its basic auth checked; stored in "acraReports". */
    Reply acra(Req q) {
        JsonObject a = s.data().getAsJsonObject("auth");
        if (!("Basic " + Base64.getEncoder().encodeToString((str(a, "acraLogin") + ":" + str(a, "acraPassword")).getBytes(StandardCharsets.UTF_8))).equals(q.header("Authorization"))) {
            throw new Fail(401, "Wrong crash report login");
        }
        JsonElement report;
        try {
            report = JsonParser.parseString(q.bodyText());
        } catch (RuntimeException e) {
            report = new JsonPrimitive(q.bodyText());
        }
        s.table("acraReports").add(obj("reportID", q.tail, "method", q.method, "received", now(), "report", report));
        return Reply.json(201, obj("ok", true, "id", q.tail));
    }
}
