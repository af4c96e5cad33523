/*
 * Keeps a flag of whether anything changed through the adapter or the editor dialog, and reports
 * it as the activity result when the user goes back. The add button slides out after enough
 * scrolling down and slides back in after enough scrolling up.
 */
package com.belrodex.reminder.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TagAdapter;
import app.data.RemindDatabase;
import app.data.TagsDragCallback;
import app.dialog.TagEditorDialog;
import app.model.Tag;
import app.util.AppFileUtil;

import com.belrodex.anotifier.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Lists, reorders and edits tags. The adapter and the drag callback both work on the list held by
 * AppFileUtil.tagList, and changes reach the screen through the notify calls.
 */
public class TagsActivity extends AppCompatActivity {

    private RecyclerView tagsList;

    private RemindDatabase tagStore;
    private TagAdapter tagsAdapter;
    private FloatingActionButton floatingButton;

    private ItemTouchHelper itemTouchHelper;
    private TagsDragCallback tagTouchCallback;
    private TextView emptyTextView;

    /**
     * visible tracks whether the add button is on screen, and scroller adds up scroll distance
     * only in the direction that would toggle it.
     */
    private boolean visible = true;
    private int scroller = 0;

    /**
     * Set by every edit, create or list change, and read in onBackPressed.
     */
    public boolean changed = false;

    private TagAdapter.TagActionListener adapterListener = new TagAdapter.TagActionListener() {

        @Override
        public void onTagsChanged() {
            // A list change from the adapter triggers a full refresh and checks the empty label
            // again.
            changed = true;
            updateEmptyLabel();
            tagsAdapter.notifyDataSetChanged();
        }

        @Override
        public void onEditTag(Tag tag) {
            new TagEditorDialog(TagsActivity.this, tag, editorListener);
        }

    };

    private TagEditorDialog.TagListener editorListener = new TagEditorDialog.TagListener() {

        @Override
        public void onTagUpdated(Tag tag) {
            changed = true;
            // The row is found by indexOf in the shared list, so the updated tag must be in that
            // list or equal to an entry of it.
            int position = AppFileUtil.tagList.getAll().indexOf(tag);
            tagsAdapter.notifyItemChanged(position);
        }

        @Override
        public void onTagCreated(Tag tag) {
            changed = true;
            // The new tag is reported as the last row. For example, with 3 tags after the
            // creation, row 2 is inserted.
            int position = tagsAdapter.getItemCount() - 1;
            tagsAdapter.notifyItemInserted(position);
            updateEmptyLabel();
        }

    };

    private void updateEmptyLabel() {
        if (AppFileUtil.tagList.getAll().isEmpty()) emptyTextView.setVisibility(View.VISIBLE);
        else emptyTextView.setVisibility(android.view.View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK tells the caller that tags were edited, and RESULT_CANCELED tells it that
        // nothing changed.
        setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tags);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(getString(R.string.tags));

        tagsList = findViewById(R.id.table);
        floatingButton = findViewById(R.id.fab);
        emptyTextView = findViewById(R.id.empty_label);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        tagsList.setLayoutManager(mLinearLayoutManager);

        // Initialize Adapter
        tagsAdapter = new TagAdapter(this, AppFileUtil.tagList.getAll(), adapterListener);
        tagsList.setAdapter(tagsAdapter);

        floatingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                new TagEditorDialog(TagsActivity.this, null, editorListener);
            }

        });

        tagsList.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The threshold is checked before the current dy is added. Scrolling down by 10
                // per event gives 10, 20 and 30, and the fourth event sees 30, hides the button
                // and resets the count.
                if(visible && scroller > 25) {
                    AppFileUtil.slideButtonOut(TagsActivity.this, floatingButton);
                    scroller =0;
                    visible = false;
                }else if(!visible && scroller < -25){
                    AppFileUtil.slideButtonIn(floatingButton);
                    scroller =0;
                    visible = true;
                }

                // While the button is shown, upward scrolling is ignored rather than taken off the
                // count, so the count only grows toward the threshold. After a toggle, the current
                // dy is not counted because it points the other way.
                if((visible && dy>0) || (!visible && dy<0)){
                    scroller += dy;
                }

            }
        });

        // Initialize ItemTouchHelper
        tagTouchCallback = new TagsDragCallback(this, tagsAdapter, AppFileUtil.tagList);
        itemTouchHelper = new ItemTouchHelper(tagTouchCallback);
        itemTouchHelper.attachToRecyclerView(tagsList);

        if (tagStore == null) {
            tagStore = new RemindDatabase(this);
        }

        // Sets the first state of the empty label, because the listeners only update it after a
        // change.
        updateEmptyLabel();
    }

}
