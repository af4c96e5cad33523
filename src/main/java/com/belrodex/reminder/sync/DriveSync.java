package com.belrodex.reminder.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import v1.h_2;

import y.e_2;

import z2.f_2;

/**
 * Wraps Drive access for the app data folder. Every Drive request runs on one single-thread
 * executor, so requests from one instance run one at a time, in the order they were submitted.
 */
public class DriveSync {
	
	private h3.a_2 driveClient;
	private Context context;
	private DriveListener listener;

    /**
     * One thread means a delete queued before an upload finishes before that upload starts. A pool
     * of threads would lose that ordering.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

	public interface DriveListener {
		void onConnected();
		void onFilesReady(List<e_2<String, String>> files);
		void onFileUploaded(String filePath);
		void onDownloadSucceeded();
		void onDownloadFailed();
		void onUploadFailed();
	}

	public interface BackupListCallback {
 		void onBackupSizes(List<e_2<Long, Long>> backups);
	}

	/**
	 * The client is built only when an account has already signed in. Otherwise isSignedIn stays
	 * false until a sign-in result arrives through onActivityResult.
	 */
	public DriveSync(Context context, DriveListener listener) {
		this.context = context;
		this.listener = listener;

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		if (account != null) {
			initDriveService(account);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// 123 must equal the request code passed in startSignIn. Other codes and cancelled results
		// are ignored.
		if ((requestCode == 123) && (resultCode == Activity.RESULT_OK)) {
			handleSignInResult(data);
		}
	}

	public void startSignIn(Activity activity) {
		GoogleSignInOptions gsso = new GoogleSignInOptions.Builder(GoogleSignInOptions.p)
				.b()
				.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
				.a();
		activity.startActivityForResult(GoogleSignIn.getClient(activity, gsso).l(), 123);
	}

	public void uploadBackup(final String mirrorFileName, final String localFileName) {
	    uploadFileAsync(mirrorFileName, localFileName)
				.e((res) -> onDownloaded(mirrorFileName, res))
				.c((e) -> onSaveFailed(e));

	}

	public void deleteRemoteFiles(List<String> fileIds) {
		deleteFilesAsync(fileIds);
	}

	public void downloadBackup(String mirrorFileId, String localFileName) {
		downloadAsync(mirrorFileId, localFileName)
		   .e((res) -> onDownloadResult(res))
		   .c((e) -> logReadError(e));
	}

	/**
	 * Without a client this returns without calling the listener, so a caller waiting for
	 * onFilesReady hears nothing.
	 */
	public void listBackups () {
		final List<e_2<String, String>> result = new ArrayList<>();
		if (driveClient == null) {
			return;
		}
		listFiles()
			.e((res) -> addFilesAndNotify(result, res))
			.c((e) -> onListFailed(result, e));
	}

	public boolean isSignedIn() {
		return (driveClient != null);
	}

	/**
	 * As with listBackups, when not signed in the callback never runs.
	 */
	public void listBackupSizes (BackupListCallback callback) {
		final List<e_2<Long, Long>> result = new ArrayList<>();
		if (driveClient == null) {
			return;
		}
		listFiles()
			.e((res) -> collectAndNotify(result, callback, res))
			.c((e) -> onCollectFailed(callback, result, e));
	}


	private enum DriveSpace {
		drive, appDataFolder, photos
	}

	private void initDriveService(GoogleSignInAccount googleAccount) {
		u2.a_2 credential =
				u2.a_2.d(
						context, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
		credential.c(googleAccount.f());

		driveClient = new h3.a_2
				.a_3(r2.a_2.a(),
				new e3.a_2(),
				credential)
				.i("GM Reminder")
				.h();
		if (listener != null) {
			listener.onConnected();
		}
	}

	private void handleSignInResult(Intent result) {
		GoogleSignIn.getSignedInAccountFromIntent(result)
				.e(googleAccount -> initDriveService(googleAccount))
				.c(e -> logSignInError(e));
	}

	private static void logSignInError(Exception e) {
		Log.e("GOOGLE_DRIVE", "Unable to sign in.", e);
	}

	private void addFilesAndNotify(List<e_2<String, String>> files, i3.b_2 driveFiles) {
		for (i3.a_2 df : driveFiles.j()){
			files.add(e_2.a(df.l(), df.k()));
		}
		listener.onFilesReady(files);
	}

	/**
	 * On failure the list is untouched, so the listener receives an empty list rather than no
	 * call.
	 */
	private void onListFailed(List<e_2<String, String>> files, Exception e) {
		Log.e("GOOGLE_DRIVE", "Unable to sign in.", e);
		listener.onFilesReady(files);
	}

	private v1.e_2<i3.b_2> listFiles() {
		return h_2.a(executor, this::fetchAppDataFiles);
	}

	private i3.b_2 fetchAppDataFiles() throws IOException {
		// Enum toString returns the constant name, so renaming appDataFolder changes the space
		// string sent with the request.
		DriveSpace appFolder = DriveSpace.appDataFolder;
		i3.b_2 files = driveClient.m()
				.d()
				.z("files(createdTime,id,name,size)")
				.A(appFolder.toString())
				.g();
		return files;
	}




	private static void collectAndNotify(List<e_2<Long, Long>> sizes, BackupListCallback callback, i3.b_2 driveFiles) {
		for (i3.a_2 df : driveFiles.j()) {
			sizes.add(e_2.a(df.j().b(), df.m()));
		}
		callback.onBackupSizes(sizes);
	}

	private static void onCollectFailed(BackupListCallback callback, List<e_2<Long, Long>> files, Exception e) {
		Log.e("GOOGLE_DRIVE", "Unable to sign in.", e);
		callback.onBackupSizes(files);
	}


	private v1.e_2<Boolean> downloadAsync(final String fileId, final String localFileName) {
		return h_2.a(executor, () -> downloadFile(fileId, localFileName));
	}

	/**
	 * Errors in the stream copy return false instead of throwing. An IOException from the first
	 * request before the try still propagates.
	 */
	private Boolean downloadFile(final String fileId, final String localFileName) throws IOException {
		driveClient.m().c(fileId)
				.g()
				.l();
		try {
			InputStream downloadStream = driveClient.m().c(fileId)
					.i();
			FileOutputStream fileOutputStream = new FileOutputStream(localFileName);
			int length;
			byte[] bytes = new byte[4096];
			// Copies in 4096-byte chunks and stops at the first read that returns 0 or -1.
			while ((length = downloadStream.read(bytes)) > 0) {
				fileOutputStream.write(bytes, 0, length);
			}
			downloadStream.close();
			fileOutputStream.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	private void onDownloadResult(Boolean fileContent) {
		if (fileContent) {
			listener.onDownloadSucceeded();
		} else {
			listener.onDownloadFailed();
		}
	}

	/**
	 * result is the value uploadFile returns, and null counts as an upload failure.
	 */
	private void onDownloaded(String fileName, String result) {
		if (result != null) {
			listener.onFileUploaded(fileName);
		} else {
			listener.onUploadFailed();
		}
	}

	private void onSaveFailed(Exception e) {
		listener.onUploadFailed();
		Log.e("GOOGLE_DRIVE", "Couldn't save file.", e);
	}

	private static void logReadError(Exception e) {
		Log.e("GOOGLE_DRIVE", "Couldn't read file.", e);
	}

	private v1.e_2<String> uploadFileAsync(final String mirrorFileName, final String localFileName) {
		return h_2.a(executor, () -> uploadFile(mirrorFileName, localFileName));
	}

	private String uploadFile(String mirrorFileName, String localFileName) throws IOException {
		i3.a_2 driveFile = new i3.a_2()
				.o("application/octet-stream")
				.p(mirrorFileName)
				.q(Collections.singletonList(DriveSpace.appDataFolder.toString()));

		f_2 file = new f_2("application/octet-stream", new File(localFileName));

		i3.a_2 result = driveClient.m().a(driveFile, file)
				.z("id")
				.g();

		// A null response maps to null, which onDownloaded reports through onUploadFailed.
		return (result != null) ? result.k(): null;
	}

	private v1.e_2<Void> deleteFilesAsync(List<String> filesIds) {
 		return h_2.a(executor, () -> deleteFiles(filesIds));
	}

	/**
	 * Ids are deleted one by one. If one delete throws, the remaining ids are not attempted.
	 */
	private Void deleteFiles(List<String> fileIds) throws IOException {
		for (final String id:fileIds) {
			driveClient.m().b(id)
					.g();
		}
		return null;
	}
}
