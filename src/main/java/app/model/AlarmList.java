package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlarmList {

    private ArrayList<Alarm> alarms = new ArrayList<>();

    public void add(Alarm alarm) {
        // The position is the index the alarm takes in the list.
        alarm.position = alarms.size();
        alarms.add(alarm);
    }

    public boolean containsName(String alarmName) {
        for (Alarm alarm : alarms) {
            if (alarm.name.toLowerCase().trim().equals(alarmName.toLowerCase().trim()))
                return true;
        }
        return false;
    }

    /**
     * Positions at or beyond the size are ignored. The remaining alarms are renumbered from 0.
     */
    public void removeAt(int position) {
        if (position >= alarms.size())
            return;
        alarms.remove(position);
        updatePositions();
    }

    public ArrayList<Alarm> getEnabled() {
        ArrayList<Alarm> enabledList = new ArrayList<>();
        for (Alarm alarm : alarms) {
            if (alarm.enabled)
                enabledList.add(alarm);
        }
        return enabledList;
    }

    public ArrayList<Alarm> getAll() {
        // Returns the live list, so changes to it show up here directly.
        return alarms;
    }

    public void insertAt(int position, Alarm alarm) {
        alarms.add(position, alarm);
        updatePositions();
    }

    /**
     * Keeps the caller's list itself and sorts it in place by position.
     */
    public void setAll(ArrayList<Alarm> alarms) {
        this.alarms = alarms;
        Collections.sort(this.alarms, new PositionComparator());
    }

    public void updatePositions() {
        for (int i = 0; i < alarms.size(); i++)
            alarms.get(i).position = i;
    }

    public class PositionComparator implements Comparator<Alarm> {

        @Override
        public int compare(Alarm alarm1, Alarm alarm2) {
            return Integer.valueOf(alarm1.position).compareTo(alarm2.position);
        }
    }
}
