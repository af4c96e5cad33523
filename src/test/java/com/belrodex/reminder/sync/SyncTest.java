package com.belrodex.reminder.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.TestState;
import com.belrodex.reminder.activities.MainActivity;
import com.belrodex.reminder.activities.SyncActivity;
import com.belrodex.reminder.receivers.BackupReceiver;
import com.belrodex.stubs.DriveServerStandIn;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.data.RemindDatabase;
import app.model.Reminder;
import app.util.AppFileUtil;
import app.util.DateTimeUtil;
import app.util.ReminderStorage;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Application app;
    private DriveServerStandIn server;
    /** The real Drive client, as another device of the same user would see the app data folder. */
    private Drive drive;
    /**
     * The main activity is created on the first openSyncScreen call and reused after that. Later
     * screens then open from the same activity, and mainShows reads its list.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        server = DriveServerStandIn.start(0);
        ReminderStorage.putString(app, "DRIVE_ROOT_URL", server.rootUrl());
        drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null)
                .setRootUrl(server.rootUrl()).setApplicationName("SyncTest").build();
    }

    @After
    public void tearDown() {
        // The server is stopped after each test, so the next test starts its own.
        server.stop();
    }

    /** Opens the Backup screen from the main screen's menu. */
    private SyncActivity openSyncScreen() {
        // Only the first call builds MainActivity. A second call, as in
        // nothingOnDriveDisablesRestoreAndSignInIsAskedOnce, reuses it.
        if (main == null) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            idle();
        }
        // The menu click only records the started intent. The test builds SyncActivity from that
        // intent itself, because Robolectric does not launch it.
        shadowOf(main).clickMenuItem(R.id.action_sync);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, intent).setup().get();
        idle();
        return sync;
    }

    /** Answers the screen's sign-in request (123) with an account, then waits for the backup date and size. */
    private SyncActivity openSignedIn() {
        SyncActivity sync = openSyncScreen();
        // Answering the request with RESULT_OK and an account name extra takes the place of the
        // account chooser's reply.
        ShadowActivity.IntentForResult request = shadowOf(sync).getNextStartedActivityForResult();
        assertEquals(123, request.requestCode);
        shadowOf(sync).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        // The size progress view is hidden once the backup date and size have been loaded.
        waitFor(() -> sync.findViewById(R.id.sync_size_progress).getVisibility() == View.GONE);
        return sync;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 20 s. */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the awaited work runs on other threads. Each
        // round advances the looper's clock by 20 ms, so delayed posts fall due, and sleeps 5 ms
        // of real time so those threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the SyncService work the app has just started, as the platform would, until its foreground ends. */
    private SyncService runSyncService() {
        // This fails if the next service the app started is anything other than SyncService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
        // startCommand is called with flags 0 and startId 1. The service dropping its foreground
        // state is taken as the end of its work, and the final idle delivers the results it posted
        // to the main thread.
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isForegroundStopped());
        idle();
        return service;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks an entry of the list dialog the row opened. */
    private static void choose(Activity activity, int row, String label) {
        // The row click opens a list dialog. findList searches the dialog's view tree depth first
        // and returns the first ListView.
        activity.findViewById(row).performClick();
        idle();
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(label)) {
                // Only the first entry whose text equals the label is clicked, then the method
                // returns. A label with no entry fails the test.
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** A note with attachments, each a real file in its folder. */
    private Reminder saveNote(String text, String image, String audio, String doc) throws IOException {
        // Each attachment file is written with a "photo ", "audio " or "doc " prefix before its
        // name, so later checks can compare bytes, for example "audio voice1.aac" for the audio
        // file.
        Reminder reminder = new Reminder();
        reminder.text = text;
        reminder.active = true;
        reminder.date = DateTimeUtil.currentDate();
        reminder.time = DateTimeUtil.currentTime();
        if (image != null) {
            reminder.imageName = image;
            Files.write(new java.io.File(AppFileUtil.getImageDir(app), image).toPath(), ("photo " + image).getBytes());
        }
        if (audio != null) {
            reminder.audioName = audio;
            Files.write(new java.io.File(AppFileUtil.getAudioDir(app), audio).toPath(), ("audio " + audio).getBytes());
        }
        if (doc != null) {
            reminder.docNames.add(doc);
            Files.write(new java.io.File(AppFileUtil.getDocsDir(app), doc).toPath(), ("doc " + doc).getBytes());
        }
        RemindDatabase database = new RemindDatabase(app);
        // The row id from insertRemind also becomes reminderId. updateRemind writes that id back,
        // and relinkTags stores the note's tag links.
        reminder.databaseId = database.insertRemind(reminder);
        reminder.reminderId = (int) reminder.databaseId;
        database.updateRemind(reminder);
        database.relinkTags(reminder);
        return reminder;
    }

    private void putOnDrive(String name, byte[] content) throws IOException {
        // The file is created in appDataFolder, the space the app backs up to, with
        // application/octet-stream content.
        drive.files().create(new File().setName(name).setParents(Collections.singletonList("appDataFolder")),
                new ByteArrayContent("application/octet-stream", content)).execute();
    }

    private List<File> driveFiles() throws IOException {
        // The listing requests only id, name, size and createdTime, which are the fields every
        // check here reads.
        return drive.files().list().setSpaces("appDataFolder").setFields("files(id,name,size,createdTime)").execute().getFiles();
    }

    private List<String> driveNames() throws IOException {
        List<String> names = new ArrayList<>();
        for (File f : driveFiles()) names.add(f.getName());
        // Names are sorted so they can be compared with the alphabetical expected lists.
        Collections.sort(names);
        return names;
    }

    private byte[] driveContent(String name) throws IOException {
        for (File f : driveFiles())
            if (f.getName().equals(name)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // This downloads the first file with a matching name by its id. The method returns
                // null when no file has that name.
                drive.files().get(f.getId()).executeMediaAndDownloadTo(out);
                return out.toByteArray();
            }
        return null;
    }

    /** The automatic-backup alarm the app has armed, or null. */
    private ScheduledAlarm backupAlarm() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Alarms with a null operation are skipped, and the first alarm whose saved intent targets
        // BackupReceiver is returned.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            if (alarm.operation != null && BackupReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    /** Whether the main screen's list shows a note with this text. */
    private boolean mainShows(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Both text and content descriptions are searched. Only a match that is currently shown
        // counts.
        main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view.isShown()) return true;
        return false;
    }

    @Test
    public void openingSignsInThenShowsLastBackupDateAndSize() throws Exception {
        // 2048 plus 1024 bytes is 3072 bytes. Divided by 1024 that gives 3, so the size row must
        // read "3KB".
        putOnDrive("remindsDB", new byte[2048]);
        putOnDrive("photo1.jpg", new byte[1024]);

        SyncActivity sync = openSignedIn();

        assertEquals("3KB", text(sync, R.id.sync_size_value));
        // The expected date is the createdTime of the second file in the server's listing,
        // formatted as "d MMMM yyyy HH:mm".
        long newest = driveFiles().get(1).getCreatedTime().getValue();
        assertEquals(new SimpleDateFormat("d MMMM yyyy HH:mm").format(new Date(newest)), text(sync, R.id.sync_date_value));
        assertTrue(sync.findViewById(R.id.download_button).isEnabled());
        assertTrue(sync.findViewById(R.id.schedule).isEnabled());
    }

    @Test
    public void nothingOnDriveDisablesRestoreAndSignInIsAskedOnce() {
        SyncActivity sync = openSignedIn();
        assertFalse(sync.findViewById(R.id.download_button).isEnabled());
        assertTrue(sync.findViewById(R.id.upload_button).isEnabled());

        // The second open reuses the main activity and must not ask for sign-in (request 123)
        // again. It still loads the size, and upload stays enabled.
        SyncActivity again = openSyncScreen();
        for (ShadowActivity.IntentForResult r; (r = shadowOf(again).getNextStartedActivityForResult()) != null; )
            assertTrue(r.requestCode != 123);
        waitFor(() -> again.findViewById(R.id.sync_size_progress).getVisibility() == View.GONE);
        assertTrue(again.findViewById(R.id.upload_button).isEnabled());
    }

    @Test
    public void scheduleIsShownStoredAndArmsOrCancelsTheBackupAlarm() {
        SyncActivity sync = openSignedIn();

        // Weekly is shown on the row, stored as "weekly", and arms the backup alarm more than six
        // days ahead of now.
        choose(sync, R.id.schedule, "Weekly");
        assertEquals("Weekly", text(sync, R.id.schedule_value));
        assertEquals("weekly", ReminderStorage.getString(app, "AUTOMATIC_BACKUP"));
        assertTrue(backupAlarm().triggerAtTime > System.currentTimeMillis() + Duration.ofDays(6).toMillis());

        // Disabled is stored as "disabled" and cancels the alarm, so backupAlarm finds none.
        choose(sync, R.id.schedule, "Disabled");
        assertEquals("Disabled", text(sync, R.id.schedule_value));
        assertEquals("disabled", ReminderStorage.getString(app, "AUTOMATIC_BACKUP"));
        assertNull(backupAlarm());
    }

    @Test
    public void photoAndAudioNoIsStoredAndLeavesThemOutOfTheUpload() throws Exception {
        saveNote("Trip", "photo1.jpg", "voice1.aac", "doc_1-bm90ZXM=.pdf");
        SyncActivity sync = openSignedIn();

        // Storing "no" leaves the photo and the audio out, so only the document and the remindsDB
        // database reach Drive.
        choose(sync, R.id.photo_audio, "No");
        assertEquals("No", text(sync, R.id.photo_audio_value));
        assertEquals("no", ReminderStorage.getString(app, "UPLOAD_PHOTO_AUDIO"));

        // The permission is granted before the click. Without it, the click only requests the
        // permission, as the next test shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sync.findViewById(R.id.upload_button).performClick();
        runSyncService();

        assertEquals(Arrays.asList("doc_1-bm90ZXM=.pdf", "remindsDB"), driveNames());
    }

    @Test
    public void backUpNowUploadsWhatDriveLacksAndDeletesWhatNoNoteUses() throws Exception {
        saveNote("Trip", "photo1.jpg", "voice1.aac", "doc_1-bm90ZXM=.pdf");
        // Drive already has photo1.jpg with the same bytes as the local copy. old.jpg is used by
        // no note, and the 10-byte remindsDB is out of date.
        putOnDrive("photo1.jpg", "photo photo1.jpg".getBytes());
        putOnDrive("old.jpg", new byte[10]);
        putOnDrive("remindsDB", new byte[10]);
        SyncActivity sync = openSignedIn();

        sync.findViewById(R.id.upload_button).performClick();
        // Without storage permission the click requests it with code 222 and starts no service.
        assertEquals(222, shadowOf(sync).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sync.findViewById(R.id.upload_button).performClick();
        assertEquals(View.VISIBLE, sync.findViewById(R.id.progressBar_backup).getVisibility());
        // isStoppedBySelf shows the service stopped itself after the upload instead of being
        // stopped from outside.
        assertTrue(shadowOf(runSyncService()).isStoppedBySelf());
        // The size row is refreshed once the upload reports its end.
        waitFor(() -> text(sync, R.id.sync_size_value).endsWith("KB"));

        // old.jpg has been deleted, the missing voice1.aac and document uploaded, and remindsDB
        // replaced with the local database's exact bytes.
        assertEquals(Arrays.asList("doc_1-bm90ZXM=.pdf", "photo1.jpg", "remindsDB", "voice1.aac"), driveNames());
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("remindsDB").toPath()), driveContent("remindsDB"));
        assertArrayEquals("audio voice1.aac".getBytes(), driveContent("voice1.aac"));
        assertEquals(View.VISIBLE, sync.findViewById(R.id.upload_button).getVisibility());
        assertEquals(View.GONE, sync.findViewById(R.id.progressBar_backup).getVisibility());
        long total = 0;
        for (File f : driveFiles()) total += f.getSize();
        // The row shows the total bytes divided by 1024 with integer division, for example 3072
        // bytes reads "3KB".
        assertEquals(total / 1024 + "KB", text(sync, R.id.sync_size_value));
    }

    @Test
    public void backUpEndsWhenANotesFileIsMissing() throws Exception {
        saveNote("Lost photo", "photo1.jpg", null, null);
        // The photo is deleted after the note is saved, so the note refers to a file that no
        // longer exists.
        new java.io.File(AppFileUtil.getImageDir(app), "photo1.jpg").delete();
        SyncActivity sync = openSignedIn();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        sync.findViewById(R.id.upload_button).performClick();
        runSyncService();

        assertEquals(View.VISIBLE, sync.findViewById(R.id.upload_button).getVisibility());
        // The upload ends with only the database on Drive, and the upload button is visible again.
        assertEquals(Collections.singletonList("remindsDB"), driveNames());
    }

    @Test
    public void restoreBringsBackNotesFilesAndNotifications() throws Exception {
        saveNote("Restored note", "photo1.jpg", null, null);
        // The current database goes to Drive first. Then the local database and photo are deleted,
        // so only the restore can bring them back.
        putOnDrive("remindsDB", Files.readAllBytes(app.getDatabasePath("remindsDB").toPath()));
        byte[] photo = "photo on Drive".getBytes();
        putOnDrive("photo1.jpg", photo);
        app.deleteDatabase("remindsDB");
        new java.io.File(AppFileUtil.getImageDir(app), "photo1.jpg").delete();
        SyncActivity sync = openSignedIn();
        // The main screen was built after the deletion, so it cannot show the note yet.
        assertFalse(mainShows("Restored note"));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The restore button opens a confirmation dialog, and its positive button starts the
        // restore.
        sync.findViewById(R.id.download_button).performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(View.VISIBLE, sync.findViewById(R.id.progressBar_restore).getVisibility());
        runSyncService();

        // When the restore reports its end, the files are here and the notes' notifications are back.
        assertEquals(View.VISIBLE, sync.findViewById(R.id.download_button).getVisibility());
        // The restored photo must hold the Drive copy's bytes.
        assertArrayEquals(photo, Files.readAllBytes(new java.io.File(AppFileUtil.getImageDir(app), "photo1.jpg").toPath()));
        boolean notified = false;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            notified |= "Restored note".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(notified);
        // The main screen reloads a second after RESTORE_COMPLETE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Idling for two seconds lets the delayed reload run, after which the list shows the
        // restored note.
        assertTrue(mainShows("Restored note"));
    }

    @Test
    public void restoreKeepsTheNotesWhenTheNetworkDropsAfterTheList() throws Exception {
        // This note exists only in the local database, whose copy is then put on Drive.
        saveNote("Kept note", null, null, null);
        putOnDrive("remindsDB", Files.readAllBytes(app.getDatabasePath("remindsDB").toPath()));
        SyncActivity sync = openSignedIn();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sync.findViewById(R.id.download_button).performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        Intent intent = shadowOf(app).getNextStartedService();
        // The service is run by hand here instead of with runSyncService, because the server has
        // to be stopped partway through.
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
        // This waits until a task is scheduled on the main looper, which is the delayed list
        // request.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        // The list is asked for half a second after sign-in; its answer comes back to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Real-time wait until the list's answer has been posted to the main looper. Stopping the
        // server right after makes every later download fail.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        server.stop();
        waitFor(() -> shadowOf(service).isForegroundStopped());

        // A restore that fails after the list must leave the local database's notes in place.
        assertEquals("Kept note", new RemindDatabase(app).getVisibleReminds().get(0).text);
    }

    @Test
    public void eachBackupReportsItsEndOnce() throws Exception {
        openSignedIn();
        // There is one finish counter per run. startUpload is called directly on the SyncManager
        // instance, each time with its own listener.
        int[] finished = new int[2];
        for (int run = 0; run < 2; run++) {
            final int current = run;
            SyncManager.getInstance().startUpload(new listener.ProgressListener() {
                public void onStart() {}
                public void onProgress(int progress, int total) {}
                public void onFinish() { finished[current]++; }
                public void onFail() {}
            });
            runSyncService();
        }
        // Each listener's onFinish ran exactly once, so the second run never calls the first run's
        // listener.
        assertArrayEquals(new int[] {1, 1}, finished);
    }

    @Test
    public void cancelResetsTheRowAndSendsSyncServiceCancel() {
        SyncActivity sync = openSignedIn();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sync.findViewById(R.id.upload_button).performClick();
        // The start intent carries "Work" set to "Upload". Reading it here also uses it up, so the
        // next started service read is the cancel.
        assertEquals("Upload", shadowOf(app).getNextStartedService().getStringExtra("Work"));

        sync.findViewById(R.id.cancel_button_backup).performClick();

        // The row resets right away, without waiting for the service.
        assertEquals(View.VISIBLE, sync.findViewById(R.id.upload_button).getVisibility());
        assertEquals(View.GONE, sync.findViewById(R.id.progressBar_backup).getVisibility());
        assertEquals(View.GONE, sync.findViewById(R.id.cancel_button_backup).getVisibility());
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), cancel.getComponent().getClassName());
        assertEquals("Cancel", cancel.getStringExtra("Work"));
        // Sent with startForegroundService, it goes foreground before it stops.
        SyncService service = Robolectric.buildService(SyncService.class, cancel).create().startCommand(0, 2).get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void backupAlarmUploadsWithoutTheScreen() throws Exception {
        SyncActivity sync = openSignedIn();
        // Daily arms the backup alarm, and finishing the screen shows the upload runs with the
        // screen closed.
        choose(sync, R.id.schedule, "Daily");
        sync.finish();
        saveNote("Nightly", null, null, "doc_1-bm90ZXM=.pdf");

        // Sending the alarm's PendingIntent reaches BackupReceiver, which starts the SyncService
        // run below.
        backupAlarm().operation.send();
        idle();
        runSyncService();

        // The note has only a document, so Drive ends up holding that document and the database.
        assertEquals(Arrays.asList("doc_1-bm90ZXM=.pdf", "remindsDB"), driveNames());
    }
}
