/*
 * One student's row on an attendance sheet, with helpers that turn the numeric flags into yes/no
 * tests.
 */
package hk.ralteto.schoolinkdev.models.course;

/**
 * One student's attendance in a class on a date. attendanceFlag: 0 normal, 1 late, 2 absent.
 */
public class CourseAttendances {
    public int studentID;
    public String studentName;
    public String classNo;
    public int attendanceFlag;
    public int disabled;

    /**
     * Only 1 means disabled; any other value, including 0, counts as enabled.
     */
    public boolean isDisabled() {
        return disabled == 1;
    }

    public boolean isNormal() {
        return attendanceFlag == 0;
    }

    public boolean isLate() {
        return attendanceFlag == 1;
    }

    public boolean isAbsent() {
        return attendanceFlag == 2;
    }
}
