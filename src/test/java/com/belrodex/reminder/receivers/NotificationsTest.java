/*
 * Checks reminder notifications and their actions under Robolectric. Notes are made with
 * AlarmsTest.saveNote, given attachments written as real files in the app's audio, image and
 * document folders, and written back through RemindDatabase. post() shows a note through
 * NotificationHelper.showReminder and reads it back from the shadow NotificationManager by its
 * reminderId. tap() sends the content or an action PendingIntent, drains the main looper and
 * returns the activity the app started, which the tests check for component, action, type and
 * extras. A dismissal is played out by sending deleteIntent, after which the tests check the
 * database, the in-memory list, the group summary under id 0 and the launcher badge broadcasts.
 */
package com.belrodex.reminder.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.TestState;
import com.belrodex.reminder.activities.MainActivity;
import com.belrodex.reminder.activities.OpenDocumentAsActivity;
import com.belrodex.reminder.activities.PlayAudioActivity;
import com.belrodex.reminder.activities.ViewDocumentsActivity;
import com.belrodex.reminder.activities.ViewTextActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.data.NotificationHelper;
import app.data.RemindDatabase;
import app.model.Reminder;
import app.util.AppFileUtil;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application context;
    private NotificationManager manager;

    @Before
    public void setUp() {
        TestState.reset();
        context = RuntimeEnvironment.getApplication();
        // A single NotificationManager is kept, and every shadow lookup in the tests goes through
        // it.
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File file(File dir, String name) throws IOException {
        // The file's own name is written as its content. Every file is therefore non-empty and can
        // be told apart from the others.
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        return file;
    }

    private String doc(String originalName) throws IOException {
        // newDocFile picks the stored name the app uses for a document with this original name.
        // The file is then created at that path, and the stored name, not originalName, is
        // returned, because that is what docNames must hold.
        File stored = AppFileUtil.newDocFile(context, originalName);
        return file(stored.getParentFile(), stored.getName()).getName();
    }

    private Reminder note(String text) {
        // The note is saved active with this text. Attachments set on it afterwards reach the
        // database only through save().
        return AlarmsTest.saveNote(context, text, null);
    }

    private Reminder save(Reminder note) {
        // updateRemind writes the changed fields back under the note's existing ids. Returning the
        // note lets calls chain, as in post(save(note)).
        new RemindDatabase(context).updateRemind(note);
        return note;
    }

    /** Posts the note's notification as the app does and returns it. */
    private Notification post(Reminder note) {
        NotificationHelper.showReminder(context, note);
        // The notification id equals the note's reminderId, and every test finds a note's
        // notification this way.
        return shadowOf(manager).getNotification(note.reminderId);
    }

    private String actions(int id) {
        StringBuilder titles = new StringBuilder();
        // The action titles are joined with spaces, for example "Edit Share", and trim removes the
        // trailing space.
        for (Notification.Action action : shadowOf(manager).getNotification(id).actions)
            titles.append(action.title).append(' ');
        return titles.toString().trim();
    }

    /** Taps the action with this title (the content intent when null) and returns the activity started. */
    private Intent tap(Notification notification, String title) throws Exception {
        // If no action has this title, nothing is sent, and the returned intent can only come from
        // an activity started earlier, or be null.
        if (title == null)
            notification.contentIntent.send();
        else
            for (Notification.Action action : notification.actions)
                if (action.title.toString().equals(title))
                    action.actionIntent.send();
        // What the PendingIntent sets off runs on the main looper, so the looper is idled before
        // the started activity is read.
        idle();
        return shadowOf(context).getNextStartedActivity();
    }

    // Job 4: each active note is posted on the reminders channel with its content's action and Share, under a group summary.
    @Test
    public void notesArePostedWithTheActionOfTheirContent() throws Exception {
        Reminder text = note("Buy milk");
        // This audio note has empty text. Its notification text must fall back to the
        // new_audio_note string, which is checked below.
        Reminder audio = note("");
        audio.audioName = file(AppFileUtil.getAudioDir(context), "a.aac").getName();
        Reminder image = note("Receipt");
        image.imageName = file(AppFileUtil.getImageDir(context), "i.jpg").getName();
        Reminder docs = note("Contract");
        docs.docNames.add(doc("contract.pdf"));
        // The plain text note is not saved again, because nothing on it changed after saveNote.
        save(audio);
        save(image);
        save(docs);

        // The boot broadcast makes the app post a notification for each active note, so all four
        // appear without calling post().
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        Notification posted = shadowOf(manager).getNotification(text.reminderId);
        assertEquals(NotificationHelper.REMIND_CHANNEL_ID, posted.getChannelId());
        assertEquals("Buy milk", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("GM Reminder", posted.getGroup());
        assertEquals("Edit Share", actions(text.reminderId));
        assertEquals("Play Share", actions(audio.reminderId));
        assertEquals(context.getString(R.string.new_audio_note),
                shadowOf(manager).getNotification(audio.reminderId).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("View Share", actions(image.reminderId));
        assertEquals("View Share", actions(docs.reminderId));
        // Id 0 carries the group summary flag. The total of 5 is the four notes plus that summary.
        assertTrue((shadowOf(manager).getNotification(0).flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(5, shadowOf(manager).size());
    }

    // Job 5: dismissing the notification completes the note, in the database and on the main list, and clears the summary.
    @Test
    public void dismissCompletesNote() throws Exception {
        Reminder note = note("Buy milk");
        note.delayType = Reminder.DelayType.normalWithAlarms;
        save(note);
        // MainActivity is set up first so that AppFileUtil.reminderList is loaded. The dismiss
        // must then update that list as well as the database.
        Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        idle();
        post(note).deleteIntent.send();
        idle();

        // Both the note's notification and the summary under id 0 must be gone, since no other
        // note is showing.
        assertNull(shadowOf(manager).getNotification(note.reminderId));
        assertNull(shadowOf(manager).getNotification(0));
        Reminder done = AlarmsTest.load(context, note.databaseId);
        assertFalse(done.active);
        assertFalse(done.completeDate.isEmpty());
        for (Reminder shown : AppFileUtil.reminderList.reminders)
            assertFalse(shown.reminderId == note.reminderId && shown.active);
        // The list still holds one entry, and the loop above proves that entry is not an active
        // copy of this note.
        assertEquals(1, AppFileUtil.reminderList.reminders.size());
        // A note that still had extra alarms is listed among the completed ones after a reload.
        boolean listed = false;
        for (Reminder stored : new RemindDatabase(context).getAllReminds())
            listed |= stored.databaseId == note.databaseId;
        assertTrue(listed);
    }

    // Dismissing completes that note, not the one with the next id shown after it.
    @Test
    public void dismissCompletesItsOwnNoteWhenTheNextIsShown() throws Exception {
        Reminder first = note("First");
        Reminder second = note("Second");
        // The two notes get consecutive reminderIds. That lets the checks below tell the dismissed
        // note apart from its neighbour.
        assertEquals(first.reminderId + 1, second.reminderId);
        Notification shown = post(first);
        post(second);
        // The first note's deleteIntent is sent only after the second note is posted. It must
        // still reach the first note even though a newer PendingIntent now exists.
        shown.deleteIntent.send();
        idle();

        assertFalse(AlarmsTest.load(context, first.databaseId).active);
        assertTrue(AlarmsTest.load(context, second.databaseId).active);
    }

    // Play opens the player on the note's audio file.
    @Test
    public void playOpensPlayer() throws Exception {
        Reminder note = note("Song");
        note.audioName = file(AppFileUtil.getAudioDir(context), "a.aac").getName();
        // Play must start PlayAudioActivity with the full audioPath, made of the audio folder plus
        // the file name, and with the note's text as "message".
        Intent started = tap(post(save(note)), "Play");

        assertEquals(PlayAudioActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(new File(AppFileUtil.getAudioDir(context), "a.aac").getPath(), started.getStringExtra("audioPath"));
        assertEquals("Song", started.getStringExtra("message"));
    }

    // View opens one document in a viewer through the FileProvider, an unknown type in the chooser, several in the list.
    @Test
    public void viewOpensDocuments() throws Exception {
        Reminder pdf = note("Contract");
        pdf.docNames.add(doc("contract.pdf"));
        // For a single document of a known type, the content tap opens ACTION_VIEW. The MIME type
        // comes from the extension, here "application/pdf", and the data is a content URI under
        // the app's FileProvider authority.
        Intent viewer = tap(post(save(pdf)), null);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
        assertEquals("com.belrodex.anotifier.fileProvider", viewer.getData().getAuthority());

        Reminder odd = note("Data");
        // The ".qqq" extension has no known MIME type. View then opens OpenDocumentAsActivity with
        // the path of a file that exists.
        odd.docNames.add(doc("data.qqq"));
        Intent chooser = tap(post(save(odd)), "View");
        assertEquals(OpenDocumentAsActivity.class.getName(), chooser.getComponent().getClassName());
        assertTrue(new File(chooser.getStringExtra("docPath")).exists());

        Reminder both = note("Both");
        both.docNames.add(pdf.docNames.get(0));
        both.docNames.add(odd.docNames.get(0));
        // With two documents, the list activity receives docNames unchanged as "docPaths".
        Intent list = tap(post(save(both)), "View");
        assertEquals(ViewDocumentsActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(both.docNames, list.getStringArrayListExtra("docPaths"));

        // With no app to view it, the tap says so.
        shadowOf(context).checkActivities(true);
        // checkActivities(true) makes starting an unresolvable intent fail. The tap must then end
        // in the cannot_open_file toast, not a crash. pdf is already stored, so it is posted again
        // without saving.
        tap(post(pdf), null);
        assertEquals(context.getString(R.string.cannot_open_file), ShadowToast.getTextOfLatestToast());
    }

    // View on a photo note opens the image through the FileProvider.
    @Test
    public void viewOpensImage() throws Exception {
        Reminder note = note("Receipt");
        note.imageName = file(AppFileUtil.getImageDir(context), "i.jpg").getName();
        Intent viewer = tap(post(save(note)), "View");

        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertEquals("com.belrodex.anotifier.fileProvider", viewer.getData().getAuthority());
        // Before it is offered, the image is copied to images/image_preview.jpg in the external
        // cache, so that file must be non-empty.
        assertTrue(new File(context.getExternalCacheDir(), "images/image_preview.jpg").length() > 0);

        // As with documents, an image that no app can open must end in the cannot_open_file toast.
        shadowOf(context).checkActivities(true);
        tap(post(note), "View");
        assertEquals(context.getString(R.string.cannot_open_file), ShadowToast.getTextOfLatestToast());
    }

    // Edit opens the main screen with the note in the editor.
    @Test
    public void editOpensNoteInEditor() throws Exception {
        Reminder note = note("Call mum");
        Intent started = tap(post(note), "Edit");
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // Building MainActivity from the very intent that Edit started must load the note's text
        // into the message_edit field.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        idle();
        assertEquals("Call mum", ((EditText) main.findViewById(R.id.message_edit)).getText().toString());
    }

    // Share opens a chooser with the text and the note's files.
    @Test
    public void shareSendsTextAndFiles() throws Exception {
        Reminder note = note("Papers");
        note.docNames.add(doc("a.pdf"));
        note.docNames.add(doc("b.pdf"));
        // Two PDF documents lead to ACTION_SEND_MULTIPLE wrapped in a chooser. The shared type is
        // application/pdf, the note text is in EXTRA_TEXT, and one stream URI is given per
        // document, in docNames order.
        Intent chooser = tap(post(save(note)), "Share");

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals("Papers", send.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertTrue(streams.get(0).getPath().endsWith("a.pdf"));
    }

    // ViewText (sent by no notification) opens the text viewer.
    @Test
    public void viewTextOpensTextViewer() {
        // The broadcast addresses the receiver directly. "notificationAction" selects the ViewText
        // branch, and "message" is passed on to the viewer.
        context.sendBroadcast(new Intent(context, NotificationActionsReceiver.class)
                .putExtra("notificationAction", "ViewText").putExtra("message", "Long text"));
        idle();

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(ViewTextActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Long text", started.getStringExtra("message"));
    }

    /** Makes a launcher whose icon badge ShortcutBadger supports (ADW) the device's home app. */
    static void installBadgeLauncher(Context context) {
        // The launcher's activity gets MAIN, HOME and DEFAULT so that it resolves as the home app.
        // A receiver for the counter action gives the badge broadcast a target.
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        ComponentName home = new ComponentName("org.adw.launcher", "org.adw.launcher.Launcher");
        packages.addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(home, homeFilter);
        ComponentName counter = new ComponentName("org.adw.launcher", "org.adw.launcher.CounterReceiver");
        packages.addReceiverIfNotPresent(counter);
        packages.addIntentFilterForReceiver(counter, new IntentFilter("org.adw.launcher.counter.SEND"));
    }

    /** The last count sent to that launcher's badge for this app's launcher activity, or -1. */
    static int badgeCount(Application context) {
        // Every broadcast is scanned in the order it was sent, so the last counter broadcast wins.
        // Each one must name this package and MainActivity, and -1 means none was sent.
        int count = -1;
        for (Intent sent : shadowOf(context).getBroadcastIntents())
            if ("org.adw.launcher.counter.SEND".equals(sent.getAction())) {
                assertEquals(context.getPackageName(), sent.getStringExtra("PNAME"));
                assertEquals(MainActivity.class.getName(), sent.getStringExtra("CNAME"));
                count = sent.getIntExtra("COUNT", -1);
            }
        return count;
    }

    // Job 8: saving or completing a note hands the new count of active notes to the launcher's badge.
    @Test
    public void savingAndCompletingNotesUpdateLauncherBadge() throws Exception {
        // The launcher is installed before any note is saved, so each save's badge broadcast finds
        // it.
        installBadgeLauncher(context);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String text : new String[]{"Buy milk", "Buy bread"}) {
            ((EditText) activity.findViewById(R.id.message_edit)).setText(text);
            // Clicking add saves the typed text as a note through the UI, and idle lets the save
            // and its badge update finish. After two saves, the last count sent is 2.
            activity.findViewById(R.id.add_button_layout).performClick();
            idle();
        }
        assertEquals(2, badgeCount(context));

        // searchReminds returns a pair whose first part lists the matches, and the first match is
        // the "Buy milk" note.
        Reminder first = new RemindDatabase(context).searchReminds("Buy milk", 0).first.get(0);
        shadowOf(manager).getNotification(first.reminderId).deleteIntent.send();
        idle();

        // Dismissing one note drops the count to 1. The summary under id 0 stays, because "Buy
        // bread" is still shown.
        assertEquals(1, badgeCount(context));
        assertNotNull(shadowOf(manager).getNotification(0));
    }
}
