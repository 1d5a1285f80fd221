/*
 * Parses calendar events from a JSON array and groups them by month.
 */
package hk.ralteto.schoolinkdev.models;

import com.google.gson.JsonArray;

import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalendarItem {
    public String calendarDate;
    public String calendarEvent;

    /**
     * Groups the events by month: the key is the "yyyy-MM" start of calendarDate ("yyyy-MM-dd").
     */
    public static HashMap<String, List<CalendarItem>> handlJsonArray(JsonArray array) {
        HashMap<String, List<CalendarItem>> items = new HashMap<>();
        for (int i = 0; i < array.size(); i++) {
            CalendarItem item = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), CalendarItem.class);
            // calendarDate must have at least seven characters; a shorter or null date throws.
            String key = item.calendarDate.substring(0, 7);
            if (!items.containsKey(key))
                items.put(key, new ArrayList<CalendarItem>());
            // Within a month, items keep the array's order; the map itself has no key order.
            items.get(key).add(item);
        }
        return items;
    }
}
