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
import y.e_2;

/**
 * run only creates a DriveSync; the thread then ends and the work continues in listener callbacks.
 * Without a signed-in account onConnected never fires and callback gets no events.
 */
public class UploadThread extends Thread{

	private Context context;
	private listener.ProgressListener callback;
	private DriveSync driveSync;
	private boolean shouldUpload;
	private Handler handler;

	public UploadThread(Context context, listener.ProgressListener callback, boolean shouldUpload) {
		this.context = context;
		this.callback = callback;
		this.shouldUpload = shouldUpload;
		handler = new Handler(context.getMainLooper());
	}

	private boolean containsFileNamed(List<File> files, String name) {
		for (final File file: files) {
			if (file.getName().equals(name)) return true;
		}
		return false;
	}

	private boolean containsRemoteName(List<e_2<String, String>> files, String name) {
		for (final e_2<String, String> file: files) {
			if (name.equals(file.a)) return true;
		}
		return false;
	}

	private List<File> collectLocalFiles(List<Reminder> reminders) {
		List<File> files = new ArrayList<>();
		for (final Reminder reminder: reminders) {
			// imageFile and audioFile must be non-null here.
			if (!reminder.imageFile.isEmpty()) {
				files.add(new File(AppFileUtil.getImageDir(context).getPath() + "/" + reminder.imageFile));
			} else if (!reminder.audioFile.isEmpty()) {
				files.add(new File(AppFileUtil.getAudioDir(context).getPath() + "/" + reminder.audioFile));
			} else if (reminder.docFiles.size() > 0) {
				for (final String file: reminder.docFiles) {
					files.add(new File(AppFileUtil.getDocsDir(context).getPath() + "/" + file));
				}
			}
		}
		return files;
	}

	private void uploadChanges(List<e_2<String, String>> files) {
		callback.onStart();

		List<File> local = new ArrayList<>();
		// The database file is always in the upload set. Below it is always deleted remotely and
		// uploaded again.
		local.add(context.getDatabasePath(RemindDatabase.databaseName)); 
		local.addAll(collectLocalFiles(new RemindDatabase(context).getRemindsWithAttachments()));

		// Remove deleted files from Drive
 		List<String> deletedIds = new  ArrayList<>();
		for (final e_2<String, String> driveFile: files) {
			// Remote files whose name matches no local file are removed from Drive.
			if (RemindDatabase.databaseName.equals(driveFile.a) || !containsFileNamed(local, driveFile.a))
				deletedIds.add(driveFile.b);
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
		int index = 0;
		int max = local.size();
		// With shouldUpload false, remote deletions still happen but nothing is uploaded.
		if (shouldUpload) {
			for (final File file: local) {
				driveSync.uploadBackup(file.getName(), file.getPath());
				// uploadBackup only queues the upload, so progress counts queued files and
				// onFinish is reached before the uploads complete. Three files give 1/3, 2/3, 3/3.
				callback.onProgress(++index, max);
			}
		}

		Log.i("GoogleDriveTest", "GoogleApiClient UploadThread success");
		callback.onFinish();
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
		public void onFilesReady(List<e_2<String, String>> files) {
			// If listing failed, files is empty, so nothing is deleted and every local file is
			// uploaded.
			uploadChanges(files);
		}

		@Override
		public void onFileUploaded(String filePath) {
		}

		@Override
		public void onDownloadSucceeded() {
		}

		@Override
		public void onDownloadFailed() {
		}

		@Override
		public void onUploadFailed() {
		}
	};


	@Override
	public void run() {
		super.run();

		Log.i("GoogleDriveTest", "GoogleApiClient UploadThread started");
		driveSync = new DriveSync(context, driveListener);
	}

}
