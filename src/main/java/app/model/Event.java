/*
 * Models a dated event tied to a contact and converts it to and from a flat JSON object. fromJson
 * fills in place the Contact and CalendarDate that the no-argument constructor creates, which is
 * how EventList reads entries. EventType names come from string resources, so toString and
 * fromName follow the current locale.
 */
package app.model;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.App;

import org.json.JSONObject;

import java.util.Calendar;

import app.util.CalendarDate;

public class Event {

    public int sequenceId = 0;
    public long eventId = -1;
    public boolean hasDate = false;
    public Contact person;
    public CalendarDate date;
    public EventType type;
    public boolean unknownYear;
    public String label = "";

    public Event() {
        date = CalendarDate.create();
        person = new Contact();
        type = EventType.BIRTHDAY;
    }

    /**
     * For every type except CUSTOM, the given label is replaced by the type's localized name, so
     * only custom events keep free text.
     */
    public Event(Contact person, EventType type, String label) {
        this.person = person;
        this.type = type;
        this.label = label;
        if (type != EventType.CUSTOM)
            this.label = type.toString();
        this.date = CalendarDate.create();
    }

    /**
     * Reads only ID, Name, Date, UnknownYear and EventLabel. Missing keys give 0, empty or false,
     * and an exception stops reading, keeping the fields not yet set.
     */
    public void fromJson(String string) {
        try {
            JSONObject jsonItem = new JSONObject(string);
            sequenceId = jsonItem.optInt("ID");
            person.name = jsonItem.optString("Name");
            date.parseDate(jsonItem.optString("Date"));
            unknownYear = jsonItem.optBoolean("UnknownYear");
            label = jsonItem.optString("EventLabel");
        } catch (Exception e) {
        }
    }

    /**
     * Copies the date, sets its year to today's year, and adds a year if that is still before
     * today; for example, a date whose month and day already passed this year comes back in next
     * year.
     */
    public CalendarDate getNextOccurrence() {
        CalendarDate today = CalendarDate.create();
        CalendarDate occurrence = (CalendarDate) date.clone();
        occurrence.set(Calendar.YEAR, today.getYear());
        if (occurrence.before(today))
            occurrence.add(Calendar.YEAR, 1);
        return occurrence;
    }

    public String toJson() {
        JSONObject jsonEvent = new JSONObject();
        try {
            jsonEvent.put("ID", sequenceId);
            jsonEvent.put("Name", person.name);
            jsonEvent.put("Date", date.formatDate());
            jsonEvent.put("UnknownYear", unknownYear);
            jsonEvent.put("EventLabel", label);
        } catch (Exception e) {
        }
        return jsonEvent.toString();
    }

    @Override
    public String toString() {
        return ", Name='" + person.name + '\'' +
                ", Date=" + date +
                ", Event='" + label + '\'' +
                ", EventID=" + eventId;
    }

    public enum EventType {
        CUSTOM, ANNIVERSARY, OTHER, BIRTHDAY;

        /**
         * The index follows declaration order: 0 CUSTOM, 1 ANNIVERSARY, 2 OTHER, 3 BIRTHDAY. Any
         * other index, such as -1 or 4, gives CUSTOM.
         */
        public static EventType fromIndex(int index) {
            try {
                return values()[index];
            } catch (Exception e) {
                return CUSTOM;
            }
        }

        /**
         * Matches the localized display name, not the constant name; no match gives BIRTHDAY.
         */
        public static EventType fromName(String name) {
            for (EventType type : values()) {
                if (type.toString().equals(name))
                    return type;
            }
            return BIRTHDAY;
        }

        @Override
        public String toString() {
            if (this == ANNIVERSARY)
                return App.getContext().getString(R.string.event_type_anniversary);
            else if (this == OTHER)
                return App.getContext().getString(R.string.event_type_other);
            else if (this == BIRTHDAY)
                return App.getContext().getString(R.string.event_type_birthday);
            else
                return App.getContext().getString(R.string.event_type_custom);
        }
    }
}
