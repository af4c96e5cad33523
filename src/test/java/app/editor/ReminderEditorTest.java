/*
 * Drives MainActivity's note editor end to end under Robolectric. Each test starts the launcher
 * activity through start(), then acts on its views with clicks, touches, simulated activity
 * results and permission answers. It reads the outcome back from RemindDatabase, from the app's
 * files dir and from the shadow alarm manager. Work the editor posts to the main looper runs only
 * after idle() or idleFor(), and work that finishes on other threads, such as document import or
 * media preparation, is polled for with await. The helpers at the bottom build inputs (speech
 * bundles, JPEGs with an EXIF orientation, tags, stored notes) and assert that exactly one saved
 * note or file exists through only.
 */
package app.editor;

import static app.dialog.EditorDialogsTest.minuteFromNow;
import static com.belrodex.reminder.activities.TestNotes.shows;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belrodex.anotifier.R;
import com.belrodex.reminder.TestState;
import com.belrodex.reminder.activities.MainActivity;
import com.belrodex.reminder.receivers.DelayedReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.data.RemindDatabase;
import app.model.Tag;
import app.model.Reminder;
import app.util.AppFileUtil;
import app.util.DateTimeUtil;

/**
 * The Robolectric runner supplies the Android framework and the shadows used throughout: shadowOf
 * for permissions, dialogs, the looper and alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderEditorTest {

    /**
     * Shared by the camera and document paths; the camera test grants it only once the activity
     * has asked, to check the request code it used.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Refreshed for every test; permissions are granted on its shadow and every RemindDatabase
     * here is opened on it.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before any activity is built, so the static note list, tag list and editor draft
        // left by the previous test are gone when MainActivity loads.
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    // ---- jobs ----

    @Test
    public void holdingMicDictatesAndShortTapClears() {
        // Granted first so the touch-down starts the speech recognizer; without it the touch-down
        // requests the permission instead, as the no-permission test below shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = start().get();
        View mic = a.findViewById(R.id.mic_image);
        EditText text = a.findViewById(R.id.message_edit);

        touch(mic, MotionEvent.ACTION_DOWN);
        // The recognizer is the one the touch-down created; the partial "buy" is followed by the
        // final "buy milk", and after release the field holds exactly the final text.
        ShadowSpeechRecognizer speech = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        speech.triggerOnPartialResults(speech("buy"));
        speech.triggerOnResults(speech("buy milk"));
        touch(mic, MotionEvent.ACTION_UP);
        assertEquals("buy milk", text.getText().toString());

        // A press and release with no recognition results leaves the field empty, so the earlier
        // "buy milk" is gone.
        touch(mic, MotionEvent.ACTION_DOWN);
        touch(mic, MotionEvent.ACTION_UP);
        assertEquals("", text.getText().toString());
    }

    @Test
    public void voiceNoteRecordsPlaysDeletesAndSaves() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every media source reports a 5000 ms duration, which is why the seek bar max is checked
        // against 5000 once playback starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        MainActivity a = start().get();
        ImageView audio = a.findViewById(R.id.audio_button);
        View preview = a.findViewById(R.id.preview_audio_layout);
        ImageView play = a.findViewById(R.id.image_play);
        SeekBar seek = a.findViewById(R.id.main_seek_bar);
        // Opens the more panel (more_layout, as the recreation test checks), where the audio
        // button sits.
        a.findViewById(R.id.more_image).performClick();

        // The first click starts recording and swaps the icon to fab_mic_stop; the second stops it
        // and shows the audio preview.
        audio.performClick();
        assertEquals(R.drawable.fab_mic_stop, resId(audio));
        audio.performClick();
        assertEquals(VISIBLE, preview.getVisibility());

        play.performClick();
        // The player is prepared asynchronously, so await polls until the icon reads pause and the
        // seek bar max has taken the 5000 ms duration.
        await(() -> resId(play) == R.drawable.pause && seek.getMax() == 5000);
        // A second click stops playback: the icon returns to play and the progress goes back to 0.
        play.performClick();
        assertEquals(R.drawable.play, resId(play));
        assertEquals(0, seek.getProgress());

        // Deleting hides the preview and shows the audio button again, so a new recording can be
        // started.
        a.findViewById(R.id.delete_audio).performClick();
        assertEquals(GONE, preview.getVisibility());
        assertEquals(VISIBLE, audio.getVisibility());

        // Records again after the deletion; the saved note carries an .aac audio name and no image
        // name, since no photo was taken.
        audio.performClick();
        audio.performClick();
        a.findViewById(R.id.add_button_layout).performClick();
        idle();
        Reminder note = only(saved());
        assertTrue(note.audioName.endsWith(".aac"));
        assertEquals("", note.imageName);
    }

    @Test
    public void cameraPhotoIsCopiedTurnedUprightShownAndSaved() throws Exception {
        MainActivity a = start().get();
        a.findViewById(R.id.camera_button).performClick();
        // Without storage permission the camera click only asks; grantAndAnswer with the same
        // request code then launches the capture intent.
        assertEquals(AppFileUtil.requestCodeCameraPermission, shadowOf(a).getLastRequestedPermission().requestCode);
        grantAndAnswer(a, STORAGE, AppFileUtil.requestCodeCameraPermission);

        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The captured 40x20 JPEG is tagged ROTATE_90, and the copy found in files/Image is 20x40,
        // so the editor turns the pixels upright rather than keeping the tag.
        takePhoto(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();

        // Exactly one file in Image means the capture was copied once into app storage.
        File[] images = new File(a.getFilesDir(), "Image").listFiles();
        assertEquals(1, images.length);
        BitmapFactory.Options size = size(images[0]);
        assertEquals(20, size.outWidth);
        assertEquals(40, size.outHeight);
        assertEquals(VISIBLE, a.findViewById(R.id.preview_image_layout).getVisibility());
        assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.image_preview)).getDrawable()).getBitmap());

        a.findViewById(R.id.add_button_layout).performClick();
        idle();
        // The note stores the copied file's name, not the capture path.
        assertEquals(images[0].getName(), only(saved()).imageName);
    }

    @Test
    public void pickedDocumentsAreImportedRemovableAndSaved() throws Exception {
        // Granted beforehand so doc_button opens the picker directly.
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity a = start().get();
        a.findViewById(R.id.doc_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // EXTRA_ALLOW_MULTIPLE is set, so the result arrives as ClipData with one item per picked
        // file, as built below.
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        File photo = new File(app.getCacheDir(), "photo.jpg");
        writeJpeg(photo, ExifInterface.ORIENTATION_NORMAL);
        File list = new File(app.getCacheDir(), "list.txt");
        Files.write(list.toPath(), "milk".getBytes());
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(photo));
        clip.addItem(new ClipData.Item(Uri.fromFile(list)));
        // A file that can't be read is not attached.
        clip.addItem(new ClipData.Item(Uri.fromFile(new File(app.getCacheDir(), "gone.txt"))));
        Intent result = new Intent();
        result.setClipData(clip);
        // Import runs with processing_overlay shown; await polls until the overlay is hidden
        // again.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, result);
        View overlay = a.findViewById(R.id.processing_overlay);
        await(() -> overlay.getVisibility() == GONE);

        // Imported names start with doc_ and end with "-", encodeBase64 of the original name, and
        // the original extension; only(dir, suffix) asserts exactly one such file per source.
        File docs = new File(a.getFilesDir(), "Docs");
        File photoDoc = only(docs, "-" + AppFileUtil.encodeBase64("photo.jpg") + ".jpg");
        File listDoc = only(docs, "-" + AppFileUtil.encodeBase64("list.txt") + ".txt");
        assertEquals("milk", new String(Files.readAllBytes(listDoc.toPath())));
        // An image document also gets a thumbnail of the same name in Thumbs; the text file does
        // not need one for this check.
        File thumb = new File(a.getFilesDir(), "Thumbs/" + photoDoc.getName());
        assertTrue(thumb.exists());
        LinearLayout items = a.findViewById(R.id.preview_doc_scrollview_content);
        // Two preview rows for three picked items: the unreadable gone.txt added none.
        assertEquals(2, items.getChildCount());

        // Clicking a preview row asks for removal by the original file name; confirming drops the
        // row and deletes the thumbnail file.
        items.getChildAt(0).performClick();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(ask.getWindow().getDecorView(), "Remove document \"photo.jpg\"?"));
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(1, items.getChildCount());
        assertFalse(thumb.exists());

        a.findViewById(R.id.add_button_layout).performClick();
        idle();
        // Only the text file's stored name is left in docNames.
        assertEquals(Collections.singletonList(listDoc.getName()), only(saved()).docNames);
    }

    @Test
    public void tagsDialogAddsTagAndCountsChecked() {
        // Inserted before the activity starts so the tags dialog opens with exactly one row.
        RemindDatabase db = new RemindDatabase(app);
        db.insertTag(tag("Work"));
        MainActivity a = start().get();
        TextView tagsButton = a.findViewById(R.id.btn_tags);
        tagsButton.performClick();
        idle();
        MaterialDialog tags = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView table = tags.findViewById(R.id.table);
        assertEquals(1, table.getChildCount());
        assertNotNull(table.getChildAt(0).findViewById(R.id.checkbox));

        // NEUTRAL opens the new-tag editor; OK stays disabled for an empty name, a blank name, and
        // " work ", which equals the existing Work once trimmed and compared without case.
        tags.getActionButton(DialogAction.NEUTRAL).performClick();
        idle();
        MaterialDialog editor = (MaterialDialog) ShadowDialog.getLatestDialog();
        View ok = editor.getActionButton(DialogAction.POSITIVE);
        EditText name = editor.findViewById(R.id.editText);
        assertFalse(ok.isEnabled());
        name.setText("   ");
        assertFalse(ok.isEnabled());
        name.setText(" work ");
        assertFalse(ok.isEnabled());
        name.setText("Home");
        assertTrue(ok.isEnabled());
        // color0 opens a colour picker; choosing color4 and confirming sets the colour string
        // asserted on the stored tag below.
        editor.findViewById(R.id.color0).performClick();
        MaterialDialog colors = (MaterialDialog) ShadowDialog.getLatestDialog();
        colors.findViewById(R.id.color4).performClick();
        colors.getActionButton(DialogAction.POSITIVE).performClick();
        ok.performClick();
        idle();

        // Index 1 is the new tag, following Work; it also appears in tag_panel and as a second row
        // of the tags dialog that is still open.
        Tag home = db.getAllTags().get(1);
        assertEquals("Home", home.name);
        assertEquals("#00F900", home.color);
        assertTrue(shows(a.findViewById(R.id.tag_panel), "Home"));
        assertEquals(2, table.getChildCount());
        View row = table.getChildAt(1);
        assertTrue(shows(row, "Home"));
        ((CheckBox) row.findViewById(R.id.checkbox)).performClick();
        tags.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Tags (1)", tagsButton.getText().toString());

        ((EditText) a.findViewById(R.id.message_edit)).setText("At home");
        a.findViewById(R.id.add_button_layout).performClick();
        idle();
        assertEquals("Home", only(db.getTagsOfRemind(only(saved()))).name);
    }

    @Test
    public void longPressSchedulesNoteWithAlarmPerEntry() {
        // A long press on the add button opens the schedule dialog instead of saving at once.
        MainActivity a = start().get();
        ((EditText) a.findViewById(R.id.message_edit)).setText("Call Bob");
        a.findViewById(R.id.add_button_layout).performLongClick();
        idle();
        Dialog schedule = ShadowDialog.getLatestDialog();
        // plan comes from EditorDialogsTest.minuteFromNow; pick answers the date and time pickers
        // with it.
        Calendar plan = minuteFromNow(120);
        // Checking the box opens the date picker, and then the time picker, that pick answers;
        // img_add adds one extra entry, stored as "sub:300000".
        schedule.findViewById(R.id.checkbox).performClick();
        idle();
        pick(plan);
        schedule.findViewById(R.id.img_add).performClick();
        idle();
        schedule.findViewById(R.id.btn_ok).performClick();
        idle();

        // A scheduled note is saved inactive, with delayType delayed, planDate in dd.MM.yyyy and
        // planTime in HH:mm:ss of plan.
        Reminder note = only(saved());
        assertFalse(note.active);
        assertEquals(Reminder.DelayType.delayed, note.delayType);
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(plan.getTime()), note.planDate);
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(plan.getTime()), note.planTime);
        assertEquals(Collections.singletonList("sub:300000"), note.additionalPlanDateTimes);
        // Two DelayedReceiver alarms: one at plan, with the reminderId as its request code, and
        // one 300000 ms (five minutes) earlier for the sub entry, with a different request code,
        // so the two PendingIntents stay distinct.
        Map<Long, Integer> alarms = reminderAlarms();
        assertEquals(2, alarms.size());
        assertEquals(note.reminderId, (int) alarms.get(plan.getTimeInMillis()));
        assertNotEquals(note.reminderId, (int) alarms.get(plan.getTimeInMillis() - 300000));
    }

    @Test
    public void openedNoteIsEditedAndBackUnwindsEditor() throws Exception {
        // The note is stored with one document and the Work tag before start(), so it is in the
        // main list when the activity loads.
        RemindDatabase db = new RemindDatabase(app);
        Tag work = tag("Work");
        db.insertTag(work);
        // Named like an imported document (doc_ prefix, base64 of the original name) so the editor
        // lists it as one.
        File doc = new File(AppFileUtil.getDocsDir(app), "doc_1-" + AppFileUtil.encodeBase64("list.txt") + ".txt");
        Files.write(doc.toPath(), "milk".getBytes());
        Reminder stored = new Reminder();
        stored.text = "Buy milk";
        stored.docNames.add(doc.getName());
        stored.setTags(new ArrayList<>(Collections.singletonList(work)));
        store(stored);
        MainActivity a = start().get();
        EditText text = a.findViewById(R.id.message_edit);
        View banner = a.findViewById(R.id.editing);

        // Opening a note shows the editing banner and loads its text, its one document and its tag
        // count.
        openNote(a, "Buy milk");
        assertEquals(VISIBLE, banner.getVisibility());
        assertEquals("Buy milk", text.getText().toString());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.preview_doc_scrollview_content)).getChildCount());
        assertEquals("Tags (1)", ((TextView) a.findViewById(R.id.btn_tags)).getText().toString());
        text.setText("Buy oat milk");
        a.findViewById(R.id.add_button_layout).performClick();
        idle();
        // Saving an opened note updates the same row (same databaseId, still one note), keeps its
        // document on disk and leaves edit mode.
        Reminder note = only(saved());
        assertEquals(stored.databaseId, note.databaseId);
        assertEquals("Buy oat milk", note.text);
        assertEquals(Collections.singletonList(doc.getName()), note.docNames);
        assertTrue(doc.exists());
        assertEquals(GONE, banner.getVisibility());

        // Back unwinds one step at a time: close the more panel (idleFor lets its 250 ms animation
        // finish) while still editing, then leave editing with the field cleared, then clear a
        // plain draft, then finish.
        openNote(a, "Buy oat milk");
        a.findViewById(R.id.more_image).performClick();
        a.onBackPressed();
        idleFor(250);
        assertEquals(GONE, a.findViewById(R.id.more_layout).getVisibility());
        assertEquals(VISIBLE, banner.getVisibility());
        a.onBackPressed();
        assertEquals(GONE, banner.getVisibility());
        assertEquals("", text.getText().toString());
        text.setText("draft");
        a.onBackPressed();
        assertEquals("", text.getText().toString());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Leaving edit mode by back saves nothing: the stored text is still the last saved one.
        assertEquals("Buy oat milk", only(saved()).text);
    }

    @Test
    public void draftSurvivesRecreation() throws Exception {
        // Both granted so the recording and the capture launch start without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, STORAGE);
        ActivityController<MainActivity> controller = start();
        MainActivity a = controller.get();
        EditText text = a.findViewById(R.id.message_edit);
        text.setText("Hello world");
        // The selection 2..5 must be restored along with the text after recreation.
        text.setSelection(2, 5);
        a.findViewById(R.id.more_image).performClick();
        a.findViewById(R.id.audio_button).performClick();
        a.findViewById(R.id.audio_button).performClick();
        a.findViewById(R.id.camera_button).performClick();
        // The capture Uri is read before recreation; the photo result is later delivered to the
        // new instance, which must still know a capture was pending.
        Uri output = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // recreate destroys and rebuilds the activity; idle lets the restored state be applied
        // before the checks.
        controller.recreate();
        idle();
        a = controller.get();
        text = a.findViewById(R.id.message_edit);
        assertEquals("Hello world", text.getText().toString());
        assertEquals(2, text.getSelectionStart());
        assertEquals(5, text.getSelectionEnd());
        assertEquals(VISIBLE, a.findViewById(R.id.more_layout).getVisibility());
        takePhoto(output, ExifInterface.ORIENTATION_NORMAL);
        // callOnActivityResult delivers requestCodeCamera straight to the new instance, since the
        // pending request belonged to the destroyed one.
        shadowOf(a).callOnActivityResult(AppFileUtil.requestCodeCamera, Activity.RESULT_OK, null);
        idle();
        assertEquals(VISIBLE, a.findViewById(R.id.preview_image_layout).getVisibility());

        a.findViewById(R.id.add_button_layout).performClick();
        idle();
        Reminder note = only(saved());
        assertEquals("Hello world", note.text);
        assertTrue(note.audioName.endsWith(".aac"));
        assertTrue(note.imageName.endsWith(".jpg"));
    }

    // ---- rules and branches ----

    @Test
    public void storedTmpAndDateEntriesOfUnscheduledNoteArmAtTheirTime() {
        // An unscheduled note with alarms carrying one "tmp:date:" entry at minuteFromNow(90)'s
        // millis.
        Calendar extra = minuteFromNow(90);
        Reminder stored = new Reminder();
        stored.text = "Pills";
        stored.delayType = Reminder.DelayType.normalWithAlarms;
        stored.additionalPlanDateTimes.add("tmp:date:" + extra.getTimeInMillis());
        store(stored);
        MainActivity a = start().get();
        openNote(a, "Pills");
        // Long press, then OK with no change: the note stays active, keeps its delayType and
        // entries, and the only alarm armed is at the entry's time.
        a.findViewById(R.id.add_button_layout).performLongClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle();

        Reminder note = only(saved());
        assertTrue(note.active);
        assertEquals(Reminder.DelayType.normalWithAlarms, note.delayType);
        assertEquals(stored.additionalPlanDateTimes, note.additionalPlanDateTimes);
        assertEquals(Collections.singleton(extra.getTimeInMillis()), reminderAlarms().keySet());
    }

    @Test
    public void blankDraftIsNeitherSavedNorScheduled() {
        // Three spaces count as blank: the click saves nothing and the long press opens no dialog.
        MainActivity a = start().get();
        ((EditText) a.findViewById(R.id.message_edit)).setText("   ");
        a.findViewById(R.id.add_button_layout).performClick();
        a.findViewById(R.id.add_button_layout).performLongClick();
        idle();
        assertTrue(saved().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutMicPermissionDictationAsksAndRecordingResumesAfterGrant() {
        MainActivity a = start().get();
        // Without the microphone permission a touch-down only requests it, with
        // requestCodeRecordAudio.
        touch(a.findViewById(R.id.mic_image), MotionEvent.ACTION_DOWN);
        assertEquals(AppFileUtil.requestCodeRecordAudio, shadowOf(a).getLastRequestedPermission().requestCode);
        touch(a.findViewById(R.id.mic_image), MotionEvent.ACTION_UP);

        ImageView audio = a.findViewById(R.id.audio_button);
        // The audio button asks with its own code, requestCodeRecordAudioAlt, and keeps the
        // fab_mic icon until answered.
        audio.performClick();
        assertEquals(AppFileUtil.requestCodeRecordAudioAlt, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(R.drawable.fab_mic, resId(audio));
        // Answering that code starts recording with no further click, so the icon turns to
        // fab_mic_stop.
        grantAndAnswer(a, Manifest.permission.RECORD_AUDIO, AppFileUtil.requestCodeRecordAudioAlt);
        assertEquals(R.drawable.fab_mic_stop, resId(audio));
    }

    @Test
    public void cancelledPhotoLeavesNoImage() {
        // A cancelled capture leaves no preview and the camera button visible; with the field also
        // empty, the click saves nothing.
        shadowOf(app).grantPermissions(STORAGE);
        MainActivity a = start().get();
        a.findViewById(R.id.camera_button).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(GONE, a.findViewById(R.id.preview_image_layout).getVisibility());
        assertEquals(VISIBLE, a.findViewById(R.id.camera_button).getVisibility());
        a.findViewById(R.id.add_button_layout).performClick();
        assertTrue(saved().isEmpty());
    }

    // ---- helpers ----

    private ActivityController<MainActivity> start() {
        // The package's launch intent, so the activity is built as the launcher would start it;
        // setup runs it through to resumed and visible.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    /**
     * Runs every task now due on the main looper, including ones those tasks post.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper clock by millis and runs the delayed tasks that fall due, such as
     * animation ends.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Up to 500 rounds of idle plus a 10 ms sleep, about 5 s, give other threads time to post
     * their results; the final assert fails if the condition never held.
     */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void touch(View view, int action) {
        // The event is at (0,0) with time 0; idle then runs whatever the touch handler posted.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle();
    }

    /**
     * Shaped like a recognizer result: one candidate string under RESULTS_RECOGNITION.
     */
    private static Bundle speech(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        return results;
    }

    /**
     * Robolectric records the resource a drawable was created from, so icons are compared by
     * drawable id.
     */
    private static int resId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Both steps are needed: the grant makes later permission checks pass, and the direct callback
     * delivers the answer the system dialog would.
     */
    private void grantAndAnswer(Activity a, String permission, int requestCode) {
        shadowOf(app).grantPermissions(permission);
        a.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    /** The camera app writes a 40x20 JPEG to the file behind the FileProvider URI it was given. */
    private void takePhoto(Uri output, int orientation) throws Exception {
        // The authority must be the app's own file provider; the JPEG goes to external cache
        // images/temp_image.jpg, the file that Uri maps to.
        assertEquals("com.belrodex.anotifier.fileProvider", output.getAuthority());
        writeJpeg(new File(app.getExternalCacheDir(), "images/temp_image.jpg"), orientation);
    }

    private static void writeJpeg(File file, int orientation) throws Exception {
        // 40 px wide by 20 px high; the orientation tag is written afterwards with ExifInterface,
        // since the JPEG is compressed without one.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    private static BitmapFactory.Options size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds only: decodeFile fills outWidth and outHeight without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    /**
     * Keeps files that start with doc_ and end with suffix, and asserts there is exactly one.
     */
    private static File only(File dir, String suffix) {
        List<File> found = new ArrayList<>();
        for (File f : dir.listFiles())
            if (f.getName().startsWith("doc_") && f.getName().endsWith(suffix))
                found.add(f);
        return only(found);
    }

    /**
     * Fails unless the list has exactly one element, and returns it.
     */
    private static <T> T only(List<T> list) {
        assertEquals(1, list.size());
        return list.get(0);
    }

    /**
     * A new RemindDatabase per call, so each read reflects what is stored at that moment.
     */
    private List<Reminder> saved() {
        return new RemindDatabase(app).getAllReminds();
    }

    /**
     * A fixed colour is enough for tags whose colour is never checked.
     */
    private static Tag tag(String name) {
        Tag tag = new Tag();
        tag.name = name;
        tag.color = "#3366CC";
        return tag;
    }

    /**
     * Makes the note active, stamps it with the current date and time, writes the new row id back
     * into databaseId, then links its tags; call it before start() so the list shows the note.
     */
    private void store(Reminder reminder) {
        RemindDatabase db = new RemindDatabase(app);
        reminder.active = true;
        reminder.date = DateTimeUtil.currentDate();
        reminder.time = DateTimeUtil.currentTime();
        reminder.databaseId = db.insertRemind(reminder);
        db.relinkTags(reminder);
    }

    /** Clicks the note's row in the main list, as the user opens a note. */
    private static void openNote(MainActivity a, String text) {
        // Only rows attached to the RecyclerView are scanned; a note not laid out in the list is
        // not found and ends in an AssertionError.
        RecyclerView list = a.findViewById(R.id.rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.text);
            if (title != null && title.getText().toString().equals(text)) {
                title.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Answers the date picker and then the time picker the schedule dialog opened. */
    static void pick(Calendar time) {
        // The date picker is the latest dialog; confirming it opens the time picker, which is then
        // the latest.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Trigger time to request code of every alarm armed for DelayedReceiver. */
    private Map<Long, Integer> reminderAlarms() {
        Map<Long, Integer> alarms = new HashMap<>();
        // Keeps only alarms whose PendingIntent targets DelayedReceiver; entries are keyed by
        // trigger time, so two alarms at the same millisecond would share one entry.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(DelayedReceiver.class.getName()))
                alarms.put(alarm.triggerAtTime, shadowOf(alarm.operation).getRequestCode());
        return alarms;
    }
}
