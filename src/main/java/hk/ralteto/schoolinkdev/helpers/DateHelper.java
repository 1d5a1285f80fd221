/*
 * Supplies the fixed list of English week-day names, with Monday first.
 */
package hk.ralteto.schoolinkdev.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DateHelper {

    /**
     * Week-day names from Monday to Sunday. They are also the values sent to the server, so they
     * are the same in every language.
     */
    public static List<String> getWeekDays() {
        // Each call returns a new ArrayList, so callers may change it.
        return new ArrayList<String>(Arrays.asList("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"));
    }
}
