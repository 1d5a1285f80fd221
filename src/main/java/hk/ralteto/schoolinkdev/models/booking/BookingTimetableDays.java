package hk.ralteto.schoolinkdev.models.booking;

/**
 * A timetable day of the school (loaded with the form; the form reads none of its fields).
 */
public class BookingTimetableDays {
}
