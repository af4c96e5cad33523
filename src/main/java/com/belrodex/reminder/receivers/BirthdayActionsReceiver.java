/*
 * Handles the "Close" action of a birthday notification by removing the matching event from the
 * stored today list and saving the list back. Other action values are only logged.
 */
package com.belrodex.reminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.model.EventList;
import app.util.ReminderStorage;

public class BirthdayActionsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getStringExtra("Action");
        // Defaults to 0 when the intent carries no notificationId.
        int id = intent.getIntExtra("notificationId", 0);
        Log.i("Birthdays", "BirthdayActionsReceiver, id="+String.valueOf(id)+ " " +action);

        if(action.equals("Close"))
        {
            EventList todayEventList = ReminderStorage.getTodayEventList(context);
            Log.i("Birthdays", "TodayBirthdayList: "+todayEventList.toJson());
            int indx = todayEventList.indexOfId(id);
            Log.i("Birthdays", "indx="+String.valueOf(indx));
            // indexOfId returns -1 when no event has this id, and then the stored list is left
            // unsaved.
            if(indx>-1)
            {
                todayEventList.events.remove(indx);
                ReminderStorage.saveTodayEventList(context, todayEventList);
                Log.i("Birthdays", "indx=" + String.valueOf(indx) + " removed");
            }
        }
    }
}
