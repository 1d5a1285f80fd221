/*
 * Maps a course schedule ID to a timetable day and a period, and looks up the period's name row
 * when asked.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * One period of one timetable day (dayID is the day of the timetable cycle).
 */
@Table(name = "CourseSchedules")
public class CourseSchedules extends Model {
    @Column(name = "courseScheduleID")
    public int courseScheduleID;

    @Column(name = "dayID")
    public int dayID;

    @Column(name = "periodID")
    public int periodID;

    /**
     * Returns null when no stored schedule has this ID.
     */
    public static CourseSchedules findSchedule(int courseScheduleID) {
        return new Select().from(CourseSchedules.class).where("courseScheduleID = ?", courseScheduleID).executeSingle();
    }

    /**
     * Looks up CoursePeriods by this row's periodID on every call; returns null when no such
     * period is stored.
     */
    public CoursePeriods getCoursePeriod() {
        return new Select().from(CoursePeriods.class).where("periodID = ?", periodID).executeSingle();
    }
}
