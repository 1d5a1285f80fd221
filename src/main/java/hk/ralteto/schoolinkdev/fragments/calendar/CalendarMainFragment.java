/*
 * Shows a month calendar above a list of that month's events, and sets both up in
 * onActivityCreated. A Caldroid calendar is placed in the calendar1 container and the list gets a
 * CalendarMainAdapter. One request to /api/getCalendars then fills eventsByDate, whose keys are
 * matched against a year-month key built from the calendar's shown month. The adapter reads the
 * map and the key on every call, so a month change or a new map needs only notifyDataSetChanged.
 * The fragment lifecycle runs onViewCreated before onActivityCreated, so the list view exists when
 * its adapter is set.
 */
package hk.ralteto.schoolinkdev.fragments.calendar;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.models.CalendarItem;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CalendarMainFragment extends BaseFragment {

    /**
     * Holds the shown year and month, which getSelectedDateKey reads to pick the events listed.
     */
    private CaldroidFragment calendarView;
    private ListView calendarList;
    private CalendarMainAdapter adapter = null;
    /**
     * Groups events under string keys. The adapter lists only the group whose key equals
     * getSelectedDateKey, and a missing key gives an empty list. When the response arrives the
     * whole map is replaced.
     */
    private HashMap<String, List<CalendarItem>> eventsByDate;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.calendar_title);

        //Prepare parameter
        eventsByDate = new HashMap<>();
        calendarView = new CaldroidFragment();

        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so adding 1 passes 1 to 12; in March this gives 2 + 1 = 3,
        // and the calendar opens on the current month.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        args.putBoolean("enableSwipe", true);
        args.putBoolean("sixWeeksInCalendar", true);
        args.putBoolean("squareTextViewCell", false);

        calendarView.setArguments(args);
        // The list shows the events of the month that the calendar shows.
        calendarView.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // A refresh is enough here because getCount and getView rebuild the key from the
                // calendar on every call.
                adapter.notifyDataSetChanged();
            }
        });
        FragmentTransaction t = this.getFragmentManager().beginTransaction();
        t.replace(R.id.calendar1, calendarView);
        t.commit();

        adapter = new CalendarMainAdapter();
        calendarList.setAdapter(adapter);

        APIHttpClient.getJsonObject("/api/getCalendars", new APIHttpClient.FutureCallback<JsonObject>() {
            @Override
            public void onGetData(int intStatusCode, JsonObject data) {
                // The map is replaced only when the success flag is true. Other responses, and
                // errors reaching onException, leave the current map, so the list keeps its
                // earlier or empty contents.
                if (data.get("success").getAsBoolean() == true) {
                    JsonArray jArr = data.getAsJsonArray("data");
                    final HashMap<String, List<CalendarItem>> events = CalendarItem.handlJsonArray(jArr);
                    // The map is swapped and the list refreshed on the UI thread because the
                    // response may arrive on another thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            eventsByDate = events;
                            collectEventDates();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void onException(int intStatusCode, Exception ex) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent view; the returned view becomes the fragment's root and is
        // passed to onViewCreated.
        return inflater.inflate(R.layout.fragment_calendar, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.calendar_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        calendarList = (ListView) view.findViewById(android.R.id.list);
    }

    /**
     * Walks every group in the map and adds each event's calendarDate to a local list, in the
     * map's iteration order.
     */
    public void collectEventDates() {
        List<String> markedDates = new ArrayList<>();
        Iterator iter = eventsByDate.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry pair = (Map.Entry) iter.next();
            List<CalendarItem> val = (List<CalendarItem>) pair.getValue();
            for(CalendarItem item : val) {
                markedDates.add(item.calendarDate);
            }
        }
    }

    public String getSelectedDateKey() {
        // The second value is zero-padded to two digits; for example getYear() giving 2024 and
        // getMonth() giving 3 yields "2024-03".
        return calendarView.getYear() + "-" + String.format("%02d", calendarView.getMonth());
    }

    static class ViewHolder {
        TextView titleText;
        TextView dateText;
    }

    public class CalendarMainAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count follows the shown month because the key is rebuilt on each call; a month
            // with no entry counts 0 rows.
            String key = getSelectedDateKey();
            if (eventsByDate.containsKey(key)) {
                return eventsByDate.get(key).size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not an event; getView reads the event straight from the
            // map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View cell, ViewGroup parent) {
            ViewHolder holder;

            // A recycled cell already carries its ViewHolder as its tag, so the lookups by ID
            // happen only when a new cell is inflated.
            if (cell == null) {
                cell = getActivity().getLayoutInflater().inflate(R.layout.listitem_calendar, parent, false);
                holder = new ViewHolder();

                holder.titleText = (TextView) cell.findViewById(android.R.id.text1);
                holder.dateText = (TextView) cell.findViewById(R.id.calendarDate);
                cell.setTag(holder);
            } else {
                holder = (ViewHolder) cell.getTag();
            }

            // position is always below getCount for the same key, so the list for the shown month
            // exists here.
            CalendarItem item = eventsByDate.get(getSelectedDateKey()).get(position);

            holder.titleText.setText(item.calendarEvent);
            holder.dateText.setText(item.calendarDate);

            return cell;
        }
    }
}
