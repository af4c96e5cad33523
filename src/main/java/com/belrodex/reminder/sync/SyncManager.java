/*
 * Keeps one process-wide sync coordinator that stores the automatic-backup settings and starts or
 * stops the alarm scheduler to match them. It hands download, upload and cancel work to
 * SyncService by intent. For each started download or upload it registers a broadcast receiver
 * that forwards the service's events to the caller's ProgressListener. Sign-in and backup-size
 * queries go straight to its own DriveSync, which is built without a listener.
 */
package com.belrodex.reminder.sync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.belrodex.reminder.App;

import java.util.List;

import app.data.NotificationHelper;
import app.data.RemindDatabase;
import app.model.Reminder;
import app.util.AppFileUtil;

public class SyncManager {
	private Context context;
	/**
	 * Created once by getInstance and never replaced.
	 */
	private static SyncManager inst = null;
	private DriveSync driveSync;

	/**
	 * The receivers read these fields when events arrive, so a newer start replaces the listener
	 * an earlier job reports to.
	 */
	private listener.ProgressListener downloadCallback;
	private listener.ProgressListener uploadCallback;

	private boolean uploadPhotoAudio = true;
	/**
	 * Any value other than "disabled" turns the alarm scheduler on.
	 */
	private String backupMode = "disabled";

	/**
	 * synchronized so two threads cannot both see inst as null and build two instances. Stored
	 * settings are read only on this first call.
	 */
	public static synchronized SyncManager getInstance() {
		if(inst == null) {
			inst = new SyncManager();
			inst.context = App.getContext();
			// With no listener, this DriveSync serves sign-in and size queries, not upload or
			// download events.
			inst.driveSync = new DriveSync(inst.context, null);

			inst.backupMode = app.util.ReminderStorage.getStringOrDefault(inst.context, "AUTOMATIC_BACKUP", "disabled");
			// A missing setting defaults to "yes", and any stored value other than "yes" turns
			// photo and audio upload off.
			inst.uploadPhotoAudio = app.util.ReminderStorage.getStringOrDefault(inst.context, "UPLOAD_PHOTO_AUDIO", "yes").equals("yes");

			if (!inst.backupMode.equals("disabled")){
				app.data.AlarmScheduler.getInstance().start();
			} else {
				app.data.AlarmScheduler.getInstance().stop();
			}
		}

		return inst;
	}

	public void queryBackupSizes (DriveSync.BackupListCallback callback) {
		// When not signed in yet, DriveSync keeps the callback and answers once sign-in completes.
		if (driveSync!= null) {
			driveSync.listBackupSizes(callback);
		}
	}


	public void cancelSync() {
		// The "Work" extra tells SyncService which job to run; "Cancel" stops the current one.
		Intent serviceIntent = new Intent(context, SyncService.class);
		serviceIntent.putExtra("Work", "Cancel");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		} else {
			context.startService(serviceIntent);
		}
	}

	public void setBackupParams(String backupMode, String uploadPhotoAudio) {
		Log.i("SyncServiceTest", "SetParams()");

		this.backupMode = backupMode;
		// Only exactly "yes" gives true. The raw string is stored so getInstance reads it back by
		// the same test.
		this.uploadPhotoAudio = uploadPhotoAudio.equals("yes") ? true : false;

		app.util.ReminderStorage.putString(context, "AUTOMATIC_BACKUP", backupMode);
		app.util.ReminderStorage.putString(context, "UPLOAD_PHOTO_AUDIO", uploadPhotoAudio);

		if (this.backupMode.equals("disabled")) {
			app.data.AlarmScheduler.getInstance().stop();
		} else {
			app.data.AlarmScheduler.getInstance().start();
		}
	}

	public void startDownload(final listener.ProgressListener downloadCallback) {
		this.downloadCallback = downloadCallback;

		Intent serviceIntent = new Intent(context, SyncService.class);
		serviceIntent.putExtra("Work", "Download");
		// The current photo/audio flag goes with each job, so a later setBackupParams change does
		// not alter a job already started.
		serviceIntent.putExtra("UploadPhotoAudio", uploadPhotoAudio);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		} else {
			context.startService(serviceIntent);
		}

		// Registered after the service start. Only broadcasts sent by a holder of
		// SyncService.PROGRESS_PERMISSION reach it, and it stays registered until onFail or
		// onFinish.
		context.registerReceiver(downloadReceiver, new IntentFilter("com.belrodex.reminder.DOWNLOADING"), SyncService.PROGRESS_PERMISSION, null);
	}

	public void startUpload(final listener.ProgressListener uploadCallback) {
		// The scheduler is started on every manual upload, whatever backupMode holds.
		app.data.AlarmScheduler.getInstance().start();

		this.uploadCallback = uploadCallback;
		Intent serviceIntent = new Intent(context, SyncService.class);
		serviceIntent.putExtra("Work", "Upload");
		serviceIntent.putExtra("UploadPhotoAudio", uploadPhotoAudio);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		} else {
			context.startService(serviceIntent);
		}

		context.registerReceiver(uploadReceiver, new IntentFilter("com.belrodex.reminder.UPLOADING"), SyncService.PROGRESS_PERMISSION, null);
	}

	public void signIn(Activity activity) {
		// Skips the sign-in screen when DriveSync already has a client.
		if (!driveSync.isSignedIn()) {
			driveSync.startSignIn(activity);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (driveSync != null) {
			// The activity must forward its result here, or DriveSync never builds its client
			// after a fresh sign-in.
			driveSync.onActivityResult(requestCode, resultCode, data);
		}
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unknown events are ignored; progress and max fall back to 0 when missing.
			String event = intent.getStringExtra("event");

			if (event.equals("onProgress")) {
				if (downloadCallback != null) {
					downloadCallback.onProgress(intent.getIntExtra("progress", 0), intent.getIntExtra("max", 0));
				}
			} else if (event.equals("onFail")) {
				// Each start registers the receiver again, so it is let go when the work ends.
				SyncManager.this.context.unregisterReceiver(this);
				if (downloadCallback != null) {
					downloadCallback.onFail();
				}
			} else if (event.equals("onStart")) {
				if (downloadCallback != null) {
					downloadCallback.onStart();
				}
			} else if (event.equals("onFinish")) {
				SyncManager.this.context.unregisterReceiver(this);
				if (downloadCallback != null) {
					downloadCallback.onFinish();
				}

				// After a restore, reminders are read again from the restored database so the
				// badge and notifications match the downloaded data.
				RemindDatabase remindDatabase = new RemindDatabase(SyncManager.this.context);
				List<Reminder> systemReminders = remindDatabase.getVisibleSystemReminds();
				List<Reminder> reminders = remindDatabase.getVisibleReminds();
				AppFileUtil.updateBadgeCount(SyncManager.this.context, reminders.size());
				// Clears every shown notification first so none from before the restore stays,
				// then shows each visible system reminder again.
				NotificationHelper.getNotificationManager().cancelAll();
				for (int i = 0; i < systemReminders.size(); i++) {
					NotificationHelper.showReminder(SyncManager.this.context, systemReminders.get(i));

					try {
						// onReceive runs on the main thread, so n reminders block it for about n ×
						// 50 ms; 20 reminders hold it for one second.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Reloads the main screen only while that activity exists and is not finishing.
				if (AppFileUtil.mainActivity != null && !AppFileUtil.mainActivity.isFinishing()) {
					AppFileUtil.mainActivity.reloadRunnable.run();
				}
			}
		}
	};

	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getStringExtra("event");
			if (event.equals("onProgress")) {
				if (uploadCallback != null) {
					uploadCallback.onProgress(intent.getIntExtra("progress", 0), intent.getIntExtra("max", 0));
				}
			} else if (event.equals("onFail")) {
				SyncManager.this.context.unregisterReceiver(this);
				if (uploadCallback != null) {
					uploadCallback.onFail();
				}
			} else if (event.equals("onStart")) {
				if (uploadCallback != null) {
					uploadCallback.onStart();
				}
			} else if (event.equals("onFinish")) {
				SyncManager.this.context.unregisterReceiver(this);
				if (uploadCallback != null) {
					uploadCallback.onFinish();
				}
			}
		}
	};


}
