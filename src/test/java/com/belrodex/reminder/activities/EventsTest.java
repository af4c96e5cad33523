/*
 * Robolectric tests for the events screen, reached the way a user reaches it: through the main
 * screen's menu. Each test seeds contacts through the content resolver with contact(), opens
 * EventsActivity with openEvents(), then taps rows, the editor or dialogs. It checks both the
 * texts shown in the list (rows() and texts()) and the event rows stored in the provider
 * (eventRows()). Dates are built relative to today with day(), so the expected texts follow the
 * clock. setUp runs before each test, grants contacts access and registers the provider that every
 * resolver call in the test reaches. openEvents() stores its controller in eventsController for
 * later pause and resume.
 */
package com.belrodex.reminder.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.TestState;
import com.belrodex.reminder.receivers.BirthdaysTest;
import com.belrodex.stubs.ContactsProviderStandIn;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.util.ReminderStorage;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * The app stores this type as the string "3", as eventRows shows for birthdays (for example
     * "Eve <date> 3 "). Anniversary is stored as "1" and custom as "0".
     */
    private static final int BIRTHDAY = CommonDataKinds.Event.TYPE_BIRTHDAY;

    private Application app;
    /**
     * Set by openEvents(). Only tappingContactWithoutEventAddsOne uses it, to pause and resume the
     * screen.
     */
    private ActivityController<EventsActivity> eventsController;

    @Before
    public void setUp() {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted by default. withoutPermissionAsksAndShowsEmptyLabelUntilGranted denies them
        // again after this point.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Registers ContactsProviderStandIn for ContactsContract.AUTHORITY, so contact(),
        // eventRows() and the app all read and write through the same provider.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact to the device's contacts, with one event row when startDate is given. */
    public static void contact(Context context, String name, String startDate, int type, String label) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        // An explicit null account name puts the raw contact under no account.
        values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        // The id at the end of the returned URI links the name row and the event row below to this
        // raw contact.
        long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        cr.insert(ContactsContract.Data.CONTENT_URI, values);
        // A null startDate gives a contact with only a name, as for Cid, which the list shows
        // under contacts without events.
        if (startDate != null) {
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
            values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            values.put(CommonDataKinds.Event.START_DATE, startDate);
            // The type is stored as a string. eventRows reads it back with getString, so the
            // expectations hold digits such as "3".
            values.put(CommonDataKinds.Event.TYPE, String.valueOf(type));
            values.put(CommonDataKinds.Event.LABEL, label);
            cr.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /** The device's event rows: "name startDate type label", by name. */
    private List<String> eventRows() {
        // Only event-mimetype rows are read, sorted by display name. The four projected columns
        // are what indices 0 to 3 read below.
        Cursor cursor = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DISPLAY_NAME, CommonDataKinds.Event.START_DATE, CommonDataKinds.Event.TYPE, CommonDataKinds.Event.LABEL},
                ContactsContract.Data.MIMETYPE + "=?", new String[]{CommonDataKinds.Event.CONTENT_ITEM_TYPE}, ContactsContract.Data.DISPLAY_NAME);
        List<String> rows = new ArrayList<>();
        while (cursor.moveToNext())
            rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getString(3));
        cursor.close();
        return rows;
    }

    /** Today moved by days, then by years. */
    public static Calendar day(int days, int years) {
        Calendar c = Calendar.getInstance();
        // Days are added first, then years. With today as 1 March in a leap year, day(-1, -1) goes
        // to 29 February and then clamps to 28 February of the previous year.
        c.add(Calendar.DAY_OF_MONTH, days);
        c.add(Calendar.YEAR, years);
        return c;
    }

    public static String format(Calendar c, String pattern) {
        // Uses the default locale, so month names in "dd MMMM yyyy" come out in the same language
        // as other default-locale formatting in the run.
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view) {
        // A down then an up at (1, 1), for fields that react to a touch rather than a click. The
        // date field opens its picker this way in pickDate.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Starts the app and picks Events in its menu. */
    private EventsActivity openEvents() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume. The launch intent is the
        // one the launcher would send.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_events);
        // The events screen is built from the exact intent MainActivity started, so any extras it
        // puts in reach EventsActivity.
        eventsController = Robolectric.buildActivity(EventsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        return eventsController.get();
    }

    /** The shown texts of the list, one string a row. */
    private static List<String> rows(EventsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv);
        // A fixed 1080×4000 measure and layout makes the RecyclerView create its child rows.
        // Without it getChildCount() stays 0. Only rows that fit into 4000 px become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            texts(list.getChildAt(i), texts);
            // Row texts are joined with " | ", for example "Cid | No date set".
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void texts(View view, List<String> out) {
        // Views that are GONE or INVISIBLE are skipped together with their whole subtree, so
        // hidden labels never reach the expected strings.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out, so empty views add no stray " | " separators.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The tappable part of the list row at index. */
    private static View row(EventsActivity activity, int index) {
        // Called for its layout side effect, so that getChildAt(index) below finds a laid-out row.
        rows(activity);
        return ((RecyclerView) activity.findViewById(R.id.rv)).getChildAt(index).findViewById(R.id.item_layout);
    }

    private static String header(Calendar c) {
        // The same "MMMM yyyy" form as a month header, for example the header above a row dated in
        // that month.
        return format(c, "MMMM yyyy");
    }

    /** The editor the events screen started last. */
    private static AddEventActivity editor(EventsActivity events) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // activity.
        Intent intent = shadowOf(events).getNextStartedActivity();
        AddEventActivity editor = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /** Taps OK and hands the editor's result back to the events screen. */
    private static void ok(AddEventActivity editor, EventsActivity events) {
        editor.findViewById(R.id.ok_button).performClick();
        // OK only closes the editor when the input passes its checks. editorShowsErrors... shows
        // the failing case.
        assertTrue(editor.isFinishing());
        ShadowActivity shadow = shadowOf(editor);
        // The result is delivered with the editor's own intent as the request, together with the
        // result code and data the editor set. This is how the events screen learns of the change.
        shadowOf(events).receiveResult(editor.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    private static void pickDate(AddEventActivity editor, Calendar date) {
        View field = editor.findViewById(R.id.date);
        // Focus goes to the date field before the touch, as a real tap would leave it.
        shadowOf(editor).setCurrentFocus(field);
        touch(field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is 0-based, as DatePickerDialog expects, so it passes through unchanged.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the type field, whose drop-down the app shows, and picks an item as the drop-down does. */
    private static void pickType(AddEventActivity editor, int position) {
        AutoCompleteTextView type = editor.findViewById(R.id.type);
        touch(type);
        // Passing false as the second argument keeps setText from filtering the adapter and
        // reopening the drop-down. The listener is then called by hand with position as both
        // position and id, and a null parent and view.
        type.setText(type.getAdapter().getItem(position).toString(), false);
        type.getOnItemClickListener().onItemClick(null, null, position, position);
        idle();
    }

    private static String text(AddEventActivity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    /**
     * The layout is month headers and their event rows, then a row that expands to the contacts
     * without events.
     */
    @Test
    public void menuOpensEventsByNextOccurrenceUnderMonthHeadersThenMore() {
        // Ann turns 30 in 70 days. Bob's anniversary is tomorrow and has no year ("--MM-dd"). Cid
        // has no event.
        contact(app, "Ann", format(day(70, -30), "yyyy-MM-dd"), BIRTHDAY, null);
        contact(app, "Bob", format(day(1, 0), "--MM-dd"), CommonDataKinds.Event.TYPE_ANNIVERSARY, null);
        contact(app, "Cid", null, 0, null);

        EventsActivity events = openEvents();

        Calendar ann = day(70, 0);
        Calendar bob = day(1, 0);
        // Bob (1 day away) comes before Ann (70 days away). The two are always in different
        // months, because 69 days is longer than any month. Bob's last text has no year and no
        // "turns" part because his date has none.
        List<String> dated = Arrays.asList(
                header(bob), "Bob | " + format(bob, "dd MMMM yyyy") + " (Anniversary) | " + format(bob, "dd MMMM"),
                header(ann), "turns 30 | Ann | " + format(ann, "dd MMMM yyyy") + " (Birthday) | " + format(day(70, -30), "dd MMMM yyyy"));
        List<String> expected = new ArrayList<>(dated);
        expected.add("Show contacts without events");
        assertEquals(expected, rows(events));
        assertEquals(View.GONE, events.findViewById(R.id.empty_label).getVisibility());

        // Index 4 is the "Show contacts without events" row: the headers and events take indices 0
        // to 3.
        row(events, 4).performClick();
        expected = new ArrayList<>(dated);
        // After the tap, that row's text becomes a heading, with Cid listed below it.
        expected.addAll(Arrays.asList("Contacts without events", "Cid | No date set"));
        assertEquals(expected, rows(events));
    }

    @Test
    public void listShowsContactPhotoOrInitials() {
        contact(app, "Ann", format(day(3, -30), "yyyy-MM-dd"), BIRTHDAY, null);
        contact(app, "Cid", null, 0, null);
        // A 4×4 PNG stored as the photo of raw contact 1, which is Ann because she was inserted
        // first.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Data.RAW_CONTACT_ID, 1);
        photo.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        photo.put(CommonDataKinds.Photo.PHOTO, png.toByteArray());
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);
        EventsActivity events = openEvents();
        // Index 2 is the expand row (header, Ann, expand). After it is tapped, Ann is row 1 and
        // Cid is row 3.
        row(events, 2).performClick();

        ImageView annPhoto = row(events, 1).findViewById(R.id.icon_contact);
        assertEquals(View.VISIBLE, annPhoto.getVisibility());
        // A width of 4 proves the shown bitmap is the inserted photo.
        assertEquals(4, ((BitmapDrawable) annPhoto.getDrawable()).getBitmap().getWidth());
        View cid = row(events, 3);
        assertEquals(View.GONE, cid.findViewById(R.id.icon_contact).getVisibility());
        assertEquals(View.VISIBLE, cid.findViewById(R.id.icon_front).getVisibility());
        // Cid has no photo, so the front icon is shown instead, with a drawable that is not a
        // bitmap.
        assertFalse(((ImageView) cid.findViewById(R.id.icon_front)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void sortByNextOccurrenceKeepsTodayAndMovesPassedToNextYear() {
        // Dan's birthday was yesterday and Eve's is today. Dan's next one therefore falls in a
        // year, at age 41, while Eve's stays today, at age 20, and comes first.
        contact(app, "Dan", format(day(-1, -40), "yyyy-MM-dd"), BIRTHDAY, null);
        contact(app, "Eve", format(day(0, -20), "yyyy-MM-dd"), BIRTHDAY, null);

        List<String> rows = rows(openEvents());

        // Yesterday's date moved one year ahead: Dan's next occurrence.
        Calendar dan = day(-1, 1);
        Calendar eve = day(0, 0);
        assertEquals(Arrays.asList(header(eve), "turns 20 | Eve | " + format(eve, "dd MMMM yyyy") + " (Birthday) | " + format(day(0, -20), "dd MMMM yyyy"),
                header(dan), "turns 41 | Dan | " + format(dan, "dd MMMM yyyy") + " (Birthday) | " + format(day(-1, -40), "dd MMMM yyyy"),
                "Show contacts without events"), rows);
    }

    @Test
    public void withoutPermissionAsksAndShowsEmptyLabelUntilGranted() {
        contact(app, "Ann", format(day(3, -30), "yyyy-MM-dd"), BIRTHDAY, null);
        // Revokes what setUp granted, before the screen opens.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        EventsActivity events = openEvents();

        ShadowActivity.PermissionsRequest request = shadowOf(events).getLastRequestedPermission();
        // 101 is the request code the screen is given back below in onRequestPermissionsResult.
        assertEquals(101, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS), Arrays.asList(request.requestedPermissions));
        assertEquals(View.VISIBLE, events.findViewById(R.id.empty_label).getVisibility());
        assertTrue(rows(events).isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The result is delivered by hand after granting. The list then loads: header, Ann, expand
        // row, which is 3 rows.
        events.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, events.findViewById(R.id.empty_label).getVisibility());
        assertEquals(3, rows(events).size());
    }

    @Test
    public void switchTurnsNotificationsOnAndOffAndTimeRowArmsAlarm() {
        EventsActivity events = openEvents();
        View enable = events.findViewById(R.id.switch_enable);
        TextView time = events.findViewById(R.id.time_label);
        assertEquals("10:00", time.getText().toString());

        // The switch starts off, so the first click stores true and the second stores false.
        enable.performClick();
        assertTrue(ReminderStorage.isBirthdaysEnabled(app));
        enable.performClick();
        assertFalse(ReminderStorage.isBirthdaysEnabled(app));

        events.findViewById(R.id.time_layout).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 7:05 is shown as "7:05", with no leading zero on the hour.
        dialog.updateTime(7, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("7:05", time.getText().toString());
        assertEquals(7, ReminderStorage.getBirthdayHour(app));
        assertEquals(5, ReminderStorage.getBirthdayMinute(app));
        Calendar alarm = Calendar.getInstance();
        // The stored birthday alarm must fire at the new 7:05 and lie in the future.
        alarm.setTimeInMillis(BirthdaysTest.birthdayAlarm(app).getTriggerAtMs());
        assertEquals(7, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, alarm.get(Calendar.MINUTE));
        assertTrue(alarm.getTimeInMillis() > System.currentTimeMillis());
    }

    @Test
    public void addButtonWritesNewContactAndEventAndListShowsIt() {
        // An existing contact, so that typing in the name field has something to suggest.
        contact(app, "Ann Lee", null, 0, null);
        EventsActivity events = openEvents();
        events.findViewById(R.id.fab).performClick();
        AddEventActivity editor = editor(events);
        assertEquals("Add event", editor.getTitle().toString());
        assertEquals("Birthday", text(editor, R.id.type));
        assertEquals(View.GONE, editor.findViewById(R.id.type_label).getVisibility());

        AutoCompleteTextView name = editor.findViewById(R.id.name);
        name.setText("le");
        // Name suggestions are filtered off the main thread. This polls up to 500 times, idling
        // and sleeping 10 ms each time, until exactly one suggestion is left. "le" matches "Ann
        // Lee".
        for (int i = 0; i < 500 && name.getAdapter().getCount() != 1; i++) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        assertEquals("Ann Lee", name.getAdapter().getItem(0));
        // A name no contact has, so saving creates a new contact.
        name.setText("Eve");
        Calendar born = day(5, -20);
        pickDate(editor, born);
        assertEquals(format(born, "dd MMMM yyyy"), text(editor, R.id.date));
        ok(editor, events);

        // The default type is birthday (3). The editor writes an empty label, not null.
        assertEquals(Arrays.asList("Eve " + format(born, "yyyy-MM-dd") + " 3 "), eventRows());
        // Index 1 is Eve's row, below its month header.
        assertEquals("turns 20 | Eve | " + format(day(5, 0), "dd MMMM yyyy") + " (Birthday) | " + format(born, "dd MMMM yyyy"), rows(events).get(1));
    }

    @Test
    public void editorShowsErrorsAndWritesCustomLabelWithoutYearToExistingContact() {
        contact(app, "Ann Lee", null, 0, null);
        EventsActivity events = openEvents();
        events.findViewById(R.id.fab).performClick();
        AddEventActivity editor = editor(events);

        // OK with nothing filled in sets both errors and leaves the editor open.
        editor.findViewById(R.id.ok_button).performClick();
        assertEquals("Enter a name", ((TextInputLayout) editor.findViewById(R.id.name_til)).getError().toString());
        assertEquals("Enter a date", ((TextInputLayout) editor.findViewById(R.id.date_til)).getError().toString());
        assertFalse(editor.isFinishing());

        // Item 2 is Custom. Choosing it shows the label field, which was GONE for Birthday.
        pickType(editor, 2);
        assertEquals("Custom", text(editor, R.id.type));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.type_label).getVisibility());
        ((TextView) editor.findViewById(R.id.type_label)).setText("Name day");
        ((TextView) editor.findViewById(R.id.name)).setText("Ann Lee");
        Calendar date = day(3, -30);
        pickDate(editor, date);
        // Turning the unknown-year switch on after picking a date drops the year. The field shows
        // "dd MMMM" and the row is stored as "--MM-dd" with type 0 and the label.
        editor.findViewById(R.id.switch_unknown).performClick();
        assertEquals(format(date, "dd MMMM"), text(editor, R.id.date));
        ok(editor, events);

        assertEquals(Arrays.asList("Ann Lee " + format(date, "--MM-dd") + " 0 Name day"), eventRows());
        Cursor contacts = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // Still one contact: the event went to the existing Ann Lee.
        assertEquals(1, contacts.getCount());
        contacts.close();
        // Without a year there is no "turns" text, and the label shows in the brackets.
        assertEquals("Ann Lee | " + format(day(3, 0), "dd MMMM yyyy") + " (Name day) | " + format(date, "dd MMMM"), rows(events).get(1));
    }

    @Test
    public void tappingEventEditsContactAndRow() {
        Calendar born = day(70, -30);
        contact(app, "Ann", format(born, "yyyy-MM-dd"), BIRTHDAY, null);
        EventsActivity events = openEvents();

        row(events, 1).performClick();
        AddEventActivity editor = editor(events);
        assertEquals("Edit event", editor.getTitle().toString());
        assertEquals("Ann", text(editor, R.id.name));
        assertEquals(format(born, "dd MMMM yyyy"), text(editor, R.id.date));
        assertEquals("Birthday", text(editor, R.id.type));

        ((TextView) editor.findViewById(R.id.name)).setText("Anna");
        // Item 1 is Anniversary, stored as type 1.
        pickType(editor, 1);
        Calendar date = day(2, -10);
        pickDate(editor, date);
        ok(editor, events);

        // The old birthday row is gone, and the new name is on the contact the event belongs to.
        assertEquals(Arrays.asList("Anna " + format(date, "yyyy-MM-dd") + " 1 "), eventRows());
        assertEquals("turns 10 | Anna | " + format(day(2, 0), "dd MMMM yyyy") + " (Anniversary) | " + format(date, "dd MMMM yyyy"), rows(events).get(1));
    }

    @Test
    public void tappingContactWithoutEventAddsOne() {
        contact(app, "Cid", null, 0, null);
        EventsActivity events = openEvents();
        // With no events there is no header, so row 0 is the expand row. After it is tapped, row 1
        // is Cid.
        row(events, 0).performClick();

        row(events, 1).performClick();
        AddEventActivity editor = editor(events);
        assertEquals("Edit event", editor.getTitle().toString());
        assertEquals("", text(editor, R.id.date));
        Calendar date = day(4, -25);
        pickDate(editor, date);
        // No result is handed back here. The list still shows the event after a pause and resume
        // alone.
        editor.findViewById(R.id.ok_button).performClick();
        eventsController.pause().resume();
        idle();

        assertEquals(Arrays.asList("Cid " + format(date, "yyyy-MM-dd") + " 3 "), eventRows());
        // Cid now has an event, so no expand row remains below.
        assertEquals(Arrays.asList(header(day(4, 0)), "turns 25 | Cid | " + format(day(4, 0), "dd MMMM yyyy") + " (Birthday) | " + format(date, "dd MMMM yyyy")), rows(events));
    }

    @Test
    public void longPressSelectsTapsToggleAndDeleteRemovesRows() {
        contact(app, "Ann", format(day(1, -30), "yyyy-MM-dd"), BIRTHDAY, null);
        contact(app, "Bob", format(day(2, -40), "yyyy-MM-dd"), BIRTHDAY, null);
        EventsActivity events = openEvents();
        TextView label = events.findViewById(R.id.selected_label);

        // The long press is consumed, enters selection and selects Ann: 1 of the 2 events.
        assertTrue(row(events, 1).performLongClick());
        assertEquals(View.VISIBLE, events.findViewById(R.id.actions_panel).getVisibility());
        assertEquals("1/2 selected", label.getText().toString());
        // In selection mode a tap toggles a row instead of opening the editor.
        row(events, 2).performClick();
        assertEquals("2/2 selected", label.getText().toString());
        row(events, 2).performClick();
        assertEquals("1/2 selected", label.getText().toString());

        events.findViewById(R.id.action_delete).performClick();

        // Only Ann's row is deleted. Bob's row is untouched and keeps the null label contact()
        // gave it.
        assertEquals(Arrays.asList("Bob " + format(day(2, -40), "yyyy-MM-dd") + " 3 null"), eventRows());
        assertEquals(View.GONE, events.findViewById(R.id.actions_panel).getVisibility());
        // Header, Bob and the expand row.
        assertEquals(3, rows(events).size());
    }

    @Test
    public void backLeavesSelectionBeforeClosing() {
        contact(app, "Ann", format(day(1, -30), "yyyy-MM-dd"), BIRTHDAY, null);
        EventsActivity events = openEvents();

        row(events, 1).performLongClick();
        // The first back leaves selection but does not close the screen. The tap that follows
        // opens the editor, which shows selection is off.
        events.onBackPressed();
        assertEquals(View.GONE, events.findViewById(R.id.actions_panel).getVisibility());
        assertFalse(events.isFinishing());
        row(events, 1).performClick();
        assertEquals(AddEventActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());

        // With nothing selected, back closes the screen.
        events.onBackPressed();
        assertTrue(events.isFinishing());
    }
}
