/*
 * Robolectric tests of the main notes screen as the launcher starts it, one group per job the
 * screen does. Each test seeds the notes database directly with tag(), note() and update(),
 * creates any files under the app's files dir, and then launches MainActivity. Results are read
 * back from MainActivity's static adapter and recyclerView, the database, default preferences, the
 * notification manager and sent broadcasts. Work the app does on other threads is waited for with
 * await(), which idles the main looper in 10 ms steps. The screen size is fixed at 360×800 dp,
 * which sets how many rows are laid out.
 */
package com.belrodex.reminder.activities;

import static com.belrodex.reminder.activities.TestNotes.saveNote;
import static com.belrodex.reminder.activities.TestNotes.shows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belrodex.anotifier.R;
import com.belrodex.reminder.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.data.RemindDatabase;
import app.model.Tag;
import app.model.Reminder;
import app.util.AppFileUtil;

/** The main screen as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainScreenTest {

    /**
     * The forms note() writes into a note's date, complete date and plan date. Locale.US keeps the
     * digits ASCII.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss", Locale.US);

    private Context context;
    /**
     * Each tag() call takes the next value, so tag positions follow creation order: 0, 1, …
     */
    private int tagCount;

    @Before
    public void setUp() {
        TestState.reset();
        context = RuntimeEnvironment.getApplication();
    }

    // job 1: start

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsSortedNotesAndTagBar() throws Exception {
        // Expected order: the completed notes first (Old done at 48 h ago, then New done at 24 h),
        // then the planned note, then the active ones, oldest first (5 h, then 1 h).
        Tag work = tag("Work", "#FF8800");
        Tag home = tag("Home", "#2244AA");
        note("Old done", 48, false);
        note("New done", 24, false, work);
        Reminder planned = note("Planned", 30, false);
        planned.delayType = Reminder.DelayType.delayed;
        // One day ahead: 86400000 ms is 24 hours.
        planned.planDate = DATE.format(new Date(System.currentTimeMillis() + 86400000L));
        planned.planTime = "10:00:00";
        update(planned);
        note("Active later", 1, true, home);
        Reminder photo = note("Active earlier", 5, true);
        photo.imageName = "p1.jpg";
        update(photo);
        // A real 40×30 JPEG, so the photo row has an image to decode.
        try (FileOutputStream out = new FileOutputStream(file("Image/p1.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        MainActivity activity = launch();

        assertEquals(asList("Old done", "New done", "Planned", "Active earlier", "Active later"), listed());
        assertTrue(shows(activity.getWindow().getDecorView(), "Active later"));
        ViewGroup bar = activity.findViewById(R.id.tag_panel);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Show all, then each tag in position order, then Untagged.
        assertEquals(asList("Show all", "Work", "Home", "Untagged"), chipTexts(bar));
        // The chip colour parsed from "#FF8800", with full alpha added.
        assertEquals(0xFFFF8800, chipColour(bar.getChildAt(1)));
        assertEquals(0xFF2244AA, chipColour(bar.getChildAt(2)));
    }

    @Test
    public void withoutTagsTheTagBarIsHidden() {
        saveNote(context, "Buy milk");
        // Without any tag, the bar is GONE.
        assertEquals(View.GONE, launch().findViewById(R.id.tag_panel).getVisibility());
    }

    // job 2: a new note from the editor

    @Test
    public void savingNewNoteFromEditorAddsRowAndStoresItWithTags() {
        tag("Work", "#FF8800");
        MainActivity activity = launch();

        ((EditText) activity.findViewById(R.id.message_edit)).setText("Call the bank");
        // Opens the tags dialog. pickTag(0) then ticks Work before the note is saved.
        activity.findViewById(R.id.btn_tags).performClick();
        pickTag(0);
        activity.findViewById(R.id.add_button_layout).performClick();
        idle();

        assertTrue(shows(activity.getWindow().getDecorView(), "Call the bank"));
        Reminder stored = stored("Call the bank");
        assertTrue(stored.active);
        assertEquals(asList("Work"), tagNames(stored));
    }

    // job 3: open a note, change it, save

    @Test
    public void longPressOpensNoteAndSavingChangesRowAndDatabase() {
        saveNote(context, "Buy milk");
        MainActivity activity = launch();

        // A long press loads the note into the editor on the same screen.
        row("Buy milk").findViewById(R.id.text).performLongClick();
        idle();
        EditText message = activity.findViewById(R.id.message_edit);
        assertEquals("Buy milk", message.getText().toString());
        message.setText("Buy oat milk");
        activity.findViewById(R.id.add_button_layout).performClick();
        idle();

        assertTrue(shows(activity.getWindow().getDecorView(), "Buy oat milk"));
        assertNotNull(stored("Buy oat milk"));
        // The old text is gone, so the note was changed in place rather than copied.
        assertNull(stored("Buy milk"));
    }

    // job 4: swipe left deletes

    @Test
    public void swipeLeftDeletesNoteLinksFilesNotificationAndFollowsBadge() throws Exception {
        // Must come before launch, so the badge broadcast has a home app that resolves it. badge()
        // reads that broadcast at the end.
        fakeLauncher();
        saveNote(context, "Keep me");
        Reminder doomed = note("Drop me", 0, true, tag("Work", "#FF8800"));
        doomed.audioName = "a1.m4a";
        doomed.imageName = "p1.jpg";
        doomed.docNames.add("doc_1-ZG9jLnR4dA==");
        update(doomed);
        // Every file linked to the note, including the thumbnails. All of them must be gone after
        // the swipe.
        File[] files = {file("Audio/a1.m4a"), file("Image/p1.jpg"), file("Thumbs/p1.jpg"),
                file("Docs/doc_1-ZG9jLnR4dA=="), file("Thumbs/doc_1-ZG9jLnR4dA==")};
        launch();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the app has posted the notification for the active note, so its removal can
        // be checked.
        await(() -> shadowOf(notifications).getNotification(doomed.reminderId) != null);

        swipe("Drop me", false);

        assertEquals(asList("Keep me"), listed());
        assertNull(stored("Drop me"));
        // The note's tag links are removed with it.
        assertEquals(0, count("SELECT * FROM tag_remind WHERE remind_id = " + doomed.databaseId));
        for (File file : files)
            assertFalse(file.getPath(), file.exists());
        assertNull(shadowOf(notifications).getNotification(doomed.reminderId));
        // The last badge count sent after the delete is 1.
        assertEquals(1, badge());
    }

    // job 5: swipe right completes or renews

    @Test
    public void swipeRightCompletesActiveNoteAndRenewsCompletedOne() {
        note("Done before", 10, false);
        note("Open task", 20, true);
        launch();

        swipe("Open task", true);

        Reminder completed = stored("Open task");
        assertFalse(completed.active);
        assertFalse(completed.completeDate.isEmpty());
        // The order the list is expected to take after the note is completed.
        assertEquals(asList("Open task", "Done before"), listed());

        swipe("Open task", true);

        Reminder renewed = stored("Open task");
        assertTrue(renewed.active);
        assertEquals("", renewed.completeDate);
        // Renewed, the note goes back after the completed one, and its complete date is emptied.
        assertEquals(asList("Done before", "Open task"), listed());
    }

    @Test
    public void renewingKeepsAlarmsOnlyWhileAFuturePlanRemains() {
        Reminder note = note("Water plants", 30, false);
        long future = System.currentTimeMillis() + 3600000L;
        // A future plan, a "tmp:" copy of it and one long past (1000 ms after the epoch). Only the
        // plain future entry survives the renewal.
        note.additionalPlanDateTimes.addAll(asList("date:" + future, "tmp:date:" + future, "date:1000"));
        note.planDate = "01.01.2020";
        note.planTime = "10:00:00";
        update(note);
        launch();

        swipe("Water plants", true);

        Reminder renewed = stored("Water plants");
        assertEquals(Reminder.DelayType.normalWithAlarms, renewed.delayType);
        assertEquals(asList("date:" + future), renewed.additionalPlanDateTimes);
        // The past main plan date is cleared, while the future extra plan keeps the alarms type.
        assertEquals("", renewed.planDate);
    }

    // job 6: the tag bar filters

    @Test
    public void tagBarFiltersAndItsChoicesSurviveRestart() {
        Tag work = tag("Work", "#FF8800");
        note("Work note", 3, true, work);
        note("Home note", 2, true, tag("Home", "#2244AA"));
        note("Loose note", 1, true);
        ViewGroup bar = launch().findViewById(R.id.tag_panel);

        // Tapping a tag chip strikes it through and hides that tag's notes.
        bar.getChildAt(1).performClick();
        assertTrue(struck(bar.getChildAt(1)));
        assertEquals(asList("Home note", "Loose note"), listed());
        // Chip 3 is Untagged. Striking it also hides the note with no tag.
        bar.getChildAt(3).performClick();
        assertTrue(struck(bar.getChildAt(3)));
        assertEquals(asList("Home note"), listed());

        // Relaunching after a state reset shows the filters were stored.
        TestState.reset();
        bar = launch().findViewById(R.id.tag_panel);
        assertEquals(asList("Home note"), listed());
        assertTrue(struck(bar.getChildAt(1)));
        assertTrue(struck(bar.getChildAt(3)));

        // Show all clears every strike. The Work tag is enabled again in the database.
        bar.getChildAt(0).performClick();
        assertEquals(asList("Work note", "Home note", "Loose note"), listed());
        for (int i = 0; i < bar.getChildCount(); i++)
            assertFalse(chipTexts(bar).get(i), struck(bar.getChildAt(i)));
        assertTrue(new RemindDatabase(context).getAllTags().get(0).enabled);
    }

    // job 7: drag a tag onto a note

    @Test
    public void droppingTagChipOnNoteTagsItOnce() {
        tag("Work", "#FF8800");
        Reminder loose = note("Loose note", 1, true);
        View chip = ((ViewGroup) launch().findViewById(R.id.tag_panel)).getChildAt(1);

        // The long press starts a drag. The chip stays INVISIBLE until the drag ends.
        assertTrue(chip.performLongClick());
        assertEquals(View.INVISIBLE, chip.getVisibility());
        View target = row("Loose note");
        // Two drops of the same chip are sent, to prove the tag is linked once. The local state is
        // the chip, as in the app's own drag.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(chip).build());
        idle();

        assertEquals(View.VISIBLE, chip.getVisibility());
        // Exactly one link row for the note.
        assertEquals(1, count("SELECT * FROM tag_remind WHERE remind_id = " + loose.databaseId));
        assertEquals(asList("Work"), tagNames(loose));
        assertTrue(shows(row("Loose note").findViewById(R.id.tag_panel), "Work"));
    }

    // job 8: search

    @Test
    public void searchShowsNotesMatchingTextOrTagAndBackOrArrowCloseIt() throws Exception {
        note("Buy milk", 3, true);
        note("Call mom", 2, true, tag("Family", "#2244AA"));
        note("Walk dog", 1, true);
        MainActivity activity = launch();
        View bar = activity.findViewById(R.id.tag_panel);
        View searchBar = activity.findViewById(R.id.search_layout);

        // While search is open, the search bar replaces the tag bar.
        menu(activity, R.id.action_search);
        assertEquals(View.VISIBLE, searchBar.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        // "mi" matches "Buy milk" by its text and "Call mom" by its tag "Family".
        search(activity, "mi");
        await(() -> listed().size() == 2);
        assertTrue(listed().containsAll(asList("Buy milk", "Call mom")));
        // The assertions show that a one-letter query leaves the two "mi" results in place.
        search(activity, "w");
        Thread.sleep(200);
        idle();
        assertEquals(2, listed().size());

        activity.findViewById(R.id.back_arrow).performClick();
        // One second of looper time lets the closing run. The bar ends INVISIBLE, not GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, searchBar.getVisibility());
        assertEquals(asList("Buy milk", "Call mom", "Walk dog"), listed());
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Closed before the typed text is searched, the full list stays.
        menu(activity, R.id.action_search);
        ((EditText) activity.findViewById(R.id.search_edit)).setText("mi");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, searchBar.getVisibility());
        Thread.sleep(300);
        idle();
        assertEquals(asList("Buy milk", "Call mom", "Walk dog"), listed());
    }

    // job 9: paging

    @Test
    public void scrollingToTopLoadsOlderCompletedNotesUntilNoneAreLeft() throws Exception {
        // Twenty completed notes: Done 1 is the oldest (29 h ago) and Done 20 the newest (10 h
        // ago).
        for (int i = 1; i <= 20; i++)
            note("Done " + i, 30 - i, false);
        launch();
        LinearLayoutManager layout = (LinearLayoutManager) MainActivity.recyclerView.getLayoutManager();
        // The first page holds the 15 newest, Done 6 to Done 20. The list opens at its bottom end.
        assertEquals(15, listed().size());
        assertEquals("Done 6", listed().get(0));
        assertEquals(14, layout.findLastVisibleItemPosition());
        assertTrue(layout.findFirstVisibleItemPosition() > 0);

        // Reaching the top loads the 5 older notes.
        scrollToTop();
        await(() -> listed().size() == 20);
        assertEquals("Done 1", listed().get(0));

        scrollToTop();
        // A note added after the older pages ran out is not fetched by scrolling, so the count
        // stays at 20.
        note("Done 0", 40, false);
        scrollToTop();
        Thread.sleep(200);
        idle();
        assertEquals(20, listed().size());
    }

    // job 10: files shared into the app

    @Test
    public void sharedFileGoesToTheNextTappedNote() throws Exception {
        saveNote(context, "Buy milk");
        // A single text file shared into the app at start-up.
        MainActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, shared("report.txt")));

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), "Where to add the file?"));
        // With no note open in the editor, the dialog has no button for the edited note.
        assertEquals(View.GONE, dialog.getActionButton(DialogAction.NEGATIVE).getVisibility());
        // NEUTRAL lets the user choose an existing note, and the banner asks for a tap.
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        idle();
        assertTrue(shows(activity.findViewById(R.id.select_remind_layout), "Tap a note to add the file to it"));

        // In this mode a tap on a note attaches the file to it and hides the banner.
        row("Buy milk").findViewById(R.id.text).performClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.select_remind_layout).getVisibility());
        saveAfterImport(activity);

        // The stored name decodes back to the shared file's title.
        assertEquals(asList("report.txt"), docTitles(stored("Buy milk")));
    }

    @Test
    public void sharingWhileEditingOffersTheEditedNoteAndANewNote() throws Exception {
        saveNote(context, "Buy milk");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        idle();
        row("Buy milk").findViewById(R.id.text).performClick();

        // newIntent hands the share to the running screen while the note is open, so NEGATIVE adds
        // the files to that note.
        controller.newIntent(multiShare());
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog.getWindow().getDecorView(), "Where to add the files?"));
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        saveAfterImport(controller.get());
        assertEquals(asList("a.txt", "b.txt"), docTitles(stored("Buy milk")));

        // After saving, nothing is being edited, so NEGATIVE is hidden. POSITIVE then starts a new
        // note with the files.
        controller.newIntent(multiShare());
        idle();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getActionButton(DialogAction.NEGATIVE).getVisibility());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        saveAfterImport(controller.get());
        assertEquals(2, listed().size());
        // The new note is item 1, after "Buy milk".
        assertEquals(asList("a.txt", "b.txt"), docTitles(MainActivity.adapter.getReminder(1)));
    }

    // job 11: menu

    @Test
    public void menuOpensEventsBackupWallpapersAndTags() {
        MainActivity activity = launch();
        int[] items = {R.id.action_events, R.id.action_sync, R.id.action_walls, R.id.action_tags};
        Class<?>[] screens = {EventsActivity.class, SyncActivity.class, WallpaperActivity.class, TagsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each call takes the next started intent, so every item is checked against its own
            // screen.
            menu(activity, items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void systemNotificationsSwitchPostsOrClearsActiveNotesAndIsSaved() {
        Reminder first = note("Pay rent", 2, true);
        Reminder second = note("Buy milk", 1, true);
        Reminder done = note("Old", 3, false);
        MainActivity activity = launch();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the active notes are posted.
        await(() -> shadowOf(manager).getNotification(second.reminderId) != null);

        // Switching off clears every notification, stores "0" and unticks the menu item.
        menu(activity, R.id.action_toggle_notifs);
        await(() -> shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals("0", setting("showSystemNotifications"));
        assertFalse(menuItem(activity, R.id.action_toggle_notifs).isChecked());

        // Switching on posts the active notes again but not the completed one, and stores "1".
        menu(activity, R.id.action_toggle_notifs);
        await(() -> shadowOf(manager).getNotification(second.reminderId) != null);
        assertNotNull(shadowOf(manager).getNotification(first.reminderId));
        assertNull(shadowOf(manager).getNotification(done.reminderId));
        assertEquals("1", setting("showSystemNotifications"));
        assertTrue(menuItem(activity, R.id.action_toggle_notifs).isChecked());
    }

    @Test
    public void aboutShowsAppNameAndVersion() {
        menu(launch(), R.id.action_about);

        View about = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog shows the version " 1.0" and the title built from the menu_about string plus
        // " Notifier".
        assertTrue(shows(about, " 1.0"));
        assertTrue(shows(about, context.getString(R.string.menu_about) + " Notifier"));
    }

    // job 12: row actions

    @Test
    public void voiceNotePlaysWithProgressAndStopsAtTheEndOrOnAnotherRow() {
        for (String name : new String[]{"one", "two"}) {
            Reminder voice = note("Voice " + name, name.equals("one") ? 2 : 1, true);
            voice.audioName = name + ".m4a";
            update(voice);
            // Each voice file path gets a 10000 ms duration with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context.getFilesDir() + "/Audio/" + voice.audioName),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        launch();

        row("Voice one").findViewById(R.id.play_button).performClick();
        idle();
        // Playing swaps the row's icon to pause.
        assertEquals(R.drawable.pause, icon("Voice one"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // After 3 s the label reads "3 sec / 10 sec" and the seek bar is between 3000 and 3999 ms.
        await(() -> "3 sec / 10 sec".equals(((TextView) row("Voice one").findViewById(R.id.progress)).getText().toString()));
        int position = ((SeekBar) row("Voice one").findViewById(R.id.seek_bar)).getProgress();
        assertTrue(String.valueOf(position), position >= 3000 && position < 4000);

        // Starting the second row stops the first.
        row("Voice two").findViewById(R.id.play_button).performClick();
        idle();
        assertEquals(R.drawable.play, icon("Voice one"));
        assertEquals(R.drawable.pause, icon("Voice two"));

        // Eleven seconds take the second clip past its 10 s end, so its icon returns to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(R.drawable.play, icon("Voice two"));
    }

    @Test
    public void tappingPhotoOpensViewerThroughFileProvider() throws Exception {
        Reminder photo = note("Receipt", 1, true);
        photo.imageName = "p1.jpg";
        update(photo);
        // Created empty, so a file exists to share.
        file("Image/p1.jpg");
        MainActivity activity = launch();

        row("Receipt").findViewById(R.id.photo).performClick();

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The photo is shared through a content URI from the app's FileProvider authority.
        assertEquals("com.belrodex.anotifier.fileProvider", view.getData().getAuthority());

        // With no app to show it, the tap says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an activity that nothing resolves fails, and the app
        // shows this toast.
        row("Receipt").findViewById(R.id.photo).performClick();
        assertEquals(activity.getString(R.string.cannot_open_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingDocumentOpensViewerOrOpenDocumentAsForUnknownType() throws Exception {
        Reminder docs = note("Papers", 1, true);
        // A stored doc name is "doc_N-", the base64 of the title, then the extension. ".pdf" maps
        // to a known type and ".qqq" does not.
        docs.docNames.add("doc_1-" + AppFileUtil.encodeBase64("notes.pdf") + ".pdf");
        docs.docNames.add("doc_2-" + AppFileUtil.encodeBase64("data.qqq") + ".qqq");
        update(docs);
        for (String name : docs.docNames)
            file("Docs/" + name);
        MainActivity activity = launch();
        ViewGroup chips = row("Papers").findViewById(R.id.doc_layout);

        chips.getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertEquals("com.belrodex.anotifier.fileProvider", view.getData().getAuthority());
        // The tapped chip shows its progress view.
        assertEquals(View.VISIBLE, chips.getChildAt(0).findViewById(R.id.doc_progress).getVisibility());

        chips.getChildAt(1).performClick();
        Intent openAs = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenDocumentAsActivity.class.getName(), openAs.getComponent().getClassName());
        // The unknown type goes to OpenDocumentAsActivity with the file's path, which ends in the
        // decoded title under "docs".
        assertTrue(openAs.getStringExtra("docPath").endsWith("/docs/data.qqq"));

        shadowOf(activity.getApplication()).checkActivities(true);
        chips.getChildAt(0).performClick();
        assertEquals(activity.getString(R.string.cannot_open_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tagChipsOfANoteEditItsTags() {
        Reminder note = note("Plan trip", 1, true, tag("Work", "#FF8800"));
        tag("Home", "#2244AA");
        launch();

        // Tapping a note's tag chips opens the tags dialog for that note. Ticking Home keeps Work.
        row("Plan trip").findViewById(R.id.tag_panel).performClick();
        pickTag(1);

        assertEquals(asList("Work", "Home"), tagNames(note));
        assertTrue(shows(row("Plan trip").findViewById(R.id.tag_panel), "Home"));
    }

    @Test
    public void removingTheOnlyShownTagHidesTheNote() {
        Tag work = tag("Work", "#FF8800");
        note("Plan trip", 2, true, work);
        note("Tagged too", 1, true, work);
        ((ViewGroup) launch().findViewById(R.id.tag_panel)).getChildAt(2).performClick();
        idle();

        row("Plan trip").findViewById(R.id.tag_panel).performClick();
        // Unticking Work leaves Plan trip untagged, so it is hidden and a toast says why.
        pickTag(0);

        assertEquals(asList("Tagged too"), listed());
        assertEquals(context.getString(R.string.remind_hidden_by_tags), ShadowToast.getTextOfLatestToast());
    }

    // job 13: import of the old notes file

    @Test
    public void firstStartImportsOldNotesFileBehindProgressDialog() throws Exception {
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "reminds"))) {
            // An old-format "reminds" file in the files dir, holding one active note and one
            // completed note.
            out.write("{\"List\":[{\"Text\":\"Old note\",\"Active\":true,\"Date\":\"01.02.2020\",\"Time\":\"10:00:00\",\"ID\":7},"
                    + "{\"Text\":\"Old done\",\"Active\":false,\"Date\":\"01.01.2020\",\"Time\":\"09:00:00\",\"ID\":8}]}");
        }
        launch();

        await(() -> listed().size() == 2);
        idle();
        // The progress dialog held the optimizing text and is closed once the import is done.
        assertTrue(holds(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(R.string.dialog_optimizing)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(asList("Old done", "Old note"), listed());
        assertNotNull(stored("Old note"));

        TestState.reset();
        launch();
        // A second start lists the same two notes, not four.
        assertEquals(asList("Old done", "Old note"), listed());
    }

    // helpers

    private Intent launcher() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private MainActivity launch() {
        return start(launcher());
    }

    private static MainActivity start(Intent intent) {
        // setup() runs create, start and resume. The idle then runs the first 10 ms of posted
        // work.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Moves the main looper's clock 10 ms forward and runs whatever falls due. Delayed tasks
        // run only as the clock passes their time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Waits (bounded) for the app's threads, running the main looper. */
    private static void await(BooleanSupplier condition) {
        // Up to 300 rounds, each idling the looper 10 ms and sleeping 10 ms in real time, so other
        // threads get about 3 s in total. A condition still false after that fails with "timed
        // out".
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private Tag tag(String name, String colour) {
        Tag tag = new Tag();
        tag.name = name;
        tag.color = colour;
        tag.position = tagCount++;
        new RemindDatabase(context).insertTag(tag);
        return tag;
    }

    /** A note dated hoursAgo; an inactive one was completed then. */
    private Reminder note(String text, int hoursAgo, boolean active, Tag... tags) {
        Reminder note = saveNote(context, text);
        // The product is computed in long. For example, 48 hours back is 172800000 ms before now.
        Date when = new Date(System.currentTimeMillis() - hoursAgo * 3600000L);
        note.date = DATE.format(when);
        note.time = TIME.format(when);
        note.active = active;
        // A completed note gets the same moment as its complete date and time. An active one gets
        // empty strings.
        note.completeDate = active ? "" : note.date;
        note.completeTime = active ? "" : note.time;
        note.setTags(new ArrayList<>(asList(tags)));
        update(note);
        // Runs after update, so the tag links match the tags just set.
        new RemindDatabase(context).relinkTags(note);
        return note;
    }

    private void update(Reminder note) {
        new RemindDatabase(context).updateRemind(note);
    }

    private Reminder stored(String text) {
        // The search can return more than the exact text, so only an equal text counts. The result
        // is null when none matches.
        for (Reminder reminder : new RemindDatabase(context).searchReminds(text, 0).first)
            if (reminder.text.equals(text))
                return reminder;
        return null;
    }

    private List<String> tagNames(Reminder note) {
        List<String> names = new ArrayList<>();
        for (Tag tag : new RemindDatabase(context).getTagsOfRemind(note))
            names.add(tag.name);
        return names;
    }

    private int count(String sql) {
        RemindDatabase database = new RemindDatabase(context);
        // The cursor is closed by try-with-resources, and the helper is closed in finally, even
        // when the count throws.
        try (Cursor cursor = database.getReadableDatabase().rawQuery(sql, null)) {
            return cursor.getCount();
        } finally {
            database.close();
        }
    }

    private File file(String path) throws Exception {
        File file = new File(context.getFilesDir(), path);
        file.getParentFile().mkdirs();
        // Fails if the file already exists, which keeps each path created once per test.
        assertTrue(file.createNewFile());
        return file;
    }

    private String setting(String key) {
        // Null when the key was never written. The switch stores "0" or "1" as strings.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    private static List<String> listed() {
        List<String> texts = new ArrayList<>();
        // Reads the adapter, not the views, so rows that are not laid out are listed too.
        for (int i = 0; i < MainActivity.adapter.getItemCount(); i++)
            texts.add(MainActivity.adapter.getReminder(i).text);
        return texts;
    }

    private static View row(String text) {
        RecyclerView list = MainActivity.recyclerView;
        // Only laid-out rows are searched. A note scrolled out of view fails with "no row …".
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(text))
                return list.getChildAt(i);
        fail("no row " + text);
        return null;
    }

    /** Whether the view tree holds the text, shown or not. */
    private static boolean holds(View view, String text) {
        // Equality, not containment: "Work" does not match "Workshop".
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (holds(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static List<String> chipTexts(ViewGroup bar) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++)
            texts.add(((TextView) bar.getChildAt(i).findViewById(R.id.text)).getText().toString());
        return texts;
    }

    private static boolean struck(View chip) {
        // The strike-through flag marks a tag whose notes are hidden.
        return (((TextView) chip.findViewById(R.id.text)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    private static int chipColour(View chip) {
        // The last colour set on the chip's GradientDrawable background.
        return shadowOf((GradientDrawable) chip.findViewById(R.id.text).getBackground()).getLastSetColor();
    }

    /** Ticks the tag at index in the open tags dialog and confirms it. */
    private static void pickTag(int index) {
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((RecyclerView) dialog.getCustomView().findViewById(R.id.table)).getChildAt(index).findViewById(R.id.text).performClick();
        // POSITIVE confirms the dialog with the ticked tag.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private static void menu(MainActivity activity, int id) {
        // Rebuilds the menu first, so the item exists before its action is run.
        menuItem(activity, id);
        ((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static MenuItem menuItem(MainActivity activity, int id) {
        activity.invalidateOptionsMenu();
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu().findItem(id);
    }

    private static void search(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.search_edit)).setText(text);
        // 350 ms of looper time lets a delayed search on the typed text run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    }

    private static void scrollToTop() {
        // Scrolling past the end and then past the start lands at the very top, where the older
        // page is asked for.
        MainActivity.recyclerView.scrollBy(0, 100000);
        idle();
        MainActivity.recyclerView.scrollBy(0, -100000);
        idle();
    }

    /** A finger drag across the row, as ItemTouchHelper reads it. */
    private static void swipe(String text, boolean right) {
        RecyclerView list = MainActivity.recyclerView;
        View row = row(text);
        // A drag across the row's vertical middle from 5% to 95% of the list width for a right
        // swipe (the reverse for a left one). With a 1000 px width it goes from 50 to 950 px in 10
        // moves of 90 px, 10 ms apart.
        float y = row.getTop() + row.getHeight() / 2f;
        float from = list.getWidth() * (right ? 0.05f : 0.95f);
        float to = list.getWidth() * (right ? 0.95f : 0.05f);
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, to, y, 0));
        // One second lets the swipe animation and its callback finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Uri shared(String name) throws Exception {
        // A file in the cache dir whose content is its own name, shared as a file URI.
        File file = new File(context.getCacheDir(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(name);
        }
        return Uri.fromFile(file);
    }

    private Intent multiShare() throws Exception {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(asList(shared("a.txt"), shared("b.txt"))));
    }

    /** Waits for the editor to copy the files in, then saves the draft. */
    private static void saveAfterImport(MainActivity activity) {
        idle();
        // The processing overlay goes away once the editor has finished copying the files in.
        await(() -> activity.findViewById(R.id.processing_overlay).getVisibility() == View.GONE);
        activity.findViewById(R.id.add_button_layout).performClick();
        idle();
    }

    private static List<String> docTitles(Reminder reminder) {
        List<String> titles = new ArrayList<>();
        for (String name : reminder.docNames)
            titles.add(AppFileUtil.extractEncodedName(name));
        return titles;
    }

    private static int icon(String row) {
        // The drawable resource the play button's icon was created from, compared with
        // R.drawable.play or pause.
        return shadowOf(((ImageView) row(row).findViewById(R.id.play_button)).getDrawable()).getCreatedFromResId();
    }

    /** A home screen taking badge broadcasts. */
    private void fakeLauncher() {
        // Two entries for one home app: a MAIN activity in the HOME category and a receiver of the
        // badge-count action.
        for (String action : new String[]{Intent.ACTION_MAIN, "android.intent.action.BADGE_COUNT_UPDATE"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.home";
            info.activityInfo.name = "Home";
            Intent intent = new Intent(action);
            if (action.equals(Intent.ACTION_MAIN))
                intent.addCategory(Intent.CATEGORY_HOME);
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
        }
    }

    private int badge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Searches newest first, so the latest badge count wins. -1 means the extra was missing.
        // No badge broadcast at all fails the test.
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction()))
                return sent.get(i).getIntExtra("badge_count", -1);
        fail("no badge sent");
        return -1;
    }
}
