/*
 * Runs the daily birthday check when its alarm broadcast arrives. The next alarm is scheduled
 * first from the stored hour and minute. If birthdays are enabled and the stored last date differs
 * from today's formatted date, events whose day and month equal today's are gathered from the
 * stored event list and, with contacts permission, from ContactsRepository. The combined list is
 * saved as today's list. When it is not empty, notifications are cancelled and reposted on a
 * background thread, reminders first and birthdays after, and today is recorded as the last
 * processed date.
 */
package com.belrodex.reminder.receivers;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

import androidx.core.content.ContextCompat;

import app.data.AlarmScheduler;
import app.data.ContactsRepository;
import app.data.NotificationHelper;
import app.data.RemindDatabase;
import app.model.Event;
import app.model.EventList;
import app.model.Reminder;
import app.util.AppFileUtil;
import app.util.CalendarDate;
import app.util.ReminderStorage;

public class BirthdaysAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("Birthdays", "GetAlarm");
        // Scheduled before the date check, so the next alarm is set even when today was already
        // processed.
        AlarmScheduler.getInstance().schedule(ReminderStorage.getBirthdayHour(context), ReminderStorage.getBirthdayMinute(context));
        CalendarDate today = CalendarDate.create();

        String lastBirthDate = ReminderStorage.getLastBirthDate(context);
        Log.i("Birthdays", "now date="+today.formatDate());
        Log.i("Birthdays", "lastdate="+lastBirthDate);

        // Both sides are formatted dates, so this guard allows one full pass per calendar day.
        if(ReminderStorage.isBirthdaysEnabled(context) && !lastBirthDate.equals(today.formatDate()))
        {
            Log.i("Birthdays", "lastdate not equals LastBirthDate, process...");
            int i = 0;
            EventList birthdayList = ReminderStorage.getEventList(context);
            Log.i("Birthdays", "birthdayList size1: "+String.valueOf(birthdayList.events.size()));
            EventList todayList = new EventList();
            for(i=0; i<birthdayList.events.size(); i++)
            {
                // Events without a date are skipped. The year is not compared, so an event dated
                // 14 March 1990 matches every 14 March.
                if(birthdayList.events.get(i).hasDate)
                {
                    int eventDay = birthdayList.events.get(i).date.get(Calendar.DAY_OF_MONTH);
                    int eventMonth = birthdayList.events.get(i).date.get(Calendar.MONTH);
                    if(today.getDay()==eventDay && today.getMonth()==eventMonth)
                    {
                        todayList.events.add(birthdayList.events.get(i));
                    }
                }
            }
            Log.i("Birthdays", "todayList size1: "+String.valueOf(todayList.events.size()));

            // Without READ_CONTACTS only the stored event list is used.
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            {
                ContactsRepository.getInstance().loadContacts(context);
                List<Event> contacts = ContactsRepository.getInstance().getEvents(false);
                Log.i("Birthdays", "contacts size: "+String.valueOf(contacts.size()));
                for(Event contact : contacts)
                {
                    if(contact.hasDate)
                    {
                        int eventDay = contact.date.get(Calendar.DAY_OF_MONTH);
                        int eventMonth = contact.date.get(Calendar.MONTH);
                        if(today.getDay()==eventDay && today.getMonth()==eventMonth)
                        {
                            todayList.events.add(contact);
                        }
                    }
                }
            }else Log.i("Birthdays", "no contacts permission");
            Log.i("Birthdays", "todayList size2: "+String.valueOf(todayList.events.size()));
            // Saved even when empty, so the previous day's list is replaced.
            ReminderStorage.saveTodayEventList(context, todayList);

            if(todayList.events.size()>0)
            {
                final NotificationManager notificationManager = NotificationHelper.getNotificationManager();
                RemindDatabase db = new RemindDatabase(context);
                List<Reminder> activeList = db.getVisibleReminds();
                final List<Reminder> systemNotifList = db.getVisibleSystemReminds();

                // The badge count is the number of visible reminders; birthdays are not added to
                // it.
                AppFileUtil.updateBadgeCount(context, activeList.size());

                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // cancelAll clears this app's notifications, so the visible system
                        // reminders are reposted before the birthdays, with a 50 ms pause after
                        // each post.
                        notificationManager.cancelAll();
                        for(int i=0; i<systemNotifList.size(); i++)
                        {
                            NotificationHelper.showReminder(context, systemNotifList.get(i));
                            try
                            {
                                Thread.sleep(50);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        for(int i=0; i<todayList.events.size(); i++)
                        {
                            // The third argument is true only for the last event: with three
                            // events it is true only for i equal to 2.
                            NotificationHelper.showBirthdayNotification(context, todayList.events.get(i), (i==(todayList.events.size()-1)), true);
                            try
                            {
                                Thread.sleep(50);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        // Saved again now that each event carries the sequenceId its notification
                        // was posted with, which the delete intent sends back.
                        ReminderStorage.saveTodayEventList(context, todayList);
                    }
                });
                thread.start();

                // Recorded right after the thread starts, without waiting for it. When no event
                // matched, this line is not reached, so later alarms on the same day run the check
                // again.
                ReminderStorage.setLastBirthDate(context, today.formatDate());
            }
        }else
        {
            Log.i("Birthdays", "lastdate equals LastBirthDate");
        }
    }
}
