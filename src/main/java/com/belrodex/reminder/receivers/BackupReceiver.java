/*
 * Starts a SyncManager upload whenever this broadcast arrives, passing null to startUpload;
 * nothing from the intent is read.
 */
package com.belrodex.reminder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrodex.reminder.sync.SyncManager;

public class BackupReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i("SyncServiceTest", "BackupReceiver: onReceive()");
        SyncManager.getInstance().startUpload(null);
    }
}
