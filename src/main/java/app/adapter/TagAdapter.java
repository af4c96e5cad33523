/*
 * Lists tags as rows with a name, a color circle and edit and remove buttons. Edit hands the tag
 * to the listener at once. Remove first asks for confirmation in a dialog. It then deletes the tag
 * from the database, drops its row and notifies the listener that tags changed.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrodex.anotifier.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.belrodex.reminder.App;

import app.data.RemindDatabase;
import app.editor.ColorCircleDrawable;
import app.model.Tag;
import app.util.AppFileUtil;

import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

    /**
     * Callbacks to the host: onEditTag on each edit tap, onTagsChanged only after a confirmed
     * removal.
     */
    public interface TagActionListener {
        void onEditTag(Tag tag);
        void onTagsChanged();
    }

    class TagViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private ImageView colorView;
        private ImageView removeButton;
        private ImageView editButton;

        public TagViewHolder(final View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.text);
            colorView = itemView.findViewById(R.id.color);
            editButton = itemView.findViewById(R.id.edit);
            removeButton = itemView.findViewById(R.id.remove);
        }
    }

    private Context context;
    private TagActionListener listener;
    private List<Tag> tags;

    public TagAdapter(Context context, List<Tag> tags, TagActionListener listener) {
        this.tags = tags;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        // The row's Tag is captured instead of its position, because positions shift once earlier
        // rows are removed.
        final Tag tag = tags.get(position);

        holder.nameView.setText(tag.name);
        holder.colorView.setImageDrawable(new ColorCircleDrawable(tag.color));
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(context)
                        .content(context.getString(R.string.remove_tag) + " \"" + tag.name + "\"?")
                        .positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The position is looked up again at confirmation; -1 means the tag
                        // already left the list, for example when two open dialogs are both
                        // confirmed, and then nothing is deleted.
                        int index = tags.indexOf(tag);
                        if (index > -1) {
                            RemindDatabase database = new RemindDatabase(App.getContext());
                            database.deleteTagWithOrphans(tag);
                            database.deleteTag(tag);

                            // The row is removed from AppFileUtil.tagList at the index found in
                            // tags, so this relies on both lists keeping the same order.
                            AppFileUtil.tagList.removeAt(index);
                            // The index was taken before removeAt, so it still names the row
                            // being removed.
                            notifyItemRemoved(index);
                            // The listener hears about the change only after the adapter has been
                            // notified.
                            listener.onTagsChanged();
                        }
                    }
                }).negativeText(R.string.cancel).show();
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEditTag(tag);
            }
        });
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TagViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tag, parent, false));
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }
}
