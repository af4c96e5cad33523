/*
 * Runs the main reminder list screen. It loads reminders from the database into the shared list
 * held by AppFileUtil, filtered by the enabled tags and the untagged switch, and hands that list
 * to the RecyclerView adapter. It also keeps system notifications and the badge count in step with
 * the list. Swiping left deletes a reminder with its files, and swiping right completes or renews
 * it. Scrolling back to row 0 loads another page on a background thread, a debounced search
 * temporarily replaces the list, and shared files are routed into a note through a dialog. The
 * database, editor and adapter are created in onCreate before initRunnable runs, because it
 * reloads through them.
 */
package com.belrodex.reminder.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrodex.anotifier.R;

import app.adapter.ReminderListAdapter;
import app.data.AlarmScheduler;
import app.data.NotificationHelper;
import app.data.RemindDatabase;
import app.dialog.AboutDialog;
import app.editor.ReminderEditor;
import app.listener.EventActionListener;
import app.model.Tag;
import app.model.Reminder;
import app.model.ReminderList;
import app.util.AppFileUtil;
import app.util.DateTimeUtil;
import app.util.ReminderStorage;
import app.util2.BitFlags;
import app.util2.MenuIconTint;
import app.util2.UiUtils;
import app.util2.VibrationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class MainActivity extends AppCompatActivity
{
    /**
     * Adapter position of the first visible row. The scroll listener updates it only while paging
     * is allowed, and 0 means the list sits at its top.
     */
    private int firstVisiblePosition;
    /**
     * Set once the first visible row is not 0. Reaching row 0 then starts one page load per trip
     * away from the top, instead of one on every scroll event while already at the top.
     */
    private boolean scrolledAway;
    /**
     * Set when a page load adds no reminders, which stops further paging. reloadNotes clears it
     * again.
     */
    private boolean allNotesLoaded;
    /**
     * Static and public so other classes can reach the list; each onCreate reassigns it.
     */
    public static MyRecyclerView recyclerView;
    private RemindDatabase database;
    private EditText searchEdit;
    private ImageView clearSearchButton;
    private ImageView backArrow;
    private RelativeLayout searchLayout;
    private RelativeLayout selectRemindLayout;
    private TextView selectRemindText;
    /**
     * Static and public like recyclerView; replaced by a new adapter in each onCreate.
     */
    public static ReminderListAdapter adapter;
    /**
     * Static and created only when still null, so one player is kept across activity instances.
     */
    private static MediaPlayer mediaPlayer;
    private LinearLayoutManager layoutManager;
    private ReminderEditor editor;
    /**
     * Cleared for 500 ms once a swipe reaches the full row width, so onChildDraw stops painting
     * the coloured background and label while the row leaves.
     */
    private boolean swipeBackgroundEnabled = true;
    /**
     * One Paint is reused by onChildDraw for both the background and the label, so colour and text
     * size are set again before each draw.
     */
    private Paint paint = new Paint();
    /**
     * True while a page-load thread is running, so the scroll listener does not start a second
     * one.
     */
    private boolean loadingMore = false;
    private NotificationManager notificationManager;
    private ItemTouchHelper swipeHelper;
    private SearchTimer searchTimer;
    /**
     * True while the user is picking an existing note for shared files. It is static, so onCreate
     * can show the selection banner again after the activity is recreated.
     */
    private static boolean pendingShare;
    /**
     * True while the search bar is open. It suspends paging, and because it is static, onCreate
     * reopens the bar without animation after a recreate.
     */
    private static boolean searchActive;
    // increased on every search so that results of older searches are dropped
    private static int searchSequence;
    /**
     * Chooses between the unfiltered queries and the filtered ones, which receive the enabled tags
     * and showUntagged. It is persisted as "filterByTagsEnabled".
     */
    private boolean filterByTags = true;
    /**
     * Persisted as "showUntagged". When false and no tag is enabled, the filtered loads skip the
     * database and leave the list empty.
     */
    private boolean showUntagged = true;
    /**
     * Mirrors the "showSystemNotifications" preference and the checked state of the menu toggle.
     * It decides whether reminders are posted as notifications or all notifications are cancelled.
     */
    private boolean showSystemNotifications = false;
    /**
     * Created in onCreate on the main thread, so every runnable posted to it runs on the UI
     * thread.
     */
    private Handler handler;
    private LayoutInflater inflater;
    private LinearLayout tagPanel;
    /**
     * Bars currently shown through progressListener, kept so that onPause and onStop can hide them
     * all at once.
     */
    private ArrayList<ProgressBar> progressBars = new ArrayList<>();
    /**
     * Given to the editor and the adapter, so tag changes made there rebuild the tag panel here.
     */
    private TagsChangedListener tagsChangedListener = new TagsChangedListener()
    {
        @Override
        public void onTagsChanged()
        {
            refreshTags();
        }
    };
    
    /**
     * Runs once reminders are available. onCreate calls it directly when the shared list already
     * exists; otherwise it is passed to importReminders, and the restore receiver passes it there
     * too.
     */
    private Runnable initRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Tags and reminders are reloaded first, so the id lookup below searches the fresh
            // shared list.
            reloadRunnable.run();
            rescheduleNotifications();
            
            // opened from a notification, but not relaunched from the recents list
            if ((getIntent().getBooleanExtra("FromNotify", false)) && !BitFlags.containsFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, getIntent().getFlags()))
            {
                // -1 marks an intent without a reminder id, and then no editor is opened.
                int id = getIntent().getIntExtra("notificationId", -1);
                
                if (id != -1)
                {
                    for (Reminder remind : AppFileUtil.reminderList.reminders)
                    {
                        if (remind.reminderId == id)
                        {
                            editor.editReminder(remind);
                            break;
                        }
                    }
                }
            }
            
            // Passes the hour and minute stored by ReminderStorage to the alarm scheduler. This
            // runs on every init, including after a restore.
            AlarmScheduler.getInstance().schedule(ReminderStorage.getBirthdayHour(MainActivity.this), ReminderStorage.getBirthdayMinute(MainActivity.this));
        }
    };
    
    /**
     * Declares no drag directions and only left and right swipes. Left deletes and right completes
     * or renews, while onChildDraw paints the matching background during the gesture.
     */
    private ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT)
    {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
            // Every move request is refused; with 0 drag flags a drag is not started anyway.
            return false;
        }
        
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir)
        {
            int num;
            Reminder remind;
            // The position is read before any change, because the adapter updates below shift
            // positions.
            int index = viewHolder.getAdapterPosition();
            remind = adapter.getReminder(index);
            // Number of inactive reminders loaded before this swipe. It is used later as the page
            // size when checking whether a completed reminder still falls in the loaded range.
            num = AppFileUtil.reminderList.getInactive().size();
            
            if (swipeDir == ItemTouchHelper.LEFT) // swiped left: delete
            {
                // The reminder leaves the adapter, the shared list and the database before its
                // files are touched. A file that cannot be deleted only produces a log line and
                // does not stop the rest.
                adapter.removeReminder(remind);
                AppFileUtil.reminderList.reminders.remove(remind);
                database.deleteRemind(remind);
                
                // A blank audio name means no audio file. Otherwise the name is resolved inside
                // the app's audio directory.
                if (!remind.audioName.trim().isEmpty())
                {
                    File file = new File(AppFileUtil.getAudioDir(MainActivity.this).getPath() + File.separator + remind.audioName);
                    
                    if (file.exists())
                    {
                        Boolean deleted = file.delete();
                        Log.i("DELETE_Test", "DELETED " + file.getPath() + " " + deleted.toString());
                    }
                }
                
                if (!remind.imageName.trim().isEmpty())
                {
                    File file = new File(AppFileUtil.getImageDir(MainActivity.this).getPath() + File.separator + remind.imageName);
                    
                    if (file.exists())
                    {
                        Boolean deleted = file.delete();
                        Log.i("DELETE_Test", "DELETED " + file.getPath() + " " + deleted.toString());
                    }
                    
                    // The thumbnail path is derived from the full image path and deleted as a
                    // separate file.
                    file = new File(AppFileUtil.getThumbnailPath(MainActivity.this, AppFileUtil.getImageDir(MainActivity.this).getPath() + File.separator + remind.imageName));
                    
                    if (file.exists())
                    {
                        Boolean deleted = file.delete();
                        Log.i("DELETE_Test", "DELETED THUMB " + file.getPath() + " " + deleted.toString());
                    }
                }
                
                // Each document name is resolved in the docs directory and deleted, followed by
                // its thumbnail path.
                if (!remind.docNames.isEmpty())
                {
                    for (String aFile : remind.docNames)
                    {
                        File file = new File(AppFileUtil.getDocsDir(MainActivity.this).getPath() + File.separator + aFile);
                        
                        if (file.exists())
                        {
                            Boolean deleted = file.delete();
                            Log.i("DELETE_Test", "DELETED " + file.getPath() + " " + deleted.toString());
                        }
                        
                        file = new File(AppFileUtil.getThumbnailPath(MainActivity.this, AppFileUtil.getImageDir(MainActivity.this).getPath() + File.separator + aFile));
                        
                        if (file.exists())
                        {
                            Boolean deleted = file.delete();
                            Log.i("DELETE_Test", "DELETED THUMB " + file.getPath() + " " + deleted.toString());
                        }
                    }
                }
                
                // The reminder's notification is cancelled under its reminder id.
                notificationManager.cancel(remind.reminderId);
                List<Reminder> all = database.getVisibleReminds();
                List<Reminder> notified = database.getVisibleSystemReminds();
                
                // Notification 0 is cancelled only when the database reports no visible system
                // reminders left after the delete.
                if (notified.size() == 0)
                {
                    notificationManager.cancel(0);
                }
                
                // The badge shows the number of visible reminders read back after the delete.
                AppFileUtil.updateBadgeCount(MainActivity.this, all.size());
            }
            
            if (swipeDir == ItemTouchHelper.RIGHT) // swiped right
            {
                // An active reminder is completed: it is stamped with the current date and time,
                // made inactive, its delay type is reset and its notification is removed.
                if (remind.active)
                {
                    // complete the reminder
                    remind.completeDate = DateTimeUtil.currentDate();
                    remind.completeTime = DateTimeUtil.currentTime();
                    remind.active = false;
                    remind.delayType = Reminder.DelayType.normal;
                    notificationManager.cancel(remind.reminderId);
                    database.updateRemind(remind);
                    // As with a delete, notification 0 is cancelled once no visible system
                    // reminders remain.
                    List<Reminder> notified = database.getVisibleSystemReminds();
                    
                    if (notified.size() == 0)
                    {
                        notificationManager.cancel(0);
                    }
                }
                else
                {
                    // renew the reminder
                    remind.date = DateTimeUtil.currentDate();
                    remind.time = DateTimeUtil.currentTime();
                    remind.active = true;
                    // Expired plan dates are dropped first, so hasFuturePlan judges what remains.
                    // A remaining future plan selects normalWithAlarms.
                    remind.removeExpiredPlanDates(true);
                    remind.delayType = (remind.hasFuturePlan() ? Reminder.DelayType.normalWithAlarms : Reminder.DelayType.normal);
                    // Renewal clears both the plan and the completion stamps, leaving only the new
                    // date and time.
                    remind.planDate = "";
                    remind.planTime = "";
                    remind.completeDate = "";
                    remind.completeTime = "";
                    database.updateRemind(remind);
                    
                    // Renewal reposts the notification only when system notifications are on,
                    // whereas completion above always cancels it.
                    if (showSystemNotifications)
                    {
                        NotificationHelper.showReminder(MainActivity.this, remind);
                    }
                }
                
                List<Reminder> all = database.getVisibleReminds();
                AppFileUtil.updateBadgeCount(MainActivity.this, all.size());
                // After sorting, the reminder's new index is looked up so the row can animate from
                // its old place. For example, swiping row 2 whose reminder now sorts to row 7
                // gives notifyItemMoved(2, 7) and refreshes both rows.
                adapter.sort();
                int indexInStore = adapter.indexOfReminder(remind);

                // A full refresh is used when the swiped position was already invalid or the
                // reminder is no longer in the adapter.
                if (index == RecyclerView.NO_POSITION || indexInStore == -1)
                {
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    adapter.notifyItemMoved(index, indexInStore);
                    adapter.notifyItemChanged(index);
                    adapter.notifyItemChanged(indexInStore);
                }
                
                if (!remind.active)
                {
                    // drop the completed reminder if it no longer falls into the loaded range
                    ReminderList result = new ReminderList();
                    
                    // This uses the same filter choice as reloadNotes, with limit num + 1 to allow
                    // for the reminder that just became inactive. With filtering on, untagged off
                    // and no enabled tag, result stays empty and the reminder is removed.
                    if (filterByTags)
                    {
                        ArrayList<Tag> enabledTags = AppFileUtil.tagList.getEnabled();
                        
                        if (showUntagged || !enabledTags.isEmpty())
                        {
                            result.reminders = database.getAllRemindsLimited(num + 1, enabledTags, showUntagged);
                        }
                    }
                    else
                    {
                        result.reminders = database.getAllRemindsLimited(num + 1, null, true);
                    }
                    
                    if (!result.contains(remind))
                    {
                        adapter.removeReminder(remind);
                    }
                }
            }
        }
        
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
        {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
            {
                View itemView = viewHolder.itemView;
                float height = (float) itemView.getBottom() - (float) itemView.getTop();
                // Alpha is the swipe distance as a share of the row's right edge, scaled to
                // 0..255. For example, dX = -270 on a row ending at 1080 gives 270 / 1080 × 255 =
                // 63.75, truncated to 63.
                double alphaStart = Math.abs(dX) / (double) itemView.getRight() * 255;
                int alpha = (int) alphaStart;
                
                // Clamped because dX can exceed the row's right edge.
                if (alpha > 255)
                {
                    alpha = 255;
                }
                
                if (swipeBackgroundEnabled)
                {
                    String text;
                    
                    if (dX > 0f) // right swipe
                    {
                        paint.setColor(Color.argb(alpha, 104, 193, 29));
                        // Green rectangle from the row's left edge to 5 dp past the swipe
                        // distance.
                        RectF background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX + AppFileUtil.dpToPx(MainActivity.this, 5), (float) itemView.getBottom());
                        c.drawRect(background, paint);
                        text = "";
                        // The position can be NO_POSITION while the row is being removed, and then
                        // the label stays empty.
                        int position = viewHolder.getAdapterPosition();
                        Reminder remind;
                        
                        if (position != RecyclerView.NO_POSITION)
                        {
                            remind = adapter.getReminder(position);
                            
                            if (remind != null)
                            {
                                text = (remind.active ? getString(R.string.complete) : getString(R.string.renew));
                            }
                        }
                        
                        Rect bounds = new Rect();
                        paint.getTextBounds(text, 0, text.length(), bounds);
                        paint.setTextSize(AppFileUtil.dpToPx(MainActivity.this, 20));
                        paint.setColor(getResources().getColor(R.color.md_white));
                        // Places the label so it ends about 5 dp before the swiped edge at dX.
                        float offset = dX - bounds.right - AppFileUtil.dpToPx(MainActivity.this, 5);
                        
                        // The baseline is the row's vertical centre moved down 5 dp, roughly
                        // centring the 20 dp text.
                        float textY = ((float) itemView.getBottom() - height / 2) + AppFileUtil.dpToPx(MainActivity.this, 5);
                        c.drawText(text, offset, textY, paint);
                    }
                    else if (dX < 0f) // left swipe
                    {
                        paint.setColor(Color.argb(alpha, 255, 68, 68));
                        // Red rectangle covering the strip the row has left, from the right edge
                        // minus |dX| to the right edge.
                        RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                        c.drawRect(background, paint);
                        text = getString(R.string.delete);
                        paint.setTextSize(AppFileUtil.dpToPx(MainActivity.this, 20));
                        paint.setColor(getResources().getColor(R.color.md_white));
                        // The label starts 10 dp inside the left edge of the red strip.
                        float offset = itemView.getRight() + dX + AppFileUtil.dpToPx(MainActivity.this, 10);
                        float textY = ((float) itemView.getBottom() - height / 2) + AppFileUtil.dpToPx(MainActivity.this, 5);
                        c.drawText(text, offset, textY, paint);
                    }
                }
                
                // A swipe distance equal to the row's full right edge pauses background painting
                // for 500 ms.
                if (Math.abs(dX) == (float) itemView.getRight())
                {
                    swipeBackgroundEnabled = false;
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            swipeBackgroundEnabled = true;
                        }
                    }, 500);
                }
            }
            
            // Always called, so the row itself is translated whether or not a background was
            // painted.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    };
    
    /**
     * Public so other code can run a full reload. It loads tags from the database, then reminders
     * through reloadNotes, then rebuilds the tag panel and refreshes the adapter. It ends scrolled
     * to the last row, which leaves row 0 free to trigger paging later.
     */
    public Runnable reloadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            AppFileUtil.tagList.setAll(database.getAllTags());
            reloadNotes();
            refreshTags();
            adapter.setReminders(AppFileUtil.reminderList.reminders);
            adapter.sortReminders(true);
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    };
    
    /**
     * Registered in onCreate for the restore-complete action, and only senders holding the sync
     * progress permission can deliver it. After a one-second delay it imports reminders again with
     * initRunnable as the callback, then rebuilds the tag panel.
     */
    private BroadcastReceiver restoreReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ReminderStorage.importReminders(MainActivity.this, initRunnable);
                    refreshTags();
                }
            }, 1000);
        }
    };
    
    /**
     * Rows ask this listener to show their progress bars. Every bar shown is remembered, so
     * hideProgressBars can make them all invisible and forget them.
     */
    private ProgressListener progressListener = new ProgressListener()
    {
        @Override
        public void hideProgressBars()
        {
            for (ProgressBar bar : progressBars)
            {
                bar.setVisibility(View.INVISIBLE);
            }
            
            progressBars.clear();
        }
        
        @Override
        public void showProgressBar(ProgressBar progressBar)
        {
            progressBar.setVisibility(View.VISIBLE);
            progressBars.add(progressBar);
        }
    };
    
    /**
     * Rows carry their Reminder as the view tag, and both a tap and a long press open it in the
     * editor.
     */
    private EventActionListener itemActionListener = new EventActionListener()
    {
        @Override
        public boolean onItemLongClick(View v)
        {
            Reminder remind = (Reminder) v.getTag();
            editor.editReminder(remind);
            return true;
        }
        
        @Override
        public void onItemClick(View v)
        {
            // A tap while choosing a note for shared files ends selection mode. The URIs given to
            // the editor through setPendingUris are not cleared here.
            if (pendingShare)
            {
                pendingShare = false;
                selectRemindLayout.setVisibility(View.GONE);
                adapter.setInteractive(true);
            }
            
            Reminder remind = (Reminder) v.getTag();
            editor.editReminder(remind);
        }
        
        @Override
        public void onMoreClick()
        {
        
        }
        
        @Override
        public void disableSwipe()
        {
            // Swiping is turned off by detaching the helper from any RecyclerView; enableSwipe
            // turns it back on by attaching it again.
            swipeHelper.attachToRecyclerView(null);
        }
        
        @Override
        public void enableSwipe()
        {
            swipeHelper.attachToRecyclerView(recyclerView);
        }
    };
    
    /**
     * Debounces search. Each change stores the trimmed text and restarts the 300 ms timer, so a
     * query runs only after typing pauses that long.
     */
    private TextWatcher searchWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            searchTimer.setSearchText(s.toString().trim());
            searchTimer.cancel();
            searchTimer.start();
        }
        
        @Override
        public void afterTextChanged(Editable s)
        {
        
        }
        
    };
    
    public void onClickSpace(View view)
    {
    
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("ANotifier", "onCreate()");
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }
        
        // Published before anything uses AppFileUtil.mainActivity, such as the delayed keyboard
        // call in showSearch.
        AppFileUtil.mainActivity = this;
        handler = new Handler();
        // An empty stored value means the preference was never set. Filtering then defaults to on,
        // and showUntagged is forced on as well.
        String filterEnabled = ReminderStorage.getString(this, "filterByTagsEnabled");
        filterByTags = filterEnabled.equals("1") || filterEnabled.isEmpty();
        showUntagged = ReminderStorage.getStringOrDefault(this, "showUntagged", "1").equals("1") || filterEnabled.isEmpty();
        // Notifications default to on when the preference has never been stored.
        showSystemNotifications = ReminderStorage.getStringOrDefault(this, "showSystemNotifications", "1").equals("1");
        inflater = LayoutInflater.from(this);
        UiUtils.applyWallpaper(this);
        // 300 ms in total with a single tick, used only as a debounce delay; onTick does nothing.
        searchTimer = new SearchTimer(300, 300);
        
        if (database == null)
        {
            database = new RemindDatabase(this);
        }
        
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
        }
        
        if (AppFileUtil.searchResults == null)
        {
            AppFileUtil.searchResults = new ArrayList<>();
        }
        
        searchLayout = findViewById(R.id.search_layout);
        searchEdit = findViewById(R.id.search_edit);
        clearSearchButton = findViewById(R.id.clearButton_search);
        backArrow = findViewById(R.id.back_arrow);
        tagPanel = findViewById(R.id.tag_panel);
        selectRemindLayout = findViewById(R.id.select_remind_layout);
        selectRemindText = findViewById(R.id.select_remind_text);
        recyclerView = findViewById(R.id.rv);
        // Lets the clear button empty the search field.
        UiUtils.bindClearButton(searchEdit, clearSearchButton);
        backArrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideSearch();
            }
        });
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        final DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        // Paging runs only when no page is loading, search is closed, and the previous load still
        // returned reminders.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(final RecyclerView view, int dx, int dy)
            {
                super.onScrolled(view, dx, dy);
                
                if (!loadingMore && !searchActive && !allNotesLoaded)
                {
                    firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    
                    if (firstVisiblePosition != 0)
                    {
                        scrolledAway = true;
                    }
                    
                    // reached the top again: load older notes
                    if (firstVisiblePosition == 0 && scrolledAway)
                    {
                        scrolledAway = false;
                        loadingMore = true;
                        // The store is read and replaced only on this thread; the loader thread
                        // only reads the database.
                        final int offset = AppFileUtil.reminderList.getInactive().size();
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The list stays empty when filtering is on, untagged is off and
                                // no tag is enabled. That ends paging, because newNotes comes out
                                // as 0.
                                List<Reminder> list = new ArrayList<>();
                                
                                if (filterByTags)
                                {
                                    ArrayList<Tag> enabledTags = AppFileUtil.tagList.getEnabled();
                                    
                                    if (showUntagged || !enabledTags.isEmpty())
                                    {
                                        list = database.getRemindsPage(offset, enabledTags, showUntagged);
                                    }
                                }
                                else
                                {
                                    list = database.getRemindsPage(offset, null, true);
                                }
                                
                                for (Reminder remind : list)
                                {
                                    // Tags are attached on the loader thread, so the UI thread
                                    // only has to merge.
                                    remind.setTags(database.getTagsOfRemind(remind));
                                }
                                
                                final List<Reminder> page = list;
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The page goes in front of the current reminders in a new
                                        // list that replaces the shared one, and the adapter then
                                        // re-sorts it.
                                        int size = AppFileUtil.reminderList.reminders.size();
                                        ReminderList newList = new ReminderList();
                                        newList.reminders.addAll(page);
                                        newList.reminders.addAll(AppFileUtil.reminderList.reminders);
                                        AppFileUtil.reminderList = newList;
                                        adapter.setReminders(AppFileUtil.reminderList.reminders);
                                        adapter.sortReminders(true);
                                        int newSize = AppFileUtil.reminderList.reminders.size();
                                        // newNotes is how much the list grew. For example, 120
                                        // rows before and 145 after gives 25 and a scroll to
                                        // position 26, away from row 0. Zero growth marks the end
                                        // of the data.
                                        int newNotes = newSize - size;
                                        
                                        if (newNotes > 0)
                                        {
                                            view.scrollToPosition(newNotes + 1);
                                        }
                                        else if (newNotes == 0)
                                        {
                                            allNotesLoaded = true;
                                        }
                                        
                                        // Cleared last, on the UI thread, so the next trip to the
                                        // top can load again.
                                        loadingMore = false;
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        });
        
        // The same helper instance is detached and reattached by disableSwipe and enableSwipe.
        swipeHelper = new ItemTouchHelper(swipeCallback);
        swipeHelper.attachToRecyclerView(recyclerView);
        notificationManager = NotificationHelper.getNotificationManager();
        editor = new ReminderEditor(this, tagsChangedListener);
        // Notification channels are created before the adapter and the initial load can post any
        // notification.
        NotificationHelper.createNotificationChannels();
        adapter = new ReminderListAdapter(this, null, itemActionListener, tagsChangedListener, progressListener);
        recyclerView.setAdapter(adapter);
        
        // A null shared list means reminders have not been loaded in this process yet, so they are
        // imported first with initRunnable as the callback. Otherwise init runs at once.
        if (AppFileUtil.reminderList == null)
        {
            ReminderStorage.importReminders(this, initRunnable);
        }
        else
        {
            initRunnable.run();
        }
        
        AlarmScheduler.getInstance().init();
        
        // Only a fresh start reads the launch intent for shares; intents arriving later come
        // through onNewIntent.
        if (savedInstanceState == null)
        {
            handleShareIntent(getIntent());
        }
        
        refreshTags();
        
        // Restores the selection banner when a share was waiting for a note before recreation.
        if (pendingShare)
        {
            selectRemindLayout.setVisibility(View.VISIBLE);
        }
        
        // Reopens search without animation when it was open before recreation.
        if (searchActive)
        {
            showSearch(false);
        }
        
        // The receiver is unregistered in onDestroy, so registration and removal are paired per
        // activity instance.
        registerReceiver(restoreReceiver, new IntentFilter("com.belrodex.reminder.RESTORE_COMPLETE"), com.belrodex.reminder.sync.SyncService.PROGRESS_PERMISSION, null);
    }
    
    /**
     * Runs when the menu toggle flips. When on, a background thread refreshes the badge and posts
     * a notification for every visible reminder without cancelling existing ones first. When off,
     * a background thread cancels all notifications.
     */
    private void applyNotificationSetting()
    {
        Thread rescheduler;
        if (showSystemNotifications)
        {
            rescheduler = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    List<Reminder> reminds = new RemindDatabase(MainActivity.this).getVisibleReminds();
                    AppFileUtil.updateBadgeCount(MainActivity.this, reminds.size());
                    
                    for (int i = 0; i < reminds.size(); i++)
                    {
                        Reminder remind = reminds.get(i);
                        NotificationHelper.showReminder(MainActivity.this, remind);
                        
                        try
                        {
                            // Posts are spaced 50 ms apart, so n reminders take at least n × 50
                            // ms; for example, 20 take one second.
                            Thread.sleep(50);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        else
        {
            rescheduler = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    notificationManager.cancelAll();
                }
            });
        }
        
        rescheduler.start();
    }
    
    private void handleShareIntent(Intent intent)
    {
        
        // A null intent or one without any stream URI returns before any state changes.
        if (intent == null)
        {
            return;
        }
        
        try
        {
            String action = intent.getAction();
            ArrayList<Uri> uris = null;
            
            if (Intent.ACTION_SEND.equals(action))
            {
                Uri shareUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                
                if (shareUri != null)
                {
                    uris = new ArrayList<>();
                    uris.add(shareUri);
                }
            }
            else if (Intent.ACTION_SEND_MULTIPLE.equals(action))
            {
                uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }
            
            if (uris == null || uris.isEmpty())
            {
                return;
            }
            
            // Any earlier selection mode is reset, and the editor's pending URIs are emptied
            // before the dialog opens, so a new share replaces what an earlier one left.
            pendingShare = false;
            adapter.setInteractive(true);
            editor.setPendingUris(new ArrayList<Uri>());
            selectRemindLayout.setVisibility(View.GONE);
            final int count = uris.size();
            final ArrayList<Uri> sharedUris = uris;
            // One file or several picks the singular or plural prompt. The positive button sends
            // the files to a new note, and the neutral button enters selection mode for an
            // existing one.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this).content(count == 1 ? R.string.where_to_add_file : R.string.where_to_add_files).positiveText(R.string.to_new_note).onPositive(new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which)
                {
                    // The editor is closed first, so the URIs go to a fresh note and not to one
                    // already open.
                    editor.closeEditor();
                    editor.attachUris(sharedUris);
                }
            }).neutralText(R.string.to_existing_note).onNeutral(new MaterialDialog.SingleButtonCallback()
            {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which)
                {
                    // Search is closed and rows stop being interactive, so the next tap in
                    // onItemClick picks the target note and ends this mode.
                    hideSearch();
                    pendingShare = true;
                    adapter.setInteractive(false);
                    editor.closeEditor();
                    editor.setPendingUris(sharedUris);
                    String expr;
                    
                    // plural forms for the number of files
                    if (count == 1)
                    {
                        expr = getResources().getString(R.string.select_note_single, count);
                    }
                    else
                    {
                        // The last digit and the last two digits choose the plural string. For
                        // example, 21 gives x1, 23 gives x234, and 12 or 25 give multi. The second
                        // check keeps 11 to 14 out of the first two forms.
                        int last = count % 10;
                        int last2 = count % 100;
                        
                        if (last == 1 && last2 != 11)
                        {
                            expr = getResources().getString(R.string.select_note_x1, count);
                        }
                        else if ((last == 2 || last == 3 || last == 4) && last2 != 12 && last2 != 13 && last2 != 14)
                        {
                            expr = getResources().getString(R.string.select_note_x234, count);
                        }
                        else
                        {
                            expr = getResources().getString(R.string.select_note_multi, count);
                        }
                    }
                    
                    selectRemindText.setText(expr);
                    selectRemindLayout.setVisibility(View.VISIBLE);
                    
                    // The keyboard is hidden 100 ms later, after the dialog has closed.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            UiUtils.hideKeyboard(MainActivity.this);
                        }
                    }, 100);
                }
            });
            
            // A third choice, attaching to the note being edited, is offered only when the editor
            // holds unsaved content.
            if (editor.hasUnsavedContent())
            {
                builder.negativeText(R.string.to_editing_note).onNegative(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which)
                    {
                        editor.attachUris(sharedUris);
                    }
                });
            }
            
            builder.show();
            // The keyboard is hidden again 300 ms after the dialog is shown.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    UiUtils.hideKeyboard(MainActivity.this);
                }
            }, 300);
        }
        catch (Exception e)
        {
            // Any exception while reading the intent or building the dialog is printed, and the
            // share is dropped.
            e.printStackTrace();
        }
    }
    
    /**
     * Closes the search bar and rebuilds the full filtered list in place of the search results.
     */
    private void hideSearch()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The circle is centred 70 dp left of the right edge at mid-height and shrinks from
            // the layout width to 0. The layout is hidden only when the animation ends.
            int cX = searchLayout.getRight() - AppFileUtil.dpToPx(this, 70);
            int cY = (searchLayout.getTop() + searchLayout.getBottom()) / 2;
            int finalRadius = searchLayout.getWidth();
            Animator anim = ViewAnimationUtils.createCircularReveal(searchLayout, cX, cY, finalRadius, 0);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    searchLayout.setVisibility(View.INVISIBLE);
                }
            });
            anim.start();
        }
        else
        {
            searchLayout.setVisibility(View.INVISIBLE);
        }
        
        // The watcher is removed before the text is cleared, so setText("") does not restart the
        // search timer.
        searchEdit.removeTextChangedListener(searchWatcher);
        searchEdit.setText("");
        // A search still waiting or running must not replace the list shown below.
        searchTimer.cancel();
        searchSequence++;
        // The list is rebuilt from the database with the current filters and scrolled to its last
        // row.
        reloadNotes();
        adapter.setReminders(AppFileUtil.reminderList.reminders);
        adapter.sortReminders(true);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        UiUtils.hideKeyboard(this);
        searchActive = false;
        
        // The tag panel comes back only if tags exist, matching refreshTags.
        if (!AppFileUtil.tagList.getAll().isEmpty())
        {
            tagPanel.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * animate is false when onCreate reopens a search that was open before recreation.
     */
    private void showSearch(boolean animate)
    {
        tagPanel.setVisibility(View.GONE);
        searchActive = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && animate)
        {
            int cX = searchLayout.getRight() - AppFileUtil.dpToPx(this, 70);
            int cY = (searchLayout.getTop() + searchLayout.getBottom()) / 2;
            // The reveal grows to the larger of width and height, so the circle covers the whole
            // bar.
            int finalRadius = Math.max(searchLayout.getWidth(), searchLayout.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(searchLayout, cX, cY, 0, finalRadius);
            anim.setInterpolator(new AccelerateInterpolator());
            searchLayout.setVisibility(View.VISIBLE);
            anim.start();
        }
        else
        {
            searchLayout.setVisibility(View.VISIBLE);
        }
        
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        // The watcher is attached only after the field is focused; hideSearch detaches it.
        searchEdit.addTextChangedListener(searchWatcher);
        // The keyboard is requested 300 ms later, once the bar is visible and focused.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager imm = (InputMethodManager) AppFileUtil.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }
    
    /**
     * Reads the visible reminders and updates the badge on the calling thread. When notifications
     * are on, a background thread cancels all of them and reposts each reminder 50 ms apart; when
     * off, all are cancelled at once.
     */
    private void rescheduleNotifications()
    {
        final List<Reminder> remindList = new RemindDatabase(MainActivity.this).getVisibleReminds();
        AppFileUtil.updateBadgeCount(MainActivity.this, remindList.size());
        
        if (showSystemNotifications)
        {
            Thread rescheduler = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    notificationManager.cancelAll();
                    
                    for (int i = 0; i < remindList.size(); i++)
                    {
                        Reminder remind = remindList.get(i);
                        NotificationHelper.showReminder(MainActivity.this, remind);
                        
                        try
                        {
                            Thread.sleep(50);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
            rescheduler.start();
        }
        else
        {
            notificationManager.cancelAll();
        }
    }
    
    /**
     * Rebuilds the tag panel from AppFileUtil.tagList: a show-all chip first, one chip per tag,
     * then an untagged chip, with struck-through text marking a hidden group. With no tags, the
     * panel is only hidden.
     */
    private void refreshTags()
    {
        tagPanel.removeAllViews();

        if (AppFileUtil.tagList.getAll().isEmpty())
        {
            tagPanel.setVisibility(View.GONE);
            return;
        }
        else
        {
            tagPanel.setVisibility(View.VISIBLE);
        }
        
        for (final Tag tag : AppFileUtil.tagList.getAll())
        {
            View tagView = inflater.inflate(R.layout.tag_element_larger, null);
            final TextView label = tagView.findViewById(R.id.text);
            // tag.color must hold a colour string that Color.parseColor accepts, such as "#FF8800";
            // anything else throws.
            int color = Color.parseColor(tag.color);
            // The text colour contrasts with the chip colour: white on dark, black on light.
            int textColor = AppFileUtil.isDarkColor(color) ? Color.WHITE : Color.BLACK;
            label.setTextColor(textColor);
            label.setText(tag.name);
            label.setPaintFlags(tag.enabled ? label.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG) : label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The Tag is stored on the chip view so the show-all handler can recognise tag chips
            // among the panel's children.
            tagView.setTag(tag);
            // The label's background is cast to GradientDrawable and filled with the tag colour.
            GradientDrawable drawable = (GradientDrawable) label.getBackground();
            drawable.setColor(color);
            tagPanel.addView(tagView);
            tagView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Toggles the tag, saves it, updates the strike-through, and then reloads the
                    // list and notifications under the new filter.
                    tag.enabled = !tag.enabled;
                    database.updateTag(tag);
                    label.setPaintFlags(tag.enabled ? label.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG) : label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    // no filtering is needed while every tag and untagged notes are shown
                    if (showUntagged && AppFileUtil.tagList.getAll().size() == AppFileUtil.tagList.getEnabled().size())
                    {
                        filterByTags = false;
                    }
                    else
                    {
                        filterByTags = true;
                    }

                    // The filter choice is saved so onCreate restores it on the next start.
                    ReminderStorage.putString(MainActivity.this, "filterByTagsEnabled", (filterByTags ? "1" : "0"));
                    reloadNotes();
                    adapter.setReminders(AppFileUtil.reminderList.reminders);
                    adapter.sortReminders(true);
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    rescheduleNotifications();
                }
            });
            tagView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    Log.i("TEST", "Action is onLongClick");
                    VibrationHelper.vibrate(MainActivity.this, 20);
                    // The clip data carries no content; the dragged chip view itself is passed as
                    // the drag's local state.
                    ClipData dragData = ClipData.newPlainText("", "");
                    View.DragShadowBuilder builder = new View.DragShadowBuilder(tagView);
                    
                    // A drag starts only when reminders are listed, and the chip is hidden while
                    // it is dragged.
                    if (AppFileUtil.reminderList.reminders.size() > 0)
                    {
                        view.startDrag(dragData, builder, view, 0);
                        view.setVisibility(View.INVISIBLE);
                    }
                    
                    return true;
                }
            });
        }
        
        final View untaggedView = inflater.inflate(R.layout.tag_element_larger, null);
        // Padding differs on the left and right from the show-all chip, which sits at the opposite
        // end of the panel.
        untaggedView.setPadding(UiUtils.dpToPx(5), UiUtils.dpToPx(10), UiUtils.dpToPx(10), UiUtils.dpToPx(10));
        final TextView untaggedLabel = untaggedView.findViewById(R.id.text);
        untaggedLabel.setText(R.string.untagged);
        untaggedLabel.setPaintFlags(showUntagged ? untaggedLabel.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG) : untaggedLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        GradientDrawable untaggedDrawable = (GradientDrawable) untaggedLabel.getBackground();
        untaggedDrawable.setColor(getResources().getColor(R.color.colorPrimary));
        untaggedLabel.setTextColor(Color.WHITE);
        tagPanel.addView(untaggedView);
        untaggedView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggles whether untagged reminders are shown. Both preferences are saved before
                // the list and notifications are reloaded.
                showUntagged = !showUntagged;
                untaggedLabel.setPaintFlags(showUntagged ? untaggedLabel.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG) : untaggedLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                
                if (showUntagged && AppFileUtil.tagList.getAll().size() == AppFileUtil.tagList.getEnabled().size())
                {
                    filterByTags = false;
                }
                else
                {
                    filterByTags = true;
                }

                ReminderStorage.putString(MainActivity.this, "showUntagged", (showUntagged ? "1" : "0"));
                ReminderStorage.putString(MainActivity.this, "filterByTagsEnabled", (filterByTags ? "1" : "0"));
                reloadNotes();
                adapter.setReminders(AppFileUtil.reminderList.reminders);
                adapter.sortReminders(true);
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                rescheduleNotifications();
            }
        });
        
        final View showAllView = inflater.inflate(R.layout.tag_element_larger, null);
        showAllView.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(10), UiUtils.dpToPx(5), UiUtils.dpToPx(10));
        final TextView showAllLabel = showAllView.findViewById(R.id.text);
        showAllLabel.setText(R.string.show_all);
        GradientDrawable allDrawable = (GradientDrawable) showAllLabel.getBackground();
        allDrawable.setColor(getResources().getColor(R.color.colorPrimary));
        showAllLabel.setTextColor(Color.WHITE);
        // Inserted at index 0, so it comes before every tag chip.
        tagPanel.addView(showAllView, 0);
        showAllView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Walks every chip. Tag chips are found by their Tag view tag, and disabled ones
                // are enabled, unstruck and saved. The untagged chip is found by identity, and the
                // show-all chip is skipped.
                int childCount = tagPanel.getChildCount();
                
                for (int i = 0; i < childCount; i++)
                {
                    View child = tagPanel.getChildAt(i);
                    Object tagData = child.getTag();
                    
                    if (tagData instanceof Tag)
                    {
                        Tag ttag = (Tag) tagData;
                        
                        if (!ttag.enabled)
                        {
                            ttag.enabled = true;
                            TextView label = child.findViewById(R.id.text);
                            label.setPaintFlags(label.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                            database.updateTag(ttag);
                        }
                    }
                    else if (child == untaggedView)
                    {
                        untaggedLabel.setPaintFlags(untaggedLabel.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                }
                
                // With every tag enabled and untagged shown, filtering is switched off and the
                // unfiltered query is used.
                showUntagged = true;
                filterByTags = false;
                ReminderStorage.putString(MainActivity.this, "showUntagged", (showUntagged ? "1" : "0"));
                ReminderStorage.putString(MainActivity.this, "filterByTagsEnabled", (filterByTags ? "1" : "0"));
                reloadNotes();
                adapter.setReminders(AppFileUtil.reminderList.reminders);
                adapter.sortReminders(true);
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                rescheduleNotifications();
            }
        });
    }
    
    /**
     * Marks the reminder with the given id as completed in the shared list, and the adapter entry
     * at the same index as well. The completion date and time are copied from result before
     * re-sorting. The loop checks every entry and does not stop at the first match.
     */
    public void applyCompletion(int id, Reminder result)
    {
        for (int i = 0; i < AppFileUtil.reminderList.reminders.size(); i++)
        {
            Reminder remind = AppFileUtil.reminderList.reminders.get(i);
            
            if (remind.reminderId == id)
            {
                remind.active = false;
                remind.completeDate = result.completeDate;
                remind.completeTime = result.completeTime;
                Reminder listed = adapter.getReminder(i);
                listed.active = false;
                listed.completeDate = result.completeDate;
                listed.completeTime = result.completeTime;
                adapter.sortReminders(true);
            }
        }
    }
    
    /**
     * Clears the shared list in place, refills it from the database under the current filter,
     * attaches each reminder's tags and re-enables paging. The adapter is not touched, so callers
     * follow with setReminders and sortReminders.
     */
    public void reloadNotes()
    {
        AppFileUtil.reminderList.reminders.clear();
        
        if (filterByTags)
        {
            ArrayList<Tag> enabledTags = AppFileUtil.tagList.getEnabled();
            
            // With untagged hidden and no tag enabled nothing can match, so the query is skipped
            // and the list stays empty.
            if (showUntagged || !enabledTags.isEmpty())
            {
                AppFileUtil.reminderList.reminders.addAll(database.getAllRemindsFiltered(enabledTags, showUntagged));
            }
        }
        else
        {
            AppFileUtil.reminderList.reminders.addAll(database.getAllReminds());
        }
        
        for (Reminder remind : AppFileUtil.reminderList.reminders)
        {
            remind.setTags(database.getTagsOfRemind(remind));
        }
        
        allNotesLoaded = false;
    }
    
    @Override
    public Intent getIntent()
    {
        return super.getIntent();
    }
    
    /**
     * Request code 1 is the wallpaper screen and 2 the tags screen, as started in
     * onOptionsItemSelected. The editor sees every result first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        editor.onActivityResult(requestCode, resultCode, intent);
        
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            UiUtils.applyWallpaper(this);
        }
        else if (requestCode == 2 && resultCode == RESULT_OK)
        {
            // Saves the edited tags. If none are left, filtering is switched off and untagged
            // reminders are shown, so the list is not emptied by a filter with no tags.
            database.updateTags(AppFileUtil.tagList.getAll());
            
            if (AppFileUtil.tagList.getAll().isEmpty())
            {
                filterByTags = false;
                showUntagged = true;
                ReminderStorage.putString(this, "showUntagged", (showUntagged ? "1" : "0"));
                ReminderStorage.putString(this, "filterByTagsEnabled", (filterByTags ? "1" : "0"));
            }
            
            reloadNotes();
            refreshTags();
            
            for (Reminder remind : AppFileUtil.reminderList.reminders)
            {
                remind.setTags(database.getTagsOfRemind(remind));
            }
            
            adapter.sortReminders(true);
        }
    }
    
    /**
     * Back first closes an open search. Otherwise playback is stopped, or the editor consumes the
     * event, and only when neither reports handling it does the default back action run.
     */
    @Override
    public void onBackPressed()
    {
        if (searchLayout.getVisibility() == View.VISIBLE)
        {
            hideSearch();
        }
        else
        {
            if (adapter.stopIfPlaying() || editor.onBackPressed())
            {
                return;
            }
            
            super.onBackPressed();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    
    @Override
    protected void onDestroy()
    {
        // Pairs with the registration at the end of onCreate.
        unregisterReceiver(restoreReceiver);
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Shares sent while the activity already exists arrive here rather than through onCreate.
        super.onNewIntent(intent);
        handleShareIntent(intent);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        
        if (id == R.id.action_search)
        {
            showSearch(true);
        }
        else if (item.getItemId() == R.id.action_events)
        {
            Intent eventsIntent = new Intent(this, EventsActivity.class);
            startActivity(eventsIntent);
        }
        else if (item.getItemId() == R.id.action_sync)
        {
            Intent syncIntent = new Intent(this, SyncActivity.class);
            startActivity(syncIntent);
        }
        else if (item.getItemId() == R.id.action_walls)
        {
            Intent intent = new Intent(this, WallpaperActivity.class);
            // Result code 1 makes onActivityResult apply the new wallpaper.
            startActivityForResult(intent, 1);
        }
        else if (item.getItemId() == R.id.action_tags)
        {
            Intent intent = new Intent(this, TagsActivity.class);
            // Result code 2 makes onActivityResult save tags and reload the list.
            startActivityForResult(intent, 2);
        }
        else if (item.getItemId() == R.id.action_toggle_notifs)
        {
            // Flips and saves the setting, updates the checkmark, and reposts or cancels
            // notifications accordingly.
            showSystemNotifications = !showSystemNotifications;
            ReminderStorage.putString(this, "showSystemNotifications", (showSystemNotifications ? "1" : "0"));
            item.setChecked(showSystemNotifications);
            applyNotificationSetting();
        }
        else if (item.getItemId() == R.id.action_about)
        {
            new AboutDialog(this);
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        progressListener.hideProgressBars();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Tints the menu icons white and syncs the notification toggle's checkmark with the
        // current setting.
        MenuIconTint.tint(menu, getResources().getColor(android.R.color.white));
        final MenuItem toggleNotifs = menu.findItem(R.id.action_toggle_notifs);
        
        if (toggleNotifs != null)
        {
            toggleNotifs.setChecked(showSystemNotifications);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        editor.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Hands the restored state to the editor, which saved it in onSaveInstanceState.
        editor.onRestoreState(savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        editor.onSaveState(outState);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Each stop releases the editor through onDestroy, stops adapter playback and hides
        // progress bars.
        editor.onDestroy();
        
        if (adapter != null)
        {
            adapter.stopAll();
        }
        
        progressListener.hideProgressBars();
    }
    
    /**
     * CountDownTimer used as a debounce. cancel followed by start restarts the 300 ms wait, and
     * onFinish runs the query on a new thread.
     */
    private class SearchTimer extends CountDownTimer
    {
        private String searchText;
        
        public SearchTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }
        
        public void setSearchText(String text)
        {
            searchText = text;
        }
        
        @Override
        public void onTick(long millisUntilFinished)
        {
        
        }
        
        @Override
        public void onFinish()
        {
            // searchReminds receives the counter's value when the thread runs and returns it as
            // the pair's second element. A mismatch afterwards means another search or hideSearch
            // has since moved the counter on.
            searchSequence++;
            Thread searchThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Queries shorter than two characters run no search and leave the shown list
                    // as it is.
                    if (searchText.length() < 2)
                    {
                        return;
                    }
                    
                    RemindDatabase db = new RemindDatabase(MainActivity.this);
                    Pair<List<Reminder>, Integer> result = db.searchReminds(searchText, searchSequence);
                    // a newer search has been started meanwhile
                    if (result.second != searchSequence)
                    {
                        return;
                    }
                    // Results are stored in AppFileUtil.searchResults on the background thread and
                    // then shown on the UI thread.
                    AppFileUtil.searchResults = result.first;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            adapter.setReminders(AppFileUtil.searchResults);
                            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    });
                }
            });
            searchThread.start();
        }
    }
    
    /**
     * Implemented here to rebuild the tag panel; handed to the editor and the adapter.
     */
    public interface TagsChangedListener
    {
        void onTagsChanged();
    }
    
    /**
     * Lets rows show progress bars that the activity can hide all together on pause and stop.
     */
    public interface ProgressListener
    {
        void showProgressBar(ProgressBar progressBar);
        
        void hideProgressBars();
    }
}
