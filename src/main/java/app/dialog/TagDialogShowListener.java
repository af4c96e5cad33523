package app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import l0.b_2;
import l0.f_2;

/**
 * Takes over the neutral ("add tag") button of the tags dialog once it is on screen.
 */
class TagDialogShowListener implements DialogInterface.OnShowListener {
    final RemindTagsDialog owner;
    final f_2 dialog;
    final Context context;

    TagDialogShowListener(RemindTagsDialog owner, f_2 dialog, Context context) {
        this.owner = owner;
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Setting the button's own click listener replaces the default one, so a click opens the
        // tag editor.
        this.dialog.e(b_2.NEUTRAL).setOnClickListener(new NeutralClickListener(this));
    }
}
