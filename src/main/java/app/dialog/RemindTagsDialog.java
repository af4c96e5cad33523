/*
 * Shows the tags stored in RemindDatabase as a checkable list and writes the chosen ones back onto
 * a reminder. The constructor loads all tags and marks those the reminder already has. On the
 * positive button it replaces the reminder's tags with every tag still marked and passes the
 * reminder to TagsSaveListener. The neutral button, wired by TagDialogShowListener once the dialog
 * is shown, opens a tag editor whose results come back through tagListener.
 */
package app.dialog;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.activities.MainActivity;

import app.adapter.TagCheckAdapter;
import app.data.RemindDatabase;
import app.model.Tag;
import app.model.Reminder;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

public class RemindTagsDialog {
    RemindDatabase tagStore;
    private Reminder reminder;
    private ArrayList<Tag> tags;
    private RecyclerView tagList;
    private TagCheckAdapter adapter;
    private MainActivity.TagsChangedListener listener;
    public boolean changed;

    public interface TagsSaveListener {
        void onTagsSaved(Reminder remind);
    }

    public RemindTagsDialog(Context context, Reminder remind, final TagsSaveListener callback, final MainActivity.TagsChangedListener listener1) {
        reminder = remind;
        listener = listener1;
        // A null reminder is replaced by a new Reminder, so the save callback never receives null.
        if (remind == null) reminder = new Reminder();
        tagStore = new RemindDatabase(context);
        tags = tagStore.getAllTags();
        ArrayList<Tag> checkedTags = reminder.getTags();
        //对比数据库全部tags，将当前列表选择过的tag选中
        for (Tag tag : tags) {
            // Clearing first means only tags matched below end up checked, whatever enabled held
            // on load.
            tag.enabled = false;
            for (Tag checkedTag : checkedTags) {
                // Matched by id, not by reference, because the reminder's tags and the stored
                // tags are separate objects.
                if (checkedTag.id == tag.id) tag.enabled = true;
            }
        }
        MaterialDialog dialog = new MaterialDialog.Builder(context).title(R.string.tags).customView(R.layout.dialog_remind_tags, true).positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Selection is read from the enabled flags at click time, so it covers tags added
                // while the dialog was open.
                ArrayList<Tag> selected = new ArrayList<Tag>();
                for (Tag tag : tags) {
                    if (tag.enabled) selected.add(tag);
                }
                reminder.setTags(selected);
                callback.onTagsSaved(reminder);
            }
        }).neutralText(R.string.add_tag).build();
        tagList = (RecyclerView) dialog.getCustomView().findViewById(R.id.table);
        tagList.setLayoutManager(new LinearLayoutManager(context)); // 布局管理器
        adapter = new TagCheckAdapter(context, tags);
        tagList.setAdapter(adapter);
        // neutralText only labels the neutral button; its click behaviour is attached in onShow.
        dialog.setOnShowListener(new TagDialogShowListener(this, dialog, context));
        dialog.show();
    }

    /**
     * Field initializers run before the constructor body, so this listener exists before the
     * neutral button can be pressed.
     */
    TagEditorDialog.TagListener tagListener = new TagEditorDialog.TagListener() {
        @Override
        public void onTagUpdated(Tag tag) {
            changed = true;
        }

        @Override
        public void onTagCreated(Tag tag) {
            listener.onTagsChanged();
            // A copy is appended unchecked and the adapter refreshed; changed lets callers see
            // that stored tags were altered.
            Tag newTag = tag.copy();
            tags.add(newTag);
            newTag.enabled = false;
            adapter.notifyDataSetChanged();
            changed = true;
        }
    };
}
