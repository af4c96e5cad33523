/*
 * Fires delayed reminders whose time has come. Each delayed reminder is checked against the
 * current date and minute, first through its main plan date and time and then through its
 * additionalPlanDateTimes entries. Fired reminders are written back to the database and collected.
 * Afterwards the main activity's list is reloaded if it is open and something fired, the badge
 * count is updated, and AlarmActivity is started with the collected reminders as JSON.
 */
package com.belrodex.reminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrodex.reminder.activities.AlarmActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import app.data.RemindDatabase;
import app.model.Reminder;
import app.model.ReminderList;
import app.util.AppFileUtil;
import app.util.CalendarDate;
import app.util.DateTimeUtil;

public class DelayedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        RemindDatabase db = new RemindDatabase(context);
        List<Reminder> activeList = db.getVisibleReminds();
        List<Reminder> delayedList = db.getDelayedReminds();
        int delayedRemindsCount = 0;
        int additionalRemindsCount = 0;

        String nowDate = DateTimeUtil.currentDate();
        String nowTime = DateTimeUtil.currentTime();
        // Seconds are dropped and ":00" appended, so "14:37:52" becomes "14:37:00" and every
        // comparison below works at minute precision.
        nowTime = DateTimeUtil.toHourMinute(nowTime)+":00";

        ReminderList showRemindList = new ReminderList();
        for(Reminder remind : delayedList)
        {
            boolean planAlarm = false;
            // A reminder with an empty plan date or time skips this check but can still fire
            // through its additional entries.
            if(!remind.planDate.isEmpty() && !remind.planTime.isEmpty())
            {
                String remindTime = DateTimeUtil.toHourMinute(remind.planTime) + ":00";
                // Fires when the plan minute equals now, or when isDateTimeAfter holds for now
                // against the plan.
                if (((remind.planDate.equals(nowDate) && remindTime.equals(nowTime)) ||
                        (DateTimeUtil.isDateTimeAfter(nowDate, remind.planDate, nowTime, remindTime))))
                {
                    // The reminder leaves the delayed state and becomes inactive; the count feeds
                    // both the reload check and the badge below.
                    remind.delayType = Reminder.DelayType.normal;
                    remind.active = false;
                    delayedRemindsCount++;
                    showRemindList.reminders.add(remind);
                    db.updateRemind(remind);
                    planAlarm = true;
                }
            }

            // Entry formats: "exp:" marks an entry that already fired and is skipped, "tmp:" marks
            // a one-shot entry, "sub:" holds an offset before the plan, and "date:" holds an
            // absolute time in epoch milliseconds.
            if (!remind.additionalPlanDateTimes.isEmpty())
            {
                boolean alarm = false;
                boolean update = false;
                GregorianCalendar planCalendar = new CalendarDate(remind.planDate, remind.planTime);
                ArrayList<String> removeList = new ArrayList<>();

                for (int i = 0; i < remind.additionalPlanDateTimes.size(); i++)
                {
                    String dateOrBias = remind.additionalPlanDateTimes.get(i);
                    // A malformed entry throws, the stack trace is printed, and the loop moves on
                    // to the next entry.
                    try
                    {
                        if (dateOrBias.startsWith("exp:")) continue;
                        boolean temp = false;
                        if (dateOrBias.startsWith("tmp:"))
                        {
                            temp = true;
                            // The prefix is stripped only for parsing; removeList later receives
                            // the original "tmp:" string from the list.
                            dateOrBias = dateOrBias.replace("tmp:", "");
                        }
                        if (dateOrBias.startsWith("sub:"))
                        {
                            // offset in milliseconds before the plan time
                            long bias = Long.parseLong(dateOrBias.replace("sub:", "")) / 1000L;
                            // For "sub:600000" the offset becomes 600 seconds, negated to -600, so
                            // a 12:10 plan gives 12:00.
                            bias = -1 * bias;
                            CalendarDate plusDate = (CalendarDate) planCalendar.clone();
                            plusDate.add(Calendar.SECOND, (int) bias);
                            String plusPlanDate = plusDate.formatDate();
                            String plusPlanTime = plusDate.formatShortTime() + ":00";

                            if ((plusPlanDate.equals(nowDate) && plusPlanTime.equals(nowTime)) ||
                                    (DateTimeUtil.isDateTimeAfter(nowDate, plusPlanDate, nowTime, plusPlanTime)))
                            {
                                // not shown again if the main plan time already fired
                                alarm = !planAlarm;
                                if (temp)
                                {
                                    // Removal waits until after the loop so the indices stay valid
                                    // while iterating.
                                    removeList.add(remind.additionalPlanDateTimes.get(i));
                                } else
                                {
                                    // Rewritten with the "exp:" prefix so that later passes skip
                                    // it.
                                    remind.additionalPlanDateTimes.set(i, "exp:" + dateOrBias);
                                }
                                update = true;
                            }
                        }
                        else if (dateOrBias.startsWith("date:"))
                        {
                            long date = Long.parseLong(dateOrBias.replace("date:", ""));
                            String plusPlanDate;
                            String plusPlanTime;

                            CalendarDate plusDate = new CalendarDate();
                            plusDate.setTimeInMillis(date);
                            plusPlanDate = plusDate.formatDate();
                            plusPlanTime = plusDate.formatShortTime() + ":00";

                            if ((plusPlanDate.equals(nowDate) && plusPlanTime.equals(nowTime)) ||
                                    (DateTimeUtil.isDateTimeAfter(nowDate, plusPlanDate, nowTime, plusPlanTime)))
                            {
                                alarm = !planAlarm;
                                if (temp)
                                {
                                    removeList.add(remind.additionalPlanDateTimes.get(i));
                                } else
                                {
                                    remind.additionalPlanDateTimes.set(i, "exp:" + dateOrBias);
                                }
                                update = true;
                            }
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // remove(Object) deletes the first equal entry, once for each collected string.
                for (String tempStr : removeList)
                {
                    remind.additionalPlanDateTimes.remove(tempStr);
                }
                // When no future plan remains (no future "date:" entry and no main plan still ahead), the
                // reminder leaves the delayed state.
                if (!remind.hasFuturePlan() && (planAlarm || remind.planDate.isEmpty() || remind.planTime.isEmpty()))
                {
                    update = true;
                    remind.delayType = Reminder.DelayType.normal;
                }
                if (update)
                {
                    db.updateRemind(remind);
                }
                // The reminder is added once, however many of its entries fired.
                if (alarm)
                {
                    showRemindList.reminders.add(remind);
                    additionalRemindsCount++;
                }
            }
        }

        // reloadRunnable is run directly on the thread that called onReceive.
        if((delayedRemindsCount + additionalRemindsCount)>0 && AppFileUtil.mainActivity!=null && !AppFileUtil.mainActivity.isFinishing())
        {
            AppFileUtil.mainActivity.reloadRunnable.run();
        }

        // activeList was read before these updates, so the reminders fired here are added to the
        // badge count.
        AppFileUtil.updateBadgeCount(context, activeList.size() + delayedRemindsCount);

        if(showRemindList.reminders.size()>0)
        {
            Intent activityIntent = new Intent(context, AlarmActivity.class);
            // The activity is started from a receiver context, which needs FLAG_ACTIVITY_NEW_TASK.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.putExtra("RemindList", showRemindList.toJson());
            context.startActivity(activityIntent);
        }
    }
}
