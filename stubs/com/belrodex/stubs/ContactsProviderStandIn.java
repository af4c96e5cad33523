// Stand-in for the device's contacts provider (ContactsContract), which Robolectric lacks; the start and the tests register it
package com.belrodex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Keeps contacts in an in-memory SQLite database and answers the calls the app makes:
 * <ul>
 * <li>query {@code contacts} (_id, display_name), {@code contacts/#/photo} (data15),
 * {@code raw_contacts} (_id, contact_id, account_type, account_name, deleted, display_name) and
 * {@code data} (_id, raw_contact_id, mimetype, data1, data2, data3, data15, contact_id, display_name);</li>
 * <li>insert into {@code raw_contacts} and {@code data};</li>
 * <li>update and delete on {@code data} and {@code data/#}.</li>
 * </ul>
 * Each raw contact is its own contact (contact_id = raw contact _id); a contact's display name is
 * the data1 of its first structured-name row. Register it with
 * {@code Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY)}.
 */
public class ContactsProviderStandIn extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT_PHOTO = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int DATA = 4;
    private static final int DATA_ID = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, (SELECT d.data1 FROM data d"
                + " WHERE d.raw_contact_id = r._id AND d.mimetype = '"
                + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY d._id LIMIT 1)"
                + " AS display_name FROM raw_contacts r");
        db.execSQL("CREATE VIEW view_contacts AS SELECT contact_id AS _id, display_name FROM view_raw_contacts"
                + " WHERE deleted = 0");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.display_name AS display_name"
                + " FROM data d JOIN view_raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_PHOTO:
                // The library's photo subdirectory gives only the contact's primary photo, while
                // here every photo row of all the contact's raw contacts comes back in _id order,
                // and the caller's selection, arguments and sort order play no part.
                return db.query("view_data", projection, "contact_id = ? AND mimetype = ?",
                        new String[]{uri.getPathSegments().get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
                        null, null, "_id");
            case RAW_CONTACTS:
                return db.query("view_raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
            case DATA_ID:
                return db.query("view_data", projection, dataSelection(uri, selection), dataArgs(uri, selectionArgs),
                        null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Unlike the real provider, none of insert, update or delete here calls notifyChange, so
     * content observers registered on contacts URIs are never told of a change.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                long id = db.insertOrThrow("raw_contacts", null, values != null ? values : new ContentValues());
                ContentValues contact = new ContentValues();
                contact.put("contact_id", id);
                db.update("raw_contacts", contact, "_id = ?", new String[]{String.valueOf(id)});
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            }
            case DATA: {
                long id = db.insertOrThrow("data", null, values);
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            }
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != DATA && match != DATA_ID) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return db.update("data", values, "_id IN (SELECT _id FROM view_data WHERE " + dataSelection(uri, selection) + ")",
                dataArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != DATA && match != DATA_ID) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return db.delete("data", "_id IN (SELECT _id FROM view_data WHERE " + dataSelection(uri, selection) + ")",
                dataArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // The real provider answers with a MIME type for the URIs it serves, such as the contact
        // directory type or a data row's own mimetype; this stub gives null for every URI.
        return null;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    /**
     * The selection over view_data: data/# puts its row id (the first argument) before the
     * caller's selection.
     */
    private static String dataSelection(Uri uri, String selection) {
        String where = selection == null || selection.isEmpty() ? "1" : "(" + selection + ")";
        return MATCHER.match(uri) == DATA_ID ? "_id = ? AND " + where : where;
    }

    private static String[] dataArgs(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != DATA_ID) {
            return selectionArgs;
        }
        int count = selectionArgs != null ? selectionArgs.length : 0;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }
}
