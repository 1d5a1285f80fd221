/*
 * Local table of period names, which CourseSchedules.getCoursePeriod looks up by periodID.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "CoursePeriods")
public class CoursePeriods extends Model {
    @Column(name = "periodID")
    public int periodID;

    @Column(name = "periodName")
    public String periodName;
}
