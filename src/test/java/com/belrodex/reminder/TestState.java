/*
 * Reset walks FIELDS by reflection: collections and maps are emptied in place, other object fields
 * are set to null, and primitive fields are left alone. It then sets the listed boolean flags and
 * the editor's audio and image paths to fixed values. Class.forName runs each listed class's
 * static initializer if it has not run yet. A class or field that no longer exists raises
 * IllegalStateException, so every test's setUp fails.
 */
package com.belrodex.reminder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric keeps one class loader for the tests of a run, so the app's static state (the loaded notes,
 * the tag list, the singletons that hold a context) would pass from one test to the next. Each test starts
 * from a cold process instead: this clears that state, as a new process would have it.
 */
public final class TestState {

    /**
     * Each row holds a fully qualified class name followed by names of its static fields.
     */
    private static final String[][] FIELDS = {
            {"app.util.AppFileUtil", "mainActivity", "tagList", "reminderList", "entries", "selectedEntry", "searchResults"},
            {"com.belrodex.reminder.activities.MainActivity", "recyclerView", "adapter", "mediaPlayer"},
            {"com.belrodex.reminder.activities.WallpaperActivity", "recyclerView", "reminderAdapter"},
            {"app.data.NotificationHelper", "notificationManager"},
            {"app.data.AlarmScheduler", "instance"},
            {"app.data.ContactsRepository", "instance"},
            {"com.belrodex.reminder.sync.SyncManager", "inst"},
            {"app.editor.ReminderEditor", "attachmentPaths", "tempAudioPaths", "tempImagePaths", "tempDocPaths", "pendingUris", "cameraTempFile", "editingReminder", "tempReminder"},
            {"app.data.TagsDragCallback", "selectedView"},
            {"me.leolin.shortcutbadger.ShortcutBadger", "sShortcutBadger", "sComponentName", "sIsBadgeCounterSupported"},
            {"androidx.core.content.FileProvider", "sCache"},
    };

    private TestState() {
    }

    public static void reset() {
        try {
            for (String[] row : FIELDS) {
                // Loads and initializes the class, so a class not yet used in this run is set up
                // before its fields are cleared.
                Class<?> type = Class.forName(row[0]);
                for (int i = 1; i < row.length; i++) {
                    Field field = type.getDeclaredField(row[i]);
                    field.setAccessible(true);
                    Object value = field.get(null);
                    // Emptied rather than nulled, so the field keeps its instance and code holding
                    // it sees it empty.
                    if (value instanceof Collection)
                        ((Collection<?>) value).clear();
                    else if (value instanceof Map)
                        ((Map<?, ?>) value).clear();
                    else if (!field.getType().isPrimitive())
                        field.set(null, null);
                }
            }
            set("app.util.AppFileUtil", "addingNewEvent", false);
            set("com.belrodex.reminder.activities.MainActivity", "pendingShare", false);
            set("com.belrodex.reminder.activities.MainActivity", "searchActive", false);
            set("app.adapter.ReminderListAdapter", "interactive", true);
            set("app.dialog.DelayedReminderDialog", "busy", false);
            // The path strings are set to an empty string rather than null.
            setText("app.editor.ReminderEditor", "audioPath", "");
            setText("app.editor.ReminderEditor", "imagePath", "");
        } catch (ReflectiveOperationException e) {
            // Wrapped so a missing class or field fails the test at setUp rather than partway
            // through.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a static field of any object type to value.
     */
    private static void setText(String className, String name, String value) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * setBoolean requires a boolean field; any other type fails with an exception.
     */
    private static void set(String className, String name, boolean value) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(null, value);
    }
}
