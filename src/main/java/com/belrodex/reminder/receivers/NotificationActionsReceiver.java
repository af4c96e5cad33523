/*
 * Handles the buttons on reminder notifications: each broadcast carries the reminder's id, text,
 * date, time and stored audio, image and document names as extras, and the "notificationAction"
 * extra picks one branch of a switch. "Close" dismisses the notification, marks the matching
 * stored reminder complete in the database, and refreshes the open main screen and the badge
 * count. The other branches collapse the system dialogs and then play audio, show text, open the
 * main screen for editing, show an image or documents, or share the reminder. Each file path built
 * from an extra is checked with isInside against its storage folder, and files handed to other
 * apps are first copied into the external cache and exposed through a FileProvider URI.
 */
package com.belrodex.reminder.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.activities.MainActivity;
import com.belrodex.reminder.activities.OpenDocumentAsActivity;
import com.belrodex.reminder.activities.PlayAudioActivity;
import com.belrodex.reminder.activities.ViewDocumentsActivity;
import com.belrodex.reminder.activities.ViewTextActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.util.AppFileUtil;
import app.util.DateTimeUtil;

import app.model.Reminder;
import app.model.ReminderList;

import app.data.AppInitializer;
import app.data.NotificationHelper;
import app.data.RemindDatabase;

public class NotificationActionsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialization comes first because a receiver can be the first component to run in a
        // newly started process.
        AppInitializer.initialize(context);

        // A missing id defaults to 0, and each missing string extra comes back as null.
        int notificationId = intent.getIntExtra("notificationId", 0);
        String notificationAction = intent.getStringExtra("notificationAction");
        String message = intent.getStringExtra("message");
        String audioFilePath = intent.getStringExtra("audioPath");
        String imageFilePath = intent.getStringExtra("imagePath");
        String docFilePathsStr = intent.getStringExtra("docPath");
        String date = intent.getStringExtra("date");
        String time = intent.getStringExtra("time");

        // A null action becomes "" so the switch on a string does not throw; an empty or unknown
        // action matches no case, and the receiver then does nothing further.
        if (notificationAction == null) notificationAction = "";

        Log.i("ButtonReceiver", "notificationId=" + notificationId);
        Log.i("ButtonReceiver", "notificationAction=" + notificationAction);
        Log.i("ButtonReceiver", "message=" + message);
        Log.i("ButtonReceiver", "AudioFilePath=" + audioFilePath);
        Log.i("ButtonReceiver", "ImageFilePath=" + imageFilePath);
        Log.i("ButtonReceiver", "DocFilePathsStr=" + docFilePathsStr);

        // The visible reminders are loaded for every action, though only "Close" reads them.
        RemindDatabase remindDatabase = new RemindDatabase(context);
        ReminderList reminderList = new ReminderList();
        reminderList.reminders = remindDatabase.getVisibleSystemReminds();

        Intent i;
        switch (notificationAction) {
            case "Close":
                NotificationManager notificationManager = NotificationHelper.getNotificationManager();
                notificationManager.cancel(notificationId);

                // This reminder is built from the extras only as a search key for indexOfReminder
                // and is not saved itself. Document names arrive as one string joined with
                // newlines, so "a.pdf\nb.txt" becomes a two-item list.
                Reminder reminder = new Reminder();
                reminder.text = message;
                reminder.audioName = audioFilePath;
                reminder.imageName = imageFilePath;
                reminder.docNames = AppFileUtil.splitToList(docFilePathsStr, "\n");

                reminder.date = date;
                reminder.time = time;
                reminder.reminderId = notificationId;
                reminder.active = true;

                int indx = reminderList.indexOfReminder(reminder);

                Log.i("ButtonReceiver", "ActiveReminds.size()=" + (reminderList.reminders.size()));
                Log.i("ButtonReceiver", "indx=" + (indx));

                // Only a reminder found in the stored list is changed. It is made inactive, its
                // delay type is reset to normal, it is stamped with the current date and time as
                // its completion, and it is written back. If the main activity exists and is not
                // finishing, it also gets the change so its screen matches the database.
                if (indx > -1) {
                    reminderList.reminders.get(indx).active = false;
                    reminderList.reminders.get(indx).delayType = Reminder.DelayType.normal;
                    reminderList.reminders.get(indx).completeDate = DateTimeUtil.currentDate();
                    reminderList.reminders.get(indx).completeTime = DateTimeUtil.currentTime();

                    remindDatabase.updateRemind(reminderList.reminders.get(indx));

                    if (AppFileUtil.mainActivity != null && !AppFileUtil.mainActivity.isFinishing()) {
                        AppFileUtil.mainActivity.applyCompletion(notificationId, reminderList.reminders.get(indx));
                    }
                }

                // Notification id 0 is also cancelled once no reminder in the loaded list is
                // active. The reminder just completed already counts as inactive, because its
                // object in the list was edited in place.
                if (reminderList.getActive().size() == 0) notificationManager.cancel(0);

                // The badge shows the number of visible reminders, read fresh from the database
                // after the update.
                AppFileUtil.updateBadgeCount(context, remindDatabase.getVisibleReminds().size());
                break;
            case "PlayAudio":
                // Collapses the notification shade so the activity that opens next is not hidden
                // behind it.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                // The audio name from the extra is appended to the audio folder. If the canonical
                // path leaves that folder, for example through a name containing "../", the switch
                // is left and nothing plays.
                if (!isInside(AppFileUtil.getAudioDir(context), new File(AppFileUtil.getAudioDir(context) + "/" + audioFilePath))) break;
                i = new Intent(context, PlayAudioActivity.class);
                i.putExtra("audioPath", AppFileUtil.getAudioDir(context) + "/" + audioFilePath);
                i.putExtra("message", message);
                // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TASK also
                // clears any task the activity already has.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
                break;
            case "OpenDoc":
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                // A single document is opened directly. Any other count, zero included, goes to
                // ViewDocumentsActivity with the whole list.
                ArrayList<String> docNames = AppFileUtil.splitToList(docFilePathsStr, "\n");
                if (docNames.size() == 1) {
                    try {
                        String displayName = docNames.get(0);

                        // The stored document is copied into the external cache "docs" folder, and
                        // the FileProvider URI points at that copy, so the viewing app reads the
                        // copy rather than the stored file.
                        File docsCacheDir = new File(context.getExternalCacheDir(), "docs");
                        docsCacheDir.mkdirs();
                        File localDoc = new File(docsCacheDir, displayName);
                        File docFile = new File(AppFileUtil.getDocsDir(context) + "/" + displayName);
                        // Both the cache copy and the source must resolve inside their folders;
                        // otherwise the switch is left and nothing is opened.
                        if (!isInside(docsCacheDir, localDoc) || !isInside(AppFileUtil.getDocsDir(context), docFile)) break;
                        // Creates an empty cache file if none exists; the copy below fills it.
                        localDoc.createNewFile();

                        // If the stored document no longer exists, nothing opens and no message is
                        // shown.
                        if (docFile.exists()) {
                            AppFileUtil.copyFile(docFile, localDoc);

                            i = new Intent();
                            i.setAction(android.content.Intent.ACTION_VIEW);
                            Uri photoURI = FileProvider.getUriForFile(context, "com.belrodex.anotifier.fileProvider", localDoc);
                            // The MIME type comes from the extension of the name returned by
                            // extractEncodedName, not from the raw stored name.
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(AppFileUtil.getFileExtension(AppFileUtil.extractEncodedName(displayName)));

                            if (mimeType != null) {
                                i.setDataAndType(photoURI, mimeType);
                                // The grant flags pass read and write access for the content URI
                                // to the app that handles the view intent.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                context.startActivity(i);
                            } else {
                                // Unknown type: let the user choose how to open the document
                                i = new Intent(context, OpenDocumentAsActivity.class);
                                i.putExtra("docPath", localDoc.getPath());
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                context.startActivity(i);
                            }
                        }
                    } catch (Exception e) {
                        // A failure while copying or starting the viewer ends here with a short
                        // toast. This includes finding no app that can handle the intent, which is
                        // a runtime exception.
                        e.printStackTrace();
                        Toast.makeText(context, R.string.cannot_open_file, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    i = new Intent(context, ViewDocumentsActivity.class);
                    i.putExtra("docPaths", docNames);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    context.startActivity(i);
                }
                break;
            case "ShowImage":
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                try {
                    // The image is copied to one fixed name in the external cache "images" folder,
                    // so each preview overwrites the last one, and "Send" writes to the same file.
                    File sdCardPath = new File(context.getExternalCacheDir(), "images");
                    sdCardPath.mkdirs();
                    File imageLocal = new File(sdCardPath, "image_preview.jpg");
                    imageLocal.createNewFile();
                    File file = new File(AppFileUtil.getImageDir(context) + "/" + imageFilePath);
                    // An image path that resolves outside the image folder ends the action without
                    // opening anything.
                    if (!isInside(AppFileUtil.getImageDir(context), file)) break;

                    AppFileUtil.copyFile(file, imageLocal);

                    Intent viewIntent = new Intent();
                    viewIntent.setAction(android.content.Intent.ACTION_VIEW);
                    Uri photoURI = FileProvider.getUriForFile(context, "com.belrodex.anotifier.fileProvider", imageLocal);
                    viewIntent.setDataAndType(photoURI, "image/*");
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    context.startActivity(viewIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.cannot_open_file, Toast.LENGTH_SHORT).show();
                }
                break;
            case "ViewText":
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                i = new Intent(context, ViewTextActivity.class);
                i.putExtra("message", message);
                // Unlike the other branches, this one does not clear the activity's existing task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
            case "EditText":
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                i = new Intent(context, MainActivity.class);
                i.putExtra("FromNotify", true);
                i.putExtra("notificationId", notificationId);
                i.putExtra("message", message);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                else        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
                break;
            case "Send":
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                // The share starts as plain text with the message in EXTRA_TEXT. At most one kind
                // of attachment is added, checked in order: image, then audio, then documents.
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                sharingIntent.setType("text/plain");

                if (!imageFilePath.isEmpty()) {
                    File imageFile = new File(AppFileUtil.getImageDir(context) + "/" + imageFilePath);
                    File sdCardPath = new File(context.getExternalCacheDir(), "images");
                    sdCardPath.mkdirs();
                    File imageLocal = new File(sdCardPath, "image_preview.jpg");
                    try {
                        imageLocal.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (isInside(AppFileUtil.getImageDir(context), imageFile)) {
                        try {
                            // Without a whole copy only the text is sent.
                            AppFileUtil.copyFile(imageFile, imageLocal);
                            sharingIntent.setType("image/jpg");
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.belrodex.anotifier.fileProvider", (imageLocal)));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (!audioFilePath.isEmpty()) {
                    File audioFile = new File(AppFileUtil.getAudioDir(context) + "/" + audioFilePath);
                    File sdCardPath = new File(context.getExternalCacheDir(), "audios");
                    sdCardPath.mkdirs();
                    // Audio is always shared under the name "audio.aac" with the type looked up
                    // for "aac", whatever extension the stored file has.
                    File audioLocal = new File(sdCardPath, "audio.aac");
                    try {
                        audioLocal.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (isInside(AppFileUtil.getAudioDir(context), audioFile)) {
                        try {
                            AppFileUtil.copyFile(audioFile, audioLocal);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("aac");
                            sharingIntent.setType(mimeType);
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.belrodex.anotifier.fileProvider", (audioLocal)));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (!docFilePathsStr.isEmpty()) {
                    File sdCardPath = new File(context.getExternalCacheDir(), "docs");
                    sdCardPath.mkdirs();
                    // Each document gets its own cache copy, named with extractEncodedName of the
                    // stored name. When that name has no extension, a dot and the raw name's
                    // extension are appended so the copy still has one.
                    List<String> docFilePaths = AppFileUtil.splitToList(docFilePathsStr, "\n");
                    String mimeType = "";
                    ArrayList<Uri> docUris = new ArrayList<>();
                    for (String displayName : docFilePaths) {
                        String extension = AppFileUtil.getFileExtension(AppFileUtil.extractEncodedName(displayName));
                        String extensionWithDot = extension.isEmpty() ? "." + AppFileUtil.getFileExtension(displayName) : "";
                        String fileName = AppFileUtil.extractEncodedName(displayName) + extensionWithDot;
                        File localDoc = new File(sdCardPath, fileName);
                        File docFile = new File(AppFileUtil.getDocsDir(context) + "/" + displayName);
                        // A document whose paths leave their folders, whose copy fails, or which
                        // no longer exists is skipped, so docUris can hold fewer entries than the
                        // list.
                        if (!isInside(sdCardPath, localDoc) || !isInside(AppFileUtil.getDocsDir(context), docFile)) continue;
                        try {
                            localDoc.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (docFile.exists()) {
                            try {
                                AppFileUtil.copyFile(docFile, localDoc);
                            } catch (IOException e) {
                                e.printStackTrace();
                                continue;
                            }
                            Uri photoURI = FileProvider.getUriForFile(context, "com.belrodex.anotifier.fileProvider", localDoc);
                            String mimeTypeFromList = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            if (mimeTypeFromList == null) mimeTypeFromList = "*/*";
                            docUris.add(photoURI);
                            if (mimeType.isEmpty()) {
                                mimeType = mimeTypeFromList;
                            } else {
                                if (!mimeType.equals(mimeTypeFromList)) mimeType = "*/*";
                            }
                        }
                    }
                    // Set the type for the shared content.
                    if (mimeType.isEmpty()) mimeType = "*/*";

                    sharingIntent.setType(mimeType);
                    // Documents always go out as ACTION_SEND_MULTIPLE, even when only one or none
                    // was attached.
                    sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, docUris);
                }

                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The chooser is a separate intent, so it needs its own NEW_TASK flag to start
                // from the receiver.
                Intent chooser = Intent.createChooser(sharingIntent, context.getString(R.string.send_text_via)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
                break;
        }
    }

    /**
     * Resolves the paths canonically, following "..", and accepts the file only if its path starts
     * with the base path plus a separator. With base "/x/audio", "/x/audio/a.aac" is accepted,
     * while "/x/audio/../a.aac", "/x/audio2/a.aac" and the base folder itself are rejected. Any
     * I/O error counts as outside.
     */
    private static boolean isInside(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
