/*
 * Builds the choices offered when a resource type can be booked either by period or by time.
 */
package hk.ralteto.schoolinkdev.models.booking;

import android.content.Context;

import hk.ralteto.schoolinkdev.R;

import java.util.ArrayList;

public class BookingRequests {

    /**
     * The time types of a resource type scheduled "both": 1 = by period, 2 = by time.
     */
    public static ArrayList<NumberOption> timeTypes(Context ctx) {
        // The labels are localized through ctx, while the numeric values stay 1 and 2 in every
        // language.
        ArrayList<NumberOption> types = new ArrayList<>();
        types.add(new NumberOption(ctx.getString(R.string.booking_by_period), 1));
        types.add(new NumberOption(ctx.getString(R.string.booking_by_time), 2));
        return types;
    }
}
