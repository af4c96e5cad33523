/*
 * Static helpers around the default SharedPreferences, where every setting, numbers, booleans and
 * JSON lists alike, is stored as a string and converted on read. Beyond birthday settings and
 * event lists, it runs the one-time move of reminders from a legacy JSON file into RemindDatabase.
 * importReminders either does that on a background thread behind a progress dialog or just creates
 * the tables. Both paths end in finishImport, which reloads the shared tag list and posts the
 * caller's Runnable to the main activity's UI thread, so that Runnable, not the method's return,
 * signals the data is ready.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belrodex.anotifier.R;

import java.io.File;
import java.io.FileInputStream;

import app.data.RemindDatabase;
import app.model.TagList;
import app.model.EventList;
import app.model.Reminder;
import app.model.ReminderList;

public class ReminderStorage {

    /**
     * Stored by setBirthdayHour as a decimal string; with no saved value the hour is 10.
     */
    public static int getBirthdayHour(Context context) {
        String hour = getStringOrDefault(context, "BirthdayHour", "10");
        return Integer.parseInt(hour);
    }

    /**
     * With no saved value the minute is 0.
     */
    public static int getBirthdayMinute(Context context) {
        String min = getStringOrDefault(context, "BirthdayMin", "0");
        return Integer.parseInt(min);
    }

    /**
     * Returns a new array holding all of array1 followed by the first size bytes of array2, so a
     * partly filled read buffer can be appended. Example: lengths 3 and size 2 give a 5-byte
     * array.
     */
    private static byte[] appendBytes(byte[] array1, byte[] array2, int size) {
        byte[] joinedArray = new byte[array1.length + size];
        System.arraycopy(array1, 0, joinedArray, 0, array1.length);
        System.arraycopy(array2, 0, joinedArray, array1.length, size);
        return joinedArray;
    }

    public static boolean isBirthdaysEnabled(Context context) {
        // setBirthdaysEnabled writes "true" or "false". A missing key reads as "" and so counts as
        // disabled.
        return getString(context, "BirthdaysEnabled").equals("true");
    }

    public static EventList getEventList(Context context) {
        // A missing key passes an empty string to fromJson.
        String data = getString(context, "EventList");
        EventList eventList = new EventList();
        eventList.fromJson(data);
        return eventList;
    }

    public static String getLastBirthDate(Context context) {
        return getString(context, "LastBirthDate");
    }

    /**
     * Reads in 32 KiB chunks, copying the collected bytes into a larger array on each read, and
     * decodes the result with the platform default charset. Any failure, a missing file included,
     * yields an empty string.
     */
    public static String readFile(File file) {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] result = new byte[0];
            byte[] buffer = new byte[1024 * 32];
            int totalRead = 0;
            int read;
            while ((read = fileInputStream.read(buffer)) != -1) {
                result = appendBytes(result, buffer, read);
                totalRead += read;
            }
            fileInputStream.close();
            return new String(result, 0, totalRead);

        } catch (Exception e) {
            return "";
        }
    }

    public static EventList getTodayEventList(Context context) {
        String data = getString(context, "TodayEventList");

        EventList eventList = new EventList();

        eventList.fromJson(data);
        return eventList;
    }

    public static void importReminders(Context context, Runnable runnable) {
        // An existing shared list is emptied in place rather than replaced, so every holder of
        // that object sees it cleared.
        if (AppFileUtil.reminderList == null) {
            AppFileUtil.reminderList = new ReminderList();
        } else {
            AppFileUtil.reminderList.reminders.clear();
        }


        RemindDatabase database = new RemindDatabase(context);


        // The import runs until one has finished (the database file cannot tell: the screen has
        // created it by now). The flag is set before the database is deleted and cleared
        // only after the rows are saved, so an interrupted import starts over. Without a legacy
        // file this falls through to creating tables.
        if (!getString(context, "StartedImport").equals("false")) {
            // need to convert from files
            String dirName = context.getFilesDir().getPath();

            // The legacy store is a single file named reminds in the app's files directory.
            File file = new File(dirName + "/reminds");
            if (file.exists()) {
                putString(context, "StartedImport", "true");
                // Removes any database file left by an earlier, interrupted run before the rows
                // are written again.
                context.deleteDatabase(RemindDatabase.databaseName);
                // The dialog cannot be cancelled, so the user waits out the import. Its progress
                // bar runs to 100.
                final MaterialDialog importDialog = new MaterialDialog.Builder(context)
                        .title(R.string.dialog_optimizing)
                        .cancelable(false)
                        .progress(false, 100, false)
                        .progressIndeterminateStyle(false).build();

                importDialog.show();
                AppFileUtil.tagList = new TagList();
                // Loading fills the first tenth of the bar: 0 to 100 maps onto 0 to 10, for
                // example 50 shows as 5.
                final ProgressListener loadProgress = new ProgressListener() {
                    @Override
                    public void onProgress(int percents) {
                        try {
                            importDialog.setProgress(percents / 10);
                        } catch (Exception ignored) {
                        }
                    }
                };
                // Saving maps 0 to 100 onto 10 to 60, for example 40 shows as 10 + 20 = 30.
                final ProgressListener saveProgress = new ProgressListener() {
                    @Override
                    public void onProgress(int percents) {
                        try {
                            importDialog.setProgress(10 + percents / 2);
                        } catch (Exception ignored) {
                        }
                    }
                };

                // import in thread
                Thread thread = new Thread(
                        new Runnable() {
                            public void run() {
                                // The flag is cleared only after replaceReminds returns.
                                // finishImport then reads tags from the newly filled database
                                // before the dialog is dismissed.
                                ReminderList reminderList = loadLegacyReminders(context, loadProgress);
                                database.replaceReminds(reminderList.reminders, saveProgress);
                                putString(context, "StartedImport", "false");
                                finishImport(database, runnable);
                                importDialog.dismiss();
                            }
                        }
                );
                thread.start();
                // Returns at once while the thread runs; completion is signalled only through
                // runnable.
                return;
            }
        }

        // Reached when the import has already finished or there is no legacy file.
        database.createTables();
        finishImport(database, runnable);
    }

    /**
     * A missing key reads as an empty string.
     */
    public static String getString(Context context, String key) {
        return getStringOrDefault(context, key, "");
    }

    public static String getStringOrDefault(Context context, String key, String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, defaultValue);
    }

    public static void setBirthdayHour(Context context, int value) {
        putString(context, "BirthdayHour", String.valueOf(value));
    }

    public static void setBirthdayMinute(Context context, int value) {
        putString(context, "BirthdayMin", String.valueOf(value));
    }

    public static void setBirthdaysEnabled(Context context, boolean value) {
        putString(context, "BirthdaysEnabled", String.valueOf(value));
    }

    public static void setLastBirthDate(Context context, String data) {
        putString(context, "LastBirthDate", data);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getString already sees the new value.
        editor.apply();
    }

    public static void saveTodayEventList(Context context, EventList todayEventList) {
        String data = todayEventList.toJson();
        putString(context, "TodayEventList", data);
    }

    private static boolean databaseExists(Context context, String name) {
        // True when a file exists at the path the context assigns to the named database.
        File databasePath = context.getDatabasePath(name);
        return databasePath.exists();
    }

    private static void finishImport(RemindDatabase database, Runnable runnable) {
        // Replaces the shared tag list with the database's tags. It then posts runnable to the UI
        // thread of AppFileUtil.mainActivity, which has to be set by this point.
        AppFileUtil.tagList = new TagList();
        AppFileUtil.tagList.setAll(database.getAllTags());
        AppFileUtil.mainActivity.runOnUiThread(runnable);
    }

    /**
     * Returns an empty list when the file is missing. After the file is read, progress is reported
     * as 50, before parsing reports its own progress through the same listener.
     */
    private static ReminderList loadLegacyReminders(Context context, ProgressListener progressListener) {
        ReminderList reminderList = new ReminderList();

        String dirName = context.getFilesDir().getPath();

        File file = new File(dirName + "/reminds");
        if (file.exists()) {
            // need to convert from files
            String json = readFile(file);
            progressListener.onProgress(50);

            reminderList.fromJsonWithListener(json, progressListener);
            for (Reminder reminder : reminderList.reminders) {
                // Stored media names containing a slash are rewritten through
                // AppFileUtil.getFileName; names without one are kept.
                if (reminder.audioName.contains("/")) {
                    reminder.audioName = AppFileUtil.getFileName(reminder.audioName);
                }
                if (reminder.imageName.contains("/")) {
                    reminder.imageName = AppFileUtil.getFileName(reminder.imageName);
                }
            }
        }
        return reminderList;
    }

    /**
     * Callers treat the value as a percentage from 0 to 100 and rescale it onto their share of the
     * dialog's bar.
     */
    public interface ProgressListener {
        void onProgress(int percents);
    }
}
