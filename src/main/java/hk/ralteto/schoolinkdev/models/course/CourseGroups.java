/*
 * Local table of course groups, which CourseScheduleMap.getCourseGroup looks up by courseGroupID.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "CourseGroups")
public class CourseGroups extends Model {
    @Column(name = "courseGroupID")
    public int courseGroupID;

    @Column(name = "courseGroupName")
    public String courseGroupName;
}
