/*
 * Holds only the semester's end date, as unparsed text.
 */
package hk.ralteto.schoolinkdev.models.booking;

/**
 * The current booking semester; its end date is the last bookable date.
 */
public class BookingSemesters {
    public String endDate;
}
