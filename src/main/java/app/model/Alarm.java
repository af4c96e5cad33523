package app.model;

public class Alarm {
    public long id = -1;
    public String name = "";
    public String note = "";
    public boolean enabled = true;
    public int position = -1;

    public Alarm() {
    }

    /**
     * Field-by-field copy, so changing the copy's position or enabled flag leaves the original
     * alone.
     */
    public Alarm copy() {
        Alarm alarm = new Alarm();
        alarm.id = id;
        alarm.name = name;
        alarm.note = note;
        alarm.enabled = enabled;
        alarm.position = position;
        return alarm;
    }
}
