/*
 * Binds a list of reminders to cards in a RecyclerView, inflating one of four layouts (audio,
 * photo, document, text) picked from each reminder's content type. Binding fills text, date, tag
 * chips and attachments, and places the card left or right by the active flag. For the playing
 * audio row it also shows the player's position. Audio state is shared: one MediaPlayer and one
 * Timer for the whole adapter, plus a playing flag on each reminder. PlayToggleListener sets them
 * up, ProgressTimerTask redraws on every tick, and resetPlayback tears them down. Row clicks go to
 * the EventActionListener, while photo, document and play clicks act on their own only while
 * interactive is true; tag drops and tag dialog saves write tag links through RemindDatabase.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.App;
import com.belrodex.reminder.activities.MainActivity;
import com.belrodex.reminder.activities.OpenDocumentAsActivity;
import com.belrodex.reminder.views.MySeekBar;

import app.data.AppInitializer;
import app.data.RemindDatabase;
import app.dialog.RemindTagsDialog;
import app.listener.EventActionListener;
import app.model.Tag;
import app.model.Reminder;
import app.util.AppFileUtil;
import app.util.DateTimeUtil;
import app.util.ReminderStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ReminderListAdapter extends RecyclerView.Adapter<ReminderListAdapter.ReminderViewHolder> {

    /**
     * Held by reference, not copied: sortReminders swaps inside this list, removeReminder removes
     * from it, and setReminders swaps in a new one.
     */
    private List<Reminder> reminders;
    Context context;
    /**
     * The single player for the whole adapter, so at most one audio row plays at a time.
     * PlayToggleListener creates it, resetPlayback stops and releases it, and onBindViewHolder
     * reads its position and duration.
     */
    MediaPlayer mediaPlayer;
    /**
     * Created in the constructor with new Handler(), so it runs posted work on the looper of the
     * thread that built the adapter.
     */
    private Handler handler;
    /**
     * Scheduled by PlayToggleListener with a 600 ms period and cancelled in resetPlayback; it is
     * null whenever nothing plays.
     */
    Timer progressTimer;
    private LayoutInflater inflater;
    private MainActivity.TagsChangedListener tagEditListener;
    private MainActivity.ProgressListener progressListener;
    private RemindDatabase reminderDatabase;
    EventActionListener actionListener;
    // When true adapter is ready for user interaction, otherwise just passes all clicks to parent
    static boolean interactive = true;

    /**
     * Runs after the tags dialog saves: links are rewritten and all rows redrawn. If the reminder
     * no longer passes the enabled-tag filter, it is taken out of the visible list and a toast
     * tells why.
     */
    private RemindTagsDialog.TagsSaveListener tagsSaveListener = new RemindTagsDialog.TagsSaveListener() {
        @Override
        public void onTagsSaved(Reminder reminder) {
            reminderDatabase.relinkTags(reminder);
            notifyDataSetChanged();
            String showUntagged = ReminderStorage.getStringOrDefault(App.getContext(), "showUntagged", "1");
            // Any stored value other than "1" makes isShown false; the preference falls back to
            // "1" when unset, and the flag goes to hasTagIn with the enabled tags.
            boolean isShown = showUntagged.equals("1");
            if (!reminder.hasTagIn(AppFileUtil.tagList.getEnabled(), isShown)) {
                // The reminder leaves both the adapter held in MainActivity.adapter and the list
                // in AppFileUtil.reminderList.
                MainActivity.adapter.removeReminder(reminder);
                AppFileUtil.reminderList.reminders.remove(reminder);
                Toast.makeText(context, R.string.remind_hidden_by_tags, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Every row is a drop target. Dropping a view whose tag is a Tag onto a row whose tag is a
     * Reminder attaches that Tag. Returning true for every event keeps the receiver subscribed
     * until the drop arrives.
     */
    private View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View dragReceiver, DragEvent dragEvent) {
            // The local state is the view that started the drag; the cast assumes every drag here
            // was started with a View as local state.
            View draggedView = (View) dragEvent.getLocalState();
            switch (dragEvent.getAction()) {
                case DragEvent.ACTION_DRAG_ENDED:
                    // ACTION_DRAG_ENDED reaches every listening row whether the drop landed or
                    // not, so the dragged view is made visible again in both cases.
                    if (draggedView.getVisibility() != View.VISIBLE) draggedView.setVisibility(View.VISIBLE);
                    break;
                case DragEvent.ACTION_DROP:
                    Object draggedItem = draggedView.getTag();
                    Object receiver = dragReceiver.getTag();
                    if (draggedItem instanceof Tag && receiver instanceof Reminder) {
                        Tag tagDragged = (Tag)draggedItem;
                        Reminder reminder = (Reminder) receiver;
                        // Tag links are saved and the row redrawn only when addTag reports the
                        // reminder changed.
                        if (reminder.addTag(tagDragged)) {
                            // The row's position is looked up before the redraw so that only that
                            // row rebinds and shows its new chip.
                            int index = reminders.indexOf(reminder);
                            reminderDatabase.relinkTags(reminder);
                            notifyItemChanged(index);
                        }
                    }

                    break;
                default: break;
            }
            return true;
        }
    };

    public ReminderListAdapter(Context context, List<Reminder> reminderList, EventActionListener actionListener,
                               MainActivity.TagsChangedListener tagEditListener, MainActivity.ProgressListener progressListener) {
        // A null list becomes an empty one, so getItemCount and the loops start out with a list to
        // read.
        if (reminderList == null) reminderList = new ArrayList<>();
        reminders = reminderList;
        this.context = context;
        this.actionListener = actionListener;
        this.handler = new Handler();
        this.inflater = LayoutInflater.from(context);
        this.tagEditListener = tagEditListener;
        this.progressListener = progressListener;
        // One database helper per adapter, used by both the drop handler and tagsSaveListener to
        // relink tags.
        this.reminderDatabase = new RemindDatabase(context);
    }

    /**
     * Sorts all events
     * parameter "notify" defines whether parent class know and redraw its elements
     */
    public void sortReminders(boolean notify) {
        // Bubble sort in place. Each outer pass carries the greatest reminder of the unsorted part
        // to its end, and a pass with no swap stops the loop early. An already sorted list
        // therefore costs one pass.
        boolean swapMade;
        for (int i = 0; i < reminders.size() - 1; i++) {
            swapMade = false;
            for (int j = 0; j < reminders.size() - i - 1; j++) {
                String date1, date2, time1, time2;
                Reminder n1 = this.reminders.get(j), n2 = this.reminders.get(j + 1);
                date1 = n1.date;
                time1 = n1.time;
                date2 = n2.date;
                time2 = n2.time;
                // if plan exists and it's after date therefore sort with plan date/time
                if (!n1.planDate.isEmpty() && !n1.planTime.isEmpty() && DateTimeUtil.isDateTimeAfter(n1.planDate, n1.date, n1.planTime, n1.time)) {
                    date1 = n1.planDate;
                    time1 = n1.planTime;
                }
                // if plan exists and it's after date therefore sort with plan date/time
                if (!n2.planDate.isEmpty() && !n2.planTime.isEmpty() && DateTimeUtil.isDateTimeAfter(n2.planDate, n2.date, n2.planTime, n2.time)) {
                    date2 = n2.planDate;
                    time2 = n2.planTime;
                }
                // n1 moves behind n2 when n1 is active and n2 is not, when both are inactive and
                // only n1 is delayed, or when both flags match and n1's key is later. The result
                // is inactive non-delayed first, then inactive delayed, then active, each group by
                // ascending key. Example: an inactive 10:00 reminder stays before an inactive
                // delayed 09:00 one. Two active reminders whose delayed flags differ are never
                // swapped.
                if ((n1.active && !n2.active) || (!n1.active && n1.isDelayed() && !n2.active && !n2.isDelayed()) || (n1.active == n2.active && n1.isDelayed() == n2.isDelayed() && DateTimeUtil.isDateTimeAfter(date1, date2, time1, time2))) {
                    Reminder temp = this.reminders.get(j);
                    this.reminders.set(j, this.reminders.get(j + 1));
                    this.reminders.set(j + 1, temp);
                    swapMade = true;
                }
            }
            if (!swapMade)
                break;
        }
        // sort() passes false, so that path reorders the list without a redraw.
        if (notify) notifyDataSetChanged();
    }

    /**
     * Returns index of Reminder within the list
     */
    public int indexOfReminder(Reminder reminder) {
        return this.reminders.indexOf(reminder);
    }

    /**
     * Returns Reminder from the list with the index
     */
    public Reminder getReminder(int index) {
        // Returns null for -1, which indexOf gives for a missing reminder, and for any index at or
        // past the end.
        if (reminders.size() > index && index != -1)
            return this.reminders.get(index);
        else return null;
    }

    /**
     * Checks if any reminder is playing and stops it
     */
    public boolean stopIfPlaying() {
        // Playback is detected through the playing flags, not by asking the player.
        if (isAnyPlaying()) {
            // Clears every playing flag, releases the player and timer and redraws; true tells the
            // caller that a playback was stopped.
            resetPlayback(null);
            return true;
        }
        return false;
    }

    /**
     * Holds the views of one row. findViewById returns null for an id that the inflated layout
     * lacks, and binding null-checks dateTime, dateTextLayout, dateLayout, progressLayout and
     * alarmImage before it uses them.
     */
    class ReminderViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView photo;
        private LinearLayout docLayout;
        private ImageView playButton;
        private MySeekBar seekBar;
        private TextView dateTime;
        private TextView compDate;
        private TextView compTime;
        RelativeLayout itemLayout;
        private TextView progressText;
        private LinearLayout progressLayout;
        private RelativeLayout sumLayout;
        private LinearLayout dateTextLayout;
        private LinearLayout dateLayout;
        private CardView card;
        private ImageView compImage;
        private ImageView alarmImage;
        private LinearLayout tagPanel;

        ReminderViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.text);
            photo = v.findViewById(R.id.photo);
            docLayout = v.findViewById(R.id.doc_layout);
            playButton = v.findViewById(R.id.play_button);
            seekBar = v.findViewById(R.id.seek_bar);
            itemLayout = v.findViewById(R.id.item_layout);
            progressText = v.findViewById(R.id.progress);
            progressLayout = v.findViewById(R.id.progress_layout);
            sumLayout = v.findViewById(R.id.sum_layout);
            dateTextLayout = v.findViewById(R.id.datetext_layout);
            dateLayout = v.findViewById(R.id.date_layout);
            dateTime = v.findViewById(R.id.datetime);
            compDate = v.findViewById(R.id.comp_date);
            compTime = v.findViewById(R.id.comp_time);
            card = v.findViewById(R.id.card);
            compImage = v.findViewById(R.id.comp_image);
            alarmImage = v.findViewById(R.id.alarm_image);
            tagPanel = v.findViewById(R.id.tag_panel);
        }

        private void bindTags(final Reminder reminder, final RemindTagsDialog.TagsSaveListener saveListener) {
            // Holders are reused, so chips left by the previously bound reminder are removed
            // before new ones are added.
            tagPanel.removeAllViews();
            ArrayList<Tag> tags = reminder.getTags();
            if (tags.isEmpty()) {
                tagPanel.setVisibility(View.GONE);
            } else {
                tagPanel.setVisibility(View.VISIBLE);
                tagPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog gets the reminder and saveListener; saving runs
                        // tagsSaveListener, which relinks and redraws.
                        new RemindTagsDialog(context, reminder, saveListener, tagEditListener);
                    }
                });
            }
            for (Tag tag : tags) {
                View tagContainer = inflater.inflate(R.layout.tag_element, null);
                // Init text view;
                TextView tagLabel = tagContainer.findViewById(R.id.text);
                // tag.color holds the colour string. Color.parseColor throws
                // IllegalArgumentException if it cannot parse it. Label text is white on dark
                // chips and black on light ones.
                int color = Color.parseColor(tag.color);
                tagLabel.setTextColor(AppFileUtil.isDarkColor(color) ? Color.WHITE : Color.BLACK);
                tagLabel.setText(tag.name);
                ((GradientDrawable) tagLabel.getBackground()).setColor(color);
                tagPanel.addView(tagContainer);
            }
        }
    }

    /**
     * Clears playing on every reminder except playingReminder; passing null clears them all. The
     * kept flag lets PlayToggleListener start playback right after this call. The player and timer
     * are released, then everything is redrawn.
     */
    final void resetPlayback(Reminder playingReminder) {
        // Undoes the disableSwipe that PlayToggleListener calls when playback starts; it runs even
        // when nothing was playing.
        actionListener.enableSwipe();
        for (Reminder n : reminders) {
            if (!n.equals(playingReminder))
                n.playing = false;
        }
        if (mediaPlayer != null) {
            // stop then release frees the player; nulling it tells onBindViewHolder and
            // PlayToggleListener that no player exists.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (progressTimer != null) {
            // A cancelled Timer cannot schedule again, so it is dropped and PlayToggleListener
            // makes a fresh one for the next playback.
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
        // The full redraw turns every audio row back to the play icon, empty text and zero
        // progress, except a row whose flag was kept.
        notifyDataSetChanged();
    }

    private String formatDuration(int millis) {
        // Truncates to whole seconds: 2750 ms gives 2 followed by the localized seconds label.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        return String.valueOf(seconds) + " " + context.getString(R.string.sec);
    }

    private boolean isAnyPlaying() {
        // Linear scan that stops at the first reminder whose flag is set; an empty list gives
        // false.
        boolean result = false;
        for (Reminder reminder : reminders) {
            if (reminder.playing) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Each tick posts a full redraw to the handler's thread. That rebinds the playing audio row
     * with the player's current position.
     */
    class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            // run() executes on the Timer's own background thread. Adapter notifications must
            // happen on the thread that owns the views, so the redraw is posted to handler
            // instead.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    private int toWholeSeconds(int millis) {
        // Truncates toward zero, so 999 ms gives 0 and 1000 ms gives 1.
        return (int)TimeUnit.MILLISECONDS.toSeconds(millis);
    }

    @Override
    public void onBindViewHolder(final ReminderViewHolder holder, int position) {
        // Every listener is set again on each bind because the holder may last have shown another
        // reminder.
        final Reminder reminder = reminders.get(position);
        // The reminder is stored as the view's tag, and listeners and the drag handler read it
        // back from the clicked view.
        holder.title.setTag(reminder);
        holder.title.setText(reminder.text);
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onItemClick(v);
            }
        });
        holder.title.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return actionListener.onItemLongClick(v);
            }
        });
        if (holder.dateTime != null) {
            holder.dateTime.setText(reminder.date + "  " + DateTimeUtil.toHourMinute(reminder.time));
        }

        // Bind tag panel
        holder.bindTags(reminder, this.tagsSaveListener);

        if (reminder.getContentType() == Reminder.ContentType.TypeImage && !reminder.imageName.isEmpty()) {
            // The thumbnail is decoded on the binding thread, bounded by AppFileUtil.maxImageSize.
            Bitmap b = AppFileUtil.loadThumbnail(context, AppFileUtil.getImageDir(context) + "/" + reminder.imageName, AppFileUtil.maxImageSize);
            holder.photo.setImageBitmap(b);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) holder.photo.setClipToOutline(true);
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View photoView) {
                    if (!interactive) {     // pass the click to main activity if not in interactive mode
                        actionListener.onItemClick(holder.itemLayout);
                        return;
                    }
                    // Prepare view cache directory
                    try {
                        AppInitializer.initialize(context);
                        // The image is copied to external cache under a fixed name, so each
                        // preview overwrites the last. The viewer then receives a FileProvider
                        // content URI with read and write grants. NEW_TASK lets startActivity work
                        // from a context that is not an Activity.
                        File cacheFilesDir = new File(context.getExternalCacheDir(), "images");
                        cacheFilesDir.mkdirs();
                        File cachePhoto = new File(cacheFilesDir, "image_preview.jpg");
                        cachePhoto.createNewFile();

                        File filePhoto = new File(AppFileUtil.getImageDir(context) + "/" + reminder.imageName);
                        // When the stored image is missing, nothing opens and no toast appears;
                        // only thrown exceptions reach the catch.
                        if (filePhoto.exists()) {
                            AppFileUtil.copyFile(filePhoto, cachePhoto);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri photoURI = FileProvider.getUriForFile(context, "com.belrodex.anotifier.fileProvider", cachePhoto);
                            intent.setDataAndType(photoURI, "image/*");
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.cannot_open_file, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            holder.photo.setTag(reminder);
            holder.photo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return actionListener.onItemLongClick(v);
                }
            });
        }
        // add documents
        if (reminder.getContentType() == Reminder.ContentType.TypeDoc) {
            // Clears attachment elements from a previous binding so the row shows only this
            // reminder's documents.
            holder.docLayout.removeAllViews();
            for (String file : reminder.docNames) {
                final AppFileUtil.DocPreview docPreview = AppFileUtil.buildDocPreview(context, file);
                LinearLayout docElement = (LinearLayout) inflater.inflate(R.layout.item_type_doc_attachment, null);
                ImageView docImage = docElement.findViewById(R.id.doc_image);
                TextView docLabel = docElement.findViewById(R.id.doc_label);
                final ProgressBar docProgressBar = docElement.findViewById(R.id.doc_progress);
                String ext = AppFileUtil.getFileExtension(file);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (mime == null) mime = "*/*";
                Bitmap b = null;
                // The thumbnail is loaded only when the MIME type names an image, since && stops
                // the check early. If loading returns null, the else branch shows the icon
                // instead.
                if (mime.toLowerCase().contains("image") && (b = AppFileUtil.loadThumbnail(context, AppFileUtil.getDocsDir(context) + "/" + file,  AppFileUtil.thumbnailSize)) != null) {
                    docImage.setImageBitmap(b);
                    docImage.setBackgroundResource(R.drawable.round_corners_background);
                }
                else {
                    docImage.setImageDrawable(docPreview.icon);
                    // Removes any rounded background that a thumbnail left on this view.
                    docImage.setBackgroundResource(0);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //proportionally zooms the photo showing cropped by frame
                    docImage.setClipToOutline(true);
                }
                docLabel.setText(docPreview.title);
                holder.docLayout.addView(docElement);
                docElement.setTag(reminder);
                docElement.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return actionListener.onItemLongClick(v);
                    }
                });
                docElement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!interactive) {     // pass the click to main activity if not in interactive mode
                            actionListener.onItemClick(holder.itemLayout);
                            return;
                        }
                        try {
                            AppInitializer.initialize(context);
                            // Prepare view cache directory
                            File cacheFilesDir = new File(context.getExternalCacheDir(), "docs");
                            cacheFilesDir.mkdirs();
                            // The cached copy is named by extractEncodedName rather than by the
                            // stored file name.
                            File cacheFile = new File(cacheFilesDir, AppFileUtil.extractEncodedName(file));
                            cacheFile.createNewFile();

                            File docFile = new File(AppFileUtil.getDocsDir(context) + "/" + file);
                            if (docFile.exists()) {
                                AppFileUtil.copyFile(docFile, cacheFile);
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri documentURI = FileProvider.getUriForFile(context, "com.belrodex.anotifier.fileProvider", cacheFile);
                                String docExt = AppFileUtil.getFileExtension(file);
                                String docMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(docExt);
                                // With no MIME type for the extension, the cache path goes to
                                // OpenDocumentAsActivity. Otherwise ACTION_VIEW opens the URI with
                                // that type, and only on this path is the element's progress bar
                                // handed to progressListener.
                                if (docMime == null) {
                                    Intent openAsIntent = new Intent(context, OpenDocumentAsActivity.class);
                                    openAsIntent.putExtra("docPath", cacheFile.getPath());
                                    openAsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    context.startActivity(openAsIntent);
                                } else {
                                    intent.setDataAndType(documentURI, docMime);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    context.startActivity(intent);
                                    progressListener.showProgressBar(docProgressBar);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, R.string.cannot_open_file, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        if (reminder.getContentType() == Reminder.ContentType.TypeAudio) {
            // Only the playing row shows live progress. Without a player, only the pause icon
            // changes.
            if (reminder.playing) {
                holder.playButton.setImageResource(R.drawable.pause);
                if (mediaPlayer != null) {
                    holder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    holder.seekBar.setMax(mediaPlayer.getDuration());
                    // Example: a position of 12400 ms in a 30000 ms clip shows "12 sec / 30 sec"
                    // with the localized label. During the first second only "30 sec" shows,
                    // because the position truncates to 0.
                    int progress = mediaPlayer.getCurrentPosition();
                    if (toWholeSeconds(progress) > 0)
                        holder.progressText.setText(formatDuration(progress) + " / " + formatDuration(mediaPlayer.getDuration()));
                    else holder.progressText.setText(formatDuration(mediaPlayer.getDuration()));

                }
            } else {
                // Resets icon, bar and text so that a reused holder carries no progress from
                // another reminder.
                holder.playButton.setImageResource(R.drawable.play);
                holder.seekBar.setProgress(0);
                holder.seekBar.setMax(10000);
                holder.progressText.setText("");
            }
            // A fresh listener per bind ties the button to this holder and this reminder.
            holder.playButton.setOnClickListener(new PlayToggleListener(ReminderListAdapter.this, holder, reminder));
        }
        // Active cards align right with a 60 dp left margin, and inactive cards mirror that to the
        // left. Each branch sets every rule, margin and gravity because layout params stay on
        // reused views; addRule with subject 0 removes the opposite alignment.
        if (reminder.active) {
            holder.card.setCardBackgroundColor(context.getResources().getColor(R.color.card_background_active));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.sumLayout.getLayoutParams();
            lp.setMargins(AppFileUtil.dpToPx(context, 60), 0, 0, 0);
            holder.sumLayout.setLayoutParams(lp);
            lp = (RelativeLayout.LayoutParams) holder.card.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            holder.card.setLayoutParams(lp);
            if (holder.dateTextLayout != null) holder.dateTextLayout.setGravity(Gravity.RIGHT);
            if (holder.dateLayout != null) holder.dateLayout.setGravity(Gravity.RIGHT);
            if (holder.progressLayout != null) holder.progressLayout.setGravity(Gravity.LEFT);
            holder.compImage.setVisibility(View.GONE);
            holder.compDate.setText("");
            holder.compTime.setText("");
            if (holder.alarmImage != null) holder.alarmImage.setVisibility(View.GONE);
        } else {
            holder.card.setCardBackgroundColor(context.getResources().getColor(R.color.card_background));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.sumLayout.getLayoutParams();
            lp.setMargins(0,0 , AppFileUtil.dpToPx(context, 60), 0);
            holder.sumLayout.setLayoutParams(lp);
            lp = (RelativeLayout.LayoutParams) holder.card.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            holder.card.setLayoutParams(lp);
            if (holder.dateTextLayout != null) holder.dateTextLayout.setGravity(Gravity.LEFT);
            if (holder.dateLayout != null) holder.dateLayout.setGravity(Gravity.LEFT);
            if (holder.progressLayout != null) holder.progressLayout.setGravity(Gravity.RIGHT);
            // A delayed inactive reminder shows its plan date/time with the alarm icon. Any other
            // inactive one shows its completion date/time, falling back to the reminder's own date
            // or time when a completion field is empty.
            if (reminder.isDelayed()) {
                holder.compImage.setVisibility(View.GONE);
                holder.compDate.setText(reminder.planDate);
                holder.compTime.setText(DateTimeUtil.toHourMinute(reminder.planTime));
                if (holder.alarmImage != null) {
                    holder.alarmImage.setVisibility(View.VISIBLE);
                }
            } else {
                holder.compImage.setVisibility(View.VISIBLE);
                // Example: an empty completeDate with date "01.02" shows "01.02".
                holder.compDate.setText(!reminder.completeDate.isEmpty() ? reminder.completeDate : reminder.date);
                holder.compTime.setText(DateTimeUtil.toHourMinute(!reminder.completeTime.isEmpty() ? reminder.completeTime : reminder.time));
                if (holder.alarmImage != null) {
                    holder.alarmImage.setVisibility(View.GONE);
                }
            }
        }


        holder.itemLayout.setTag(reminder);
        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return actionListener.onItemLongClick(v);
            }
        });
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onItemClick(v);
            }
        });
        //Add drag listener
        holder.itemLayout.setOnDragListener(dragListener);
    }

    @Override
    public ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // The numbers match getItemViewType: 1 audio, 2 photo, 3 document, 4 text.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_type_audio, parent, false);
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_type_photo, parent, false);
        } else if (viewType == 3) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_type_doc, parent, false);
        }
        else if (viewType == 4) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_type_text, parent, false);
        }
        return new ReminderViewHolder(v);
    }

    public void stopAll() {
        // Same teardown as stopIfPlaying, run whether or not anything plays and without a result.
        resetPlayback(null);
    }

    public void removeReminder(Reminder rem) {
        // The reminder must be in the list: indexOf gives -1 otherwise, and remove(-1) throws
        // IndexOutOfBoundsException.
        int position = reminders.indexOf(rem);
        reminders.remove(position);
        notifyItemRemoved(position);
    }

    public void setInteractive(boolean interactive) {
        // interactive is static, so this value holds for every adapter and its listeners; the
        // redraw rebinds all rows.
        this.interactive = interactive;
        notifyDataSetChanged();
    }

    public void setReminders(List<Reminder> reminders) {
        // Kept by reference, so later sorts and removals change the caller's list.
        this.reminders = reminders;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return reminders.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each content type other than audio, image and document gets the text layout 4.
        if (reminders.get(position).getContentType() == Reminder.ContentType.TypeAudio) return 1; // audio
        else if (reminders.get(position).getContentType() == Reminder.ContentType.TypeImage) return 2; // image
        else if (reminders.get(position).getContentType() == Reminder.ContentType.TypeDoc) return 3; //document
        else return 4; //text
    }

    public void sort() {
        // Orders the list without notifying the RecyclerView.
        sortReminders(false);
    }
}
