package com.belrodex.reminder.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.data.RemindDatabase;
import app.util.AppFileUtil;

import progress.ProgressListener;
import y.e_2;

import java.io.File;
import java.util.List;

public class DownloadThread extends Thread {
    private Context context;
    private Handler handler;
    private ProgressListener listener;
    private DriveSync driveSync;

    public DownloadThread(Context context, ProgressListener listener) {
        this.context = context;
        this.listener = listener;
        handler = new Handler(context.getMainLooper());
    }

    @Override
    public void run() {
        super.run();
        Log.i("GoogleDriveTest", "GoogleApiClient DownloadThread started");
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
        }

        @Override
        public void onDownloadFailed() {
        }

        @Override
        public void onFilesReady(List<e_2<String, String>> files) {
            // download files
            downloadFiles(files);
        }
    };

    private void downloadFiles(List<e_2<String, String>> files) {
        listener.onStart();
        int i = 0;
        int size = files.size();
        for (e_2<String, String> file : files) {
            if (RemindDatabase.databaseName.equals(file.a)) {
                context.getDatabasePath(RemindDatabase.databaseName).delete();
                driveSync.downloadBackup(file.b, context.getDatabasePath(RemindDatabase.databaseName).getPath());
            } else {
                if (file.a != null && !AppFileUtil.fileExists(context, file.a)) {
                    String fileName = file.a;
                    String extension = AppFileUtil.getFileExtension(fileName);
                    File dirFile;
                    String path = "";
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
                    driveSync.downloadBackup(file.b, localFile.getPath());
                }
            }
            listener.onProgress(++i, size);
        }
        Log.i("GoogleDriveTest", "GoogleApiClient DownloadThread success");
        listener.onFinish();
    }
};
