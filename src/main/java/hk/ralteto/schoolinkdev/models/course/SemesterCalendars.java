/*
 * Maps school dates to timetable days and formats a date for display.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import org.joda.time.LocalDate;

/**
 * A school day of a semester and the timetable day (dayID) that runs on it.
 */
@Table(name = "SemesterCalendars")
public class SemesterCalendars extends Model {
    @Column(name = "calendarDate")
    public String calendarDate;

    @Column(name = "dayID")
    public int dayID;

    public static SemesterCalendars findCalendar(String date) {
        // The date text must match exactly, so the argument has to use the same form as the stored
        // value.
        return new Select().from(SemesterCalendars.class).where("calendarDate = ?", date).executeSingle();
    }

    public String calendarDateDisplay() {
        // LocalDate.parse expects ISO text. The pattern then gives the day, short month, year and
        // short weekday in brackets, in the default locale.
        return LocalDate.parse(calendarDate).toString("d MMM yyyy (EEE)");
    }
}
