/*
 * Collects every answer of a new booking request in public fields with no validation, so one
 * Serializable object carries the whole form.
 */
package hk.ralteto.schoolinkdev.models.booking;

import java.io.Serializable;

/**
 * The answers of the new request form, handed to BookableResourcesFragment.
 */
public class BookingRequestForm implements Serializable {
    public String bookingPurpose;
    public String destination;
    public String remarks;
    public int resourceTypeID;
    // -1 = any resource of the type
    public int resourceID;
    public String calendarDate;
    // 1 = by period, 2 = by time
    public int timeType;
    public String startTime;
    public String endTime;
    public int startPeriodID;
    public int endPeriodID;
    /**
     * isRecurring and isConsecutive are independent booleans, and nothing here stops both from
     * being true.
     */
    public boolean isRecurring;
    public boolean isConsecutive;
    public String weekDayTypes;
    public String repeatUntil;
    public String repeatEndDate;
    public int consecutiveDays;
}
