package com.belrodex.reminder.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrodex.reminder.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.RemindDatabase;
import app.model.Reminder;
import app.util.DateTimeUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;

    @Before
    public void setUp() {
        TestState.reset();
        context = RuntimeEnvironment.getApplication();
    }

    static Reminder saveNote(Context context, String text) {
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

    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void launcherShowsSavedNote() {
        saveNote(context, "Buy milk");
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shows(activity.getWindow().getDecorView(), "Buy milk"));
    }
}
