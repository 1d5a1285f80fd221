/*
 * Stores semesters with text start and end dates and an int active flag.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "CourseSemesters")
public class CourseSemesters extends Model {
    @Column(name = "startDate")
    public String startDate;

    @Column(name = "endDate")
    public String endDate;

    @Column(name = "isActive")
    public int isActive;

    public static CourseSemesters getActiveSemester() {
        // Only rows with isActive exactly 1 qualify; if several do, executeSingle still returns
        // just one of them.
        return new Select().from(CourseSemesters.class).where("isActive = ?", 1).executeSingle();
    }
}
