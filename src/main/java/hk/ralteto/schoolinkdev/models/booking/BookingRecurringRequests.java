/*
 * Builds the choices for how long a recurring booking repeats.
 */
package hk.ralteto.schoolinkdev.models.booking;

import android.content.Context;

import hk.ralteto.schoolinkdev.R;

import java.util.ArrayList;

public class BookingRecurringRequests {

    /**
     * How far a recurring booking repeats: to the semester's end or to a chosen date.
     */
    public static ArrayList<StringOption> untilTypes(Context ctx) {
        // Makes a fresh list on every call; the labels come from ctx's string resources, while the
        // values stay the fixed keys endOfSemester and specificDate in every language.
        ArrayList<StringOption> types = new ArrayList<>();
        types.add(new StringOption(ctx.getString(R.string.booking_until_semester_end), "endOfSemester"));
        types.add(new StringOption(ctx.getString(R.string.booking_until_specific_date), "specificDate"));
        return types;
    }
}
