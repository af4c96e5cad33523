/*
 * Loads contact event rows and contact names from the Contacts provider into three lists held by
 * one shared instance. The getters hand out copies of those lists. loadContacts must run first: it
 * replaces all three lists and stores the application context. Until then the getters return empty
 * lists and getContactPhoto returns null. The first query collects dated event rows and records
 * which contact ids own them. The second walks every contact by name and adds an undated entry for
 * each contact outside that set. getInitialsDrawable uses none of the loaded state.
 */
package app.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.model.Contact;
import app.model.Event;
import app.util.CalendarDate;

/**
 * Reads the contacts and their event rows (birthdays, anniversaries...) from the Contacts provider.
 * loadContacts reloads everything; the getters then hand out what was loaded.
 */
public class ContactsRepository {
    /**
     * Created lazily by getInstance and shared by every caller in the process, so each
     * loadContacts call replaces what all callers see.
     */
    private static ContactsRepository instance;

    /**
     * Application context stored by loadContacts; getContactPhoto returns null while it is still
     * null.
     */
    private Context context;
    private List<Event> events = new ArrayList<>();
    private List<Event> contactsWithoutEvents = new ArrayList<>();
    private ArrayList<String> contactNames = new ArrayList<>();

    public static synchronized ContactsRepository getInstance() {
        if (instance == null) {
            instance = new ContactsRepository();
        }
        return instance;
    }

    /**
     * Reloads the contacts and their events. Without the contacts permission the lists stay empty.
     */
    public void loadContacts(Context context) {
        this.context = context.getApplicationContext();
        // New lists are assigned instead of clearing the old ones, so a reload keeps nothing from
        // an earlier load. If a SecurityException stops it midway, the lists keep only what was
        // read before the exception.
        events = new ArrayList<>();
        contactsWithoutEvents = new ArrayList<>();
        contactNames = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        // Ids of contacts that own at least one dated event row; the second query checks it to
        // decide which contacts get an undated entry.
        Set<Long> withEvents = new HashSet<>();
        try {
            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.CommonDataKinds.Event.TYPE,
                            ContactsContract.CommonDataKinds.Event.LABEL},
                    ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String startDate = cursor.getString(3);
                    // A row whose START_DATE is null or unparsable is skipped and never added to
                    // withEvents. Its contact can still appear among the contacts without events
                    // if it has no other dated row.
                    Calendar date = parseStartDate(startDate);
                    if (date == null) {
                        continue;
                    }
                    String name = cursor.getString(2);
                    String label = cursor.getString(5);
                    Event event = new Event(new Contact(name != null ? name : "", cursor.getLong(1), null),
                            Event.EventType.fromIndex(cursor.getInt(4)), label != null ? label : "");
                    event.eventId = cursor.getLong(0);
                    event.hasDate = true;
                    event.date = CalendarDate.fromCalendar(date);
                    // For "--03-15" the flag is true and the stored date carries whatever year
                    // SimpleDateFormat fills in for a pattern without one.
                    event.unknownYear = startDate.startsWith("--");
                    events.add(event);
                    withEvents.add(event.person.id);
                }
                cursor.close();
            }

            // Sorted by display name, so contactNames and the undated entries follow that order.
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                    null, null, ContactsContract.Contacts.DISPLAY_NAME);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    // Contacts without a display name are left out of both contactNames and the
                    // undated entries.
                    if (name == null) {
                        continue;
                    }
                    contactNames.add(name);
                    long id = cursor.getLong(0);
                    if (!withEvents.contains(id)) {
                        Event event = new Event();
                        event.person = new Contact(name, id, null);
                        event.label = "";
                        contactsWithoutEvents.add(event);
                    }
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            // No contacts permission: nothing to show.
        }
    }

    /**
     * Reads an event's START_DATE: "yyyy-MM-dd", or "--MM-dd" when the year is unknown.
     */
    private static Calendar parseStartDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Locale.US keeps parsing independent of the device locale. SimpleDateFormat is
            // lenient by default, so an out-of-range value such as "2020-13-01" rolls over into
            // the next year instead of failing.
            SimpleDateFormat format = new SimpleDateFormat(value.startsWith("--") ? "--MM-dd" : "yyyy-MM-dd", Locale.US);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(value));
            return calendar;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The loaded event rows, plus, when withoutEvents is true, one undated entry for each contact
     * that has no event. The list is a new one each time.
     */
    public List<Event> getEvents(boolean withoutEvents) {
        // Dated events come first and undated contacts follow; callers may change the returned
        // list without affecting the stored ones.
        List<Event> list = new ArrayList<>(events);
        if (withoutEvents) {
            list.addAll(contactsWithoutEvents);
        }
        return list;
    }

    public List<String> getContactNames() {
        return new ArrayList<>(contactNames);
    }

    /**
     * The contact's photo, or null when it has none.
     */
    public Drawable getContactPhoto(long contactId) {
        if (context == null) {
            return null;
        }
        try {
            // contactId is a Contacts._ID, the same id loadContacts stores in each Contact.
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
            if (in == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The initials of the name (first letters of its first two words), drawn in white on a clear
     * background, to sit over a coloured circle.
     */
    public Drawable getInitialsDrawable(String name) {
        StringBuilder initials = new StringBuilder();
        // "  ann marie smith " gives "AM". A blank name trims to "", which splits into one empty
        // word that the isEmpty check skips, so the text is empty.
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return new InitialsDrawable(initials.toString());
    }

    private static class InitialsDrawable extends Drawable {
        private final String text;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        InitialsDrawable(String text) {
            this.text = text;
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Text height follows the bounds: 100 px tall bounds give 45 px text.
            paint.setTextSize(bounds.height() * 0.45f);
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the glyphs' vertical middle sits on the bounds centre.
            float y = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(text, bounds.exactCenterX(), y, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Only the glyphs are painted and the rest stays clear, so the drawable reports itself
            // as translucent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
