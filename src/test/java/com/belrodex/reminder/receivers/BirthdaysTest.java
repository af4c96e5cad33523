package com.belrodex.reminder.receivers;

import static com.belrodex.reminder.activities.EventsTest.contact;
import static com.belrodex.reminder.activities.EventsTest.day;
import static com.belrodex.reminder.activities.EventsTest.format;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.belrodex.reminder.TestState;
import com.belrodex.reminder.activities.MainActivity;
import com.belrodex.stubs.ContactsProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.EventList;
import app.util.CalendarDate;
import app.util.ReminderStorage;

@RunWith(RobolectricTestRunner.class)
public class BirthdaysTest {

    private Application app;

    @Before
    public void setUp() {
        // The reset runs before anything else, so stored settings and lists from an earlier test
        // cannot leak into this one.
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    private static void idle() {
        // Robolectric's main looper runs posted work only when it is idled, so the helpers call
        // this after every step that posts work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The birthday alarm as armed now, or null. */
    public static ScheduledAlarm birthdayAlarm(Context app) {
        // Because it is public and static, other test classes can call it with any context. It
        // matches each alarm by the component class of the intent saved in its PendingIntent.
        // Alarms whose intent has no explicit component are skipped, and the first match wins.
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BirthdaysAlarmReceiver.class.getName()))
                return alarm;
        }
        return null;
    }

    /** Starts the app, which arms the birthday alarm, and fires that alarm. */
    private void startAppAndFireAlarm() {
        // The launch intent comes from the package manager, so MainActivity starts as it would
        // from the launcher. setup() runs create, start and resume, which is where the alarm gets
        // armed.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        fireAlarm();
    }

    private void fireAlarm() {
        ScheduledAlarm alarm = birthdayAlarm(app);
        // A failure here means the app never armed the alarm at all, as opposed to the receiver
        // misbehaving later.
        assertNotNull(alarm);
        // fireAlarm sends the alarm's PendingIntent, which delivers the broadcast to
        // BirthdaysAlarmReceiver. The idle that follows lets the receiver's work posted to the
        // main looper run.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        idle();
    }

    private List<Notification> notifications() {
        // The list holds only notifications still posted, so a cancelled or dismissed one drops
        // out of later reads.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification n) {
        // This builds "title: text", for example "Birthday: Ann, turns 30", which is the form the
        // sorted expected string is written in.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void alarmPostsTodaysEventsAndDismissTakesOneOff() throws Exception {
        // Reminders are switched on explicitly here. The other test fires once without doing this
        // and expects nothing to be posted.
        ReminderStorage.setBirthdaysEnabled(app, true);
        // Ann's full date with a year yields an age in the text ("turns 30"). Bob's year-less
        // "--MM-dd" date with a custom type makes its label "Name day" the title. Cid's event
        // falls on another day and so must not be posted.
        contact(app, "Ann", format(day(0, -30), "yyyy-MM-dd"), CommonDataKinds.Event.TYPE_BIRTHDAY, null);
        contact(app, "Bob", format(day(0, 0), "--MM-dd"), CommonDataKinds.Event.TYPE_CUSTOM, "Name day");
        contact(app, "Cid", format(day(1, -5), "yyyy-MM-dd"), CommonDataKinds.Event.TYPE_BIRTHDAY, null);

        startAppAndFireAlarm();
        // the notifications are posted, and today's list saved again, by a thread of the receiver
        for (int i = 0; i < 500 && (notifications().size() < 2 || ReminderStorage.getTodayEventList(app).indexOfId(0) > -1); i++) {
            Thread.sleep(20);
            idle();
        }

        // The alarm must be armed again after it fires, so tomorrow's check still happens.
        assertNotNull(birthdayAlarm(app));
        List<String> texts = new ArrayList<>();
        for (Notification n : notifications())
            texts.add(text(n));
        // Sorting removes any dependence on the order in which the notification manager returns
        // its notifications.
        Collections.sort(texts);
        assertEquals("[Birthday: Ann, turns 30, Name day: Bob]", texts.toString());
        assertEquals(2, ReminderStorage.getTodayEventList(app).events.size());

        // Ann's notification is picked by its title, since the manager's order need not match the
        // posting order.
        Notification ann = notifications().get(text(notifications().get(0)).startsWith("Birthday") ? 0 : 1);
        // Sending deleteIntent is what the system does on a swipe dismissal. Here it must remove
        // Ann from the stored today list and leave Bob.
        ann.deleteIntent.send();
        idle();
        EventList today = ReminderStorage.getTodayEventList(app);
        assertEquals(1, today.events.size());
        assertEquals("Bob", today.events.get(0).person.name);
    }

    @Test
    public void disabledOrDoneTodayPostsNothingButRearms() {
        // Birthday reminders are never enabled before the first firing, so that firing posts
        // nothing yet still re-arms the alarm.
        contact(app, "Ann", format(day(0, -30), "yyyy-MM-dd"), CommonDataKinds.Event.TYPE_BIRTHDAY, null);

        startAppAndFireAlarm();
        assertTrue(notifications().isEmpty());
        assertNotNull(birthdayAlarm(app));

        ReminderStorage.setBirthdaysEnabled(app, true);
        // Setting the last birth date to today marks today as already handled. A second firing
        // with reminders enabled therefore still posts nothing, and it still re-arms the alarm.
        ReminderStorage.setLastBirthDate(app, new CalendarDate().formatDate());
        fireAlarm();
        assertTrue(notifications().isEmpty());
        assertNotNull(birthdayAlarm(app));
    }
}
