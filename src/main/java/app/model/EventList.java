/*
 * Holds an ordered list of events and converts it to and from a JSON array whose elements are the
 * objects written by Event.toJson. fromJson clears the list first, so a parse error leaves only
 * the entries read before it.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventList {
    public List<Event> events = new ArrayList<>();

    /**
     * Linear search by sequenceId; returns the first matching index, or -1 when none matches.
     */
    public int indexOfId(int ID) {
        for (int i = 0; i < events.size(); i++)
            if (events.get(i).sequenceId == ID)
                return i;
        return -1;
    }

    public void fromJson(String string) {
        events.clear();
        try {
            JSONArray jsonEntries = new JSONArray(string);
            for (int i = 0; i < jsonEntries.length(); i++) {
                JSONObject entry = jsonEntries.getJSONObject(i);
                Event eventItem = new Event();
                eventItem.fromJson(entry.toString());
                events.add(eventItem);
            }
        } catch (Exception e) {
        }
    }

    public String toJson() {
        JSONArray jsonEntries = new JSONArray();
        try {
            for (int i = 0; i < events.size(); i++) {
                Event entity = events.get(i);
                JSONObject jsonEntry = new JSONObject(entity.toJson());
                jsonEntries.put(jsonEntry);
            }
        } catch (Exception e) {
        }
        return jsonEntries.toString();
    }
}
