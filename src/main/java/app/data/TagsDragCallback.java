/*
 * Lets the user reorder tags in the tags screen by long-press dragging rows up or down, with
 * swiping turned off. ItemTouchHelper drives the callbacks: onSelectedChanged shrinks the dragged
 * row and restores it when released, and onMove moves the Tag inside the TagList, tells the
 * adapter, and marks the activity as changed so it can act on the new order.
 */
package app.data;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.belrodex.reminder.activities.TagsActivity;

import app.adapter.TagAdapter;
import app.model.Tag;
import app.model.TagList;

public class TagsDragCallback extends ItemTouchHelper.Callback {
    /**
     * Static because the idle callback gets no usable view holder, so the row picked up in the
     * drag state is remembered here; it is shared by every instance.
     */
    private static View selectedView;
    /**
     * The changed flag on this activity is set after every move.
     */
    private TagsActivity activity;
    private TagAdapter adapter;
    private TagList tagList;

    public TagsDragCallback(TagsActivity activity, TagAdapter adapter, TagList tagList) {
        this.activity = activity;
        this.adapter = adapter;
        this.tagList = tagList;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // drag up and down, no swipe directions
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    /**
     * Entering drag scales the row to 95% over 300 ms; returning to idle scales the remembered row
     * back to full size.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            selectedView = viewHolder.itemView;
            if (selectedView == null) return;
            selectedView.animate().scaleY(0.95f).scaleX(0.95f).setDuration(300).start();
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            if (selectedView == null) return;
            selectedView.animate().scaleY(1.0f).scaleX(1.0f).setDuration(300).start();
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        // Adapter positions before the move; dragging the third row up one step gives from 2 and
        // to 1.
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        // The list is changed before the adapter is notified, so both hold the same order.
        Tag tag = tagList.getAll().get(fromPosition);
        tagList.removeAt(fromPosition);
        tagList.insertAt(toPosition, tag);
        adapter.notifyItemMoved(fromPosition, toPosition);

        activity.changed = true;
        // Returns false, so ItemTouchHelper does not call onMoved; the list and adapter have
        // already been updated above.
        return false;
    }

    /**
     * Never called, since swipe directions are 0 and swiping is disabled.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
