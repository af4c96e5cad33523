package com.belrodex.reminder.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.data.RemindDatabase;
import app.model.Reminder;
import app.util.AppFileUtil;
import androidx.core.util.Pair;

/**
 * run only creates a DriveSync; the thread then ends and the work continues in listener callbacks.
 * Without a signed-in account onConnected never fires and callback gets no events.
 */
public class UploadThread extends Thread{

	private Context context;
	private listener.ProgressListener callback;
	private DriveSync driveSync;
	private boolean uploadPhotoAudio;
	private Handler handler;
	private int uploaded;
	private int pending;

	public UploadThread(Context context, listener.ProgressListener callback, boolean uploadPhotoAudio) {
		this.context = context;
		this.callback = callback;
		this.uploadPhotoAudio = uploadPhotoAudio;
		handler = new Handler(context.getMainLooper());
	}

	private boolean containsFileNamed(List<File> files, String name) {
		for (final File file: files) {
			if (file.getName().equals(name)) return true;
		}
		return false;
	}

	private boolean containsRemoteName(List<Pair<String, String>> files, String name) {
		for (final Pair<String, String> file: files) {
			if (name.equals(file.first)) return true;
		}
		return false;
	}

	private List<File> collectLocalFiles(List<Reminder> reminders) {
		List<File> files = new ArrayList<>();
		for (final Reminder reminder: reminders) {
			// imageName and audioName must be non-null here. One reminder may hold an image, audio
			// and docs together, so each kind is added on its own.
			if (!reminder.imageName.isEmpty()) {
				files.add(new File(AppFileUtil.getImageDir(context).getPath() + "/" + reminder.imageName));
			}
			if (!reminder.audioName.isEmpty()) {
				files.add(new File(AppFileUtil.getAudioDir(context).getPath() + "/" + reminder.audioName));
			}
			if (reminder.docNames.size() > 0) {
				for (final String file: reminder.docNames) {
					files.add(new File(AppFileUtil.getDocsDir(context).getPath() + "/" + file));
				}
			}
		}
		return files;
	}

	private void uploadChanges(List<Pair<String, String>> files) {
		callback.onStart();

		List<File> local = new ArrayList<>();
		// The database file is always in the upload set. Below it is always deleted remotely and
		// uploaded again.
		local.add(context.getDatabasePath(RemindDatabase.databaseName)); 
		local.addAll(collectLocalFiles(new RemindDatabase(context).getRemindsWithAttachments()));

		// Remove deleted files from Drive
 		List<String> deletedIds = new  ArrayList<>();
		for (final Pair<String, String> driveFile: files) {
			// Remote files whose name matches no local file are removed from Drive.
			if (RemindDatabase.databaseName.equals(driveFile.first) || !containsFileNamed(local, driveFile.first))
				deletedIds.add(driveFile.second);
		}
		if (deletedIds.size() > 0) {
			// Deletes and the uploads below share the DriveSync executor, so the deletes run first
			// and the old database copy is gone before the new one goes up.
			driveSync.deleteRemoteFiles(deletedIds);
		}

		// Skip files already on Drive, leave the rest for upload
		List<File> duplicateLocal = new ArrayList<>();
		for (final File localFile: local) {
			if (!localFile.getName().equals(RemindDatabase.databaseName) && containsRemoteName(files, localFile.getName())) {
				duplicateLocal.add(localFile);
			}
		}
		for (final File duplicate: duplicateLocal) {
			local.remove(duplicate);
		}

		// Upload files
		uploaded = 0;
		pending = 0;
		// With uploadPhotoAudio false, photo and audio files are not uploaded; the database and docs
		// still are.
		for (final File file: local) {
			if (uploadPhotoAudio || !isPhotoOrAudio(file)) {
				driveSync.uploadBackup(file.getName(), file.getPath());
				pending++;
			}
		}
		// uploadBackup only queues the upload: progress and onFinish come as uploads complete
		// (onFileUploaded / onUploadFailed). Three files give 1/3, 2/3, 3/3.
}

	private boolean isPhotoOrAudio(File file) {
		String dir = file.getParent();
		return AppFileUtil.getImageDir(context).getPath().equals(dir) || AppFileUtil.getAudioDir(context).getPath().equals(dir);
	}

	private void onUploadDone() {
		callback.onProgress(++uploaded, pending);
		if (uploaded == pending) {
			Log.i("GoogleDriveTest", "GoogleApiClient UploadThread success");
			callback.onFinish();
		}
	}



	private DriveSync.DriveListener driveListener = new DriveSync.DriveListener() {
		@Override
		public void onConnected() {
			Log.i("GoogleDriveTest", "GoogleApiClient connected");
			// Fetch remote files to decide which ones should be uploaded (missing on Drive) and which ones deleted (missing locally)
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					driveSync.listBackups();
				}
			}, 500);

		}

		@Override
		public void onFilesReady(List<Pair<String, String>> files) {
			// If listing failed, files is empty, so nothing is deleted and every local file is
			// uploaded.
			uploadChanges(files);
		}

		@Override
		public void onFileUploaded(String filePath) {
			onUploadDone();
		}

		@Override
		public void onDownloadSucceeded() {
		}

		@Override
		public void onDownloadFailed() {
		}

		@Override
		public void onUploadFailed() {
			onUploadDone();
		}
	};


	@Override
	public void run() {
		super.run();

		Log.i("GoogleDriveTest", "GoogleApiClient UploadThread started");
		driveSync = new DriveSync(context, driveListener);
	}

}
