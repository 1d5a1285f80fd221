// Stand-in for the school's server: /api and /rest calls of booking, chat, course and portfolio.
package schoolserver;

import com.google.gson.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import schoolserver.SchoolServer.Fail;
import schoolserver.SchoolServer.Reply;
import schoolserver.SchoolServer.Req;
import static schoolserver.ApiCalls.list;
import static schoolserver.SchoolServer.*;

class ModuleCalls {
    private final SchoolServer s;

    ModuleCalls(SchoolServer s) { this.s = s; }

    void register() {
        s.route("/api/getBookingSemester", "key", q -> semester(q) == null ? Reply.refuse("No booking semester") : Reply.ok(strip(semester(q))));
        s.route("/api/getBookingTimetableDays", "key", q -> Reply.ok(rows("bookingTimetableDays", q)));
        s.route("/api/getBookingPeriods", "key", q -> Reply.ok(s.where("bookingTimetableDays", "dayName", dayName(LocalDate.parse(q.str("calendarDate")))).stream()
                .anyMatch(d -> i(d, "customerID") == i(s.contextCustomer(q), "customerID")) ? rows("bookingPeriods", q) : new JsonArray()));
        s.route("/api/getBookingResourceTypes", "key", q -> {
            JsonObject u = q.user("userID");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject t : s.where("bookingResourceTypes", "customerID", i(u, "customerID"))) if (csvHas(t, "userTypes", str(u, "userType"))) out.add(t);
            return Reply.ok(strips(out));
        });
        s.route("/api/getBookingResources", "key", q -> Reply.ok(strips(s.where("bookingResources", "resourceTypeID", q.integer("resourceTypeID")))));
        s.route("/api/findBookableResources", "key", q -> Reply.ok(strips(freeResources(q))));
        s.route("/api/submitBookingRequest", "key", this::submitBooking);

        s.route("/api/getChatGroups", "key", q -> Reply.ok(strips(groupsOf(q.integer("userID")))));
        s.route("/api/getChatMessages", "key", q -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject g : groupsOf(q.integer("userID"))) out.addAll(s.where("chatMessages", "groupID", i(g, "groupID")));
            out.sort(Comparator.comparing((JsonObject o) -> str(o, "lastUpdateTime")).thenComparingInt(o -> i(o, "messageID")));
            return Reply.ok(array(out));
        });
        s.route("/api/getChatUsers", "key", q -> {
            JsonObject me = q.user("userID");
            JsonArray out = new JsonArray();
            for (JsonObject cu : s.where("chatUsers", "customerID", i(me, "customerID"))) out.add(obj("userID", i(cu, "userID"), "name", name(i(cu, "userID")), "isAdmin", b(cu, "isAdmin")));
            if (s.find("chatUsers", "userID", i(me, "userID")) == null) out.add(obj("userID", i(me, "userID"), "name", str(me, "nameEng"), "isAdmin", false));
            return Reply.ok(out);
        });
        s.route("/api/sendChatMessage", "key", this::sendChatMessage);
        s.route("/api/saveChatGroup", "key", this::saveChatGroup);

        s.route("/api/getCourseData", "key", this::getCourseData);
        s.route("/api/getCourseInfo", "key", this::getCourseInfo);
        s.route("/api/getCourseAttendances", "key", this::getCourseAttendances);
        s.route("/api/saveCourseAttendances", "key", this::saveCourseAttendances);

        s.route("/api/getPortfolioPages", "key", q -> Reply.ok(obj("settings", portfolioSettings(q), "pages", rows("portfolioPages", q))));
        s.route("/api/getPortfolioSettings", "key", q -> Reply.ok(portfolioSettings(q)));
        s.route("/rest/portfolioSections", "key", q -> Reply.ok(rows("portfolioSections", q)));
        s.route("/rest/portfolioCategoryTypes", "key", q -> Reply.ok(rows("portfolioCategoryTypes", q)));
        s.route("/rest/portfolioCategoryRecords", "key", q -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject r : list(s.table("portfolioCategoryRecords"))) {
                boolean ok = true;
                for (JsonObject f : list(JsonParser.parseString(q.str("filter", "[]")).getAsJsonArray())) {
                    ok &= "==".equals(str(f, "operator")) && str(r, str(f, "property")).equals(str(f, "value"));
                }
                if (ok) out.add(r);
            }
            return Reply.ok(array(out));
        });
        s.route("/api/getPortfolioYears", "key", q -> {
            TreeMap<Integer, JsonObject> years = new TreeMap<>(Comparator.reverseOrder());
            for (JsonObject a : s.where("portfolioActivities", "userID", i(q.user("userID"), "userID"))) {
                int y = i(a, "schoolYear");
                years.put(y, obj("schoolYear", y, "yearName", y + " - " + (y + 1)));
            }
            return Reply.ok(array(new ArrayList<>(years.values())));
        });
        s.route("/api/getPortfolioActivities", "key", q -> {
            JsonArray list = new JsonArray();
            for (JsonObject a : s.where("portfolioActivities", "userID", i(q.user("userID"), "userID"))) {
                if (i(a, "schoolYear") == q.integer("schoolYear", i(a, "schoolYear"))) list.add(a);
            }
            return Reply.ok(obj("mainSectionID", mainSectionID(q), "activities", list));
        });
        s.route("/api/getPortfolioReportOrder", "key", q -> b(q.user("userID"), "canManagePortfolio")
                ? Reply.ok(rows("portfolioSections", q)) : Reply.refuse("Not allowed to manage the report order"));
        s.route("/api/submitPortfolioActivity", "key", q -> saveActivity(q, null));
        s.route("/api/updatePortfolioActivity", "key", q -> saveActivity(q, q.str("activityID")));
        s.route("/rest/portfolioActivities/", "key", q -> {
            if (!"DELETE".equals(q.method)) throw new Fail(405, "DELETE only");
            if (!s.table("portfolioActivities").asList().removeIf(a -> str(a.getAsJsonObject(), "activityID").equals(q.tail))) return Reply.refuse("No such activity");
            s.table("portfolioCategoryRecords").asList().removeIf(r -> str(r.getAsJsonObject(), "activityID").equals(q.tail));
            return Reply.ok();
        });
        s.route("/portfolio/files/", "none", q -> {
            JsonObject f = s.find("portfolioFiles", "path", q.path);
            if (f == null) throw new Fail(404, "No such file");
            return Reply.bytes("image/jpeg", Base64.getDecoder().decode(str(f, "base64")));
        });
    }

    /** Rows of a per-customer table (the request's customer), by sortOrder, without server-only links. */
    JsonArray rows(String table, Req q) {
        List<JsonObject> list = s.where(table, "customerID", i(s.contextCustomer(q), "customerID"));
        list.sort(Comparator.comparingInt(o -> i(o, "sortOrder")));
        return strips(list);
    }

    static JsonObject strip(JsonObject o) { return o == null ? null : without(o, "customerID", "userTypes", "teacherIDs", "studentIDs", "mentorIDs"); }

    static JsonArray strips(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(strip(o));
        return a;
    }

    String name(int userID) { return str(s.find("users", "userID", userID), "nameEng"); }

    // ---------------------------------------------------------------- booking

    /** The customer's booking semester holding today, else its last one. */
    JsonObject semester(Req q) {
        JsonObject last = null;
        for (JsonObject o : s.where("bookingSemesters", "customerID", i(s.contextCustomer(q), "customerID"))) {
            if (str(o, "startDate").compareTo(now()) <= 0 && str(o, "endDate").compareTo(now()) >= 0) return o;
            last = o;
        }
        return last;
    }

    static String dayName(LocalDate d) { return d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH); }

    /** The requested dates: the date, its consecutive days, or the recurring weekdays up to the end date. */
    List<LocalDate> dates(Req q) {
        LocalDate start = LocalDate.parse(q.str("calendarDate"));
        List<LocalDate> out = new ArrayList<>();
        if (q.bool("isRecurring")) {
            LocalDate end = LocalDate.parse("endOfSemester".equals(q.str("repeatUntil", "")) ? str(semester(q), "endDate") : q.str("repeatEndDate"));
            for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) if (List.of(q.str("weekDayTypes", "").split(",")).contains(dayName(d))) out.add(d);
        } else {
            for (int k = 0; k < (q.bool("isConsecutive") ? Math.max(1, q.integer("consecutiveDays", 1)) : 1); k++) out.add(start.plusDays(k));
        }
        return out;
    }

    /** [start, end) "HH:mm:ss" of the request: by periods (timeType 1) or by times. */
    String[] time(Req q) {
        if (q.integer("timeType", 2) == 1) {
            return new String[]{str(s.find("bookingPeriods", "periodID", q.integer("startPeriodID")), "startTime"),
                    str(s.find("bookingPeriods", "periodID", q.integer("endPeriodID")), "endTime")};
        }
        return new String[]{(q.str("startTime") + ":00").substring(0, 8), (q.str("endTime") + ":00").substring(0, 8)};
    }

    boolean isFree(int resourceID, List<LocalDate> dates, String[] time) {
        for (JsonObject bk : s.where("bookings", "resourceID", resourceID)) {
            if (!List.of("rejected", "cancelled").contains(str(bk, "status")) && dates.contains(LocalDate.parse(str(bk, "calendarDate")))
                    && str(bk, "startTime").compareTo(time[1]) < 0 && time[0].compareTo(str(bk, "endTime")) < 0) return false;
        }
        return true;
    }

    List<JsonObject> freeResources(Req q) {
        List<LocalDate> dates = dates(q);
        String[] time = time(q);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : s.where("bookingResources", "resourceTypeID", q.integer("resourceTypeID"))) {
            if ((q.integer("resourceID", -1) == -1 || i(r, "resourceID") == q.integer("resourceID")) && isFree(i(r, "resourceID"), dates, time)) out.add(r);
        }
        return out;
    }

    /** Books the resource on every requested date (status "pending") when it is still free. */
    Reply submitBooking(Req q) {
        JsonObject u = q.user("userID"), r = s.find("bookingResources", "resourceID", q.integer("resourceID"));
        List<LocalDate> dates = dates(q);
        String[] time = time(q);
        if (r == null || !isFree(i(r, "resourceID"), dates, time)) return Reply.refuse("The resource is not free at that time");
        int request = s.nextId("bookings", "requestID"), first = s.nextId("bookings", "bookingID");
        for (LocalDate d : dates) {
            s.table("bookings").add(obj("bookingID", s.nextId("bookings", "bookingID"), "requestID", request, "customerID", i(u, "customerID"),
                    "userID", i(u, "userID"), "resourceID", i(r, "resourceID"), "calendarDate", d.toString(), "startTime", time[0], "endTime", time[1],
                    "bookingPurpose", q.str("bookingPurpose", ""), "destination", q.str("destination", ""), "remarks", q.str("remarks", ""), "status", "pending"));
        }
        return Reply.ok(obj("bookingID", first));
    }

    // ---------------------------------------------------------------- chat

    List<JsonObject> groupsOf(int userID) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : list(s.table("chatGroups"))) if (csvHas(g, "memberIDs", userID)) out.add(g);
        return out;
    }

    /** Stores the message and publishes it to the group's ChatService topic (made with the request's app key). */
    Reply sendChatMessage(Req q) {
        JsonObject u = q.user("userID"), g = s.find("chatGroups", "groupID", q.integer("groupID"));
        if (g == null || !csvHas(g, "memberIDs", i(u, "userID"))) return Reply.refuse("Not a member of this group");
        JsonObject m = obj("messageID", s.nextId("chatMessages", "messageID"), "groupID", i(g, "groupID"), "userID", i(u, "userID"),
                "content", q.str("content"), "lastUpdateTime", now());
        s.table("chatMessages").add(m);
        s.publish(PushBroker.chatTopic(q.key, i(g, "groupID")), m);
        return Reply.ok(m);
    }

    /** Creates a group (groupID 0; the school must allow it or the user be a chat admin) or changes one of the user's. */
    Reply saveChatGroup(Req q) {
        JsonObject u = q.user("userID"), g = s.find("chatGroups", "groupID", q.integer("groupID", 0));
        int uid = i(u, "userID");
        if (g == null) {
            JsonObject cu = s.find("chatUsers", "userID", uid);
            if (!b(s.api.appSetting(u), "allowCreateGroup") && !(cu != null && b(cu, "isAdmin"))) {
                return Reply.refuse("Creating groups is not allowed");
            }
            s.table("chatGroups").add(g = obj("groupID", s.nextId("chatGroups", "groupID"), "customerID", i(u, "customerID")));
        } else if (!csvHas(g, "memberIDs", uid)) {
            return Reply.refuse("Not a member of this group");
        }
        List<String> members = new ArrayList<>(List.of(Integer.toString(uid)));
        for (String m : q.str("memberIDs", "").split(",")) if (!m.isBlank() && !members.contains(m.trim())) members.add(m.trim());
        g.addProperty("name", q.str("name", str(g, "name")));
        g.addProperty("memberIDs", String.join(",", members));
        return Reply.ok(strip(g));
    }

    // ---------------------------------------------------------------- course

    Reply getCourseData(Req q) {
        JsonObject u = q.user("userID");
        JsonArray groups = new JsonArray(), maps = new JsonArray(), schedules = new JsonArray(), rooms = new JsonArray();
        for (JsonObject g : list(s.table("courseGroups"))) {
            if (!csvHas(g, "teacherIDs", i(u, "userID")) && !csvHas(g, "studentIDs", i(u, "userID"))) continue;
            groups.add(strip(g));
            for (JsonObject m : s.where("courseScheduleMaps", "courseGroupID", i(g, "courseGroupID"))) {
                maps.add(m);
                JsonObject sc = strip(s.find("courseSchedules", "courseScheduleID", i(m, "courseScheduleID"))), room = strip(s.find("courseRooms", "roomID", i(m, "roomID")));
                if (!schedules.contains(sc)) schedules.add(sc);
                if (!rooms.contains(room)) rooms.add(room);
            }
        }
        return Reply.ok(obj("periods", strips(s.where("bookingPeriods", "customerID", i(u, "customerID"))), "groups", groups, "rooms", rooms,
                "schedules", schedules, "scheduleMaps", maps));
    }

    /** Semesters, and one calendar entry per school day (Monday..Friday = dayID 1..5, holidays left out). */
    Reply getCourseInfo(Req q) {
        JsonArray calendars = new JsonArray();
        List<JsonObject> semesters = s.where("courseSemesters", "customerID", i(q.user("userID"), "customerID"));
        for (JsonObject sem : semesters) {
            for (LocalDate d = LocalDate.parse(str(sem, "startDate")); !d.isAfter(LocalDate.parse(str(sem, "endDate"))); d = d.plusDays(1)) {
                if (d.getDayOfWeek().getValue() <= 5 && !csvHas(sem, "holidays", d)) {
                    calendars.add(obj("semesterID", i(sem, "semesterID"), "calendarDate", d.toString(), "dayID", d.getDayOfWeek().getValue()));
                }
            }
        }
        return Reply.ok(obj("semesters", strips(semesters), "calendars", calendars));
    }

    /** The course group of scheduleMapID when userID teaches it; else a refusal. */
    JsonObject taughtGroup(Req q) {
        JsonObject m = s.find("courseScheduleMaps", "scheduleMapID", q.integer("scheduleMapID"));
        JsonObject g = m == null ? null : s.find("courseGroups", "courseGroupID", i(m, "courseGroupID"));
        if (!csvHas(g, "teacherIDs", q.integer("userID"))) throw new Fail(200, "Not a teacher of this class");
        return g;
    }

    JsonObject attendance(Req q, int studentID) {
        for (JsonObject a : s.where("courseAttendances", "scheduleMapID", q.integer("scheduleMapID"))) {
            if (str(a, "calendarDate").equals(q.str("calendarDate")) && i(a, "studentID") == studentID) return a;
        }
        return null;
    }

    Reply getCourseAttendances(Req q) {
        JsonArray out = new JsonArray();
        for (String sid : str(taughtGroup(q), "studentIDs").split(",")) {
            JsonObject st = s.find("users", "userID", sid), a = attendance(q, Integer.parseInt(sid));
            out.add(obj("studentID", Integer.parseInt(sid), "studentName", str(st, "nameEng"), "classNo", str(st, "classNo"),
                    "attendanceFlag", i(a, "attendanceFlag"), "disabled", i(a, "disabled")));
        }
        return Reply.ok(out);
    }

    /** Stores each student's flag for the class and date; disabled (excused) ones keep theirs. */
    Reply saveCourseAttendances(Req q) {
        JsonObject g = taughtGroup(q);
        for (JsonObject a : list(JsonParser.parseString(q.str("attendances")).getAsJsonArray())) {
            int sid = i(a, "studentID");
            JsonObject row = attendance(q, sid);
            if (!csvHas(g, "studentIDs", sid) || i(row, "disabled") == 1) continue;
            if (row == null) s.table("courseAttendances").add(row = obj("scheduleMapID", q.integer("scheduleMapID"), "calendarDate", q.str("calendarDate"), "studentID", sid));
            row.addProperty("attendanceFlag", i(a, "attendanceFlag"));
            row.addProperty("savedBy", q.integer("userID"));
        }
        return Reply.ok(null);
    }

    // ---------------------------------------------------------------- portfolio

    JsonObject portfolioSettings(Req q) {
        int cid = i(s.contextCustomer(q), "customerID");
        JsonObject d = s.find("portfolioSettings", "customerID", cid);
        if (d == null) throw new Fail(200, "No portfolio at this school");
        d = d.deepCopy();
        d.add("roles", strips(s.where("portfolioRoles", "customerID", cid)));
        return d;
    }

    int mainSectionID(Req q) {
        for (JsonElement e : rows("portfolioSections", q)) if (i(e.getAsJsonObject(), "isStudentUpload") == 1) return i(e.getAsJsonObject(), "sectionID");
        return -1;
    }

    /** Submit (activityID null) or update one of the user's activities from the portfolio forms' multipart body. */
    Reply saveActivity(Req q, String activityID) {
        JsonObject u = q.user("userID"), a;
        if (activityID == null) {
            s.table("portfolioActivities").add(a = obj("activityID", Integer.toString(s.nextId("portfolioActivities", "activityID")),
                    "userID", i(u, "userID"), "sectionID", Integer.toString(mainSectionID(q))));
        } else if ((a = s.find("portfolioActivities", "activityID", activityID)) == null || i(a, "userID") != i(u, "userID")) {
            return Reply.refuse("No such activity of this user");
        }
        String[][] fields = {{"activityName", "programmeNameEng"}, {"activityNameChi", "programmeNameChi"}, {"organization", "organisation"},
                {"activityDescriptionChi", "description"}, {"prizeNameEng", "prizeNameEng"}, {"prizeNameChi", "prizeNameChi"},
                {"roleID", "participatingRole"}, {"startYear", "startSchoolYear"}, {"endYear", "endSchoolYear"}, {"endDate", "endDate"}};
        for (String[] f : fields) a.addProperty(f[0], q.str(f[1], ""));
        a.addProperty("location", "1".equals(q.str("location", "0")) ? "OutsideSchool" : "InsideSchool");
        a.addProperty("schoolYear", q.integer("startSchoolYear", LocalDate.now().getYear()));
        String id = str(a, "activityID");
        s.table("portfolioCategoryRecords").asList().removeIf(r -> str(r.getAsJsonObject(), "activityID").equals(id));
        for (String c : q.all("categoryIDs[]")) {
            s.table("portfolioCategoryRecords").add(obj("recordID", s.nextId("portfolioCategoryRecords", "recordID"), "activityID", Integer.parseInt(id), "categoryID", Integer.parseInt(c.trim())));
        }
        JsonArray pictures = new JsonArray();
        for (String p : q.all("attachments[]")) {
            if (p.matches("https?://.*")) {
                pictures.add(p.replaceFirst("^https?://[^/]+", ""));
            } else {
                JsonObject f = obj("path", "/portfolio/files/" + s.nextId("portfolioFiles", "fileID") + ".jpg", "fileID", s.nextId("portfolioFiles", "fileID"), "base64", p.replaceAll("\\s", ""));
                s.table("portfolioFiles").add(f);
                pictures.add(str(f, "path"));
            }
        }
        a.add("attachments", pictures);
        return activityID != null ? Reply.ok() : Reply.ok(obj("activityID", id));
    }
}
