/*
 * Keeps reminders in order and converts them to and from a JSON object whose List key holds one
 * object per Reminder.toJson. Lookups are linear: indexOfReminder and contains match by content,
 * and findById matches by database id. getActive and getInactive build new lists on each call.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ReminderStorage;

public class ReminderList {

    public List<Reminder> reminders = new ArrayList<Reminder>();

    public ReminderList() {
    }

    public boolean contains(Reminder reminder) {
        int idx = indexOfReminder(reminder);
        return idx > -1;
    }

    public void fromJson(String string) {
        fromJsonWithListener(string, null);
    }

    /**
     * Clears the list first, so a parse error keeps only the reminders read before it. Progress
     * runs from 50 up to below 100, one call per entry after it is added: with 4 entries the
     * listener sees 50, 62, 75 and 87.
     */
    public void fromJsonWithListener(String string, ReminderStorage.ProgressListener listener) {
        reminders.clear();
        try {
            JSONObject jsonRoot = new JSONObject(string);
            JSONArray jsonEntries = jsonRoot.getJSONArray("List");

            for (int i = 0; i < jsonEntries.length(); i++) {
                Reminder entity = new Reminder();
                JSONObject jsonEntry = jsonEntries.getJSONObject(i);
                entity.fromJson(jsonEntry.toString());
                reminders.add(entity);
                if (listener != null) {
                    int percent = 50 + ((int) (((double) i / jsonEntries.length()) * 50));
                    listener.onProgress(percent);
                }
            }
        } catch (Exception e) {
        }
    }

    public List<Reminder> getActive() {
        List<Reminder> active = new ArrayList<Reminder>();
        for (Reminder reminder : reminders)
            if (reminder.active)
                active.add(reminder);
        return active;
    }

    /**
     * Collects reminders that are neither active nor delayed, so an inactive delayed reminder
     * appears neither here nor in getActive.
     */
    public List<Reminder> getInactive() {
        List<Reminder> inactive = new ArrayList<Reminder>();
        for (Reminder reminder : reminders)
            if (!reminder.active && !reminder.delayType.equals(Reminder.DelayType.delayed))
                inactive.add(reminder);
        return inactive;
    }

    /**
     * Two reminders match when text, audio name, image name, document list and reminderId are all
     * equal; databaseId is not compared. Returns the first match, or -1.
     */
    public int indexOfReminder(Reminder reminder) {
        for (int i = 0; i < reminders.size(); i++) {
            if (reminder.text.equals(reminders.get(i).text)
                    && reminder.audioName.equals(reminders.get(i).audioName)
                    && reminder.imageName.equals(reminders.get(i).imageName)
                    && reminder.docNames.equals(reminders.get(i).docNames)
                    && reminder.reminderId == reminders.get(i).reminderId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first reminder with this databaseId, or null.
     */
    public Reminder findById(long databaseId) {
        for (Reminder reminder : reminders)
            if (reminder.databaseId == databaseId)
                return reminder;
        return null;
    }

    public String toJson() {
        JSONObject rootObject = new JSONObject();
        JSONArray entriesArray = new JSONArray();
        try {
            for (Reminder entity : reminders) {
                JSONObject jsonEntry = new JSONObject(entity.toJson());
                entriesArray.put(jsonEntry);
            }
            rootObject.put("List", entriesArray);
        } catch (Exception e) {
        }
        return rootObject.toString();
    }
}
