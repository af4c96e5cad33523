/*
 * Robolectric tests that open the tag management screen from the main screen's menu and then check
 * the list rows, the edit and colour dialogs, the stored tag rows, the note-to-tag link table and
 * the main screen's tag bar. Each test starts from TestState.reset and seeds tags and notes
 * straight into the database. openTags must run before back, because back reads the main activity
 * and the intent that openTags records. After each UI step the helpers idle the main looper, so
 * posted work has finished before any assert.
 */
package com.belrodex.reminder.activities;

import static com.belrodex.reminder.activities.TestNotes.saveNote;
import static com.belrodex.reminder.activities.TestNotes.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.RemindDatabase;
import app.editor.ColorCircleDrawable;
import app.model.Tag;
import app.model.Reminder;
import app.util.AppFileUtil;
import app.util.ReminderStorage;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    private Context context;
    /**
     * Set by openTags and read by back to hand the Tags result to the same main screen.
     */
    private MainActivity main;
    private Intent started;

    @Before
    public void setUp() {
        TestState.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private Tag tag(String name, String color) {
        RemindDatabase database = new RemindDatabase(context);
        Tag tag = new Tag();
        tag.name = name;
        tag.color = color;
        // Appends the new tag after those already stored, so the second seeded tag gets position 1
        // and lists second.
        tag.position = database.getAllTags().size();
        database.insertTag(tag);
        return tag;
    }

    private Reminder note(String text, Tag... tags) {
        Reminder note = saveNote(context, text);
        note.setTags(new ArrayList<>(Arrays.asList(tags)));
        // Persists the tag list just set, so the rows read by links match it.
        new RemindDatabase(context).relinkTags(note);
        return note;
    }

    /** The main screen from the launcher, then its menu's Tags item. */
    private TagsActivity openTags() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Lets posted layout work finish so the options menu and its items exist before the click.
        idle();
        shadowOf(main).clickMenuItem(R.id.action_tags);
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, forResult.requestCode);
        // Kept so back can return the result against the intent that main actually started.
        started = forResult.intent;
        // Built from main's own intent, so any extras main put in it reach the Tags screen.
        TagsActivity tags = Robolectric.buildActivity(TagsActivity.class, started).setup().get();
        idle();
        return tags;
    }

    /** Back on the Tags screen, and its result handed to the main screen. */
    private int back(TagsActivity tags) {
        tags.onBackPressed();
        int code = shadowOf(tags).getResultCode();
        // Robolectric does not pass results between activities, so the result is fed to main by
        // hand here.
        shadowOf(main).receiveResult(started, code, shadowOf(tags).getResultIntent());
        idle();
        return code;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(TagsActivity tags, int position) {
        RecyclerView list = tags.findViewById(R.id.table);
        // The lookup finds only rows that have been laid out, so tests read only rows visible
        // after layout.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowName(TagsActivity tags, int position) {
        return ((TextView) row(tags, position).findViewById(R.id.text)).getText().toString();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> storedTags() {
        List<String> names = new ArrayList<>();
        // Each entry joins name and colour, such as "Work #3366CC", in the order getAllTags
        // returns them.
        for (Tag tag : new RemindDatabase(context).getAllTags())
            names.add(tag.name + " " + tag.color);
        return names;
    }

    private List<Long> links(Reminder note) {
        List<Long> ids = new ArrayList<>();
        RemindDatabase database = new RemindDatabase(context);
        // Reads the raw tag_id values, so a test sees exactly what is stored, including a -1
        // entry.
        Cursor c = database.openDatabase().rawQuery(
                "select tag_id from tag_remind where remind_id = ?", new String[]{String.valueOf(note.databaseId)});
        while (c.moveToNext())
            ids.add(c.getLong(0));
        // Both cursor and database are closed, since each call opens its own.
        c.close();
        database.close();
        return ids;
    }

    /** Long-press on a row, then move the finger down by rows, as the user drags it. */
    private static void drag(TagsActivity tags, int from, int rows) {
        RecyclerView list = tags.findViewById(R.id.table);
        View item = row(tags, from);
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waits past the long-press timeout, plus a 200 ms margin, so the hold turns into a drag
        // before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // Four moves split the distance; with rows 1 and a 100 px row, y grows by 29, 54, 79 and
        // 104 px, and the extra 4 px pushes the row just past the swap point.
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + rows * item.getHeight() * step / 4f + 4, 0));
            idle();
        }
        // Lifting at the full distance ends the drag, and the one-second idle lets the settle
        // animation finish.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + rows * item.getHeight(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void listsEveryTagWithItsColour() {
        tag("Work", "#3366CC");
        tag("Home", "#FF8800");
        TagsActivity tags = openTags();

        assertEquals("Work", rowName(tags, 0));
        assertEquals("Home", rowName(tags, 1));
        ImageView circle = row(tags, 1).findViewById(R.id.color);
        // The colour string has no alpha, so it parses as opaque: #FF8800 becomes 0xFFFF8800.
        assertEquals(0xFFFF8800, ((ColorCircleDrawable) circle.getDrawable()).getFillColor());
        assertFalse(tags.findViewById(R.id.empty_label).isShown());
        // Nothing was changed, so leaving reports RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, back(tags));
    }

    @Test
    public void showsEmptyLabelWithoutTags() {
        TagsActivity tags = openTags();

        assertTrue(tags.findViewById(R.id.empty_label).isShown());
    }

    @Test
    public void addsTagWithPresetColour() {
        TagsActivity tags = openTags();
        tags.findViewById(R.id.fab).performClick();
        MaterialDialog editor = dialog();
        // This opens the colour picker as the newest dialog, so the editor reference must be taken
        // first.
        editor.findViewById(R.id.color0).performClick();
        MaterialDialog picker = dialog();
        picker.findViewById(R.id.color9).performClick();
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        ((EditText) editor.findViewById(R.id.editText)).setText("Work");
        editor.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // The preset behind color9 is stored as #0433FF.
        assertEquals(Arrays.asList("Work #0433FF"), storedTags());
        assertEquals("Work", rowName(tags, 0));
        assertFalse(tags.findViewById(R.id.empty_label).isShown());
    }

    @Test
    public void pencilEditsNameAndColourWithTheBars() {
        tag("Work", "#3366CC");
        TagsActivity tags = openTags();
        View pencil = row(tags, 0).findViewById(R.id.edit);
        assertTrue(pencil.getWidth() > 0 && pencil.getHeight() > 0);
        pencil.performClick();
        MaterialDialog editor = dialog();
        EditText name = editor.findViewById(R.id.editText);
        assertEquals("Work", name.getText().toString());
        name.setText("WORK");
        // A changed, non-empty name keeps the positive button enabled.
        assertTrue(editor.getActionButton(DialogAction.POSITIVE).isEnabled());
        editor.findViewById(R.id.color0).performClick();
        MaterialDialog picker = dialog();
        ((SeekBar) picker.findViewById(R.id.seek1)).setProgress(255);
        ((SeekBar) picker.findViewById(R.id.seek2)).setProgress(128);
        ((SeekBar) picker.findViewById(R.id.seek3)).setProgress(0);
        picker.getActionButton(DialogAction.POSITIVE).performClick();
        // The editor is confirmed only after the picker has returned its colour.
        editor.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        assertEquals(Arrays.asList("WORK #FF8000"), storedTags());
        assertEquals("WORK", rowName(tags, 0));
    }

    @Test
    public void binRemovesTagAndUntagsItsOnlyNotes() {
        Tag work = tag("Work", "#3366CC");
        Tag home = tag("Home", "#FF8800");
        Reminder onlyWork = note("Call Bob", work);
        Reminder both = note("Pay rent", work, home);
        Reminder alsoOnlyWork = note("Send report", work);
        TagsActivity tags = openTags();
        row(tags, 0).findViewById(R.id.remove).performClick();
        // The confirmation text names the tag by its quoted name.
        assertTrue(shows(dialog().getWindow().getDecorView(), "Remove tag \"Work\"?"));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        assertEquals(Arrays.asList("Home #FF8800"), storedTags());
        // Notes tagged only with Work are left with a single -1 link, while the note with both
        // tags keeps only Home.
        assertEquals(Arrays.asList(-1L), links(onlyWork));
        assertEquals(Arrays.asList(-1L), links(alsoOnlyWork));
        assertEquals(Arrays.asList(home.id), links(both));
        // The adapter drops the removed row, so the list goes from two rows to one.
        assertEquals(1, ((RecyclerView) tags.findViewById(R.id.table)).getAdapter().getItemCount());
        assertEquals("Home", rowName(tags, 0));
    }

    @Test
    public void longPressAndDragReorders() {
        tag("Work", "#3366CC");
        tag("Home", "#FF8800");
        tag("Shop", "#00AA00");
        TagsActivity tags = openTags();
        // Drags Work one row down so that it swaps places with Home.
        drag(tags, 0, 1);

        assertEquals("Home", rowName(tags, 0));
        assertEquals("Work", rowName(tags, 1));
        // The in-memory list renumbers positions at once, so Work, now second, holds position 1.
        assertEquals(1, AppFileUtil.tagList.getAll().get(1).position);
        // This flag is what later makes back report RESULT_OK.
        assertTrue(tags.changed);
    }

    @Test
    public void backSavesOrderAndRebuildsTagBar() {
        tag("Work", "#3366CC");
        tag("Home", "#FF8800");
        TagsActivity tags = openTags();
        drag(tags, 0, 1);

        // The reorder makes back return RESULT_OK, and only then do the stored rows follow the new
        // order.
        assertEquals(Activity.RESULT_OK, back(tags));
        assertEquals(Arrays.asList("Home #FF8800", "Work #3366CC"), storedTags());
        ViewGroup bar = main.findViewById(R.id.tag_panel);
        List<String> chips = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++)
            chips.add(((TextView) bar.getChildAt(i).findViewById(R.id.text)).getText().toString());
        // The bar shows the show-all chip first, then the tags in their saved order, then the
        // untagged chip last.
        assertEquals(Arrays.asList(context.getString(R.string.show_all), "Home", "Work", context.getString(R.string.untagged)), chips);
    }

    @Test
    public void removingTheLastTagTurnsFilteringOff() {
        Tag work = tag("Work", "#3366CC");
        note("Buy milk", work);
        // Filtering is on and untagged notes are hidden before the only tag is removed.
        ReminderStorage.putString(context, "filterByTagsEnabled", "1");
        ReminderStorage.putString(context, "showUntagged", "0");
        TagsActivity tags = openTags();
        row(tags, 0).findViewById(R.id.remove).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, back(tags));
        assertEquals("0", ReminderStorage.getString(context, "filterByTagsEnabled"));
        // With no tags left, main switches filtering off and shows untagged notes again.
        assertEquals("1", ReminderStorage.getString(context, "showUntagged"));
        assertFalse(main.findViewById(R.id.tag_panel).isShown());
        // The note that lost its only tag is visible again on the main screen.
        assertTrue(shows(main.getWindow().getDecorView(), "Buy milk"));
    }
}
