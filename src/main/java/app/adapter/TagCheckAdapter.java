/*
 * Shows each Tag as a coloured label next to a checkbox. Clicking either the box or the label
 * toggles the tag's enabled flag.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrodex.anotifier.R;

import app.model.Tag;
import app.util.AppFileUtil;

import java.util.ArrayList;

/**
 * Checklist of Tag items. Checking a box writes tag.enabled straight into the list passed in, so
 * callers read the result from that same list.
 */
public class TagCheckAdapter extends RecyclerView.Adapter<TagCheckAdapter.TagViewHolder> {

    private ArrayList<Tag> tags;

    /**
     * The list is kept by reference, not copied; the constructor does not read the context.
     */
    public TagCheckAdapter(Context context, ArrayList<Tag> tags) {
        this.tags = tags;
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public void onBindViewHolder(final TagViewHolder holder, int position) {
        final Tag tag = tags.get(position);
        // tag.color must be a colour string that Color.parseColor accepts, or binding throws.
        int color = Color.parseColor(tag.color);
        holder.label.setText(tag.name);
        ((GradientDrawable) holder.label.getBackground()).setColor(color);
        // The label shows white text on dark colours and black text on light ones.
        holder.label.setTextColor( AppFileUtil.isDarkColor(color) ? Color.WHITE : Color.BLACK );
        holder.checkBox.setOnCheckedChangeListener(null);   // Clear listener before being recomputed
        // Setting the box while it has no listener keeps the reused holder's old listener, which
        // captured another Tag, from writing this state onto the wrong tag.
        holder.checkBox.setChecked(tag.enabled);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // This writes straight into the caller's Tag object.
                tag.enabled = checked;
            }
        });
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label click goes through the checkbox, so the listener updates the flag.
                // Example: with enabled true, setChecked(false) runs and the listener sets enabled
                // to false.
                holder.checkBox.setChecked(!tag.enabled);
            }
        });
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tag_checkable, parent, false);
        return new TagViewHolder(v);
    }

    class TagViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private CheckBox checkBox;

        public TagViewHolder(View v) {
            super(v);
            label = v.findViewById(R.id.text);
            checkBox = v.findViewById(R.id.checkbox);
        }
    }
}
