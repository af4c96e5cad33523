/*
 * Robolectric tests of the alarm flow. They cover the main screen arming birthday and backup
 * alarms, a scheduled note's DelayedReceiver alarm opening AlarmActivity, and the swipe,
 * volume-key and timeout outcomes there. They also cover extra plan entries and re-arming after
 * boot. Notes are written straight to RemindDatabase and armed through AlarmScheduler. Alarms are
 * then looked up in the AlarmManager shadow by receiver class and trigger time and fired by
 * sending their PendingIntent. setUp records every MediaPlayer created, so tests can check whether
 * the newest one is playing.
 */
package com.belrodex.reminder.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.TestState;
import com.belrodex.reminder.activities.AlarmActivity;
import com.belrodex.reminder.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.data.AlarmScheduler;
import app.data.RemindDatabase;
import app.model.Reminder;
import app.util.CalendarDate;
import app.util.DateTimeUtil;
import app.util.ReminderStorage;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private Application context;
    private AlarmManager alarmManager;
    /**
     * Filled in creation order by the create listener; tests read the last entry as the most
     * recently created player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        TestState.reset();
        context = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The device's alarm sound and volume, which the alarm screen plays.
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Registers a 60000 ms length for the default alarm ringtone URI, so the shadow player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Recording happens in setUp, before any screen exists, so the alarm screen's player is
        // captured when it is created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** A note as the editor stores it; a plan makes it a scheduled one. */
    static Reminder saveNote(Context context, String text, CalendarDate plan) {
        // With no plan the note is active; with a plan it is inactive and delayed, and planDate
        // and planTime come from the CalendarDate's formatters.
        RemindDatabase database = new RemindDatabase(context);
        Reminder reminder = new Reminder();
        reminder.text = text;
        reminder.date = DateTimeUtil.currentDate();
        reminder.time = DateTimeUtil.currentTime();
        reminder.active = plan == null;
        if (plan != null) {
            reminder.delayType = Reminder.DelayType.delayed;
            reminder.planDate = plan.formatDate();
            reminder.planTime = plan.formatTime();
        }
        reminder.databaseId = database.insertRemind(reminder);
        // reminderId is the row id plus 1000, so it differs from databaseId; row 3 gets reminderId
        // 1003. Alarms and notification ids use reminderId, while load uses databaseId, so mixing
        // the two up would fail the tests.
        reminder.reminderId = (int) reminder.databaseId + 1000;
        database.updateRemind(reminder);
        database.relinkTags(reminder);
        return reminder;
    }

    static CalendarDate minuteFromNow(int minutes) {
        // Now plus the given minutes, with seconds and milliseconds zeroed. At 10:42:37.5,
        // minuteFromNow(30) gives 11:12:00.000, and minuteFromNow(0) gives 10:42:00.000, already
        // past. Negative values go back in time.
        CalendarDate date = new CalendarDate();
        date.setTimeInMillis(System.currentTimeMillis() + minutes * 60000L);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date;
    }

    static Reminder load(Context context, long databaseId) {
        // Reloads every note and matches on databaseId, returning null if none matches. Tests
        // therefore read what the code under test stored, not the objects they hold.
        for (Reminder r : new RemindDatabase(context).getAllReminds())
            if (r.databaseId == databaseId)
                return r;
        return null;
    }

    /** The alarm armed for this receiver at this time (any time for -1). */
    private ScheduledAlarm alarmTo(Class<?> receiver, long at) {
        // Matches on the component class of the Intent saved in the PendingIntent, then on the
        // exact trigger time unless at is -1. The first match in the shadow's list is returned, or
        // null.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())
                    && (at == -1 || alarm.triggerAtTime == at))
                return alarm;
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the alarm as the platform would and opens the screen it starts. */
    private AlarmActivity fire(ScheduledAlarm alarm) throws Exception {
        // send() delivers the broadcast; idling lets the receiver run and start AlarmActivity,
        // which is then read from the application's started activities.
        alarm.operation.send();
        idle();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
    }

    /** A note scheduled for this minute, its alarm armed as the editor arms it. */
    private Reminder scheduleDueNote(String text) {
        // The plan is the start of the current minute, so the note is already due.
        CalendarDate plan = minuteFromNow(0);
        Reminder note = saveNote(context, text, plan);
        // Arms through the AlarmScheduler singleton with reminderId and the plan's hour and
        // minute, as the editor does.
        AlarmScheduler.getInstance().scheduleAlarm(note.reminderId, plan, plan.getHour(), plan.getMinute());
        return note;
    }

    /** Drags the alarm button by dx pixels and lets go. */
    private static void swipe(AlarmActivity screen, float dx) {
        // Down, move and up share one timestamp and a y of 10. The move and the up are shifted by
        // dx, so a negative dx drags left.
        View button = screen.findViewById(R.id.alarm_button);
        float centre = button.getX() + button.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, centre, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, centre + dx, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, centre + dx, 10, 0));
        idle();
    }

    // Job 1: the main screen arms the birthday check at the saved time and the backup by its setting.
    @Test
    public void mainScreenArmsBirthdayAndBackupAlarms() {
        // Birthday check stored at 9:30, and a weekly automatic backup.
        ReminderStorage.setBirthdayHour(context, 9);
        ReminderStorage.setBirthdayMinute(context, 30);
        ReminderStorage.putString(context, "AUTOMATIC_BACKUP", "weekly");
        Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        idle();

        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(alarmTo(BirthdaysAlarmReceiver.class, -1).triggerAtTime);
        assertEquals(9, birthday.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, birthday.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        // The birthday alarm must fall within the next day (86400000 ms) at 9:30 local time.
        assertTrue(birthday.getTimeInMillis() > now && birthday.getTimeInMillis() <= now + 86400000L);
        long backup = alarmTo(BackupReceiver.class, -1).triggerAtTime;
        // The weekly backup must fall within 8 days: 8 × 86400000 ms.
        assertTrue(backup > now && backup <= now + 8 * 86400000L);
    }

    // Job 2: a scheduled note's alarm fires it into the alarm screen, which rings, vibrates and is silenced by volume keys.
    @Test
    public void dueNoteAlarmOpensAlarmScreen() throws Exception {
        Reminder note = scheduleDueNote("Call the dentist");
        // Rebuilds the plan from the stored strings to get the exact trigger time to look up.
        CalendarDate plan = new CalendarDate(note.planDate, note.planTime);
        AlarmActivity screen = fire(alarmTo(DelayedReceiver.class, plan.getTimeInMillis()));
        // Firing is expected to make the note inactive and set its delay type back to normal.
        Reminder fired = load(context, note.databaseId);
        assertFalse(fired.active);
        assertEquals(Reminder.DelayType.normal, fired.delayType);
        assertEquals("Call the dentist", ((TextView) screen.findViewById(R.id.text)).getText().toString());
        assertEquals(context.getString(R.string.today_at_) + " " + plan.formatShortTime(),
                ((TextView) screen.findViewById(R.id.time)).getText().toString());

        // After 300 ms, vibration and the ringtone are expected to have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(players.get(players.size() - 1).isPlaying());
        // One volume-down key press is expected to stop both the vibration and the sound.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(players.get(players.size() - 1).isPlaying());
    }

    // Several notes firing together are listed, numbered, without the time line.
    @Test
    public void notesFiringTogetherAreListed() throws Exception {
        Reminder first = scheduleDueNote("Water plants");
        Reminder second = scheduleDueNote("Feed cat");
        // Both notes are due in the same minute; firing the first alarm found shows both. Each
        // note reads as number, text, a line of today_at_ plus its time, and a blank line.
        AlarmActivity screen = fire(alarmTo(DelayedReceiver.class, -1));

        String today = context.getString(R.string.today_at_) + " ";
        assertEquals("1. Water plants\n" + today + DateTimeUtil.toHourMinute(first.planTime) + "\n\n2. Feed cat\n"
                        + today + DateTimeUtil.toHourMinute(second.planTime) + "\n\n",
                ((TextView) screen.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.time).getVisibility());
    }

    // Job 3: swipe left delays by five minutes, with a one-time entry and an alarm that fires the note again.
    @Test
    public void swipeLeftDelaysFiveMinutes() throws Exception {
        Reminder note = scheduleDueNote("Take pills");
        AlarmActivity screen = fire(alarmTo(DelayedReceiver.class, -1));
        // A drag of half the screen width to the left is the delay gesture.
        swipe(screen, -screen.getResources().getDisplayMetrics().widthPixels / 2f);

        assertTrue(screen.isFinishing());
        Reminder delayed = load(context, note.databaseId);
        assertEquals(Reminder.DelayType.delayed, delayed.delayType);
        assertFalse(delayed.active);
        String entry = delayed.additionalPlanDateTimes.get(0);
        assertTrue(entry.startsWith("tmp:date:"));
        // The entry is "tmp:date:" followed by epoch milliseconds; substring(9) skips those nine
        // characters.
        long delay = Long.parseLong(entry.substring(9));
        // The delay must land on a minute boundary and be between 230000 and 300000 ms from now,
        // so it sits at most five minutes ahead.
        assertEquals(0, delay % 60000);
        long fromNow = delay - System.currentTimeMillis();
        assertTrue(fromNow > 230000 && fromNow <= 300000);
        // A DelayedReceiver alarm must be armed at exactly that time.
        assertNotNull(alarmTo(DelayedReceiver.class, delay));
    }

    // Swipe right completes: the note stays as the alarm left it; a short drag does nothing.
    @Test
    public void swipeRightCompletesAndShortDragSpringsBack() throws Exception {
        Reminder note = scheduleDueNote("Take pills");
        AlarmActivity screen = fire(alarmTo(DelayedReceiver.class, -1));
        // A tenth of the width is a short drag that must leave the screen open. Half the width to
        // the right completes the note.
        swipe(screen, screen.getResources().getDisplayMetrics().widthPixels / 10f);
        assertFalse(screen.isFinishing());

        swipe(screen, screen.getResources().getDisplayMetrics().widthPixels / 2f);
        assertTrue(screen.isFinishing());
        Reminder done = load(context, note.databaseId);
        assertFalse(done.active);
        assertEquals(Reminder.DelayType.normal, done.delayType);
        // Completion leaves the note as firing left it: inactive, normal, and with no extra
        // entries.
        assertTrue(done.additionalPlanDateTimes.isEmpty());
    }

    // Left alone for 60 s, the note becomes active again and gets its notification.
    @Test
    public void untouchedAlarmReactivatesNoteAfterAMinute() throws Exception {
        Reminder note = scheduleDueNote("Take pills");
        AlarmActivity screen = fire(alarmTo(DelayedReceiver.class, -1));
        // 61 seconds passes the screen's one-minute limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertTrue(screen.isFinishing());
        assertTrue(load(context, note.databaseId).active);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by reminderId.
        assertNotNull(shadowOf(manager).getNotification(note.reminderId));
    }

    // A pre-alarm ("sub:") fires the note and keeps its later plan; a one-time entry fires once and goes.
    @Test
    public void extraTimesFireWithoutEndingThePlan() throws Exception {
        // Planned 30 minutes ahead, with a "sub:" entry and a "tmp:date:" entry one minute in the
        // past.
        Reminder note = saveNote(context, "Meeting", minuteFromNow(30));
        note.additionalPlanDateTimes.add("sub:1800000");
        note.additionalPlanDateTimes.add("tmp:date:" + minuteFromNow(-1).getTimeInMillis());
        new RemindDatabase(context).updateRemind(note);
        // The broadcast goes straight to DelayedReceiver with no extras, rather than through a
        // scheduled alarm.
        context.sendBroadcast(new Intent(context, DelayedReceiver.class));
        idle();

        assertNotNull(shadowOf(context).getNextStartedActivity());
        Reminder after = load(context, note.databaseId);
        assertEquals(Reminder.DelayType.delayed, after.delayType);
        assertEquals(1, after.additionalPlanDateTimes.size());
        // The tmp entry is gone, and the sub entry remains with an "exp:" prefix while the plan
        // stays delayed.
        assertEquals("exp:sub:1800000", after.additionalPlanDateTimes.get(0));
    }

    // Job 7: a reboot re-arms the notes' alarms, the birthday check and the backup; notifications and badge come back.
    @Test
    public void bootRestoresAlarmsAndNotifications() {
        // The plan is 60 minutes ahead and the extra "date:" entry 30 minutes ahead; each must be
        // re-armed at its exact time.
        CalendarDate plan = minuteFromNow(60);
        Reminder note = saveNote(context, "Meeting", plan);
        long extra = minuteFromNow(30).getTimeInMillis();
        note.additionalPlanDateTimes.add("date:" + extra);
        new RemindDatabase(context).updateRemind(note);
        Reminder active = saveNote(context, "Buy milk", null);
        ReminderStorage.putString(context, "AUTOMATIC_BACKUP", "daily");
        // With the badge launcher installed, one active note is expected to give a badge count of
        // 1.
        NotificationsTest.installBadgeLauncher(context);

        // An implicit boot broadcast, reaching whichever receivers the manifest registers for it.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertNotNull(alarmTo(DelayedReceiver.class, plan.getTimeInMillis()));
        assertNotNull(alarmTo(DelayedReceiver.class, extra));
        assertNotNull(alarmTo(BirthdaysAlarmReceiver.class, -1));
        assertNotNull(alarmTo(BackupReceiver.class, -1));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(active.reminderId));
        assertEquals(1, NotificationsTest.badgeCount(context));
    }
}
