/*
 * Runs cloud backup uploads and restores as a foreground service. onStartCommand reads the "Work"
 * extra, shows the sync notification, and then starts an UploadThread or a DownloadThread, or
 * cancels both. The threads report through the two ProgressListeners, which turn each event into a
 * permission-protected broadcast and stop the service when the work finishes or fails.
 */
package com.belrodex.reminder.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.util.CalendarDate;
import app.util.ReminderStorage;

import app.data.NotificationHelper;
import app.data.RemindDatabase;

import listener.ProgressListener;

public class SyncService extends Service {
    /** Held by the senders and receivers of the progress broadcasts (signature level). */
    public static final String PROGRESS_PERMISSION = "com.belrodex.reminder.permission.SYNC_PROGRESS";

    /**
     * Set when a transfer starts and cleared by cancelSync; each start replaces the previous
     * reference.
     */
    private UploadThread uploadThread;
    private DownloadThread downloadThread;
    /**
     * Whether photos and audio go into an upload; reset from each start command's extra, with true
     * as the default.
     */
    private boolean uploadPhotoAudio = true;

    public SyncService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound and is driven only by start commands.
        return null;
    }

    private ProgressListener downloadListener = new ProgressListener() {
        @Override
        public void onStart() {
            sendProgressBroadcast("DOWNLOADING", "onStart", 0, 0);
        }

        @Override
        public void onProgress(int progress, int total) {
            sendProgressBroadcast("DOWNLOADING", "onProgress", progress, total);
        }

        @Override
        public void onFinish() {
            // The tables are created on the restored database before the finish is announced, and
            // RESTORE_COMPLETE is sent after the DOWNLOADING finish event.
            RemindDatabase remindDatabase = new RemindDatabase(SyncService.this);
            remindDatabase.createTables();
            sendProgressBroadcast("DOWNLOADING", "onFinish", 0, 0);
            sendProgressBroadcast("RESTORE_COMPLETE", "onFinish", 0, 0);
            stopSync();
        }

        @Override
        public void onFail() {
            sendProgressBroadcast("DOWNLOADING", "onFail", 0, 0);
            stopSync();
        }
    };

    private ProgressListener uploadListener = new ProgressListener() {
        @Override
        public void onStart() {
            sendProgressBroadcast("UPLOADING", "onStart", 0, 0);
        }

        @Override
        public void onProgress(int progress, int total) {
            sendProgressBroadcast("UPLOADING", "onProgress", progress, total);
        }

        @Override
        public void onFinish() {
            sendProgressBroadcast("UPLOADING", "onFinish", 0, 0);
            stopSync();
        }

        @Override
        public void onFail() {
            sendProgressBroadcast("UPLOADING", "onFail", 0, 0);
            stopSync();
        }
    };

    @Override
    public void onCreate() {
        Log.i("SyncServiceTest", "onCreate()");
    }

    private void sendProgressBroadcast(String msgType, String event, int progress, int max) {
        // The action is the package prefix plus the type, for example
        // "com.belrodex.reminder.UPLOADING" with event "onProgress", progress 2 and max 5. Start,
        // finish and fail events send 0 for both numbers, and only receivers holding
        // PROGRESS_PERMISSION get the broadcast.
        Intent intent = new Intent("com.belrodex.reminder." + msgType);
        intent.putExtra("event", event);
        intent.putExtra("progress", progress);
        intent.putExtra("max", max);
        sendBroadcast(intent, PROGRESS_PERMISSION);
    }

    /**
     * interrupt only sets each thread's interrupt flag. The references are dropped so that a later
     * start creates new threads.
     */
    public void cancelSync() {
        Log.i("SyncServiceTest", "Cancel()");
        if (uploadThread != null) {
            uploadThread.interrupt();
            uploadThread = null;
        }

        if (downloadThread != null) {
            downloadThread.interrupt();
            downloadThread = null;
        }
    }

    public void startDownload() {
        Log.i("SyncServiceTest", "StartDownload()");
        downloadThread = new DownloadThread(SyncService.this, downloadListener);
        downloadThread.start();
    }

    public void startUpload() {
        Log.i("SyncServiceTest", "StartUpload()");
        // The upload date is saved before the thread starts, so it is recorded even if the upload
        // later fails.
        ReminderStorage.putString(SyncService.this, "LastUpload", (new CalendarDate()).formatDate());
        uploadThread = new UploadThread(SyncService.this, uploadListener, uploadPhotoAudio);
        uploadThread.start();
    }

    public void stopSync() {
        // Removes the sync notification along with the foreground state, then stops the service.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // "Work" values other than "Upload", "Download" and "Cancel" start no transfer.
        String command = intent.getStringExtra("Work");
        uploadPhotoAudio = intent.getBooleanExtra("UploadPhotoAudio", true);

        if (command.equals("Upload")) {
            // All commands use notification id 1, so each new command replaces the sync
            // notification already shown.
            startForeground(1, NotificationHelper.buildSyncNotification(SyncService.this, "Backup uploading", "in progress"));
            startUpload();
        } else if (command.equals("Download")) {
            startForeground(1, NotificationHelper.buildSyncNotification(SyncService.this, "Backup downloading", "in progress"));
            startDownload();
        } else if (command.equals("Cancel")) {
            // Started with startForegroundService from API 26, so it must go foreground too.
            startForeground(1, NotificationHelper.buildSyncNotification(SyncService.this, "Backup", "cancelled"));
            cancelSync();
            stopSync();
        }


        // With START_NOT_STICKY, a killed process does not restart the service, and an interrupted
        // transfer is not resumed.
        return Service.START_NOT_STICKY;
    }
}
