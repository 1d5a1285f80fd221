// Stand-in for the school's server: the /api and /rest calls of the modules booking, chat, course and portfolio.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import schoolserver.SchoolServer.Reply;
import schoolserver.SchoolServer.Req;

import static schoolserver.SchoolServer.array;
import static schoolserver.SchoolServer.csvHas;
import static schoolserver.SchoolServer.now;
import static schoolserver.SchoolServer.str;
import static schoolserver.SchoolServer.without;

class ModuleCalls {
    private final SchoolServer s;

    ModuleCalls(SchoolServer s) { this.s = s; }

    void register() {
        s.route("/api/getBookingSemester", "key", q -> semester(q) == null ? Reply.refuse("No booking semester") : Reply.ok(strip(semester(q))));
        s.route("/api/getBookingTimetableDays", "key", q -> Reply.ok(rows("bookingTimetableDays", q)));
        s.route("/api/getBookingPeriods", "key", this::getBookingPeriods);
        s.route("/api/getBookingResourceTypes", "key", this::getBookingResourceTypes);
        s.route("/api/getBookingResources", "key",
                q -> Reply.ok(strips(s.where("bookingResources", "resourceTypeID", q.integer("resourceTypeID")))));
        s.route("/api/findBookableResources", "key", q -> Reply.ok(strips(freeResources(q))));
        s.route("/api/submitBookingRequest", "key", this::submitBookingRequest);

        s.route("/api/getChatGroups", "key", q -> Reply.ok(strips(groupsOf(q.integer("userID")))));
        s.route("/api/getChatMessages", "key", this::getChatMessages);
        s.route("/api/getChatUsers", "key", this::getChatUsers);
        s.route("/api/sendChatMessage", "key", this::sendChatMessage);
        s.route("/api/saveChatGroup", "key", this::saveChatGroup);

        s.route("/api/getCourseData", "key", this::getCourseData);
        s.route("/api/getCourseInfo", "key", this::getCourseInfo);
        s.route("/api/getCourseAttendances", "key", this::getCourseAttendances);
        s.route("/api/saveCourseAttendances", "key", this::saveCourseAttendances);

        s.route("/api/getPortfolioPages", "key", q -> {
            JsonObject d = new JsonObject();
            d.add("settings", portfolioSettings(q));
            d.add("pages", rows("portfolioPages", q));
            return Reply.ok(d);
        });
        s.route("/api/getPortfolioSettings", "key", q -> Reply.ok(portfolioSettings(q)));
        s.route("/rest/portfolioSections", "key", q -> Reply.ok(rows("portfolioSections", q)));
        s.route("/rest/portfolioCategoryTypes", "key", q -> Reply.ok(rows("portfolioCategoryTypes", q)));
        s.route("/rest/portfolioCategoryRecords", "key", this::getCategoryRecords);
        s.route("/api/getPortfolioYears", "key", this::getPortfolioYears);
        s.route("/api/getPortfolioActivities", "key", this::getPortfolioActivities);
        s.route("/api/getPortfolioReportOrder", "key", this::getPortfolioReportOrder);
        s.route("/api/submitPortfolioActivity", "key", q -> saveActivity(q, null));
        s.route("/api/updatePortfolioActivity", "key", q -> saveActivity(q, q.str("activityID")));
        s.route("/rest/portfolioActivities/", "key", this::deleteActivity);
        s.route("/portfolio/files/", "none", q -> {
            JsonObject f = s.find("portfolioFiles", "path", q.path);
            if (f == null) throw new SchoolServer.Fail(404, "No such file");
            return Reply.bytes("image/jpeg", Base64.getDecoder().decode(str(f, "base64")));
        });
    }

    /** Rows of a per-customer table (customer of the request) without the customerID link. */
    JsonArray rows(String table, Req q) {
        List<JsonObject> list = s.where(table, "customerID", s.contextCustomer(q).get("customerID").getAsInt());
        list.sort(Comparator.comparingInt(o -> o.has("sortOrder") ? o.get("sortOrder").getAsInt() : 0));
        return strips(list);
    }

    static JsonObject strip(JsonObject o) {
        return o == null ? null : without(o, "customerID", "userTypes", "teacherIDs", "studentIDs");
    }

    static JsonArray strips(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(strip(o));
        return a;
    }

    String name(int userID) {
        JsonObject u = s.find("users", "userID", userID);
        return u == null ? "" : str(u, "nameEng");
    }

    // ---------------------------------------------------------------- booking

    /** The customer's booking semester that holds today, else its last one. */
    JsonObject semester(Req q) {
        JsonObject last = null;
        for (JsonObject o : s.where("bookingSemesters", "customerID", s.contextCustomer(q).get("customerID").getAsInt())) {
            if (str(o, "startDate").compareTo(SchoolServer.today()) <= 0 && str(o, "endDate").compareTo(SchoolServer.today()) >= 0) return o;
            last = o;
        }
        return last;
    }

    static String dayName(LocalDate d) { return d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH); }

    /** Periods are held on school days (the timetable days' names); none on other days. */
    Reply getBookingPeriods(Req q) {
        String day = dayName(LocalDate.parse(q.str("calendarDate")));
        for (JsonElement e : rows("bookingTimetableDays", q)) {
            if (str(e.getAsJsonObject(), "dayName").equals(day)) return Reply.ok(rows("bookingPeriods", q));
        }
        return Reply.ok(new JsonArray());
    }

    Reply getBookingResourceTypes(Req q) {
        JsonObject u = q.user("userID");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : s.where("bookingResourceTypes", "customerID", u.get("customerID").getAsInt())) {
            if (csvHas(t, "userTypes", str(u, "userType"))) out.add(t);
        }
        return Reply.ok(strips(out));
    }

    /** The dates a request asks for: the date, its consecutive days, or the recurring weekdays up to the end date. */
    List<LocalDate> requestedDates(Req q) {
        LocalDate start = LocalDate.parse(q.str("calendarDate"));
        List<LocalDate> out = new ArrayList<>();
        if (q.bool("isRecurring")) {
            String end = "endOfSemester".equals(q.str("repeatUntil", "")) ? str(semester(q), "endDate") : q.str("repeatEndDate");
            List<String> days = List.of(q.str("weekDayTypes", "").split(","));
            for (LocalDate d = start; !d.isAfter(LocalDate.parse(end)); d = d.plusDays(1)) {
                if (days.contains(dayName(d))) out.add(d);
            }
        } else if (q.bool("isConsecutive")) {
            for (int i = 0; i < Math.max(1, q.integer("consecutiveDays", 1)); i++) out.add(start.plusDays(i));
        } else {
            out.add(start);
        }
        return out;
    }

    /** [start, end) of the request as "HH:mm:ss" texts, by periods (timeType 1) or times (2). */
    String[] requestedTime(Req q) {
        if (q.integer("timeType", 2) == 1) {
            JsonObject a = s.find("bookingPeriods", "periodID", q.integer("startPeriodID"));
            JsonObject b = s.find("bookingPeriods", "periodID", q.integer("endPeriodID"));
            return new String[]{str(a, "startTime"), str(b, "endTime")};
        }
        return new String[]{time(q.str("startTime")), time(q.str("endTime"))};
    }

    static String time(String t) { return t.length() == 5 ? t + ":00" : t; }

    boolean isFree(int resourceID, List<LocalDate> dates, String[] time) {
        for (JsonObject b : s.where("bookings", "resourceID", resourceID)) {
            if ("rejected".equals(str(b, "status")) || "cancelled".equals(str(b, "status"))) continue;
            if (dates.contains(LocalDate.parse(str(b, "calendarDate")))
                    && str(b, "startTime").compareTo(time[1]) < 0 && time[0].compareTo(str(b, "endTime")) < 0) return false;
        }
        return true;
    }

    List<JsonObject> freeResources(Req q) {
        List<LocalDate> dates = requestedDates(q);
        String[] time = requestedTime(q);
        List<JsonObject> out = new ArrayList<>();
        int wanted = q.integer("resourceID", -1);
        for (JsonObject r : s.where("bookingResources", "resourceTypeID", q.integer("resourceTypeID"))) {
            if ((wanted == -1 || r.get("resourceID").getAsInt() == wanted) && isFree(r.get("resourceID").getAsInt(), dates, time)) out.add(r);
        }
        return out;
    }

    Reply submitBookingRequest(Req q) {
        JsonObject user = q.user("userID");
        JsonObject r = s.find("bookingResources", "resourceID", q.integer("resourceID"));
        if (r == null) return Reply.refuse("No such resource");
        List<LocalDate> dates = requestedDates(q);
        String[] time = requestedTime(q);
        if (!isFree(r.get("resourceID").getAsInt(), dates, time)) return Reply.refuse("The resource is no longer free at that time");
        int requestID = s.nextId("bookings", "requestID");
        int first = 0;
        for (LocalDate d : dates) {
            JsonObject b = new JsonObject();
            b.addProperty("bookingID", s.nextId("bookings", "bookingID"));
            b.addProperty("requestID", requestID);
            b.addProperty("customerID", user.get("customerID").getAsInt());
            b.addProperty("userID", user.get("userID").getAsInt());
            b.addProperty("resourceTypeID", r.get("resourceTypeID").getAsInt());
            b.addProperty("resourceID", r.get("resourceID").getAsInt());
            b.addProperty("calendarDate", d.toString());
            b.addProperty("startTime", time[0]);
            b.addProperty("endTime", time[1]);
            for (String f : new String[]{"bookingPurpose", "destination", "remarks"}) b.addProperty(f, q.str(f, ""));
            b.addProperty("status", "pending");
            b.addProperty("created", now());
            s.table("bookings").add(b);
            if (first == 0) first = b.get("bookingID").getAsInt();
        }
        JsonObject d = new JsonObject();
        d.addProperty("bookingID", first);
        return Reply.ok(d);
    }

    // ---------------------------------------------------------------- chat

    List<JsonObject> groupsOf(int userID) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.table("chatGroups")) {
            if (csvHas(e.getAsJsonObject(), "memberIDs", userID)) out.add(e.getAsJsonObject());
        }
        return out;
    }

    Reply getChatMessages(Req q) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : groupsOf(q.integer("userID"))) out.addAll(s.where("chatMessages", "groupID", g.get("groupID").getAsInt()));
        out.sort(Comparator.comparing((JsonObject o) -> str(o, "lastUpdateTime")).thenComparingInt(o -> o.get("messageID").getAsInt()));
        return Reply.ok(array(out));
    }

    /** The customer's chat users (the asking user always among them). */
    Reply getChatUsers(Req q) {
        JsonObject me = q.user("userID");
        JsonArray out = new JsonArray();
        boolean self = false;
        for (JsonObject cu : s.where("chatUsers", "customerID", me.get("customerID").getAsInt())) {
            out.add(chatUser(cu.get("userID").getAsInt(), cu.get("isAdmin").getAsBoolean()));
            self |= cu.get("userID").getAsInt() == me.get("userID").getAsInt();
        }
        if (!self) out.add(chatUser(me.get("userID").getAsInt(), false));
        return Reply.ok(out);
    }

    JsonObject chatUser(int userID, boolean admin) {
        JsonObject o = new JsonObject();
        o.addProperty("userID", userID);
        o.addProperty("name", name(userID));
        o.addProperty("isAdmin", admin);
        return o;
    }

    /** Stores the message and publishes it to the group's ChatService topic (made with the request's app key). */
    Reply sendChatMessage(Req q) {
        JsonObject u = q.user("userID");
        JsonObject g = s.find("chatGroups", "groupID", q.integer("groupID"));
        if (g == null || !csvHas(g, "memberIDs", u.get("userID").getAsInt())) return Reply.refuse("Not a member of this group");
        JsonObject m = new JsonObject();
        m.addProperty("messageID", s.nextId("chatMessages", "messageID"));
        m.addProperty("groupID", g.get("groupID").getAsInt());
        m.addProperty("userID", u.get("userID").getAsInt());
        m.addProperty("content", q.str("content"));
        m.addProperty("lastUpdateTime", now());
        s.table("chatMessages").add(m);
        s.publish(PushBroker.chatTopic(q.key, g.get("groupID").getAsInt()), m);
        return Reply.ok(m);
    }

    /** Creates (groupID 0; the customer must allow it or the user be a chat admin) or changes a group of the user. */
    Reply saveChatGroup(Req q) {
        JsonObject u = q.user("userID");
        int uid = u.get("userID").getAsInt();
        JsonObject g = s.find("chatGroups", "groupID", q.integer("groupID", 0));
        if (g == null) {
            JsonObject c = s.find("customers", "customerID", u.get("customerID").getAsInt());
            JsonObject cu = null;
            for (JsonObject o : s.where("chatUsers", "userID", uid)) cu = o;
            if (!c.getAsJsonObject("appSetting").get("allowCreateGroup").getAsBoolean() && (cu == null || !cu.get("isAdmin").getAsBoolean())) {
                return Reply.refuse("Creating groups is not allowed");
            }
            g = new JsonObject();
            g.addProperty("groupID", s.nextId("chatGroups", "groupID"));
            g.addProperty("customerID", u.get("customerID").getAsInt());
            g.addProperty("createdBy", uid);
            s.table("chatGroups").add(g);
        } else if (!csvHas(g, "memberIDs", uid)) {
            return Reply.refuse("Not a member of this group");
        }
        List<String> members = new ArrayList<>();
        members.add(Integer.toString(uid));
        for (String m : q.str("memberIDs", "").split(",")) {
            if (!m.trim().isEmpty() && !members.contains(m.trim())) members.add(m.trim());
        }
        g.addProperty("name", q.str("name", str(g, "name")));
        g.addProperty("memberIDs", String.join(",", members));
        return Reply.ok(strip(g));
    }

    // ---------------------------------------------------------------- course

    /** The course groups the user teaches or attends. */
    List<JsonObject> groupsFor(int userID) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.table("courseGroups")) {
            JsonObject g = e.getAsJsonObject();
            if (csvHas(g, "teacherIDs", userID) || csvHas(g, "studentIDs", userID)) out.add(g);
        }
        return out;
    }

    Reply getCourseData(Req q) {
        JsonObject u = q.user("userID");
        JsonArray groups = new JsonArray(), maps = new JsonArray(), schedules = new JsonArray(), rooms = new JsonArray();
        for (JsonObject g : groupsFor(u.get("userID").getAsInt())) {
            groups.add(strip(g));
            for (JsonObject m : s.where("courseScheduleMaps", "courseGroupID", g.get("courseGroupID").getAsInt())) {
                maps.add(strip(m));
                JsonObject sc = strip(s.find("courseSchedules", "courseScheduleID", m.get("courseScheduleID").getAsInt()));
                if (!schedules.contains(sc)) schedules.add(sc);
                JsonObject room = strip(s.find("courseRooms", "roomID", m.get("roomID").getAsInt()));
                if (!rooms.contains(room)) rooms.add(room);
            }
        }
        JsonObject d = new JsonObject();
        d.add("periods", strips(s.where("coursePeriods", "customerID", u.get("customerID").getAsInt())));
        d.add("groups", groups);
        d.add("rooms", rooms);
        d.add("schedules", schedules);
        d.add("scheduleMaps", maps);
        return Reply.ok(d);
    }

    /** Semesters, and one calendar entry per school day of each: dayID = 1..5 for Monday..Friday. */
    Reply getCourseInfo(Req q) {
        JsonObject u = q.user("userID");
        JsonArray calendars = new JsonArray();
        List<JsonObject> semesters = s.where("courseSemesters", "customerID", u.get("customerID").getAsInt());
        for (JsonObject sem : semesters) {
            for (LocalDate d = LocalDate.parse(str(sem, "startDate")); !d.isAfter(LocalDate.parse(str(sem, "endDate"))); d = d.plusDays(1)) {
                if (d.getDayOfWeek().getValue() > 5 || csvHas(sem, "holidays", d.toString())) continue;
                JsonObject c = new JsonObject();
                c.addProperty("semesterID", sem.get("semesterID").getAsInt());
                c.addProperty("calendarDate", d.toString());
                c.addProperty("dayID", d.getDayOfWeek().getValue());
                calendars.add(c);
            }
        }
        JsonObject d = new JsonObject();
        d.add("semesters", strips(semesters));
        d.add("calendars", calendars);
        return Reply.ok(d);
    }

    JsonObject teacherGroup(Req q) {
        JsonObject m = s.find("courseScheduleMaps", "scheduleMapID", q.integer("scheduleMapID"));
        JsonObject g = m == null ? null : s.find("courseGroups", "courseGroupID", m.get("courseGroupID").getAsInt());
        return g != null && csvHas(g, "teacherIDs", q.integer("userID")) ? g : null;
    }

    JsonObject attendanceRow(int mapID, String date, int studentID) {
        for (JsonObject a : s.where("courseAttendances", "scheduleMapID", mapID)) {
            if (str(a, "calendarDate").equals(date) && a.get("studentID").getAsInt() == studentID) return a;
        }
        return null;
    }

    Reply getCourseAttendances(Req q) {
        JsonObject g = teacherGroup(q);
        if (g == null) return Reply.refuse("Not a teacher of this class");
        JsonArray out = new JsonArray();
        for (String sid : str(g, "studentIDs").split(",")) {
            JsonObject st = s.find("users", "userID", sid.trim());
            JsonObject row = attendanceRow(q.integer("scheduleMapID"), q.str("calendarDate"), Integer.parseInt(sid.trim()));
            JsonObject a = new JsonObject();
            a.addProperty("studentID", Integer.parseInt(sid.trim()));
            a.addProperty("studentName", str(st, "nameEng"));
            a.addProperty("classNo", str(st, "classNo"));
            a.addProperty("attendanceFlag", row == null ? 0 : row.get("attendanceFlag").getAsInt());
            a.addProperty("disabled", row == null || !row.has("disabled") ? 0 : row.get("disabled").getAsInt());
            out.add(a);
        }
        return Reply.ok(out);
    }

    Reply saveCourseAttendances(Req q) {
        JsonObject g = teacherGroup(q);
        if (g == null) return Reply.refuse("Not a teacher of this class");
        int mapID = q.integer("scheduleMapID");
        for (JsonElement e : JsonParser.parseString(q.str("attendances")).getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            int sid = a.get("studentID").getAsInt();
            if (!csvHas(g, "studentIDs", sid)) continue;
            JsonObject row = attendanceRow(mapID, q.str("calendarDate"), sid);
            if (row == null) {
                row = new JsonObject();
                row.addProperty("scheduleMapID", mapID);
                row.addProperty("calendarDate", q.str("calendarDate"));
                row.addProperty("studentID", sid);
                s.table("courseAttendances").add(row);
            } else if (row.has("disabled") && row.get("disabled").getAsInt() == 1) {
                continue;
            }
            row.addProperty("attendanceFlag", a.get("attendanceFlag").getAsInt());
            row.addProperty("savedBy", q.integer("userID"));
            row.addProperty("savedAt", now());
        }
        return Reply.ok(null);
    }

    // ---------------------------------------------------------------- portfolio

    JsonObject portfolioSettings(Req q) {
        int cid = s.contextCustomer(q).get("customerID").getAsInt();
        JsonObject d = s.find("portfolioSettings", "customerID", cid).deepCopy();
        d.add("roles", strips(s.where("portfolioRoles", "customerID", cid)));
        return d;
    }

    /** filter=[{"property":..,"value":..,"operator":"=="}, ...] over the category records. */
    Reply getCategoryRecords(Req q) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray filter = JsonParser.parseString(q.str("filter", "[]")).getAsJsonArray();
        for (JsonElement e : s.table("portfolioCategoryRecords")) {
            JsonObject r = e.getAsJsonObject();
            boolean ok = true;
            for (JsonElement f : filter) {
                JsonObject c = f.getAsJsonObject();
                ok &= "==".equals(str(c, "operator")) && str(r, str(c, "property")).equals(str(c, "value"));
            }
            if (ok) out.add(r);
        }
        return Reply.ok(array(out));
    }

    List<JsonObject> activitiesOf(int userID) { return s.where("portfolioActivities", "userID", userID); }

    Reply getPortfolioYears(Req q) {
        TreeMap<Integer, JsonObject> years = new TreeMap<>(Comparator.reverseOrder());
        for (JsonObject a : activitiesOf(q.user("userID").get("userID").getAsInt())) {
            int y = a.get("schoolYear").getAsInt();
            JsonObject o = new JsonObject();
            o.addProperty("schoolYear", y);
            o.addProperty("yearName", y + " - " + (y + 1));
            years.put(y, o);
        }
        return Reply.ok(array(new ArrayList<>(years.values())));
    }

    int mainSectionID(Req q) {
        for (JsonElement e : rows("portfolioSections", q)) {
            if (e.getAsJsonObject().get("isStudentUpload").getAsInt() == 1) return e.getAsJsonObject().get("sectionID").getAsInt();
        }
        return -1;
    }

    Reply getPortfolioActivities(Req q) {
        JsonArray list = new JsonArray();
        for (JsonObject a : activitiesOf(q.user("userID").get("userID").getAsInt())) {
            if (a.get("schoolYear").getAsInt() == q.integer("schoolYear", a.get("schoolYear").getAsInt())) list.add(a);
        }
        JsonObject d = new JsonObject();
        d.addProperty("mainSectionID", mainSectionID(q));
        d.add("activities", list);
        return Reply.ok(d);
    }

    Reply getPortfolioReportOrder(Req q) {
        JsonObject u = q.user("userID");
        if (!u.get("canManagePortfolio").getAsBoolean()) return Reply.refuse("Not allowed to manage the report order");
        return Reply.ok(rows("portfolioSections", q));
    }

    /** Submit (activityID null) or update an activity from the multipart form of the portfolio forms. */
    Reply saveActivity(Req q, String activityID) {
        JsonObject u = q.user("userID");
        JsonObject a;
        if (activityID == null) {
            a = new JsonObject();
            a.addProperty("activityID", Integer.toString(s.nextId("portfolioActivities", "activityID")));
            a.addProperty("userID", u.get("userID").getAsInt());
            a.addProperty("sectionID", Integer.toString(mainSectionID(q)));
            s.table("portfolioActivities").add(a);
        } else {
            a = s.find("portfolioActivities", "activityID", activityID);
            if (a == null || a.get("userID").getAsInt() != u.get("userID").getAsInt()) return Reply.refuse("No such activity of this user");
        }
        a.addProperty("activityName", q.str("programmeNameEng", ""));
        a.addProperty("activityNameChi", q.str("programmeNameChi", ""));
        a.addProperty("organization", q.str("organisation", ""));
        a.addProperty("activityDescriptionChi", q.str("description", ""));
        a.addProperty("prizeNameEng", q.str("prizeNameEng", ""));
        a.addProperty("prizeNameChi", q.str("prizeNameChi", ""));
        a.addProperty("location", "1".equals(q.str("location", "0")) ? "OutsideSchool" : "InsideSchool");
        a.addProperty("roleID", q.str("participatingRole", ""));
        a.addProperty("startYear", q.str("startSchoolYear", ""));
        a.addProperty("endYear", q.str("endSchoolYear", q.str("startSchoolYear", "")));
        a.addProperty("endDate", q.str("endDate", ""));
        a.addProperty("schoolYear", Integer.parseInt(q.str("startSchoolYear", SchoolServer.today().substring(0, 4))));
        String id = str(a, "activityID");
        s.table("portfolioCategoryRecords").asList().removeIf(r -> str(r.getAsJsonObject(), "activityID").equals(id));
        for (String c : q.all("categoryIDs[]")) {
            JsonObject r = new JsonObject();
            r.addProperty("recordID", s.nextId("portfolioCategoryRecords", "recordID"));
            r.addProperty("activityID", Integer.parseInt(id));
            r.addProperty("categoryID", Integer.parseInt(c.trim()));
            s.table("portfolioCategoryRecords").add(r);
        }
        JsonArray pictures = new JsonArray();
        for (String p : q.all("attachments[]")) {
            if (p.startsWith("http://") || p.startsWith("https://")) {
                pictures.add(p.replaceFirst("^https?://[^/]+", ""));
            } else {
                JsonObject f = new JsonObject();
                f.addProperty("path", "/portfolio/files/" + s.nextId("portfolioFiles", "fileID") + ".jpg");
                f.addProperty("fileID", s.nextId("portfolioFiles", "fileID"));
                f.addProperty("base64", p.replaceAll("\\s", ""));
                s.table("portfolioFiles").add(f);
                pictures.add(str(f, "path"));
            }
        }
        a.add("attachments", pictures);
        a.addProperty("lastUpdateTime", now());
        if (activityID != null) return Reply.ok();
        JsonObject d = new JsonObject();
        d.addProperty("activityID", id);
        return Reply.ok(d);
    }

    Reply deleteActivity(Req q) {
        if (!"DELETE".equals(q.method)) throw new SchoolServer.Fail(405, "DELETE only");
        String id = q.tail;
        if (!s.table("portfolioActivities").asList().removeIf(a -> str(a.getAsJsonObject(), "activityID").equals(id))) {
            return Reply.refuse("No such activity");
        }
        s.table("portfolioCategoryRecords").asList().removeIf(r -> str(r.getAsJsonObject(), "activityID").equals(id));
        return Reply.ok();
    }
}
