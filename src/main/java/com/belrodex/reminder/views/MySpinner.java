package com.belrodex.reminder.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import app.dialog.DelayedReminderDialog;

import java.util.ArrayList;

/**
 * Spinner of a schedule row. It keeps the option list backing its adapter (changed in place by the
 * dialog), the option selected before the latest change, and whether the user touched it.
 */
public class MySpinner extends AppCompatSpinner {

    /** Set by the row's touch listener, so a selection made by the user can be told apart. */
    public boolean touched = false;

    private ArrayList<DelayedReminderDialog.PlanOption> items;
    private DelayedReminderDialog.PlanOption prevSelectedItem;

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArrayList<DelayedReminderDialog.PlanOption> getItems() {
        return items;
    }

    public void setItems(ArrayList<DelayedReminderDialog.PlanOption> items) {
        this.items = items;
    }

    public DelayedReminderDialog.PlanOption getPrevSelectedItem() {
        return prevSelectedItem;
    }

    public void setPrevSelectedItem(DelayedReminderDialog.PlanOption item) {
        this.prevSelectedItem = item;
    }
}
