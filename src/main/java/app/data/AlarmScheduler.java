package app.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belrodex.reminder.App;
import com.belrodex.reminder.receivers.BackupReceiver;
import com.belrodex.reminder.receivers.BirthdaysAlarmReceiver;
import com.belrodex.reminder.receivers.DelayedReceiver;

import java.util.Calendar;

import app.model.Reminder;
import app.util.CalendarDate;
import app.util.ReminderStorage;

/**
 * Arms the app's alarms: reminder times (DelayedReceiver), the daily birthday check
 * (BirthdaysAlarmReceiver) and the automatic backup (BackupReceiver).
 */
public class AlarmScheduler {

    private static final int BIRTHDAY_REQUEST_CODE = 0;
    private static final int BACKUP_REQUEST_CODE = 0;

    private static AlarmScheduler instance;

    private Context context;
    private AlarmManager alarmManager;

    public static synchronized AlarmScheduler getInstance() {
        if (instance == null) {
            instance = new AlarmScheduler();
            instance.context = App.getContext();
            instance.alarmManager = (AlarmManager) instance.context.getSystemService(Context.ALARM_SERVICE);
        }
        return instance;
    }

    /**
     * Arms a reminder alarm at the given date, hour and minute (seconds 0). Each id has its own
     * alarm; arming the same id again replaces it. A past time fires at once.
     */
    public void scheduleAlarm(int id, CalendarDate date, int hour, int minute) {
        Calendar trigger = (Calendar) date.clone();
        trigger.set(Calendar.HOUR_OF_DAY, hour);
        trigger.set(Calendar.MINUTE, minute);
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
                new Intent(context, DelayedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        setExact(trigger.getTimeInMillis(), pendingIntent);
    }

    /**
     * Arms the birthday check at the next hour:minute after now (today or tomorrow), replacing
     * the previous one. BirthdaysAlarmReceiver arms the next day's when it fires.
     */
    public void schedule(int hour, int minute) {
        Calendar trigger = Calendar.getInstance();
        trigger.set(Calendar.HOUR_OF_DAY, hour);
        trigger.set(Calendar.MINUTE, minute);
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        if (trigger.getTimeInMillis() <= System.currentTimeMillis())
            trigger.add(Calendar.DAY_OF_MONTH, 1);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, BIRTHDAY_REQUEST_CODE,
                new Intent(context, BirthdaysAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        setExact(trigger.getTimeInMillis(), pendingIntent);
    }

    /**
     * Called when the main screen starts: aligns the backup alarm with the setting.
     */
    public void init() {
        start();
    }

    /**
     * After a reboot: re-arms the backup alarm and the future extra times of delayed reminders
     * (their main plan times are re-armed by the caller).
     */
    public void restoreAlarms() {
        start();
        long now = System.currentTimeMillis();
        int id = (int) now;
        for (Reminder remind : new RemindDatabase(context).getDelayedReminds()) {
            boolean hasPlan = !remind.planDate.isEmpty() && !remind.planTime.isEmpty();
            CalendarDate plan = new CalendarDate(remind.planDate, remind.planTime);
            for (String entry : remind.additionalPlanDateTimes) {
                if (entry.startsWith("exp:")) continue;
                if (entry.startsWith("tmp:")) entry = entry.substring(4);
                long time;
                try {
                    if (entry.startsWith("date:"))
                        time = Long.parseLong(entry.substring(5));
                    else if (entry.startsWith("sub:") && hasPlan)
                        time = plan.getTimeInMillis() - Long.parseLong(entry.substring(4));
                    else
                        continue;
                } catch (NumberFormatException e) {
                    continue;
                }
                if (time <= now) continue;
                CalendarDate date = new CalendarDate();
                date.setTimeInMillis(time);
                scheduleAlarm(id++, date, date.getHour(), date.getMinute());
            }
        }
    }

    /**
     * Arms the automatic backup by the AUTOMATIC_BACKUP setting ("daily", "weekly", "monthly"):
     * the first day boundary one interval after the last upload that is still ahead. Any other
     * value cancels it.
     */
    public void start() {
        String mode = ReminderStorage.getStringOrDefault(context, "AUTOMATIC_BACKUP", "disabled");
        int field;
        if (mode.equals("daily")) field = Calendar.DAY_OF_MONTH;
        else if (mode.equals("weekly")) field = Calendar.WEEK_OF_YEAR;
        else if (mode.equals("monthly")) field = Calendar.MONTH;
        else {
            stop();
            return;
        }
        // Midnight of the last upload's date, or of today when there was none.
        CalendarDate next = new CalendarDate();
        next.parseDate(ReminderStorage.getString(context, "LastUpload"));
        do {
            next.add(field, 1);
        } while (next.getTimeInMillis() <= System.currentTimeMillis());
        alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), backupIntent());
    }

    public void stop() {
        alarmManager.cancel(backupIntent());
    }

    private PendingIntent backupIntent() {
        return PendingIntent.getBroadcast(context, BACKUP_REQUEST_CODE,
                new Intent(context, BackupReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void setExact(long triggerAtMillis, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        else
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }
}
