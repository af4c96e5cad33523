/*
 * Test helpers for the screen tests: saveNote writes an active note dated now through
 * RemindDatabase, and shows searches a view tree for a displayed text.
 */
package com.belrodex.reminder.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.RemindDatabase;
import app.model.Reminder;
import app.util.DateTimeUtil;

/** Notes saved as the app saves them, and what a screen shows, for the tests of the screens. */
public final class TestNotes {

    private TestNotes() {
    }

    /**
     * Inserts the note first to get its row id, stores that id as reminderId, then updates so the
     * saved row carries it. relinkTags runs last with the finished note, and the same object
     * returns with both ids set.
     */
    public static Reminder saveNote(Context context, String text) {
        RemindDatabase database = new RemindDatabase(context);
        Reminder reminder = new Reminder();
        reminder.text = text;
        reminder.active = true;
        reminder.date = DateTimeUtil.currentDate();
        reminder.time = DateTimeUtil.currentTime();
        reminder.databaseId = database.insertRemind(reminder);
        reminder.reminderId = (int) reminder.databaseId;
        database.updateRemind(reminder);
        database.relinkTags(reminder);
        return reminder;
    }

    /**
     * Depth-first search over the tree. A matching TextView that is not shown gives false for that
     * branch only, so the loop still goes on to its siblings. A view that is neither a matching
     * TextView nor a group gives false.
     */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
