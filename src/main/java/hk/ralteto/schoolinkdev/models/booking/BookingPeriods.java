/*
 * A bookable period whose toString returns periodName, so list widgets show the name.
 */
package hk.ralteto.schoolinkdev.models.booking;

public class BookingPeriods {
    public int periodID;
    public String periodName;

    @Override
    public String toString() {
        return periodName;
    }
}
