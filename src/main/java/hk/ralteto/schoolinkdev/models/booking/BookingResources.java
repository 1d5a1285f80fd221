/*
 * One bookable resource with its name, its booking limit in days and the first date it can be
 * booked, kept as text.
 */
package hk.ralteto.schoolinkdev.models.booking;

import hk.ralteto.schoolinkdev.helpers.DateTimeHelper;

import java.util.Date;

public class BookingResources {
    public int resourceID;
    public String resourceName;
    public String remarks;
    public int maxBookingDays;
    public String firstBookableDate;

    /**
     * Today when the server gives no first bookable date (as for the "any resource" entry).
     */
    public Date getFirstBookableDate() {
        if (firstBookableDate == null) {
            return new Date();
        }
        // The stored text is read with the yyyy-MM-dd pattern and turned into a java.util.Date.
        return DateTimeHelper.getFormattedDateTime(firstBookableDate, "yyyy-MM-dd").toDate();
    }

    @Override
    public String toString() {
        return resourceName;
    }
}
