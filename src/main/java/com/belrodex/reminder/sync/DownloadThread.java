/*
 * Restores a backup from cloud storage through callbacks of a DriveSync that the thread creates.
 * After connecting, it asks for the backup list 500 ms later on the main looper, then queues one
 * download per listed file into the database, document, image or audio location. The done and size
 * counters track settled files. Each file counts once: either at once when nothing needs
 * downloading, or when its download succeeds or fails. finishIfDone reports onFinish when done
 * reaches size.
 */
package com.belrodex.reminder.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.data.RemindDatabase;
import app.util.AppFileUtil;

import androidx.core.util.Pair;

import listener.ProgressListener;

import java.io.File;
import java.util.List;

public class DownloadThread extends Thread {
    private Context context;
    private Handler handler;
    private ProgressListener listener;
    private DriveSync driveSync;
    private int done;
    private int size;

    public DownloadThread(Context context, ProgressListener listener) {
        this.context = context;
        this.listener = listener;
        // The handler posts to the main thread's looper, so listBackups runs there and not on this
        // thread.
        handler = new Handler(context.getMainLooper());
    }

    @Override
    public void run() {
        super.run();
        Log.i("GoogleDriveTest", "GoogleApiClient DownloadThread started");
        // run only builds the DriveSync; everything after that happens in its callbacks.
        driveSync = new DriveSync(context, driveCallback);
    }

    private DriveSync.DriveListener driveCallback = new DriveSync.DriveListener() {
        @Override
        public void onConnected() {
            Log.i("GoogleDriveTest", "GoogleApiClient connected");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    driveSync.listBackups();
                }
            }, 500);
        }

        @Override
        public void onFileUploaded(String cloudFileName) {
        }

        @Override
        public void onUploadFailed() {
        }

        @Override
        public void onDownloadSucceeded() {
            listener.onProgress(++done, size);
            finishIfDone();
        }

        @Override
        public void onDownloadFailed() {
            // A failed download still advances the count, so one failure does not keep onFinish
            // from firing.
            listener.onProgress(++done, size);
            finishIfDone();
        }

        @Override
        public void onFilesReady(List<Pair<String, String>> files) {
            // download files
            downloadFiles(files);
        }
    };

    private void downloadFiles(List<Pair<String, String>> files) {
        listener.onStart();
        done = 0;
        // The counters are reset for each file list, before any download is queued, because result
        // callbacks compare done against size.
        size = files.size();
        for (Pair<String, String> file : files) {
            if (RemindDatabase.databaseName.equals(file.first)) {
                // The local database stays until the downloaded copy is whole and takes its place.
                driveSync.downloadBackup(file.second, context.getDatabasePath(RemindDatabase.databaseName).getPath());
            } else {
                // A null name, or a file already present locally, is not downloaded.
                if (file.first != null && !AppFileUtil.fileExists(context, file.first)) {
                    String fileName = file.first;
                    String extension = AppFileUtil.getFileExtension(fileName);
                    File dirFile;
                    String path = "";
                    // The target folder depends on the name: a "doc_" prefix means the documents
                    // folder; otherwise extension "jpg" means images, and "3gp" or "aac" means
                    // audio.
                    if (fileName.substring(0, 4).equals("doc_")) {
                        dirFile = AppFileUtil.getDocsDir(context);
                        path = dirFile.getPath();
                    } else {
                        if (extension.equals("jpg")) {
                            dirFile = AppFileUtil.getImageDir(context);
                            path = dirFile.getPath();
                        } else {
                            if (extension.equals("3gp") || extension.equals("aac")) {
                                dirFile = AppFileUtil.getAudioDir(context);
                                path = dirFile.getPath();
                            }
                        }
                    }
                    File localFile = new File(path, fileName);
                    driveSync.downloadBackup(file.second, localFile.getPath());
                    continue;
                }
                // Already here: nothing to download, so it counts as done at once.
                listener.onProgress(++done, size);
            }
        }
        // downloadBackup only queues the download: progress and onFinish come as downloads
        // complete (onDownloadSucceeded / onDownloadFailed).
        finishIfDone();
    }

    /**
     * Called after the download loop and after each download result. With an empty list, size is 0
     * and the call after the loop finishes at once. With three files, one already present, done is
     * 1 after the loop, and the two download callbacks bring it to 3, which fires onFinish.
     */
    private void finishIfDone() {
        if (done < size) return;
        Log.i("GoogleDriveTest", "GoogleApiClient DownloadThread success");
        listener.onFinish();
    }
};
