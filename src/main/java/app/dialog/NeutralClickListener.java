/*
 * Opens a new TagEditorDialog with no tag when tapped, reporting results to the owning
 * RemindTagsDialog's tagListener.
 */
package app.dialog;

import android.view.View;

class NeutralClickListener implements View.OnClickListener {
    final TagDialogShowListener onShowListener;
    NeutralClickListener(TagDialogShowListener onShowListener) {
        this.onShowListener = onShowListener;
    }
    @Override
    public void onClick(View v) {
        new TagEditorDialog(onShowListener.context, null, onShowListener.owner.tagListener);
    }
}
