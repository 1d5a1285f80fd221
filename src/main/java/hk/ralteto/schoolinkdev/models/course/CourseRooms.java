/*
 * Local table of room names, which CourseScheduleMap.getCourseRooms looks up by roomID.
 */
package hk.ralteto.schoolinkdev.models.course;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "CourseRooms")
public class CourseRooms extends Model {
    @Column(name = "roomID")
    public int roomID;

    @Column(name = "roomName")
    public String roomName;
}
