/*
 * Holds the tag dialog, its owner and context, and when the dialog is shown replaces the neutral
 * button's click listener with one that opens a new-tag editor.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class TagDialogShowListener implements DialogInterface.OnShowListener {
    final RemindTagsDialog owner;
    final MaterialDialog dialog;
    final Context context;

    TagDialogShowListener(RemindTagsDialog owner, MaterialDialog dialog, Context context) {
        this.owner = owner;
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        this.dialog.getActionButton(DialogAction.NEUTRAL).setOnClickListener(new NeutralClickListener(this));
    }
}
