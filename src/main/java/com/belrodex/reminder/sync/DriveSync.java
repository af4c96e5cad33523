/*
 * Wraps a Drive client limited to the app-data space for backups. Sign-in builds the client, and
 * listing, uploading, downloading and deleting each run as a Task on one background thread.
 * Results reach callers through DriveListener, or through a BackupListCallback for size queries.
 * The client is built in the constructor when an account is already signed in. Otherwise it is
 * built only after onActivityResult passes on a successful sign-in, and until then driveClient is
 * null and isSignedIn returns false.
 */
package com.belrodex.reminder.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import androidx.core.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.engine.EngineFactory;
import app.util.ReminderStorage;

public class DriveSync {
	
	/**
	 * Null until initDriveService runs; isSignedIn, listBackups and listBackupSizes test it.
	 */
	private Drive driveClient;
	private Context context;
	/**
	 * May be null, as SyncManager passes null; initDriveService then skips onConnected.
	 */
	private DriveListener listener;
	/**
	 * Holds at most one deferred size query: a second call before sign-in replaces the first, and
	 * initDriveService runs it and then clears it.
	 */
	private BackupListCallback pendingSizesCallback;

    /**
     * One thread runs every Drive request, so requests run one at a time in submission order.
     * Deletes queued before uploads finish before those uploads start.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

	public interface DriveListener {
		void onConnected();
		void onFilesReady(List<Pair<String, String>> files);
		void onFileUploaded(String filePath);
		void onDownloadSucceeded();
		void onDownloadFailed();
		void onUploadFailed();
	}

	public interface BackupListCallback {
 		void onBackupSizes(List<Pair<Long, Long>> backups);
	}

	public DriveSync(Context context, DriveListener listener) {
		this.context = context;
		this.listener = listener;

		// A cached account builds the client at once, so onConnected fires from inside this
		// constructor, before it returns.
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		if (account != null) {
			initDriveService(account);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// 123 is the request code startSignIn passes. Cancelled or other results are ignored, so
		// no listener call follows them.
		if ((requestCode == 123) && (resultCode == Activity.RESULT_OK)) {
			handleSignInResult(data);
		}
	}

	public void startSignIn(Activity activity) {
		// Asks for the drive.appdata scope, the same one initDriveService gives the credential, so
		// the client reaches only the app-data folder.
		GoogleSignInOptions gsso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
				.build();
		activity.startActivityForResult(GoogleSignIn.getClient(activity, gsso).getSignInIntent(), 123);
	}

	public void uploadBackup(final String mirrorFileName, final String localFileName) {
	    // Each upload ends in exactly one listener call: onFileUploaded with mirrorFileName, or
	    // onUploadFailed.
	    uploadFileAsync(mirrorFileName, localFileName)
				.addOnSuccessListener((res) -> onUploadResult(mirrorFileName, res))
				.addOnFailureListener((e) -> onSaveFailed(e));

	}

	public void deleteRemoteFiles(List<String> fileIds) {
		// The caller gets no callback for this work. Ids are deleted in list order, and the first
		// failing request ends the loop, leaving later ids on Drive.
		deleteFilesAsync(fileIds);
	}

	public void downloadBackup(String mirrorFileId, String localFileName) {
		// A false result from downloadFile and a thrown exception both end in onDownloadFailed.
		downloadAsync(mirrorFileId, localFileName)
		   .addOnSuccessListener((res) -> onDownloadResult(res))
		   .addOnFailureListener((e) -> logReadError(e));
	}

	public void listBackups () {
		final List<Pair<String, String>> result = new ArrayList<>();
		// Without a client this returns without calling the listener, so onFilesReady never fires
		// for this call.
		if (driveClient == null) {
			return;
		}
		listFiles()
			.addOnSuccessListener((res) -> addFilesAndNotify(result, res))
			.addOnFailureListener((e) -> onListFailed(result, e));
	}

	public boolean isSignedIn() {
		return (driveClient != null);
	}

	/**
	 * When not signed in the callback is kept and runs once a sign-in result builds the client.
	 */
	public void listBackupSizes (BackupListCallback callback) {
		final List<Pair<Long, Long>> result = new ArrayList<>();
		if (driveClient == null) {
			pendingSizesCallback = callback;
			return;
		}
		// A failed listing still calls the callback, with the empty list.
		listFiles()
			.addOnSuccessListener((res) -> collectAndNotify(result, callback, res))
			.addOnFailureListener((e) -> onCollectFailed(callback, result, e));
	}


	/**
	 * toString yields the constant's name, such as "appDataFolder", which is the space and parent
	 * name Drive takes.
	 */
	private enum DriveSpace {
		drive, appDataFolder, photos
	}

	/**
	 * Builds the client, then notifies the listener, then replays any deferred size query. The
	 * replay must follow the assignment to driveClient, or listBackupSizes would store the
	 * callback again.
	 */
	private void initDriveService(GoogleSignInAccount googleAccount) {
		GoogleAccountCredential credential =
				GoogleAccountCredential.usingOAuth2(
						context, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
		credential.setSelectedAccount(googleAccount.getAccount());

		// The root URL is read through ReminderStorage under DRIVE_ROOT_URL, with
		// Drive.DEFAULT_ROOT_URL as the default.
		driveClient = new Drive
				.Builder(EngineFactory.create(),
				new GsonFactory(),
				credential)
				.setApplicationName("GM Reminder")
				.setRootUrl(ReminderStorage.getStringOrDefault(context, "DRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL))
				.build();
		if (listener != null) {
			listener.onConnected();
		}
		if (pendingSizesCallback != null) {
			listBackupSizes(pendingSizesCallback);
			pendingSizesCallback = null;
		}
	}

	private void handleSignInResult(Intent result) {
		GoogleSignIn.getSignedInAccountFromIntent(result)
				.addOnSuccessListener(googleAccount -> initDriveService(googleAccount))
				.addOnFailureListener(e -> logSignInError(e));
	}

	private static void logSignInError(Exception e) {
		Log.e("GOOGLE_DRIVE", "Unable to sign in.", e);
	}

	/**
	 * Each Drive file becomes a (name, id) pair, in the order Drive returned them. On failure,
	 * callers get the empty list instead.
	 */
	private void addFilesAndNotify(List<Pair<String, String>> files, FileList driveFiles) {
		for (com.google.api.services.drive.model.File df : driveFiles.getFiles()){
			files.add(Pair.create(df.getName(), df.getId()));
		}
		listener.onFilesReady(files);
	}

	private void onListFailed(List<Pair<String, String>> files, Exception e) {
		Log.e("GOOGLE_DRIVE", "Unable to sign in.", e);
		listener.onFilesReady(files);
	}

	private Task<FileList> listFiles() {
		return Tasks.call(executor, this::fetchAppDataFiles);
	}

	/**
	 * Runs on the executor thread. The field mask returns only creation time, id, name and size,
	 * which are what both callers read.
	 */
	private FileList fetchAppDataFiles() throws IOException {
		return driveClient.files()
				.list()
				.setFields("files(createdTime,id,name,size)")
				.setSpaces(DriveSpace.appDataFolder.toString())
				.execute();
	}




	/**
	 * Each pair is (creation time in milliseconds since the epoch, size in bytes).
	 */
	private static void collectAndNotify(List<Pair<Long, Long>> sizes, BackupListCallback callback, FileList driveFiles) {
		for (com.google.api.services.drive.model.File df : driveFiles.getFiles()) {
			sizes.add(Pair.create(df.getCreatedTime().getValue(), df.getSize()));
		}
		callback.onBackupSizes(sizes);
	}

	private static void onCollectFailed(BackupListCallback callback, List<Pair<Long, Long>> files, Exception e) {
		Log.e("GOOGLE_DRIVE", "Unable to sign in.", e);
		callback.onBackupSizes(files);
	}


	private Task<Boolean> downloadAsync(final String fileId, final String localFileName) {
		return Tasks.call(executor, () -> downloadFile(fileId, localFileName));
	}

	/**
	 * Errors in the stream copy return false instead of throwing. An IOException from the first
	 * request before the try still propagates. The bytes go to a ".part" file that replaces
	 * localFileName only once the copy is whole, so a failed download leaves the old file.
	 */
	private Boolean downloadFile(final String fileId, final String localFileName) throws IOException {
		driveClient.files().get(fileId)
				.execute()
				.getName();
		try (InputStream downloadStream = driveClient.files().get(fileId)
					.executeMediaAsInputStream();
			 FileOutputStream fileOutputStream = new FileOutputStream(localFileName + ".part")) {
			int length;
			byte[] bytes = new byte[4096];
			// read returns -1 at end of stream, and the > 0 test ends the loop there.
			while ((length = downloadStream.read(bytes)) > 0) {
				fileOutputStream.write(bytes, 0, length);
			}
			// Closed before the rename so every byte is written first; the automatic close at the
			// end of the try adds nothing.
			fileOutputStream.close();
			// renameTo returns false when the move fails, and onDownloadResult reports that as a
			// failed download.
			return new File(localFileName + ".part").renameTo(new File(localFileName));
		} catch (Exception e) {
			return false;
		}
	}


	private void onDownloadResult(Boolean succeeded) {
		if (succeeded) {
			listener.onDownloadSucceeded();
		} else {
			listener.onDownloadFailed();
		}
	}

	/**
	 * result is the new Drive file id, the only field uploadFile requests.
	 */
	private void onUploadResult(String fileName, String result) {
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

	private void logReadError(Exception e) {
		Log.e("GOOGLE_DRIVE", "Couldn't read file.", e);
		listener.onDownloadFailed();
	}

	private Task<String> uploadFileAsync(final String mirrorFileName, final String localFileName) {
		return Tasks.call(executor, () -> uploadFile(mirrorFileName, localFileName));
	}

	private String uploadFile(String mirrorFileName, String localFileName) throws IOException {
		// The appDataFolder parent places the file where fetchAppDataFiles lists. Drive allows
		// equal names, so uploading one name twice leaves two files.
		com.google.api.services.drive.model.File driveFile = new com.google.api.services.drive.model.File()
				.setMimeType("application/octet-stream")
				.setName(mirrorFileName)
				.setParents(Collections.singletonList(DriveSpace.appDataFolder.toString()));

		FileContent file = new FileContent("application/octet-stream", new File(localFileName));

		com.google.api.services.drive.model.File result = driveClient.files().create(driveFile, file)
				.setFields("id")
				.execute();

		// A null response maps to null, which onUploadResult reports through onUploadFailed.
		return (result != null) ? result.getId(): null;
	}

	private Task<Void> deleteFilesAsync(List<String> filesIds) {
 		return Tasks.call(executor, () -> deleteFiles(filesIds));
	}

	/**
	 * Returns null only to fit the Callable that Tasks.call takes.
	 */
	private Void deleteFiles(List<String> fileIds) throws IOException {
		for (final String id:fileIds) {
			driveClient.files().delete(id)
					.execute();
		}
		return null;
	}
}
