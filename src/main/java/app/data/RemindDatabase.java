/*
 * Stores reminders and tags in a local SQLite database and converts rows to and from Reminder and
 * Tag objects. The schema is built by createTables, which the constructor calls, rather than by
 * onCreate. The same createTables call adds the doc_name column and, while a stored flag is unset,
 * gives untagged reminders a -1 link. Writes pass through remindToValues and tagToValues, and
 * reads pass through readRemind, readTag and readJoinedTag. Tag filtering joins reminds with
 * tag_remind and adds a WHERE fragment from buildTagWhere, so a reminder row and its link rows
 * must be kept in step by insert, relinkTags and the deletes.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.belrodex.reminder.App;

import app.model.Tag;
import app.model.TagList;
import app.model.Reminder;
import app.util.AppFileUtil;
import app.util.CalendarDate;
import app.util.ReminderStorage;
import app.util.ReminderStorage.ProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for the reminds, tag and tag_remind tables. A link row with tag_id -1 marks a reminder as
 * untagged. Every public operation opens the database and closes it again before returning.
 */
public class RemindDatabase extends SQLiteOpenHelper {

    /**
     * The file name handed to SQLiteOpenHelper; it is static and mutable, and it is read only when
     * an instance is constructed.
     */
    public static String databaseName = "remindsDB";

    /**
     * Used for ReminderStorage calls in createTables and hasNoUntagged; the visibility getters use
     * App.getContext() instead.
     */
    private Context context = null;

    public RemindDatabase(Context context) {
        // The version is fixed at 1 and the schema comes from createTables, so onCreate and
        // onUpgrade stay empty.
        super(context, databaseName, null, 1);
        this.context = context;
        // Runs the schema setup on every construction, so each instance does database work before
        // any query can run.
        createTables();
    }

    /**
     * Left empty because createTables issues "create table if not exists" for every table on each
     * construction.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * With the version fixed at 1 in the constructor, no upgrade is triggered; the later doc_name
     * column is added by an ALTER in createTables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Maps every stored column except id, so an insert gets an autoincrement id and an update
     * leaves the id alone. Each blank date becomes 0 rather than null, and readRemind treats 0 as
     * "no date".
     */
    private ContentValues remindToValues(Reminder remind) {
        ContentValues values = new ContentValues();
        values.put("message", remind.text);
        values.put("audio_name", remind.audioName);
        values.put("image_name", remind.imageName);
        // The doc names are joined with a newline, and readRemind splits on the same separator. A
        // name that itself contains a newline reads back as two names.
        values.put("doc_name", AppFileUtil.joinStrings(remind.docNames, "\n"));
        if (!remind.date.trim().isEmpty()) {
            values.put("datetime", new CalendarDate(remind.date, remind.time).getTimeInMillis());
        } else {
            values.put("datetime", 0);
        }
        if (!remind.completeDate.trim().isEmpty()) {
            values.put("completed_datetime", new CalendarDate(remind.completeDate, remind.completeTime).getTimeInMillis());
        } else {
            values.put("completed_datetime", 0);
        }
        // Plan times are written as text: the main time in millis, then each extra entry, each
        // followed by "; ". With main 1700000000000 and extras ["a","b"], the result is
        // "1700000000000; a; b; ". When there is no plan at all, the integer 0 is written instead.
        if (!remind.planDate.trim().isEmpty() || !remind.additionalPlanDateTimes.isEmpty()) {
            long main = 0;
            // A plan date without a plan time keeps main at 0. With extras ["a"], that gives "0;
            // a; ", and it reads back with extras but no plan date.
            if (!remind.planDate.trim().isEmpty() && !remind.planTime.isEmpty()) {
                main = new CalendarDate(remind.planDate, remind.planTime).getTimeInMillis();
            }
            StringBuilder planLine = new StringBuilder(main + "; ");
            for (String times : remind.additionalPlanDateTimes) {
                planLine.append(times).append("; ");
            }
            values.put("plan_datetime", planLine.toString());
        } else {
            values.put("plan_datetime", 0);
        }
        values.put("notification_id", remind.reminderId);
        values.put("active", remind.active ? 1 : 0);
        // The delay type is stored as its integer code. queryActiveOrDelayed and queryReminds
        // compare this column with 0 and 1, and queryDelayed treats any code of 1 or more as
        // delayed.
        values.put("delayed", remind.delayType.code);
        // soundsAndLights is kept in the column named fullscreen.
        values.put("fullscreen", remind.soundsAndLights ? 1 : 0);
        return values;
    }

    private ContentValues tagToValues(Tag tag) {
        ContentValues values = new ContentValues();
        values.put("name", tag.name);
        values.put("order_num", tag.position);
        values.put("checked", tag.enabled ? 1 : 0);
        values.put("color", tag.color);
        return values;
    }

    /**
     * Builds one link row. remind.databaseId must already hold the row id: insertReminds sets it,
     * while insertRemind only returns it.
     */
    private ContentValues tagRemindToValues(Reminder remind, Tag tag) {
        ContentValues values = new ContentValues();
        values.put("tag_id", tag.id);
        values.put("remind_id", remind.databaseId);
        return values;
    }

    /**
     * Columns are looked up by name, so this works both for "SELECT *" and for "SELECT reminds.*"
     * from a join. Fields whose column holds 0 or is empty keep the defaults of a new Reminder.
     */
    private Reminder readRemind(Cursor c) {
        Reminder remind = new Reminder();
        int indexId = c.getColumnIndex("id");
        int indexNote = c.getColumnIndex("message");
        int indexAudioName = c.getColumnIndex("audio_name");
        int indexImageName = c.getColumnIndex("image_name");
        int indexDocName = c.getColumnIndex("doc_name");
        int indexDatetime = c.getColumnIndex("datetime");
        int indexCompleteDatetime = c.getColumnIndex("completed_datetime");
        int indexPlanDatetime = c.getColumnIndex("plan_datetime");
        int indexNotificationId = c.getColumnIndex("notification_id");
        int indexActive = c.getColumnIndex("active");
        int indexDelayed = c.getColumnIndex("delayed");
        int indexFullScreen = c.getColumnIndex("fullscreen");

        remind.text = c.getString(indexNote);
        remind.audioName = c.getString(indexAudioName);
        remind.imageName = c.getString(indexImageName);
        String docName = c.getString(indexDocName);
        // Rows that existed before the ALTER in createTables hold NULL here, and both NULL and ""
        // leave docNames at its default.
        if (docName != null && !docName.isEmpty()) {
            remind.docNames = AppFileUtil.splitToList(docName, "\n");
        }
        remind.reminderId = c.getInt(indexNotificationId);
        remind.active = c.getInt(indexActive) == 1;
        remind.delayType = Reminder.DelayType.fromCode(c.getInt(indexDelayed));
        // A negative code from fromCode is replaced by normal, so stored codes that fromCode does
        // not map still give a usable type.
        if (remind.delayType.code < 0) {
            remind.delayType = Reminder.DelayType.normal;
        }
        remind.soundsAndLights = c.getInt(indexFullScreen) == 1;
        remind.databaseId = c.getInt(indexId);
        if (c.getLong(indexDatetime) != 0) {
            CalendarDate cal = new CalendarDate();
            cal.setTimeInMillis(c.getLong(indexDatetime));
            remind.date = cal.formatDate();
            remind.time = cal.formatTime();
        }
        if (c.getLong(indexCompleteDatetime) != 0) {
            CalendarDate cal = new CalendarDate();
            cal.setTimeInMillis(c.getLong(indexCompleteDatetime));
            remind.completeDate = cal.formatDate();
            remind.completeTime = cal.formatTime();
        }
        // The column holds either "0" (the integer 0 read as a string) or the "; "-joined text
        // from remindToValues.
        String planTimes = c.getString(indexPlanDatetime);
        if (!planTimes.isEmpty()) {
            // "1700000000000; a; b; " splits into ["1700000000000","a","b"], because String.split
            // drops trailing empty strings. The first element is parsed as millis and the rest are
            // kept as trimmed strings.
            String[] times = planTimes.split("; ");
            for (int i = 0; i < times.length; i++) {
                if (!times[i].trim().isEmpty()) {
                    if (i == 0) {
                        // The first element must be a number. Otherwise Long.parseLong throws, and
                        // the calling query's catch ends its loop with only the rows read so far.
                        long planTime = Long.parseLong(times[i]);
                        // A main time of 0, as in "0; a; ", leaves planDate and planTime unset
                        // while the extras are still read.
                        if (planTime > 0) {
                            CalendarDate cal = new CalendarDate();
                            cal.setTimeInMillis(planTime);
                            remind.planDate = cal.formatDate();
                            remind.planTime = cal.formatTime();
                        }
                    } else {
                        remind.additionalPlanDateTimes.add(times[i].trim());
                    }
                }
            }
        }
        return remind;
    }

    /**
     * Reads a row of the tag table on its own, where "id" is the tag's id.
     */
    private Tag readTag(Cursor c) {
        Tag tag = new Tag();
        int indexId = c.getColumnIndex("id");
        int indexName = c.getColumnIndex("name");
        int indexOrderNum = c.getColumnIndex("order_num");
        int indexChecked = c.getColumnIndex("checked");
        int indexColor = c.getColumnIndex("color");

        tag.id = c.getInt(indexId);
        tag.name = c.getString(indexName);
        tag.position = c.getInt(indexOrderNum);
        tag.enabled = c.getInt(indexChecked) == 1;
        tag.color = c.getString(indexColor);
        return tag;
    }

    /**
     * In a tag-to-tag_remind join, both tables have an id column. The tag's id is read from tag_id
     * instead, which equals tag.id under the join condition.
     */
    private Tag readJoinedTag(Cursor c) {
        Tag tag = new Tag();
        int indexId = c.getColumnIndex("tag_id");
        int indexName = c.getColumnIndex("name");
        int indexOrderNum = c.getColumnIndex("order_num");
        int indexChecked = c.getColumnIndex("checked");
        int indexColor = c.getColumnIndex("color");


        tag.id = c.getInt(indexId);
        tag.name = c.getString(indexName);
        tag.position = c.getInt(indexOrderNum);
        tag.enabled = c.getInt(indexChecked) == 1;
        tag.color = c.getString(indexColor);
        return tag;
    }

    /**
     * Runs one update per tag, matched by id, under a single open and close; a tag whose id
     * matches no row changes nothing.
     */
    public void updateTags(ArrayList<Tag> tags) {
        SQLiteDatabase database = openDatabase();
        for (Tag tag : tags) {
            database.update("tag", tagToValues(tag), "id = ?", new String[]{String.valueOf(tag.id)});
        }
        close();
    }

    /**
     * Rewrites every mapped column of the row. The tag links are left as they are, so tag changes
     * also need relinkTags.
     */
    public void updateRemind(Reminder remind) {
        SQLiteDatabase database = openDatabase();
        database.update("reminds", remindToValues(remind), "id = ?", new String[]{String.valueOf(remind.databaseId)});
        close();
    }

    public void updateTag(Tag tag) {
        SQLiteDatabase database = openDatabase();
        database.update("tag", tagToValues(tag), "id = ?", new String[]{String.valueOf(tag.id)});
        close();
    }

    /**
     * Falls back to a read-only handle when a writable one cannot be opened. SQLiteOpenHelper
     * returns its cached handle until close(), so repeated calls before close() share one
     * connection.
     */
    public SQLiteDatabase openDatabase() {
        SQLiteDatabase database;
        try {
            database = this.getWritableDatabase();
        } catch (SQLiteException e) {
            database = this.getReadableDatabase();
        }
        return database;
    }

    /**
     * Every statement is idempotent or caught, so it is safe to run on each construction and again
     * from replaceReminds.
     */
    public void createTables() {
        // plan_datetime is declared numeric but receives text such as "0; a; "; SQLite keeps
        // non-numeric text as text under numeric affinity.
        openDatabase().execSQL(
                "create table if not exists reminds"
                        + " (id integer primary key autoincrement,"
                        + "message text,"
                        + "audio_name text,"
                        + "image_name text,"
                        + "datetime numeric,"
                        + "completed_datetime numeric,"
                        + "plan_datetime numeric,"
                        + "notification_id integer,"
                        + "active integer,"
                        + "delayed integer,"
                        + "fullscreen integer"
                        + ");");
        openDatabase().execSQL(
                "create table if not exists tag"
                        + " (id integer primary key autoincrement,"
                        + "name text,"
                        + "order_num integer,"
                        + "checked integer,"
                        + "color text"
                        + ");");
        // Nothing in the schema ties links to rows, so deleteTag, deleteRemind and relinkTags are
        // what keep tag_remind consistent.
        openDatabase().execSQL(
                "create table if not exists tag_remind"
                        + " (id integer primary key autoincrement,"
                        + "tag_id integer,"
                        + "remind_id integer"
                        + ");");

        // Add the doc_name column to reminds once
        try {
            // Attempted on every construction: a stored flag cannot tell that the database file
            // was recreated since. The SQLiteException when the column already exists is ignored.
            openDatabase().execSQL("ALTER TABLE reminds ADD doc_name text;");
        } catch (SQLiteException ignored) {
        }
        // The helper is closed before the backfill, because hasNoUntagged opens and closes on its
        // own.
        close();

        // The backfill runs while the flag is unset and no -1 link exists. Each reminder without a
        // real tag gets a -1 link, and the flag is then stored so the scan happens only once.
        if (hasNoUntagged()) {
            SQLiteDatabase database = openDatabase();
            Cursor c = null;
            try {
                c = database.rawQuery("SELECT * FROM reminds", null);
                Tag tag = new Tag();
                tag.id = -1;
                if (c.moveToFirst()) {
                    do {
                        Reminder remind = readRemind(c);
                        // getTagsOfRemind joins with tag and skips -1, so reminders whose links
                        // point only at missing tag rows also count as untagged here.
                        if (getTagsOfRemind(remind).size() == 0) {
                            ContentValues values = tagRemindToValues(remind, tag);
                            openDatabase().insert("tag_remind", null, values);
                        }
                    } while (c.moveToNext());
                }
                // The flag is written only after the whole scan finishes; if any exception is
                // thrown first, it stays unset and the backfill is retried on the next
                // construction.
                ReminderStorage.putString(context, "dbTagsNormalized", "true");
            } catch (Exception ignored) {
            } finally {
                if (c != null) {
                    c.close();
                }
                close();
            }
        }
    }

    /**
     * Returns true when the backfill is needed: the stored flag is not "true" (case-insensitive),
     * and the query found no -1 link.
     */
    private boolean hasNoUntagged() {
        boolean isDone = ReminderStorage
                .getString(context, "dbTagsNormalized").toLowerCase().equals("true");
        if (isDone) {
            return false;
        }
        SQLiteDatabase database = openDatabase();
        Cursor c = null;
        int total = 0;
        try {
            // The rows are counted by stepping the cursor. No rows, or a failed query, leaves
            // total at 0, so the method returns true.
            c = database.rawQuery("SELECT * FROM tag_remind WHERE tag_id = ?", new String[]{"-1"});
            if (c.moveToFirst()) {
                do {
                    total++;
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
            close();
        }
        return total == 0;
    }

    /*******
     * inserts
     */
    public void insertTag(Tag tag) {
        SQLiteDatabase database = openDatabase();
        // The new row id is copied back into the tag, so callers can link it right away.
        // SQLiteDatabase.insert returns -1 on failure.
        long id = database.insert("tag", null, tagToValues(tag));
        close();
        tag.id = id;
    }

    /**
     * Returns the new row id (-1 on failure) without storing it in remind.databaseId and without
     * creating any tag links.
     */
    public long insertRemind(Reminder remind) {
        SQLiteDatabase database = openDatabase();
        long id = database.insert("reminds", null, remindToValues(remind));
        close();
        return id;
    }

    /**
     * deletes
     */
    public void deleteTag(Tag tag) {
        // Removes the tag and all its links. Reminders left with no link no longer match the
        // join-based tag queries; deleteTagWithOrphans re-links such reminders.
        SQLiteDatabase database = openDatabase();
        database.delete("tag", "id = ?", new String[]{String.valueOf(tag.id)});
        database.delete("tag_remind", "tag_id = ?", new String[]{String.valueOf(tag.id)});
        close();
    }

    /**
     * For each reminder linked to this tag that has no other real tag, its links are rebuilt from
     * remind.getTags(). If that list is empty, the reminder gets the -1 untagged link.
     */
    public void deleteTagWithOrphans(Tag tag) {
        // Only rebuilds links; the tag row itself is not deleted here.
        SQLiteDatabase database = openDatabase();
        Cursor c = null;
        try {
            String query = "SELECT reminds.* FROM tag_remind INNER JOIN reminds ON reminds.id = tag_remind.remind_id WHERE " +
                    "tag_id = ?";
            c = database.rawQuery(query, new String[]{String.valueOf(tag.id)});
            if (c.moveToFirst()) {
                do {
                    Reminder remind = readRemind(c);
                    ArrayList<Tag> tags = getTagsOfRemind(remind);
                    // For tag 5, a reminder whose real tags are [5] is re-linked, and one with
                    // [5,7] is left alone. An empty list means the reminder's links point only at
                    // missing tags.
                    if (tags.isEmpty() || (tags.size() == 1 && tags.get(0).id == tag.id)) {
                        relinkTags(remind);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
            close();
        }
    }

    public void deleteRemind(Reminder remind) {
        SQLiteDatabase database = openDatabase();
        // Both deletes together keep tag_remind from keeping links to a removed reminder.
        database.delete("reminds", "id = " + String.valueOf(remind.databaseId), null);
        database.delete("tag_remind", "remind_id = ?", new String[]{String.valueOf(remind.databaseId)});
        close();
    }



    /*****
     * replace
     */
    public void replaceReminds(List<Reminder> reminds, ProgressListener listener) {
        // Existing rows are not removed here: every reminder is inserted as a new row. relinkTags
        // must come after insertReminds, because it uses the databaseId set there.
        createTables();
        insertReminds(reminds, listener);

        for (Reminder remind : reminds) {
            relinkTags(remind);
        }
    }

    private void insertReminds(List<Reminder> reminds, ProgressListener listener) {
        SQLiteDatabase database = openDatabase();
        for (int i = 0; i < reminds.size(); i++) {
            ContentValues cv = remindToValues(reminds.get(i));
            // Writes the new row id back into each reminder, which the relinking in replaceReminds
            // depends on.
            reminds.get(i).databaseId = database.insert("reminds", null, cv);
            if (listener != null) {
                // Progress is taken after inserting item i, so 4 reminders report 0, 25, 50 and
                // 75, and 100 is never reported here. An empty list reports nothing and never
                // divides.
                listener.onProgress((int) ((((double) i) / ((double) reminds.size())) * 100));
            }
        }
        close();
    }

    /**
     * Replaces all of the reminder's links. An empty getTags() gives the single -1 link, so the
     * reminder still matches the join when untagged reminders are visible.
     */
    public void relinkTags(Reminder remind) {
        SQLiteDatabase database = openDatabase();
        database.delete("tag_remind", "remind_id = ?", new String[]{String.valueOf(remind.databaseId)});


        ArrayList<Tag> tags = remind.getTags();
        if (tags.size() == 0) {
            Tag tag = new Tag();
            tag.id = -1;
            ContentValues values = tagRemindToValues(remind, tag);
            database.insert("tag_remind", null, values);
        } else {
            for (int i = 0; i < tags.size(); i++) {
                ContentValues values = tagRemindToValues(remind, tags.get(i));
                database.insert("tag_remind", null, values);
            }
        }
        close();
    }

    /**
     * With null tags, reminders are read without the join, including those with no link. Otherwise
     * a reminder needs a matching link row, and DISTINCT removes the duplicates from several
     * matching links.
     */
    public List<Reminder> queryActiveOrDelayed(ArrayList<Tag> tags, boolean visibleUntagged) {
        List<Reminder> result = new ArrayList<>();
        SQLiteDatabase database = openDatabase();
        String sql;
        if (tags == null) {
            sql = "SELECT * FROM reminds WHERE active = ? OR delayed = ?";
        } else {
            String tagWhere = buildTagWhere(tags, visibleUntagged);
            // An empty fragment, meaning no tags and untagged hidden, drops the tag condition, but
            // the join still limits results to reminders that have a link.
            String where = !tagWhere.isEmpty() ? " WHERE (active = ? OR delayed = ?) AND (" + tagWhere + ")" : " WHERE (active = ? OR delayed = ?)";
            sql = "SELECT DISTINCT reminds.* FROM tag_remind INNER JOIN reminds ON reminds.id = tag_remind.remind_id" + where;
        }

        Cursor c = null;
        try {
            // Both parameters bind "1", so this matches active rows or rows with delay code
            // exactly 1.
            c = database.rawQuery(sql, new String[]{"1", "1"});
            if (c.moveToFirst()) {
                do {
                    result.add(readRemind(c));
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
            close();
        }
        return result;
    }

    public List<Reminder> queryActive(ArrayList<Tag> tags, boolean visibleUntagged) {
        List<Reminder> result = new ArrayList<>();
        SQLiteDatabase database = openDatabase();
        String sql;
        if (tags == null) {
            sql = "select * from reminds where active = ?";
        } else {
            String tagWhere = buildTagWhere(tags, visibleUntagged);
            String where = !tagWhere.isEmpty() ? " WHERE (active = ?) AND (" + tagWhere + ")" : " WHERE (active = ?)";
            sql = "SELECT DISTINCT reminds.* FROM tag_remind INNER JOIN reminds ON reminds.id = tag_remind.remind_id" + where;
        }

        Cursor c = null;
        try {
            // Binds "1" to active; with tags, the same join and DISTINCT rules as
            // queryActiveOrDelayed apply.
            c = database.rawQuery(sql, new String[]{"1"});
            if (c.moveToFirst()) {
                do {
                    result.add(readRemind(c));
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
            close();
        }
        return result;
    }

    public List<Reminder> queryDelayed(ArrayList<Tag> tags, boolean visibleUntagged) {
        List<Reminder> result = new ArrayList<>();
        SQLiteDatabase database = openDatabase();
        String sql;
        if (tags == null) {
            sql = "SELECT * FROM reminds WHERE delayed >= ?";
        } else {
            String tagWhere = buildTagWhere(tags, visibleUntagged);
            String where = !tagWhere.isEmpty() ? " WHERE (delayed >= ?) AND (" + tagWhere + ")" : " WHERE (delayed >= ?)";
            sql = "SELECT DISTINCT reminds.* FROM tag_remind INNER JOIN reminds ON reminds.id = tag_remind.remind_id" + where;
        }

        Cursor c = null;
        try {
            // "delayed >= 1" matches every positive delay code, unlike the "= 1" used in
            // queryActiveOrDelayed.
            c = database.rawQuery(sql, new String[]{"1"});
            if (c.moveToFirst()) {
                do {
                    result.add(readRemind(c));
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
            close();
        }
        return result;
    }

    /**
     * Tag ids 3 and 4 with visibleUntagged give " (tag_remind.tag_id = 3) OR (tag_remind.tag_id =
     * 4) OR (tag_remind.tag_id = -1) ". The ids are longs written into the SQL text rather than
     * bound.
     */
    private String buildTagWhere(ArrayList<Tag> tags, boolean visibleUntagged) {
        String selection = "";
        ArrayList<Long> ids = new ArrayList<>();
        if (tags != null) {
            for (Tag t : tags) {
                ids.add(t.id);
            }
        }
        if (visibleUntagged) {
            ids.add(-1L);
        }
        for (int i = 0; i < ids.size(); i++) {
            selection += " (tag_remind.tag_id = " + ids.get(i) + ") ";
            if (i < ids.size() - 1) {
                selection += "OR";
            }
        }
        return selection;
    }

    /**
     * Selects rows that are neither active nor delayed, newest datetime first; rows stored with
     * datetime 0 come last.
     */
    private List<Reminder> queryReminds(int offset, int limit, ArrayList<Tag> tags, boolean visibleUntagged) {
        List<Reminder> result = new ArrayList<>();
        SQLiteDatabase database = openDatabase();
        String sql;
        if (tags == null) {
            sql = "SELECT * FROM reminds WHERE active = ? AND delayed = ? ORDER BY datetime DESC LIMIT ";
        } else {
            String tagWhere = buildTagWhere(tags, visibleUntagged);
            String where = !tagWhere.isEmpty() ? " WHERE (active = ? AND delayed = ?) AND (" + tagWhere + ")" : " WHERE (active = ? AND delayed = ?)";
            sql = "SELECT DISTINCT reminds.* FROM tag_remind INNER JOIN reminds ON reminds.id = tag_remind.remind_id" + where + " ORDER BY datetime DESC LIMIT ";
        }

        // SQLite reads "LIMIT a, b" as "skip a, take b", so offset 15 with limit 15 gives rows 16
        // to 30.
        sql += String.valueOf(offset) + ", " + String.valueOf(limit);
        Cursor c = null;
        try {
            c = database.rawQuery(sql, new String[]{"0", "0"});
            if (c.moveToFirst()) {
                do {
                    result.add(readRemind(c));
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
            close();
        }
        return result;
    }

    /**
     * UNION removes reminders that match both in their message and in a tag name. The sequence
     * argument is returned unchanged in the pair.
     */
    public Pair<List<Reminder>, Integer> searchReminds(String search, int sequence) {
        // Both LIKE patterns wrap the search in %, so a % or _ typed in the search also acts as a
        // wildcard. Each match then gets its real tags through a second query on the same handle,
        // with -1 links excluded.
        List<Reminder> result = new ArrayList<>();
        SQLiteDatabase database = openDatabase();
        Cursor c = null;
        try {
            String query =
                    "SELECT reminds.* FROM reminds WHERE message LIKE ? " +
                            "UNION SELECT reminds.* FROM tag INNER JOIN tag_remind ON tag.id = tag_remind.tag_id INNER JOIN reminds ON reminds.id = tag_remind.remind_id WHERE tag.name LIKE ?";
            c = database.rawQuery(query, new String[]{"%" + search + "%", "%" + search + "%"});
            if (c.moveToFirst()) {
                do {
                    Reminder remind = readRemind(c);
                    result.add(remind);
                    Cursor tagc = null;
                    try {
                        ArrayList<Tag> tags = new ArrayList<>();
                        query =
                                "SELECT * FROM tag INNER JOIN tag_remind ON tag.id = tag_remind.tag_id WHERE " +
                                        "tag_remind.remind_id = ? AND tag_remind.tag_id > -1";
                        tagc = database.rawQuery(query, new String[]{String.valueOf(remind.databaseId)});
                        if (tagc.moveToFirst()) {
                            do {
                                Tag tag = readJoinedTag(tagc);
                                tags.add(tag);
                            } while (tagc.moveToNext());
                        }
                        remind.setTags(tags);
                    } catch (Exception ignored) {
                    } finally {
                        if (tagc != null) {
                            tagc.close();
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
            close();
        }
        return new Pair<>(result, sequence);
    }

    public List<Reminder> getVisibleReminds() {
        // Untagged reminders are shown unless the stored setting is something other than "1"; a
        // missing setting counts as "1".
        boolean visibleUntagged = ReminderStorage.getStringOrDefault(App.getContext(), "showUntagged", "1").equals("1");
        TagList list = new TagList();
        list.setAll(getAllTags());
        ArrayList<Tag> enabled = list.getEnabled();
        // Returns early because an empty buildTagWhere fragment would drop the tag condition and
        // list every linked active reminder.
        if (!visibleUntagged && enabled.isEmpty()) {
            return new ArrayList<>();
        }
        return queryActive(list.getEnabled(), visibleUntagged);
    }

    public List<Reminder> getVisibleSystemReminds() {
        // Identical to getVisibleReminds once the showSystemNotifications setting, which defaults
        // to "1", allows it.
        boolean visibleSystemNotifications = ReminderStorage.getStringOrDefault(App.getContext(), "showSystemNotifications", "1").equals("1");
        if (!visibleSystemNotifications) {
            return new ArrayList<>();
        }
        boolean visibleUntagged = ReminderStorage.getStringOrDefault(App.getContext(), "showUntagged", "1").equals("1");
        TagList list = new TagList();
        list.setAll(getAllTags());
        ArrayList<Tag> enabled = list.getEnabled();
        if (!visibleUntagged && enabled.isEmpty()) {
            return new ArrayList<>();
        }
        return queryActive(list.getEnabled(), visibleUntagged);
    }

    /**
     * Returns the tags sorted by order_num, or an empty list if the query fails.
     */
    public ArrayList<Tag> getAllTags() {
        ArrayList<Tag> tags = new ArrayList<>();
        SQLiteDatabase database = openDatabase();
        Cursor c = null;
        try {
            String query = "select * from tag ORDER BY order_num ASC";
            c = database.rawQuery(query, null);
            if (c.moveToFirst()) {
                do {
                    tags.add(readTag(c));
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
            close();
        }
        return tags;
    }

    public List<Reminder> getAllReminds() {
        // Null tags skip the join, so reminders without any link are included too.
        return getAllRemindsFiltered(null, true);
    }

    /**
     * The first 15 inactive reminders come first, followed by every active or delayed one. The two
     * queries cannot return the same row, but a row with active 0 and a delay code of 2 or more
     * matches neither.
     */
    public List<Reminder> getAllRemindsFiltered(ArrayList<Tag> tags, boolean visibleUntagged) {
        List<Reminder> reminds = new ArrayList<>();
        List<Reminder> page = queryReminds(0, 15, tags, visibleUntagged);
        reminds.addAll(page);
        List<Reminder> actives = queryActiveOrDelayed(tags, visibleUntagged);
        reminds.addAll(actives);
        return reminds;
    }

    public List<Reminder> getDelayedReminds() {
        return queryDelayed(null, true);
    }

    /**
     * The same as getAllRemindsFiltered, except the page of inactive reminders holds limit rows
     * instead of 15.
     */
    public List<Reminder> getAllRemindsLimited(int limit, ArrayList<Tag> tags, boolean visibleUntagged) {
        List<Reminder> reminds = new ArrayList<>();
        List<Reminder> page = queryReminds(0, limit, tags, visibleUntagged);
        reminds.addAll(page);
        List<Reminder> actives = queryActiveOrDelayed(tags, visibleUntagged);
        reminds.addAll(actives);
        return reminds;
    }

    public List<Reminder> getRemindsWithAttachments() {
        List<Reminder> result = new ArrayList<>();
        SQLiteDatabase database = openDatabase();
        Cursor c = null;
        try {
            // A reminder qualifies if any one of its doc, audio or image names is neither NULL nor
            // empty.
            String sql = "select * from reminds where (doc_name IS NOT NULL AND doc_name != \"\") OR (audio_name IS NOT NULL AND audio_name != \"\") OR (image_name IS NOT NULL AND image_name != \"\")";
            c = database.rawQuery(sql, new String[]{});
            if (c.moveToFirst()) {
                do {
                    result.add(readRemind(c));
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
            close();
        }
        return result;
    }

    /**
     * The offset argument is the row offset of a page of 15.
     */
    public List<Reminder> getRemindsPage(int offset, ArrayList<Tag> tags, boolean visibleUntagged) {
        // The second page passes 15, and the third passes 30.
        return queryReminds(offset, 15, tags, visibleUntagged);
    }

    /**
     * Lists only tags that still exist in the tag table, because of the inner join, and skips the
     * -1 link. The result is empty when there are none or the query fails.
     */
    public ArrayList<Tag> getTagsOfRemind(Reminder remind) {
        ArrayList<Tag> tags = new ArrayList<>();
        SQLiteDatabase database = openDatabase();
        Cursor c = null;
        try {
            String query =
                    "SELECT * FROM tag INNER JOIN tag_remind ON tag.id = tag_remind.tag_id WHERE " +
                            "tag_remind.remind_id = ? AND tag_remind.tag_id > -1";
            c = database.rawQuery(query, new String[]{String.valueOf(remind.databaseId)});
            if (c.moveToFirst()) {
                do {
                    Tag tag = readJoinedTag(c);
                    tags.add(tag);
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
            close();
        }
        return tags;
    }
}
