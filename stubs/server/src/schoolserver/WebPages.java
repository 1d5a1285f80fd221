// Stand-in for the school's server: the module web pages the app's web views load (plain HTML built from the
// server's data, each checked against its access_token), their form posts, the files, the app update download
// and the crash-report receivers.
package schoolserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import schoolserver.SchoolServer.Fail;
import schoolserver.SchoolServer.Reply;
import schoolserver.SchoolServer.Req;

import static schoolserver.SchoolServer.csvHas;
import static schoolserver.SchoolServer.now;
import static schoolserver.SchoolServer.str;

class WebPages {
    static final String[] FLAGS = {"Normal", "Late", "Absent"};
    private final SchoolServer s;
    private final ApiCalls api;

    WebPages(SchoolServer s) {
        this.s = s;
        this.api = new ApiCalls(s);
    }

    void register() {
        s.route("/selectCustomer/index", "token", this::selectCustomer);
        s.route("/leave/index", "token", this::leaveIndex);
        s.route("/leave/apply", "token", this::leaveApply);
        s.route("/homework/index", "token", this::homework);
        s.route("/booking/myBookings", "token", q -> bookings(q, false));
        s.route("/booking/manage", "token", q -> bookings(q, true));
        s.route("/booking/update", "token", this::bookingUpdate);
        s.route("/courseActivity/mainMenu", "token", q -> courseTable(q, "Course activities", "userID"));
        s.route("/course/studentTimetable", "token", q -> courseTable(q, "Timetable", "userID"));
        s.route("/course/report", "token", this::courseReport);
        s.route("/course/teacherReport", "token", this::teacherReport);
        s.route("/course/mentor", "token", this::mentor);
        s.route("/emergency/view", "token", this::emergency);
        s.route("/schedule/index", "token", this::scheduleIndex);
        s.route("/schedule/viewSubstitution/", "token", this::substitution);
        s.route("/schedule/substituteAck/", "token", this::substituteAck);
        s.route("/contactRecord/index", "token", this::contactRecords);
        s.route("/teacherLeave/index", "token", this::teacherLeaves);
        s.route("/teacherLeave/react", "token", this::teacherLeaveReact);
        s.route("/message/result", "token", this::messageResult);
        s.route("/message/nonReply", "token", this::nonReply);
        s.route("/message/payment", "token", this::payment);
        s.route("/message/paymentResult", "token", this::paymentResult);
        s.route("/portfolio/reportOrder", "token", this::reportOrder);
        s.route("/portfolio/selfAccount", "token", this::selfAccount);
        s.route("/portfolio/classRecords", "token", this::classRecords);
        s.route("/calendar/index", "none", this::calendar);
        s.route("/files/", "none", this::file);
        s.route("/app/latest.apk", "none", this::apk);
        s.route("/acra/report", "none", this::acra);
        s.route("/acra/report/", "none", this::acra);
        s.route("/slack/webhook", "none", this::slack);
    }

    // ---------------------------------------------------------------- HTML

    static String esc(String t) {
        return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** The page's bridge calls use the dsbridge wire protocol (see requests.md "from V"). */
    static final String SCRIPT = "<script>\n"
            + "var dsBridge = window.dsBridge || {call: function (m, a, cb) {\n"
            + "  var arg = {data: a === undefined ? null : a};\n"
            + "  if (typeof cb == 'function') { window.dscbs = (window.dscbs || 0) + 1; var n = 'dscb' + window.dscbs; window[n] = cb; arg._dscbstub = n; }\n"
            + "  var ret = window._dsbridge ? _dsbridge.call(m, JSON.stringify(arg)) : prompt('_dsbridge=' + m, JSON.stringify(arg));\n"
            + "  try { return JSON.parse(ret || '{}').data; } catch (e) { return ret; } }};\n"
            + "function callBridge(el, cb) { dsBridge.call(el.getAttribute('data-bridge-method'), JSON.parse(el.getAttribute('data-bridge-arg')), cb); return false; }\n"
            + "</script>\n";

    static Reply page(String title, String body) {
        return Reply.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px}table{border-collapse:collapse;width:100%}"
                + "td,th{border-bottom:1px solid #ccc;padding:6px;text-align:left}.button{display:block;padding:12px;margin:8px 0;"
                + "background:#1E88E5;color:#fff;text-decoration:none;border-radius:4px}</style>" + SCRIPT + "</head><body><h1>"
                + esc(title) + "</h1>\n" + body + "\n</body></html>");
    }

    /** A table: the first row is the header. */
    static String table(List<String[]> rows, String empty) {
        if (rows.size() <= 1) return "<p class=\"empty\">" + esc(empty) + "</p>";
        StringBuilder b = new StringBuilder("<table>");
        for (int i = 0; i < rows.size(); i++) {
            b.append("<tr>");
            for (String c : rows.get(i)) b.append(i == 0 ? "<th>" : "<td>").append(c.startsWith("<form") ? c : esc(c)).append(i == 0 ? "</th>" : "</td>");
            b.append("</tr>\n");
        }
        return b.append("</table>").toString();
    }

    static List<String[]> rows(String... header) {
        List<String[]> l = new java.util.ArrayList<>();
        l.add(header);
        return l;
    }

    /** A one-button form posting to a path of this server with the page's token. */
    static String form(Req q, String action, String label, String... fields) {
        StringBuilder b = new StringBuilder("<form method=\"post\" action=\"" + action + "?access_token=" + esc(q.str("access_token", "")) + "\">");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            b.append("<input type=\"hidden\" name=\"").append(esc(fields[i])).append("\" value=\"").append(esc(fields[i + 1])).append("\">");
        }
        return b.append("<button type=\"submit\">").append(esc(label)).append("</button></form>").toString();
    }

    /** After a form post: back to the page the form came from. */
    static Reply back(Req q, String path) {
        return page("Saved", "<p>Saved.</p><p><a href=\"" + esc(path) + "\">Back</a></p>");
    }

    /** The user a page is about: the token's user or one related to it, else 403. */
    JsonObject pageUser(Req q, String param) {
        JsonObject viewer = q.tokenUser();
        JsonObject u = s.find("users", "userID", q.integer(param, viewer == null ? 0 : viewer.get("userID").getAsInt()));
        if (viewer == null || u == null || !(api.isRelated(viewer, u.get("userID").getAsInt())
                || api.isRelated(u, viewer.get("userID").getAsInt()))) {
            throw new Fail(403, "This page is not for this user");
        }
        return u;
    }

    String name(int userID) {
        JsonObject u = s.find("users", "userID", userID);
        return u == null ? "" : str(u, "nameEng");
    }

    // ---------------------------------------------------------------- sign-in and general modules

    Reply selectCustomer(Req q) {
        StringBuilder b = new StringBuilder("<p>Choose your school.</p>\n");
        for (JsonElement e : s.table("customers")) {
            JsonObject c = api.publicCustomer(e.getAsJsonObject());
            b.append("<a href=\"#\" class=\"button customer\" data-bridge-method=\"selectCustomer\" data-bridge-arg=\"").append(esc(c.toString()))
                    .append("\" onclick=\"return callBridge(this)\">").append(esc(str(c, "nameEng"))).append(" ").append(esc(str(c, "nameChi"))).append("</a>\n");
        }
        return page("Select your school", b.toString());
    }

    Reply leaveIndex(Req q) {
        JsonObject u = pageUser(q, "userID");
        List<String[]> r = rows("From", "To", "Reason", "Status");
        for (JsonObject l : s.where("leaveApplications", "userID", u.get("userID").getAsInt())) {
            r.add(new String[]{str(l, "fromDate"), str(l, "toDate"), str(l, "reason"), str(l, "status")});
        }
        String apply = "<h2>Apply for leave</h2><form method=\"post\" action=\"/leave/apply?access_token=" + esc(q.str("access_token", "")) + "\">"
                + "<input type=\"hidden\" name=\"userID\" value=\"" + u.get("userID").getAsInt() + "\">"
                + "From <input name=\"fromDate\" type=\"date\"> To <input name=\"toDate\" type=\"date\"> Reason <input name=\"reason\">"
                + "<button type=\"submit\">Apply</button></form>";
        return page("Leave applications of " + str(u, "nameEng"), table(r, "No leave applications.") + apply);
    }

    Reply leaveApply(Req q) {
        JsonObject u = pageUser(q, "userID");
        JsonObject l = new JsonObject();
        l.addProperty("leaveApplicationID", s.nextId("leaveApplications", "leaveApplicationID"));
        l.addProperty("customerID", u.get("customerID").getAsInt());
        l.addProperty("userID", u.get("userID").getAsInt());
        l.addProperty("fromDate", q.str("fromDate"));
        l.addProperty("toDate", q.str("toDate", q.str("fromDate")));
        l.addProperty("reason", q.str("reason", ""));
        l.addProperty("status", "pending");
        l.addProperty("appliedBy", q.tokenUserID);
        s.table("leaveApplications").add(l);
        return back(q, "/leave/index?access_token=" + q.str("access_token", "") + "&userID=" + u.get("userID").getAsInt());
    }

    /** A student sees the homework of the class; a homework manager sees the school's. */
    Reply homework(Req q) {
        JsonObject u = pageUser(q, "userID");
        List<String[]> r = rows("Class", "Subject", "Homework", "Due");
        for (JsonObject h : s.where("homework", "customerID", u.get("customerID").getAsInt())) {
            if (u.get("canManageHomework").getAsBoolean() || str(h, "className").equals(str(u, "className"))) {
                r.add(new String[]{str(h, "className"), str(h, "subject"), str(h, "title"), str(h, "dueDate")});
            }
        }
        return page("Homework of " + str(u, "nameEng"), table(r, "No homework."));
    }

    Reply bookings(Req q, boolean manage) {
        JsonObject u = pageUser(q, "userID");
        if (manage && !"teacher".equals(str(u, "userType"))) throw new Fail(403, "Only staff manage bookings");
        List<String[]> r = rows("Date", "Time", "Resource", "Purpose", "Booked by", "Status", "");
        List<JsonObject> list = manage ? s.where("bookings", "customerID", u.get("customerID").getAsInt())
                : s.where("bookings", "userID", u.get("userID").getAsInt());
        for (JsonObject b : list) {
            JsonObject res = s.find("bookingResources", "resourceID", b.get("resourceID").getAsInt());
            String id = b.get("bookingID").getAsString();
            String action = !"pending".equals(str(b, "status")) ? "" : manage
                    ? form(q, "/booking/update", "Approve", "bookingID", id, "status", "approved", "userID", str(u, "userID"))
                    + form(q, "/booking/update", "Reject", "bookingID", id, "status", "rejected", "userID", str(u, "userID"))
                    : form(q, "/booking/update", "Cancel", "bookingID", id, "status", "cancelled", "userID", str(u, "userID"));
            r.add(new String[]{str(b, "calendarDate"), str(b, "startTime").substring(0, 5) + "-" + str(b, "endTime").substring(0, 5),
                    str(res, "resourceName"), str(b, "bookingPurpose"), name(b.get("userID").getAsInt()), str(b, "status"), action});
        }
        return page(manage ? "Manage bookings" : "My bookings", table(r, "No bookings."));
    }

    /** Staff approve or reject any booking of the school; a user cancels an own pending booking. */
    Reply bookingUpdate(Req q) {
        JsonObject u = pageUser(q, "userID");
        JsonObject b = s.find("bookings", "bookingID", q.integer("bookingID"));
        String status = q.str("status");
        boolean staff = "teacher".equals(str(u, "userType")) && b != null && b.get("customerID").getAsInt() == u.get("customerID").getAsInt();
        boolean own = b != null && b.get("userID").getAsInt() == u.get("userID").getAsInt() && "cancelled".equals(status);
        if (b == null || !"pending".equals(str(b, "status")) || !(staff || own)) throw new Fail(403, "Not allowed");
        b.addProperty("status", status);
        b.addProperty("updatedBy", u.get("userID").getAsInt());
        return back(q, (staff && !own ? "/booking/manage" : "/booking/myBookings") + "?access_token=" + q.str("access_token", "") + "&userID=" + str(u, "userID"));
    }

    String[] schedule(JsonObject map) {
        JsonObject g = s.find("courseGroups", "courseGroupID", map.get("courseGroupID").getAsInt());
        JsonObject sc = s.find("courseSchedules", "courseScheduleID", map.get("courseScheduleID").getAsInt());
        JsonObject p = s.find("coursePeriods", "periodID", sc.get("periodID").getAsInt());
        JsonObject room = s.find("courseRooms", "roomID", map.get("roomID").getAsInt());
        String day = java.time.DayOfWeek.of(sc.get("dayID").getAsInt()).getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH);
        return new String[]{day, str(p, "periodName"), str(g, "courseGroupName"), str(room, "roomName")};
    }

    /** The course classes the user teaches or attends, by day and period. */
    Reply courseTable(Req q, String title, String param) {
        JsonObject u = pageUser(q, param);
        List<String[]> r = rows("Day", "Period", "Class", "Room");
        TreeMap<String, String[]> sorted = new TreeMap<>();
        for (JsonElement e : s.table("courseGroups")) {
            JsonObject g = e.getAsJsonObject();
            if (!csvHas(g, "teacherIDs", str(u, "userID")) && !csvHas(g, "studentIDs", str(u, "userID"))) continue;
            for (JsonObject m : s.where("courseScheduleMaps", "courseGroupID", g.get("courseGroupID").getAsInt())) {
                JsonObject sc = s.find("courseSchedules", "courseScheduleID", m.get("courseScheduleID").getAsInt());
                sorted.put(sc.get("dayID").getAsInt() + "-" + sc.get("periodID").getAsInt() + "-" + m.get("scheduleMapID").getAsInt(), schedule(m));
            }
        }
        r.addAll(sorted.values());
        return page(title + " of " + str(u, "nameEng"), table(r, "No classes."));
    }

    Reply courseReport(Req q) {
        JsonObject u = pageUser(q, "userID");
        List<String[]> r = rows("Date", "Class", "Attendance");
        for (JsonObject a : s.where("courseAttendances", "studentID", u.get("userID").getAsInt())) {
            JsonObject m = s.find("courseScheduleMaps", "scheduleMapID", a.get("scheduleMapID").getAsInt());
            r.add(new String[]{str(a, "calendarDate"), schedule(m)[2], FLAGS[a.get("attendanceFlag").getAsInt()]});
        }
        return page("Attendance report of " + str(u, "nameEng"), table(r, "No attendance taken yet."));
    }

    Reply teacherReport(Req q) {
        JsonObject u = pageUser(q, "userID");
        List<String[]> r = rows("Class", "Date", "Normal", "Late", "Absent");
        for (JsonElement e : s.table("courseGroups")) {
            JsonObject g = e.getAsJsonObject();
            if (!csvHas(g, "teacherIDs", str(u, "userID"))) continue;
            TreeMap<String, int[]> byDate = new TreeMap<>();
            for (JsonObject m : s.where("courseScheduleMaps", "courseGroupID", g.get("courseGroupID").getAsInt())) {
                for (JsonObject a : s.where("courseAttendances", "scheduleMapID", m.get("scheduleMapID").getAsInt())) {
                    byDate.computeIfAbsent(str(a, "calendarDate"), k -> new int[3])[a.get("attendanceFlag").getAsInt()]++;
                }
            }
            for (Map.Entry<String, int[]> d : byDate.entrySet()) {
                r.add(new String[]{str(g, "courseGroupName"), d.getKey(), "" + d.getValue()[0], "" + d.getValue()[1], "" + d.getValue()[2]});
            }
        }
        return page("Attendance by class", table(r, "No attendance taken yet."));
    }

    Reply mentor(Req q) {
        JsonObject u = pageUser(q, "userID");
        StringBuilder b = new StringBuilder();
        for (JsonElement e : s.table("courseGroups")) {
            JsonObject g = e.getAsJsonObject();
            if (!csvHas(g, "mentorIDs", str(u, "userID"))) continue;
            List<String[]> r = rows("Student", "Class no.");
            for (String sid : str(g, "studentIDs").split(",")) {
                JsonObject st = s.find("users", "userID", sid.trim());
                r.add(new String[]{str(st, "nameEng"), str(st, "classNo")});
            }
            b.append("<h2>").append(esc(str(g, "courseGroupName"))).append("</h2>").append(table(r, "No students."));
        }
        return page("Mentor groups", b.length() == 0 ? "<p class=\"empty\">No mentor groups.</p>" : b.toString());
    }

    Reply emergency(Req q) {
        JsonObject rec = s.find("emergencies", "recordID", q.integer("recordID", 0));
        if (rec == null || q.tokenUser() == null) throw new Fail(404, "No such emergency");
        int acks = s.where("emergencyAcks", "recordID", rec.get("recordID").getAsInt()).size();
        return page(str(rec, "title"), "<p>" + esc(str(rec, "content")) + "</p><p>Sent " + esc(str(rec, "sendDate"))
                + "</p><p class=\"acks\">Acknowledged by " + acks + "</p>");
    }

    Reply scheduleIndex(Req q) {
        JsonObject u = pageUser(q, "userID");
        List<String[]> r = rows("Date", "Period", "Class", "Subject", "Instead of", "Seen");
        for (JsonObject sub : s.where("substitutions", "teacherID", u.get("userID").getAsInt())) {
            r.add(new String[]{str(sub, "date"), str(sub, "period"), str(sub, "className"), str(sub, "subject"),
                    name(sub.get("absentTeacherID").getAsInt()), sub.get("acknowledged").getAsBoolean() ? "yes" : "no"});
        }
        return page("Substitutions of " + str(u, "nameEng"), table(r, "No substitutions."));
    }

    JsonObject substitutionOf(Req q) {
        JsonObject sub = s.find("substitutions", "substituteScheduleID", q.tail);
        JsonObject viewer = q.tokenUser();
        if (sub == null || viewer == null || sub.get("teacherID").getAsInt() != viewer.get("userID").getAsInt()) {
            throw new Fail(404, "No such substitution");
        }
        return sub;
    }

    /** Native code calls substituteAck() when the teacher confirms the dialog. */
    Reply substitution(Req q) {
        JsonObject sub = substitutionOf(q);
        String ack = "/schedule/substituteAck/" + q.tail + "?access_token=" + q.str("access_token", "");
        return page("Substitution", "<table><tr><th>Date</th><td>" + esc(str(sub, "date")) + "</td></tr><tr><th>Period</th><td>"
                + esc(str(sub, "period")) + "</td></tr><tr><th>Class</th><td>" + esc(str(sub, "className")) + "</td></tr><tr><th>Subject</th><td>"
                + esc(str(sub, "subject")) + "</td></tr><tr><th>Instead of</th><td>" + esc(name(sub.get("absentTeacherID").getAsInt()))
                + "</td></tr><tr><th>Remarks</th><td>" + esc(str(sub, "remarks")) + "</td></tr></table>\n"
                + "<script>function substituteAck() { var x = new XMLHttpRequest(); x.open('POST', '" + esc(ack) + "'); x.send(); }</script>");
    }

    Reply substituteAck(Req q) {
        JsonObject sub = substitutionOf(q);
        sub.addProperty("acknowledged", true);
        sub.addProperty("acknowledgedAt", now());
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return Reply.json(200, o);
    }

    Reply contactRecords(Req q) {
        JsonObject u = pageUser(q, "userID");
        List<String[]> r = rows("Date", "Student", "Contact", "Record");
        for (JsonElement e : s.table("contactRecords")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("staffID").getAsInt() == u.get("userID").getAsInt() || api.isRelated(u, c.get("studentID").getAsInt())) {
                r.add(new String[]{str(c, "date"), name(c.get("studentID").getAsInt()), str(c, "contactPerson"), str(c, "content")});
            }
        }
        return page("Contact records", table(r, "No contact records."));
    }

    Reply teacherLeaves(Req q) {
        JsonObject u = pageUser(q, "userID");
        List<String[]> r = rows("Teacher", "From", "To", "Reason", "Status", "");
        for (JsonObject l : s.where("teacherLeaves", "customerID", u.get("customerID").getAsInt())) {
            boolean approver = csvHas(l, "approverIDs", str(u, "userID"));
            if (l.get("teacherID").getAsInt() != u.get("userID").getAsInt() && !approver) continue;
            String link = approver && "pending".equals(str(l, "status"))
                    ? "<form method=\"get\" action=\"/teacherLeave/react\"><input type=\"hidden\" name=\"leaveID\" value=\"" + str(l, "leaveID")
                    + "\"><input type=\"hidden\" name=\"access_token\" value=\"" + esc(q.str("access_token", "")) + "\"><button>React</button></form>" : "";
            r.add(new String[]{name(l.get("teacherID").getAsInt()), str(l, "fromDate"), str(l, "toDate"), str(l, "reason"), str(l, "status"), link});
        }
        return page("Teacher leave", table(r, "No leave records."));
    }

    /** GET shows the leave with approve/reject; POST (decision=approved|rejected) records the approver's reaction. */
    Reply teacherLeaveReact(Req q) {
        JsonObject l = s.find("teacherLeaves", "leaveID", q.integer("leaveID", 0));
        JsonObject u = q.tokenUser();
        if (l == null || u == null || !csvHas(l, "approverIDs", str(u, "userID"))) throw new Fail(404, "No such leave to react to");
        if ("POST".equals(q.method)) {
            l.addProperty("status", q.str("decision").equals("approved") ? "approved" : "rejected");
            l.addProperty("decidedBy", u.get("userID").getAsInt());
            return back(q, "/teacherLeave/index?access_token=" + q.str("access_token", "") + "&userID=" + str(u, "userID"));
        }
        String id = str(l, "leaveID");
        return page("Leave of " + name(l.get("teacherID").getAsInt()), "<p>" + esc(str(l, "fromDate")) + " - " + esc(str(l, "toDate"))
                + "</p><p>" + esc(str(l, "reason")) + "</p><p class=\"status\">" + esc(str(l, "status")) + "</p>"
                + ("pending".equals(str(l, "status")) ? form(q, "/teacherLeave/react", "Approve", "leaveID", id, "decision", "approved")
                + form(q, "/teacherLeave/react", "Reject", "leaveID", id, "decision", "rejected") : ""));
    }

    // ---------------------------------------------------------------- message pages

    JsonObject viewedMessage(Req q) {
        JsonObject u = pageUser(q, "userID");
        JsonObject m = s.find("messages", "messageID", q.integer("messageID", 0));
        if (m == null || !csvHas(u, "viewStatusMessageTypes", m.get("messageTypeID").getAsInt())
                || m.get("customerID").getAsInt() != u.get("customerID").getAsInt()) {
            throw new Fail(403, "Not allowed to view the results of this message");
        }
        return m;
    }

    Reply messageResult(Req q) {
        JsonObject m = viewedMessage(q);
        StringBuilder b = new StringBuilder();
        List<JsonObject> statuses = s.where("messageStatuses", "messageID", m.get("messageID").getAsInt());
        for (JsonElement qe : m.getAsJsonArray("questions")) {
            JsonObject question = qe.getAsJsonObject();
            TreeMap<String, Integer> counts = new TreeMap<>();
            List<String[]> answers = rows("Recipient", "Answer");
            for (JsonObject st : statuses) {
                for (JsonObject r : s.where("messageReplies", "statusID", st.get("statusID").getAsInt())) {
                    if (r.get("questionID").getAsInt() != question.get("questionID").getAsInt()) continue;
                    for (String v : str(r, "replyValue").split("--;;--")) counts.merge(v, 1, Integer::sum);
                    answers.add(new String[]{name(st.get("userID").getAsInt()), str(r, "replyValue").replace("--;;--", ", ")});
                }
            }
            List<String[]> c = rows("Answer", "Count");
            for (Map.Entry<String, Integer> e : counts.entrySet()) c.add(new String[]{e.getKey(), "" + e.getValue()});
            b.append("<h2>").append(esc(str(question, "questionTitle"))).append("</h2>").append(table(c, "No answers yet.")).append(table(answers, ""));
        }
        int replied = 0;
        for (JsonObject st : statuses) replied += st.get("hasUserReplies").getAsBoolean() || st.get("hasSimpleReplied").getAsBoolean() ? 1 : 0;
        return page("Results: " + str(m, "messageTitle"), "<p class=\"summary\">Replied " + replied + " of " + statuses.size() + "</p>" + b);
    }

    Reply nonReply(Req q) {
        JsonObject m = viewedMessage(q);
        List<String[]> r = rows("Recipient", "Class");
        for (JsonObject st : s.where("messageStatuses", "messageID", m.get("messageID").getAsInt())) {
            if (st.get("hasUserReplies").getAsBoolean() || st.get("hasSimpleReplied").getAsBoolean()) continue;
            JsonObject u = s.find("users", "userID", st.get("userID").getAsInt());
            r.add(new String[]{str(u, "nameEng"), str(u, "className")});
        }
        return page("Not replied: " + str(m, "messageTitle"), table(r, "Everyone has replied."));
    }

    JsonObject unpaid(int statusID) {
        for (JsonObject p : s.where("payments", "statusID", statusID)) {
            if ("unpaid".equals(str(p, "status"))) return p;
        }
        return null;
    }

    /** The unpaid items of a status and a Pay button calling the app's makePaymentAlipay through the bridge. */
    Reply payment(Req q) {
        JsonObject u = pageUser(q, "userID");
        JsonObject st = s.find("messageStatuses", "statusID", q.integer("statusID", 0));
        if (st == null || st.get("messageID").getAsInt() != q.integer("messageID", 0) || !api.isRelated(u, st.get("userID").getAsInt())) {
            throw new Fail(403, "Not allowed");
        }
        JsonObject p = unpaid(st.get("statusID").getAsInt());
        if (p == null) return page("Payment", "<p class=\"status\">Nothing to pay.</p>");
        List<String[]> r = rows("Item", "Amount");
        for (JsonElement e : p.getAsJsonArray("items")) {
            r.add(new String[]{str(e.getAsJsonObject(), "itemName"), String.format("%.2f", e.getAsJsonObject().get("amount").getAsDouble())});
        }
        String orderSpec = "out_trade_no=P" + p.get("paymentID").getAsInt() + "&total_amount=" + String.format("%.2f", p.get("amount").getAsDouble())
                + "&subject=" + str(s.find("messages", "messageID", st.get("messageID").getAsInt()), "messageTitle");
        JsonObject arg = new JsonObject();
        arg.addProperty("orderSpec", orderSpec);
        arg.addProperty("signedString", SchoolServer.sha256(orderSpec + s.data().getAsJsonObject("auth").get("paymentSecret").getAsString()));
        String report = "/message/paymentResult?access_token=" + q.str("access_token", "");
        return page("Payment", table(r, "") + "<p>Total " + String.format("%.2f", p.get("amount").getAsDouble()) + "</p>"
                + "<a href=\"#\" class=\"button pay\" data-bridge-method=\"makePaymentAlipay\" data-bridge-arg=\"" + esc(arg.toString())
                + "\" onclick=\"return callBridge(this, paid)\">Pay with Alipay</a><p id=\"status\" class=\"status\">Unpaid</p>\n"
                + "<script>function paid(result) { var r = JSON.parse(result); document.getElementById('status').textContent = r.resultStatus == '9000' ? 'Paid' : 'Unpaid';"
                + " var x = new XMLHttpRequest(); x.open('POST', '" + report + "'); x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');"
                + " x.send('paymentID=" + p.get("paymentID").getAsInt() + "&resultStatus=' + encodeURIComponent(r.resultStatus)); }</script>");
    }

    /** The page reports the SDK's result; only "9000" marks the payment paid. */
    Reply paymentResult(Req q) {
        JsonObject p = s.find("payments", "paymentID", q.integer("paymentID"));
        JsonObject viewer = q.tokenUser();
        if (p == null || viewer == null || !api.isRelated(viewer, s.find("messageStatuses", "statusID", p.get("statusID").getAsInt()).get("userID").getAsInt())) {
            throw new Fail(403, "Not allowed");
        }
        p.addProperty("lastResultStatus", q.str("resultStatus", ""));
        if ("9000".equals(q.str("resultStatus", ""))) p.addProperty("status", "paid");
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("status", str(p, "status"));
        return Reply.json(200, o);
    }

    // ---------------------------------------------------------------- portfolio pages

    Reply reportOrder(Req q) {
        JsonObject login = pageUser(q, "loginUserID");
        if (!login.get("canManagePortfolio").getAsBoolean()) throw new Fail(403, "Not allowed to manage the report order");
        List<String[]> r = rows("Order", "Section");
        for (JsonObject sec : s.where("portfolioSections", "customerID", login.get("customerID").getAsInt())) {
            r.add(new String[]{str(sec, "sortOrder"), str(sec, "sectionName")});
        }
        r.subList(1, r.size()).sort((a, b) -> Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0])));
        return page("Report order", table(r, "No sections."));
    }

    Reply selfAccount(Req q) {
        JsonObject viewed = pageUser(q, "viewUserID");
        pageUser(q, "loginUserID");
        JsonObject a = s.find("portfolioSelfAccounts", "userID", viewed.get("userID").getAsInt());
        boolean chi = "chi".equals(q.str("lang", "eng"));
        String text = a == null ? "" : str(a, chi ? "textChi" : "textEng");
        return page((chi ? "自述 " : "Self account of ") + str(viewed, "nameEng"), text.isEmpty() ? "<p class=\"empty\">No self account yet.</p>" : "<p>" + esc(text) + "</p>");
    }

    Reply classRecords(Req q) {
        JsonObject t = pageUser(q, "userID");
        if (!t.get("canManagePortfolio").getAsBoolean()) throw new Fail(403, "Not allowed");
        List<String[]> r = rows("Student", "Class no.", "Activities");
        for (JsonObject st : s.where("users", "className", str(t, "className"))) {
            if (!"student".equals(str(st, "userType"))) continue;
            r.add(new String[]{str(st, "nameEng"), str(st, "classNo"), "" + s.where("portfolioActivities", "userID", st.get("userID").getAsInt()).size()});
        }
        return page("Class " + str(t, "className") + " records", table(r, "No students."));
    }

    // ---------------------------------------------------------------- calendar, files, update, crash reports

    /** The school calendar page that AppSetting.calendarContent links to (userID names the user). */
    Reply calendar(Req q) {
        JsonObject u = s.find("users", "userID", q.integer("userID", 0));
        JsonObject c = u != null ? s.find("customers", "customerID", u.get("customerID").getAsInt()) : s.contextCustomer(q);
        List<String[]> r = rows("Date", "Event");
        for (JsonObject e : s.where("calendars", "customerID", c.get("customerID").getAsInt())) {
            r.add(new String[]{str(e, "calendarDate"), str(e, "calendarEvent")});
        }
        return page("School calendar", table(r, "No events."));
    }

    /** Files named in the data ("files"): images drawn in their colour, other files from their text. */
    Reply file(Req q) throws Exception {
        JsonObject f = s.find("files", "path", q.path.substring(1));
        if (f == null) throw new Fail(404, "No such file");
        if (f.has("color")) {
            BufferedImage img = new BufferedImage(f.get("width").getAsInt(), f.get("height").getAsInt(), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(Color.decode(str(f, "color")));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Reply.bytes("image/png", out.toByteArray());
        }
        return Reply.bytes(str(f, "type"), str(f, "text").getBytes(StandardCharsets.UTF_8));
    }

    /** The update package: a zip holding the entries of "appUpdate" in the data. */
    Reply apk(Req q) throws Exception {
        JsonObject up = s.data().getAsJsonObject("appUpdate");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, JsonElement> e : up.getAsJsonObject("entries").entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return Reply.bytes("application/vnd.android.package-archive", out.toByteArray());
    }

    /** ACRA's JSON report (PUT <url>/<reportId> or POST), with its basic auth checked. */
    Reply acra(Req q) {
        JsonObject a = s.data().getAsJsonObject("auth");
        String expected = "Basic " + java.util.Base64.getEncoder().encodeToString(
                (str(a, "acraLogin") + ":" + str(a, "acraPassword")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(q.header("Authorization"))) throw new Fail(401, "Wrong crash report login");
        JsonObject r = new JsonObject();
        r.addProperty("reportID", q.tail);
        r.addProperty("method", q.method);
        r.addProperty("received", now());
        JsonElement body;
        try {
            body = JsonParser.parseString(q.bodyText());
        } catch (Exception e) {
            body = new com.google.gson.JsonPrimitive(q.bodyText());
        }
        r.add("report", body);
        s.table("acraReports").add(r);
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("id", q.tail);
        return Reply.json(201, o);
    }

    Reply slack(Req q) {
        if (!"POST".equals(q.method)) throw new Fail(405, "POST only");
        JsonObject r = new JsonObject();
        r.addProperty("received", now());
        r.add("payload", JsonParser.parseString(q.bodyText()));
        s.table("slackMessages").add(r);
        return Reply.text("ok");
    }
}
