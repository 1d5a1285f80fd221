/*
 * Date utilities on Joda-Time: whole-day differences between ISO dates, parsing with a given
 * pattern, and the formatter for timetable day titles.
 */
package hk.ralteto.schoolinkdev.helpers;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeHelper {

    /**
     * Days from startDate to endDate, both "yyyy-MM-dd"; negative when endDate is earlier.
     */
    public static int getDateDiff(String startDate, String endDate) {
        // LocalDate has no time or zone, so the count is in whole calendar days; a malformed
        // string throws IllegalArgumentException.
        return Days.daysBetween(LocalDate.parse(startDate), LocalDate.parse(endDate)).getDays();
    }

    public static DateTime getFormattedDateTime(String value, String pattern) {
        // A value that does not match pattern throws IllegalArgumentException.
        return DateTimeFormat.forPattern(pattern).parseDateTime(value);
    }

    /**
     * Format of the day titles in the course timetable, e.g. "5 Sep (Tue)".
     */
    public static DateTimeFormatter getCourseDateFormatter() {
        return DateTimeFormat.forPattern("d MMM (EEE)");
    }
}
