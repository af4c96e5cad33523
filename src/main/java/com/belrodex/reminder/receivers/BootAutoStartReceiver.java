/*
 * Restores scheduled state from the database and stored settings. Each delayed reminder gets an
 * alarm at its plan date and time, the birthday alarm is rescheduled, and the badge count is set
 * to the number of visible reminders. Visible system reminders are then reposted as notifications,
 * and AlarmScheduler.restoreAlarms runs last.
 */
package com.belrodex.reminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

import app.data.AlarmScheduler;
import app.data.NotificationHelper;
import app.data.RemindDatabase;
import app.model.Reminder;
import app.util.AppFileUtil;
import app.util.CalendarDate;
import app.util.ReminderStorage;

public class BootAutoStartReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any exception ends the whole restore, so steps after the failing one are skipped; it is
        // logged. Unreadable plan dates and times don't throw: the parsers keep the current ones.
        try
        {
            RemindDatabase db = new RemindDatabase(context);
            List<Reminder> activeList = db.getVisibleReminds();
            List<Reminder> showNotifList = db.getVisibleSystemReminds();
            List<Reminder> delayedList = db.getDelayedReminds();
            for(Reminder remind : delayedList)
            {
                CalendarDate plandt = new CalendarDate();
                plandt.parseDate(remind.planDate);
                plandt.parseTime(remind.planTime);
                // Seconds are zeroed so the alarm falls at the start of the planned minute; hour
                // and minute are also passed separately.
                plandt.set(Calendar.SECOND, 0);
                AlarmScheduler.getInstance().scheduleAlarm(remind.reminderId, plandt, plandt.getHour(), plandt.getMinute());
            }
            AlarmScheduler.getInstance().schedule(ReminderStorage.getBirthdayHour(context), ReminderStorage.getBirthdayMinute(context));

            Log.i("ButtonReceiver", "autostart: delayed list size: "+String.valueOf(delayedList.size()));
            Log.i("ButtonReceiver", "autostart: active list size: "+String.valueOf(activeList.size()));
            Log.i("ButtonReceiver", "autostart: show notif list size: "+String.valueOf(showNotifList.size()));

            AppFileUtil.updateBadgeCount(context, activeList.size());

            for(int i=0; i<showNotifList.size(); i++)
            {
                // Posted back to back, without a cancelAll first.
                NotificationHelper.showReminder(context, showNotifList.get(i));
            }

            AlarmScheduler.getInstance().restoreAlarms();
        }catch(Exception e){
            Log.e("ButtonReceiver", "autostart failed", e);
        }
    }
}
