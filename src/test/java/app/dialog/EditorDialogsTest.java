/*
 * Robolectric tests that drive the schedule dialog and the colour picker through their real views.
 * Each test starts a fresh MainActivity, opens a dialog through a helper, clicks buttons, and
 * idles the main looper so posted work runs. It then checks the visible error state or the list of
 * schedule strings that the dialog hands to its callback.
 */
package app.dialog;

import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belrodex.anotifier.R;
import com.belrodex.reminder.TestState;
import com.belrodex.reminder.activities.MainActivity;
import com.belrodex.reminder.views.MySpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.model.Reminder;

/** Rules of the schedule dialog (DelayedReminderDialog with DateTimePicker) and the colour picker. */
@RunWith(RobolectricTestRunner.class)
public class EditorDialogsTest {

    private MainActivity activity;
    /**
     * Holds one copied list per callback call. It stays empty when the dialog refuses OK.
     */
    private final List<List<String>> results = new ArrayList<>();
    private Dialog dialog;

    @Before
    public void setUp() {
        TestState.reset();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity is started through the package's launch intent, the same way the launcher
        // would start it.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
    }

    @Test
    public void mainTimeMustBeAtLeastAMinuteAheadElseRed() {
        // The plan is the current minute with its seconds zeroed, so it is not at least a minute
        // ahead and OK must be refused.
        open(planned(minuteFromNow(0)), false);
        ok();
        assertTrue(results.isEmpty());
        assertEquals(VISIBLE, dialog.findViewById(R.id.label_err_msg).getVisibility());
        assertEquals(red(), ((EditText) dialog.findViewById(R.id.edit_date)).getCurrentTextColor());
        assertTrue(dialog.isShowing());

        Calendar plan = minuteFromNow(2);
        open(planned(plan), false);
        ok();
        // The first entry is the main plan, formatted as year.month.day hours:minutes.
        assertEquals(Arrays.asList(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(plan.getTime())), results.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offsetsOfferedOnlyIfMoreThanAMinuteAheadAndOncePerNote() {
        // With the plan 20 minutes ahead, the first added row offers 5 minutes before. The second
        // row no longer lists that option, because the first row holds it.
        Calendar plan = minuteFromNow(20);
        open(planned(plan), true);
        dialog.findViewById(R.id.img_add).performClick();
        dialog.findViewById(R.id.img_add).performClick();
        idle();
        assertEquals("[5 minutes before, Custom date and time…]", row(0).getItems().toString());
        assertEquals("[15 minutes before, Custom date and time…]", row(1).getItems().toString());
        ok();
        // The offsets are stored in milliseconds: 5 × 60000 = 300000 and 15 × 60000 = 900000.
        assertEquals(Arrays.asList(new SimpleDateFormat("yyyy.MM.dd HH:mm").format(plan.getTime()), "sub:300000", "sub:900000"),
                results.get(0));
    }

    @Test
    public void storedEntriesReloadKeepingTmpAndDroppingExp() {
        Calendar plan = minuteFromNow(180);
        // The custom entry is one hour (3600000 ms) before a plan three hours ahead, so it lies in
        // the future and is valid.
        long custom = plan.getTimeInMillis() - 3600000;
        open(planned(plan, "tmp:sub:900000", "exp:date:" + custom), false);
        assertEquals("15 minutes before", row(0).getSelectedItem().toString());
        assertEquals(new SimpleDateFormat("dd MMMM yyyy   HH:mm").format(custom), row(1).getSelectedItem().toString());
        ok();
        // The tmp prefix survives the round trip, while exp is stripped, leaving the plain date
        // entry.
        assertEquals(Arrays.asList("tmp:sub:900000", "date:" + custom), results.get(0).subList(1, 3));
    }

    @Test
    public void entriesPastOrAfterThePlanAreShownInRed() {
        Calendar plan = minuteFromNow(10);
        // With the plan 10 minutes ahead, 15 minutes before is 5 minutes in the past. The date
        // entry is one hour after the plan. Both must turn red and block OK.
        open(planned(plan, "sub:900000", "date:" + (plan.getTimeInMillis() + 3600000)), false);
        ok();
        assertTrue(results.isEmpty());
        assertEquals(VISIBLE, dialog.findViewById(R.id.label_err_msg).getVisibility());
        assertEquals(red(), ((TextView) row(0).getChildAt(0)).getCurrentTextColor());
        assertEquals(red(), ((TextView) row(1).getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void pickedTimeNotAfterNowIsRefusedAndCancelUnchecks() {
        open(new Reminder(), true);
        CheckBox check = dialog.findViewById(R.id.checkbox);
        check.performClick();
        idle();
        Calendar now = Calendar.getInstance();
        answerDate(now);
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Picking today at the current hour and minute is not after now, so the time is refused.
        clock.updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Incorrect time", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) dialog.findViewById(R.id.edit_date)).getText().toString());
        // After the refusal the date picker is showing again, so the user can choose anew.
        assertEquals(1, showingDatePickers());

        answerDate(now);
        // Cancelling the time picker goes back to the date picker rather than closing the flow.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(1, showingDatePickers());
        // Cancelling the date picker with no time chosen unchecks the box. This holds both here
        // and on a fresh check.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertFalse(check.isChecked());
        check.performClick();
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertFalse(check.isChecked());
    }

    @Test
    public void colorPickerTakesBarsOrPreset() {
        int[] picked = new int[1];
        new ColorPickerDialog(activity, 0xff000000, color -> picked[0] = color);
        MaterialDialog colors = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) colors.findViewById(R.id.seek1)).setProgress(255);
        ((SeekBar) colors.findViewById(R.id.seek2)).setProgress(128);
        colors.getActionButton(DialogAction.POSITIVE).performClick();
        // The first bar sets the top colour byte and the second the next one: 255 gives ff and 128
        // gives 80.
        assertEquals(0xffff8000, picked[0]);

        new ColorPickerDialog(activity, 0xff000000, color -> picked[0] = color);
        colors = (MaterialDialog) ShadowDialog.getLatestDialog();
        colors.findViewById(R.id.color1).performClick();
        // A preset moves the bars to match it, and OK then returns the barred colour.
        assertEquals(0x21, ((SeekBar) colors.findViewById(R.id.seek2)).getProgress());
        colors.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0xffff2100, picked[0]);
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every task queued on the paused main looper, so clicks and posts take effect before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(Reminder reminder, boolean isNew) {
        results.clear();
        // The callback copies the list, so later changes by the dialog cannot alter a recorded
        // result.
        new DelayedReminderDialog(activity, reminder, isNew, (settings, newEntry, list) -> results.add(new ArrayList<>(list)));
        dialog = ShadowDialog.getLatestDialog();
        idle();
    }

    private void ok() {
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    private MySpinner row(int index) {
        // Each child of the inner layout is one schedule row, and its spinner is looked up by id.
        return ((ViewGroup) dialog.findViewById(R.id.date_list_inner_layout)).getChildAt(index).findViewById(R.id.spinner);
    }

    private int red() {
        return ContextCompat.getColor(activity, R.color.md_red_400);
    }

    private static void answerDate(Calendar day) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Only dialogs still on screen are counted, since the shown-dialog list can also hold ones
     * already closed.
     */
    private static int showingDatePickers() {
        int count = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof DatePickerDialog && d.isShowing())
                count++;
        return count;
    }

    private static Reminder planned(Calendar plan, String... entries) {
        Reminder reminder = new Reminder();
        reminder.delayType = Reminder.DelayType.delayed;
        // The plan is stored as separate date and time strings in these two formats.
        reminder.planDate = new SimpleDateFormat("dd.MM.yyyy").format(plan.getTime());
        reminder.planTime = new SimpleDateFormat("HH:mm:ss").format(plan.getTime());
        reminder.additionalPlanDateTimes.addAll(Arrays.asList(entries));
        return reminder;
    }

    public static Calendar minuteFromNow(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        // Seconds and milliseconds are zeroed so the times match minute-precision strings. For
        // example, at 10:15:42, minuteFromNow(0) gives 10:15:00, which is already past.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }
}
