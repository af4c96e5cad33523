package app.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Every write to the Contacts provider: event rows (insert, update, delete), finding or creating a
 * contact by name, and renaming a contact.
 */
public class ContactsWriter {

    public static int deleteEvent(ContentResolver cr, long eventId) {
        return cr.delete(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, eventId), null, null);
    }

    /**
     * The raw contact whose display name is exactly name, or -1 if there is none.
     */
    public static long findContactId(ContentResolver cr, String name) {
        long id = -1;
        try {
            Cursor cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + "=? AND " + ContactsContract.RawContacts.DELETED + "=0",
                    new String[]{name}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
                cursor.close();
            }
        } catch (SecurityException e) {
            // No contacts permission.
        }
        return id;
    }

    /**
     * Creates a local contact (no account) with that name. Returns its raw contact id, or -1.
     */
    public static long insertContact(ContentResolver cr, String name) {
        try {
            ContentValues values = new ContentValues();
            values.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
            values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
            Uri rawContact = cr.insert(ContactsContract.RawContacts.CONTENT_URI, values);
            if (rawContact == null) {
                return -1;
            }
            long rawContactId = ContentUris.parseId(rawContact);
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
            cr.insert(ContactsContract.Data.CONTENT_URI, values);
            return rawContactId;
        } catch (SecurityException e) {
            // No contacts permission.
            return -1;
        }
    }

    /**
     * Adds an event row. byContactId tells what id is: true, a contact (Contacts._ID), whose first
     * raw contact takes the event; false, a raw contact (as findContactId and insertContact give).
     * Returns the new row's id, or -1.
     */
    public static long insertEvent(ContentResolver cr, long id, String startDate, String type, String label, boolean byContactId) {
        long rawContactId = id;
        if (byContactId) {
            rawContactId = -1;
            Cursor cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + "=? AND " + ContactsContract.RawContacts.DELETED + "=0",
                    new String[]{String.valueOf(id)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    rawContactId = cursor.getLong(0);
                }
                cursor.close();
            }
            if (rawContactId == -1) {
                return -1;
            }
        }
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        putEvent(values, startDate, type, label);
        Uri row = cr.insert(ContactsContract.Data.CONTENT_URI, values);
        return row != null ? ContentUris.parseId(row) : -1;
    }

    /**
     * Sets the display name on the contact's structured-name rows.
     */
    public static int updateContactName(ContentResolver cr, long contactId, String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        return cr.update(ContactsContract.Data.CONTENT_URI, values,
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
    }

    public static int updateEvent(ContentResolver cr, long eventId, String startDate, String type, String label) {
        ContentValues values = new ContentValues();
        putEvent(values, startDate, type, label);
        return cr.update(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, eventId), values, null, null);
    }

    private static void putEvent(ContentValues values, String startDate, String type, String label) {
        values.put(ContactsContract.CommonDataKinds.Event.START_DATE, startDate);
        values.put(ContactsContract.CommonDataKinds.Event.TYPE, type);
        values.put(ContactsContract.CommonDataKinds.Event.LABEL, label);
    }
}
