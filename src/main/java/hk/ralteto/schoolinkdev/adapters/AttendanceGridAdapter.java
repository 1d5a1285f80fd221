/*
 * Backs a grid with one plain text cell per CourseAttendances entry. The list is kept as given,
 * not copied, so the grid follows changes to it once the adapter is notified. Each cell is a
 * reused or newly inflated simple_list_item_1 TextView, and its text and background are set afresh
 * on every bind.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.course.CourseAttendances;

import java.util.List;

/**
 * One cell per student: class number, name and attendance, coloured by the attendance flag
 * (grey when the teacher may not change it).
 */
public class AttendanceGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<CourseAttendances> attendances;

    public AttendanceGridAdapter(Context context, LayoutInflater inflater, List<CourseAttendances> attendances) {
        this.context = context;
        this.inflater = inflater;
        this.attendances = attendances;
    }

    @Override
    public int getCount() {
        return attendances.size();
    }

    @Override
    public Object getItem(int position) {
        return attendances.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell can be cast to TextView because every cell this adapter makes is one.
        TextView cell = (TextView) (convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        CourseAttendances attendance = attendances.get(position);

        // Late is checked before absent, so a record that is both shows as late.
        int flagText = attendance.isLate() ? R.string.attendance_late : attendance.isAbsent() ? R.string.attendance_absent : R.string.attendance_normal;
        int color = attendance.isLate() ? R.color.course_late : attendance.isAbsent() ? R.color.course_absent : R.color.course_normal;
        // The disabled colour replaces the flag colour but the flag text stays: a disabled absent
        // student still reads absent, on the disabled colour.
        if (attendance.isDisabled()) {
            color = R.color.course_disabled;
        }

        // The text is the class number, a space and the name, then the flag on a second line.
        cell.setText(attendance.classNo + " " + attendance.studentName + "\n" + context.getString(flagText));
        cell.setBackgroundColor(ContextCompat.getColor(context, color));
        return cell;
    }
}
