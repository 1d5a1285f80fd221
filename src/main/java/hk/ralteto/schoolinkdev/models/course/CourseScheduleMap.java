/*
 * Links each course schedule to the group and room of a class. A day's classes are listed by going
 * from CourseSchedules to this table, and each related row is fetched by its ID when asked for,
 * with nothing cached.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A class: a course group meeting in a room at one schedule (day and period).
 */
@Table(name = "CourseScheduleMap")
public class CourseScheduleMap extends Model implements Serializable {
    @Column(name = "scheduleMapID")
    public int scheduleMapID;

    @Column(name = "courseScheduleID")
    public int courseScheduleID;

    @Column(name = "courseGroupID")
    public int courseGroupID;

    @Column(name = "roomID")
    public int roomID;

    /**
     * Each getter runs its own query on every call, and a missing group or room gives null.
     */
    public CourseGroups getCourseGroup() {
        return new Select().from(CourseGroups.class).where("courseGroupID = ?", courseGroupID).executeSingle();
    }

    public CourseRooms getCourseRooms() {
        return new Select().from(CourseRooms.class).where("roomID = ?", roomID).executeSingle();
    }

    /**
     * The classes held on a timetable day, in period order.
     */
    public static List<CourseScheduleMap> findByDay(int dayID) {
        List<CourseScheduleMap> maps = new ArrayList<CourseScheduleMap>();
        // The schedules are ordered by periodID and each one's classes are appended in turn, so
        // the result stays grouped by period: all period 1 classes come before period 2. Within
        // one schedule the order is not set, and there is one extra query per schedule.
        List<CourseSchedules> schedules = new Select().from(CourseSchedules.class).where("dayID = ?", dayID).orderBy("periodID").execute();
        for (CourseSchedules schedule : schedules) {
            List<CourseScheduleMap> scheduleMaps = new Select().from(CourseScheduleMap.class).where("courseScheduleID = ?", schedule.courseScheduleID).execute();
            maps.addAll(scheduleMaps);
        }
        return maps;
    }
}
