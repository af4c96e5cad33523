/*
 * Runs the compose bar of the main screen, where a reminder is built from typed or dictated text,
 * one voice recording, one camera photo and a row of copied document attachments, and then saved
 * as new or written back into the reminder being edited. The current attachment paths and the
 * three temporary-file lists are static, so they carry over into the next editor instance;
 * deleteTempFiles removes every listed file except those the kept reminder names. A tap on the add
 * button saves at once through submit, while a long press goes through the scheduling dialog,
 * whose saveListener sets plan times and alarms before saving. The public on… methods take the
 * matching activity callbacks for pickers, camera, permissions, rotation, back and teardown.
 */
package app.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.FileProvider;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.App;
import com.belrodex.reminder.activities.MainActivity;
import com.belrodex.reminder.views.MySeekBar;

import app.data.AlarmScheduler;
import app.data.NotificationHelper;
import app.data.RemindDatabase;
import app.dialog.DelayedReminderDialog;
import app.dialog.RemindTagsDialog;
import app.model.Reminder;
import app.util.AppFileUtil;
import app.util.CalendarDate;
import app.util.DateTimeUtil;
import app.util.EventDateTime;
import app.util.ReminderStorage;
import app.util2.UiUtils;
import app.util2.UriPathResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReminderEditor {

    private Activity activity;
    private MainActivity.TagsChangedListener mainCallback;
    private LayoutInflater inflater;

    /**
     * All views are looked up in the activity's own layout by the constructor; none is inflated
     * here except the document tiles.
     */
    private EditText messageEdit;
    private ImageView micButton;
    private TextView speakLabel;
    private AppCompatImageView audioButton, cameraButton, docButton;
    private RelativeLayout moreLayout, editorLayout;
    private ImageView moreImage;
    private RelativeLayout blockLayout;
    private TextView editingLabel;
    private RelativeLayout addButtonLayout;


    private LinearLayout previewImageLayout;
    private RelativeLayout previewAudioLayout;
    private RelativeLayout previewDocLayout;
    private LinearLayout previewDocContent;
    private HorizontalScrollView previewDocScroll;

    private ImageView imagePreview, playButton;
    private MySeekBar mainSeekBar;
    private TextView deleteAudioButton, deleteImageButton;

    private ImageView leftArrow;
    private ImageView rightArrow;

    private View processingOverlay;
    private Button tagsButton;

    // states
    private boolean editing = false;
    /**
     * Set by the add button just before submit: false for a tap, true for a long press.
     * editReminder sets it from the reminder's delay type, and onBackPressed counts it as content
     * worth discarding.
     */
    private boolean scheduled = false;
    /**
     * Stops the more button from toggling the row and makes submit stop the recorder first; in
     * this class only closeEditor writes it, back to false.
     */
    private boolean locked = false;
    /**
     * True between a successful startRecording and stopRecording; it decides whether the audio
     * button starts or stops, and whether the audio area shows the stop button or the player.
     */
    private boolean recording = false;
    /**
     * Flipped by each tap on the play button and cleared when playback ends or fails;
     * PlaybackProgressTask reads it to choose the pause or the play icon.
     */
    private boolean playing = false;
    /**
     * True from startSpeech until stopSpeech or resetState. While it is set the audio button is
     * ignored, and on release it marks a dictation that was started on an empty field.
     */
    private boolean listening = false;
    /**
     * Mirrors whether the message field is non-empty, refreshed by updateMicIcon on every text
     * change; it chooses between press-to-dictate and hold-to-dictate on the mic.
     */
    private boolean hasText = false;
    /**
     * Set when the 300 ms hold timer fires, so the next release stops the dictation the timer
     * started instead of clearing the text.
     */
    private boolean holdElapsed = false;
    /**
     * Read from and written to the saved state only; after a restore it decides whether the
     * processing overlay is shown again.
     */
    private boolean processingAttachments = false;

    // temporary
    private static String audioPath = "";
    /**
     * An empty string means no photo; otherwise it is the full path of the app-side image file.
     * Like audioPath it is static, so it outlives one editor instance, and resetState empties it.
     */
    private static String imagePath = "";
    /**
     * Full paths of the copied documents; their file names, not the paths, become the reminder's
     * docNames.
     */
    private static ArrayList<String> attachmentPaths = new ArrayList<>();
    /**
     * These three lists hold files that the next deleteTempFiles deletes unless the reminder it is
     * given names them. A path is added when a recording or photo file is created, when an import
     * starts, when attachUris moves a file into the documents, and when editReminder loads an
     * existing reminder's files.
     */
    private static ArrayList<String> tempAudioPaths = new ArrayList<>();
    private static ArrayList<String> tempImagePaths = new ArrayList<>();
    private static ArrayList<String> tempDocPaths = new ArrayList<>();
    /**
     * Shared content waiting to be attached; editReminder hands it to attachUris, and resetState
     * clears it.
     */
    private static ArrayList<Uri> pendingUris = new ArrayList<>();

    /**
     * A non-null editingReminder means an existing reminder is open. tempReminder carries the tags
     * chosen before saving.
     */
    private static Reminder editingReminder, tempReminder;
    /**
     * Output Uri given to the camera; onSaveState and onRestoreState carry it across a restart of
     * the activity.
     */
    private Uri cameraImageUri;
    /**
     * The fixed cache file the camera writes into; onActivityResult copies it to imagePath.
     */
    private static File cameraTempFile;
    /**
     * Fires PlaybackProgressTask every 600 ms while audio plays; stopPlayback cancels it and sets
     * it to null.
     */
    private Timer playbackTimer;
    /**
     * Made once in the constructor and shared by every dictation; onDestroy cancels and destroys
     * it.
     */
    private SpeechRecognizer speechRecognizer;
    private Intent speechIntent;
    private MediaRecorder recorder;
    private MediaPlayer mediaPlayer;

    /**
     * Receives the scheduling dialog's outcome. The first entry of results is the main plan time:
     * if EventDateTime parses it, the reminder becomes delayed and inactive with one alarm at that
     * minute; if not, it stays active and normal. The remaining entries add extra times and
     * alarms, and then the reminder is saved as new or the edited one is written back.
     */
    private DelayedReminderDialog.ResultListener saveListener = new DelayedReminderDialog.ResultListener() {
        @Override
        public void onResult(Reminder reminder, boolean isNewReminder, ArrayList<String> results) {
            // With no reminder or no results nothing is saved, and the editor keeps its contents.
            if (reminder == null || results == null || results.isEmpty()) return;

            String message = messageEdit.getText().toString().trim();
            String planResult = results.get(0);
            EventDateTime dateTime = new EventDateTime();
            // Stays 0 unless the main time parses; the "sub:" entries below need it to be above 0.
            long planDateTime = 0;

            // The cast keeps only the low 32 bits of the millisecond clock, so the id can be
            // negative. It is set before the main alarm is armed under it.
            if (isNewReminder)
                reminder.reminderId = (int) System.currentTimeMillis();

            // Seconds are set to 0, so the alarm fires at the start of the chosen minute; planDate
            // and planTime are stored in CalendarDate's formatting.
            if (dateTime.parseDateTime(planResult)) {
                reminder.active = false;
                reminder.delayType = Reminder.DelayType.delayed;
                CalendarDate calendarDate = new CalendarDate();
                calendarDate.set(dateTime.year, dateTime.month, dateTime.day, dateTime.hour, dateTime.minute, 0);
                reminder.planDate = calendarDate.formatDate();
                reminder.planTime = calendarDate.formatTime();
                AlarmScheduler.getInstance().scheduleAlarm(reminder.reminderId, calendarDate, dateTime.hour, dateTime.minute);
                planDateTime = calendarDate.getTimeInMillis();
            } else {
                reminder.active = true;
                reminder.delayType = Reminder.DelayType.normal;
            }

            // Stored trimmed, as fillReminder does; updateEditingReminder stores the field
            // untrimmed.
            reminder.text = message;

            // Only paths that are set write names, so an empty recording or photo leaves the
            // reminder's existing name as it is; document names are appended to docNames, not
            // replacing it.
            if (!audioPath.isEmpty())
                reminder.audioName = AppFileUtil.getFileName(audioPath);
            if (!imagePath.isEmpty())
                reminder.imageName = AppFileUtil.getFileName(imagePath);
            if (!attachmentPaths.isEmpty())
                for (String attachmentPath : attachmentPaths)
                    reminder.docNames.add(AppFileUtil.getFileName(attachmentPath));

            // date and time record when the reminder was saved and are kept apart from planDate
            // and planTime.
            reminder.date = DateTimeUtil.currentDate();
            reminder.time = DateTimeUtil.currentTime();

            // Tags picked in the tags dialog before saving sit on tempReminder and are copied
            // across here.
            if (tempReminder != null)
                reminder.setTags(tempReminder.getTags());

            reminder.soundsAndLights = true;
            // The extra times are rebuilt from the results on every save, so an entry dropped in
            // the dialog also disappears from the stored list.
            reminder.additionalPlanDateTimes.clear();

            // Entries after the first are extra alarm times. "date:<millis>" is an absolute time;
            // "sub:<millis>" is an offset taken off the main plan time. For example, a plan time
            // of 1,000,000 with "sub:60000" gives 940,000. "sub:" entries are only computed when
            // the first entry parsed; otherwise alarmMillis stays 0.
            for (int i = 1; i < results.size(); i++) {
                // Each entry has its own try, so a malformed number (a NumberFormatException from
                // parseLong) skips only that entry and the loop goes on.
                try {
                    String planDate = results.get(i);
                    EventDateTime d = new EventDateTime();
                    long alarmMillis = 0;

                    // entries marked "exp:" are kept but get no alarm of their own
                    boolean noAlarm = false;
                    // replace removes every "exp:" in the string, not only the leading one.
                    if (planDate.startsWith("exp:")) {
                        noAlarm = true;
                        planDate = planDate.replace("exp:", "");
                    }
                    // "tmp:" (fires once) is kept in the stored entry; the time follows it.
                    if (planDate.startsWith("tmp:"))
                        planDate = planDate.substring(4);

                    // An entry with neither prefix leaves alarmMillis at 0.
                    if (planDate.startsWith("date:"))
                        alarmMillis = Long.parseLong(planDate.replace("date:", ""));
                    else if (planDate.startsWith("sub:") && planDateTime > 0)
                        alarmMillis = planDateTime - Long.parseLong(planDate.replace("sub:", ""));

                    // A negative value, such as a "sub:" offset larger than the plan time, drops
                    // the entry; so does a value fromMillis rejects. A dropped entry is neither
                    // stored nor armed.
                    if (!d.fromMillis(alarmMillis) || alarmMillis < 0)
                        continue;

                    // The entry is stored as the dialog sent it, prefixes included, not as the
                    // computed time.
                    reminder.additionalPlanDateTimes.add(results.get(i));

                    if (!noAlarm) {
                        // Extra alarms take ids from the clock's low 32 bits plus the entry index,
                        // for example 5000 plus i = 2 gives 5002; the id is not stored on the
                        // reminder.
                        int alarmId = (int) System.currentTimeMillis() + i;
                        CalendarDate calendarDate = new CalendarDate();
                        calendarDate.set(d.year, d.month, d.day, d.hour, d.minute, 0);
                        AlarmScheduler.getInstance().scheduleAlarm(alarmId, calendarDate, d.hour, d.minute);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A delayed reminder keeps its type; any other one becomes normal or normalWithAlarms,
            // depending on whether any extra time survived the loop.
            if (!reminder.isDelayed())
                reminder.delayType = reminder.additionalPlanDateTimes.isEmpty() ?
                        Reminder.DelayType.normal : Reminder.DelayType.normalWithAlarms;

            // For an edit, submit gave the dialog editingReminder itself, and
            // updateEditingReminder then rewrites its text, file names and tags from the editor.
            if (isNewReminder)
                saveNewReminder(reminder);
            else
                updateEditingReminder();

            tempReminder = null;
        }
    };

    /**
     * After the tags dialog saves, the button label is updated with the new tag count.
     */
    private RemindTagsDialog.TagsSaveListener tagsListener = new RemindTagsDialog.TagsSaveListener() {
        @Override
        public void onTagsSaved(Reminder reminder) {
            int tagCount = reminder.getTags().size();
            updateTagsLabel(tagCount);
        }
    };

    /**
     * A single 300 ms countdown. When the field has text, pressing the mic starts it, and
     * dictation begins only if the finger is still down when it finishes; a shorter press clears
     * the field instead.
     */
    private CountDownTimer holdTimer = new CountDownTimer(300, 300) {
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            startSpeech();
            holdElapsed = true;
        }
    };

    /**
     * While false, pickFile launches its single intent directly and does not build a chooser.
     */
    private boolean useChooser = false;
    /**
     * textBeforeSpeech and selectionStart are snapshots taken when speech begins. Every partial
     * and final result is rebuilt from them, so each new result replaces the previous one instead
     * of stacking on it.
     */
    private String textBeforeSpeech = "";
    private int selectionStart;
    /**
     * Bound to the thread that builds the editor, which is the one touching the views; the worker
     * threads in onActivityResult and attachUris post their view updates through it.
     */
    private Handler handler = new Handler();

    /**
     * Binds to views the activity has already inflated, wires every listener, sets up speech
     * recognition and draws the idle attachment buttons. The static fields may still hold a
     * previous instance's paths, tags and edited reminder, and the end of the constructor picks
     * them up.
     */
    @SuppressLint("ClickableViewAccessibility")
    public ReminderEditor(Activity activity, MainActivity.TagsChangedListener mainCallback) {

        this.activity = activity;
        this.mainCallback = mainCallback;
        this.inflater = LayoutInflater.from(activity);

        messageEdit = activity.findViewById(R.id.message_edit);
        micButton = activity.findViewById(R.id.mic_image);
        speakLabel = activity.findViewById(R.id.speak_label);
        audioButton = activity.findViewById(R.id.audio_button);
        cameraButton = activity.findViewById(R.id.camera_button);
        docButton = activity.findViewById(R.id.doc_button);
        moreLayout = activity.findViewById(R.id.more_layout);
        editorLayout = activity.findViewById(R.id.editor_layout);
        moreImage = activity.findViewById(R.id.more_image);
        blockLayout = activity.findViewById(R.id.block_rv);
        editingLabel = activity.findViewById(R.id.editing);
        addButtonLayout = activity.findViewById(R.id.add_button_layout);
        LinearLayout buttonsLayout = activity.findViewById(R.id.buttons_layout);
        previewImageLayout = activity.findViewById(R.id.preview_image_layout);
        previewAudioLayout = activity.findViewById(R.id.preview_audio_layout);
        previewDocLayout = activity.findViewById(R.id.preview_doc_layout);
        previewDocContent = activity.findViewById(R.id.preview_doc_scrollview_content);
        previewDocScroll = activity.findViewById(R.id.preview_doc_scrollview);
        imagePreview = activity.findViewById(R.id.image_preview);
        playButton = activity.findViewById(R.id.image_play);
        deleteAudioButton = activity.findViewById(R.id.delete_audio);
        deleteImageButton = activity.findViewById(R.id.delete_image);
        mainSeekBar = activity.findViewById(R.id.main_seek_bar);
        leftArrow = activity.findViewById(R.id.preview_doc_left_arrow);
        rightArrow = activity.findViewById(R.id.preview_doc_right_arrow);
        processingOverlay = activity.findViewById(R.id.processing_overlay);
        tagsButton = activity.findViewById(R.id.btn_tags);

        // Hidden at start; the two file-copy paths show it while their worker thread runs.
        processingOverlay.setVisibility(View.GONE);

        // The empty click handler makes the overlay consume taps, so the views under it can't be
        // used while files are copied.
        processingOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });

        ImageView docAdd = activity.findViewById(R.id.preview_doc_add);
        docAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFile();
            }
        });

        // Each tap flips playing. When turned on, the player plays audioPath from the start and a
        // progress timer runs every 600 ms; when turned off, or when setup fails, stopPlayback
        // resets the button and the seek bar.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playing = ! playing;
                if (playing) {
                    // stopPlayback runs first so any previous player and timer are gone before the
                    // new ones are made; it does not change playing.
                    stopPlayback();
                    try {
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(audioPath);
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                stopPlayback();
                                playing = false;
                            }
                        });
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        playbackTimer = new Timer();
                        playbackTimer.schedule(new PlaybackProgressTask(), 0, 600);
                    } catch (Exception e) {
                        stopPlayback();
                        playing = false;
                    }
                } else {
                    stopPlayback();
                    playing = false;
                }
            }
        });

        // Only the path is dropped and the preview redrawn; the file itself is not deleted here,
        // which is left to deleteTempFiles for paths listed in tempAudioPaths.
        deleteAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing) {
                    stopPlayback();
                    playing = false;
                }
                audioPath = "";
                updateAttachmentViews();
            }
        });

        // Only the image's thumbnail is deleted here; the image file is left to deleteTempFiles
        // through tempImagePaths.
        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String thumbnailPath = AppFileUtil.getThumbnailPath(activity, imagePath);
                File thumbnailFile = new File(thumbnailPath);
                if (thumbnailFile.exists()) {
                    boolean removed = thumbnailFile.delete();
                    Log.i("DELETE_Test", "DELETED THUMB " + thumbnailFile.getPath() + " " + removed);
                }
                imagePath = "";
                updateAttachmentViews();
            }
        });

        // A tap saves at once; the long press below sets scheduled so that submit opens the
        // scheduling dialog instead.
        addButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scheduled = false;
                submit();
            }
        });

        addButtonLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                scheduled = true;
                submit();
                return true;
            }
        });

        // Toggles the attachment row with a slide, unless the editor is locked.
        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!locked) {
                    if (isEditorExpanded()) {
                        hideEditor();
                    } else {
                        expandEditor();
                    }
                }
            }
        });

        // One recognizer serves the editor's lifetime. Partial results let the field fill while
        // the user speaks, and up to three matches are asked for, although the result handlers use
        // only the first.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        // Each attachment button checks its permission first. The camera and document requests
        // pass request codes that onRequestPermissionsResult maps back to openCamera or pickFile
        // once the permission is granted.
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppFileUtil.hasAudioPermission(activity)) {
                    toggleAudioRecording();
                } else {
                    AppFileUtil.requestAudioPermissionAlt(activity);
                }
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppFileUtil.hasStoragePermission(activity)) {
                    openCamera();
                } else {
                    AppFileUtil.requestStoragePermissionWithCode(activity, AppFileUtil.requestCodeCameraPermission);
                }
            }
        });

        docButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppFileUtil.hasStoragePermission(activity)) {
                    pickFile();
                } else {
                    AppFileUtil.requestStoragePermissionWithCode(activity, AppFileUtil.requestCodePickFilesPermission);
                }
            }
        });

        // The arrows are rechecked on each scroll and on each layout change of the row, because
        // adding or removing a tile changes the content width.
        previewDocScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateArrows();
            }
        });

        previewDocContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateArrows();
            }
        });

        // Sets the mic icon and hasText from the text already in the field before the watcher
        // starts.
        updateMicIcon();

        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateMicIcon();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Press and release drive two modes. On an empty field, a press starts dictation at once
        // and the release stops it. On a field with text, a press starts the hold timer: a release
        // before it fires clears the field and shows the keyboard, and a release after it stops
        // the dictation the timer started. Returning true keeps the whole gesture for this
        // listener.
        micButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (hasText) {
                        holdTimer.start();
                    } else {
                        startSpeech();
                    }
                    micButton.setPadding(UiUtils.dpToPx(5), UiUtils.dpToPx(5), UiUtils.dpToPx(5), UiUtils.dpToPx(5));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Dictation started on an empty field is stopped even if its partial results
                    // have filled the field meanwhile.
                    if (holdElapsed || hasText && !listening) {
                        // The timer is cancelled in both cases, so a short press never starts
                        // dictation after the finger is lifted.
                        holdTimer.cancel();
                        if (holdElapsed) {
                            stopSpeech();
                            holdElapsed = false;
                        } else {
                            clearAndFocusText();
                        }
                    } else {
                        micButton.setPadding(UiUtils.dpToPx(5), UiUtils.dpToPx(5), UiUtils.dpToPx(5), UiUtils.dpToPx(5));
                        stopSpeech();
                    }
                }
                return true;
            }
        });

        // Because tempReminder is static, tags picked before this instance was built still show
        // their count.
        if (tempReminder == null) {
            tagsButton.setText(R.string.tags);
        } else {
            updateTagsLabel(tempReminder.getTags().size());
        }

        // tempReminder is created on the first tap, so a new reminder can carry tags before it
        // exists; tagsListener then updates the count.
        tagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tempReminder == null)
                    tempReminder = new Reminder();
                new RemindTagsDialog(activity, tempReminder, tagsListener, mainCallback);
            }
        });

        // An edit left open by a previous instance puts this one straight into edit mode.
        if (editingReminder != null)
            editing = true;

        // With reset set to true, the plain attach buttons are shown whatever the static paths
        // hold; onRestoreState redraws the previews when something is attached.
        refreshAttachmentViews(true);
    }

    /**
     * Runs on the Timer's thread and moves onto the UI thread. While playing, it shows the pause
     * icon and sets the seek bar to the player's position within its duration, both in
     * milliseconds; otherwise it shows the idle state.
     */
    class PlaybackProgressTask extends TimerTask {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (playing) {
                        playButton.setImageResource(R.drawable.pause);
                        // The player can be released between the post and the run, so a null
                        // player ends the update after the icon change.
                        if (mediaPlayer == null)
                            return;
                        int currentPosition = mediaPlayer.getCurrentPosition();
                        mainSeekBar.setProgress(currentPosition);
                        mainSeekBar.setMax(mediaPlayer.getDuration());
                    } else {
                        playButton.setImageResource(R.drawable.play);
                        mainSeekBar.setProgress(0);
                        mainSeekBar.setMax(10000);
                    }
                }
            });
        }
    }

    /**
     * The left arrow shows when the first tile is partly scrolled off to the left, and the right
     * arrow when the last tile reaches past the right edge. For example, a 300 px wide view
     * scrolled to 100 with the last tile's right edge at 500 gives 500 - (300 + 100) = 100 > 0, so
     * the right arrow shows. When all tiles fit, both arrows are hidden; INVISIBLE keeps their
     * space so the row does not shift.
     */
    private void updateArrows() {
        int scrollViewWidth = previewDocScroll.getWidth();
        int contentWidth = previewDocContent.getWidth();
        int scrollX = previewDocScroll.getScrollX();

        if (contentWidth > scrollViewWidth && previewDocContent.getChildCount() > 0) {
            View firstChild = previewDocContent.getChildAt(0);
            int leftMargin = scrollX - firstChild.getLeft();

            if (leftMargin > 0)
                leftArrow.setVisibility(View.VISIBLE);
            else
                leftArrow.setVisibility(View.INVISIBLE);

            View lastChild = previewDocContent.getChildAt(previewDocContent.getChildCount() - 1);
            int rightMargin = lastChild.getRight() - (scrollViewWidth + scrollX);
            if (rightMargin > 0)
                rightArrow.setVisibility(View.VISIBLE);
            else
                rightArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Copies one picked or shared item into a new file in the documents folder. It is called on
     * worker threads and works on files and the static lists, not on views. The extension comes
     * from the resolved path's name, or else from the content type, so an unnamed image/jpeg item
     * gets ".jpg".
     */
    private void importUri(Uri uri) {
        try {
            String filePathSource = UriPathResolver.getPathFromUri(activity, uri);
            if (filePathSource == null) {
                filePathSource = uri.getPath();
            }
            // When neither the resolver nor the Uri yields a path, the item is skipped without a
            // message.
            if (filePathSource == null) {
                return;
            }

            String extension = AppFileUtil.getFileExtension(new File(filePathSource).getName());
            if (extension.isEmpty()) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                extension = mime.getExtensionFromMimeType(activity.getContentResolver().getType(uri));
            }

            // getExtensionFromMimeType gives null for an unknown or absent type; that case ends up
            // with no extension at all.
            if (extension == null)
                extension = "";
            if (!extension.isEmpty())
                extension = "." + extension;

            String fileName = AppFileUtil.getFileName(filePathSource);
            String filePathDest = AppFileUtil.newDocFile(activity, fileName).getPath();
            filePathDest = filePathDest + extension;

            // The destination is recorded in tempDocPaths, so it is deleted unless a saved
            // reminder lists it. It becomes an attachment only once the copy is whole.
            tempDocPaths.add(filePathDest);

            File outFile = new File(filePathDest);
            // If opening or copying throws an IOException, the path is left in tempDocPaths but
            // not added to attachmentPaths, so the partial file is never shown and is deleted
            // later.
            InputStream inputStream = activity.getContentResolver().openInputStream(uri);
            FileOutputStream outputStream = new FileOutputStream(outFile);
            AppFileUtil.copyStream(inputStream, outputStream);
            attachmentPaths.add(filePathDest);

            // JPEG copies go through fixOrientationAndCompress with quality 75, the same treatment
            // as camera and gallery photos.
            if (extension.toLowerCase().equals(".jpg") || extension.toLowerCase().equals(".jpeg"))
                UiUtils.fixOrientationAndCompress(filePathDest, 75);

            // The type is looked up again from the final file name; for image files loadThumbnail
            // runs now, before the preview row asks for the thumbnail.
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String extension2 = AppFileUtil.getFileExtension(filePathDest);
            String newMimeType = myMime.getMimeTypeFromExtension(extension2);
            if (newMimeType == null) {
                newMimeType = "*/*";
            }
            if (newMimeType.toLowerCase().contains("image")) {
                AppFileUtil.loadThumbnail(activity, filePathDest, AppFileUtil.thumbnailSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 shows the plain label; for example, two tags show "<tags> (2)".
     */
    @SuppressLint("SetTextI18n")
    private void updateTagsLabel(int tagsNumber) {
        if (tagsNumber == 0)
            tagsButton.setText(R.string.tags);
        else
            tagsButton.setText(activity.getString(R.string.tags) + " (" + tagsNumber + ")");
    }

    /**
     * Handles the add button. In edit mode an empty editor does nothing, a long press opens the
     * scheduling dialog for the stored reminder, and a tap writes the changes back. Otherwise a
     * fresh Reminder either goes to the dialog or is filled and saved at once. Both dialog paths
     * return before tempReminder is cleared, so the chosen tags still reach saveListener.
     */
    private void submit() {
        if (editingReminder != null) {
            // The reminder is fetched again by databaseId from the shared list, so the changes
            // land on the object that list holds.
            editingReminder = AppFileUtil.reminderList.findById(editingReminder.databaseId);
        }
        if (editing) {
            if (messageEdit.getText().toString().trim().isEmpty() && audioPath.isEmpty() &&
                    imagePath.isEmpty() && attachmentPaths.isEmpty()) {
                return;
            }
            if (scheduled) {
                showScheduleDialog(editingReminder, false);
                return;
            } else {
                updateEditingReminder();
            }
        } else {
            if (locked)
                stopRecording();

            if (messageEdit.getText().toString().trim().isEmpty() && audioPath.isEmpty() &&
                    imagePath.isEmpty() && attachmentPaths.isEmpty()) {
                return;
            } else {
                Reminder reminder = new Reminder();
                if (scheduled) {
                    showScheduleDialog(reminder, true);
                    return;
                } else {
                    fillReminder(reminder);
                    saveNewReminder(reminder);
                }
            }
        }
        tempReminder = null;
    }

    /**
     * Lists, stores and announces a new reminder, then empties the editor. Two stored switches,
     * both defaulting to "1" (on), control whether system notifications are posted and whether an
     * untagged reminder counts as visible. A reminder hidden by the enabled tags is still inserted
     * into the database but left out of the on-screen list, with a toast.
     */
    private void saveNewReminder(Reminder reminder) {
        RemindDatabase database = new RemindDatabase(App.getContext());
        // Read before the insert, so the last entry of this list is an older reminder; its
        // notification is posted again ahead of the new one.
        List<Reminder> oldReminders = database.getVisibleReminds();

        String switchSystemNotification = ReminderStorage.getStringOrDefault(App.getContext(), "showSystemNotifications", "1");
        boolean systemNotificationsOn = switchSystemNotification.equals("1");

        String switchNoTags = ReminderStorage.getStringOrDefault(App.getContext(), "showUntagged", "1");
        boolean showReminderWithoutTags = switchNoTags.equals("1");
        boolean shownByTags = reminder.hasTagIn(AppFileUtil.tagList.getEnabled(), showReminderWithoutTags);

        // When the object is already listed, nothing is inserted or posted, but the cleanup below
        // still runs.
        if (!AppFileUtil.reminderList.contains(reminder)) {
            if (systemNotificationsOn) {
                if (reminder.active && shownByTags) {
                    if (oldReminders.size() > 0)
                        NotificationHelper.showReminder(activity, oldReminders.get(oldReminders.size() - 1));
                    NotificationHelper.showReminder(activity, reminder);
                }
            }
            if (shownByTags)
                AppFileUtil.reminderList.reminders.add(reminder);
            else
                Toast.makeText(activity, R.string.remind_hidden_by_tags, Toast.LENGTH_LONG).show();

            // relinkTags runs after the insert, so the reminder already carries the databaseId
            // returned by the insert.
            reminder.databaseId = database.insertRemind(reminder);
            database.relinkTags(reminder);
            // The list is re-sorted and scrolled to its last row.
            MainActivity.adapter.sortReminders(true);
            MainActivity.recyclerView.scrollToPosition(MainActivity.adapter.getItemCount() -1);
        }
        // Given the new reminder, deleteTempFiles spares the files it names and deletes every
        // other listed temporary file.
        deleteTempFiles(reminder);
        resetState();
        hideEditor();
        // The badge is counted from a fresh read, after the insert.
        AppFileUtil.updateBadgeCount(activity, database.getVisibleReminds().size());
    }

    private void showScheduleDialog(Reminder reminder, boolean isNew) {
        new DelayedReminderDialog(activity, reminder, isNew, saveListener);
    }

    /**
     * Works as a toggle: with no photo it prepares a capture, and with one it drops the path. The
     * camera writes into a fixed cache file, exposed through the FileProvider on API 24 and later
     * and as a file Uri below that, while imagePath gets a fresh app image file that
     * onActivityResult copies the shot into.
     */
    private void openCamera() {
        if (imagePath.isEmpty()) {
            File imageFile = AppFileUtil.newImageFile(activity);
            try {
                File cameraDir = new File(activity.getExternalCacheDir(), "images");
                cameraDir.mkdirs();
                cameraTempFile = new File(cameraDir, "temp_image.jpg");
                cameraTempFile.createNewFile();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cameraImageUri = FileProvider.getUriForFile(activity, "com.belrodex.anotifier.fileProvider", cameraTempFile);
                } else {
                    cameraImageUri = Uri.fromFile(cameraTempFile);
                }
                Log.i("ANotifier", "ImageUri 1 =" + cameraImageUri);
                imagePath = imageFile.getPath();
                // Listed as temporary at once, so the file is deleted again unless a saved
                // reminder names it.
                tempImagePaths.add(imagePath);
            } catch (Exception e) {
                Log.i("ANotifier", "error: " + e.getMessage());
                // No file to take the photo: the camera is not started.
                return;
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The grant flags let the camera app read and write through the content Uri.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            activity.startActivityForResult(intent, AppFileUtil.requestCodeCamera);

        } else {
            // The dropped photo's file is left to deleteTempFiles.
            imagePath = "";
            updateAttachmentViews();
        }
    }

    /**
     * Does nothing while dictation is listening. A finished recording is discarded by clearing its
     * path, an empty slot starts a new recording, and a running recording is stopped. The mic is
     * hidden while recording and comes back on stop only when the text field is empty.
     */
    private void toggleAudioRecording() {
        if (!listening) {
            if (!audioPath.isEmpty() && !recording) {
                Log.i("ANotifier", "AudioFilePath: " + audioPath);
                audioPath = "";
            } else if (!recording) {
                File audioFile = AppFileUtil.newAudioFile(activity);
                audioPath = audioFile.getPath();
                // Listed before recording starts, so the file is cleaned up even if the start
                // fails.
                tempAudioPaths.add(audioPath);
                boolean started = startRecording(audioFile);
                if (started) {
                    audioButton.setImageResource(R.drawable.fab_mic_stop);
                    recording = true;
                    micButton.setVisibility(View.INVISIBLE);
                } else {
                    // A failed start clears the path, so no audio preview appears.
                    audioPath = "";
                }
                updateAttachmentViews();
            } else {
                stopRecording();
                if (messageEdit.getText().toString().isEmpty()) {
                    micButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Runs when a field with text gets a short press on the mic: the text is cleared, the field
     * focused and the keyboard asked for.
     */
    private void clearAndFocusText() {
        messageEdit.setText("");
        messageEdit.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(messageEdit, InputMethodManager.SHOW_IMPLICIT);
        }
        updateMicIcon();
    }

    /**
     * Slides the editor down by the row's height over 200 ms, then, after the same 200 ms, snaps
     * it back to 0 and hides the row, so the layout shrinks only once the slide has ended.
     */
    private void hideEditor() {
        if (isEditorExpanded()) {
            // The zero-length animation first puts the editor at 0, so the slide always starts
            // from its resting place.
            editorLayout.animate().translationY(0).setDuration(0).start();
            editorLayout.animate().translationY(moreLayout.getHeight()).setDuration(200).start();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    editorLayout.animate().translationY(0).setDuration(0).start();
                    moreLayout.setVisibility(View.GONE);
                }
            }, 200);
        }
    }

    /**
     * Overwrites the open reminder with the editor's state: the untrimmed text, the date and time
     * of this save, audio and image names cleared when their paths are empty, and doc names
     * rebuilt. It then updates the database and relinks tags, moves or removes its row depending
     * on tag visibility, posts its notification again when allowed, and closes the editor.
     */
    private void updateEditingReminder() {
        editingReminder.text = messageEdit.getText().toString();
        editingReminder.date = DateTimeUtil.currentDate();
        editingReminder.time = DateTimeUtil.currentTime();

        if (!audioPath.isEmpty()) {
            editingReminder.audioName = AppFileUtil.getFileName(audioPath);
        } else
            editingReminder.audioName = "";

        if (!imagePath.isEmpty())
            editingReminder.imageName = AppFileUtil.getFileName(imagePath);
        else
            editingReminder.imageName = "";

        editingReminder.docNames.clear();
        if (!attachmentPaths.isEmpty()) {
            for (String attachmentPath : attachmentPaths)
                editingReminder.docNames.add(AppFileUtil.getFileName(attachmentPath));
        }

        if (tempReminder != null) {
            editingReminder.setTags(tempReminder.getTags());
        }
        RemindDatabase database = new RemindDatabase(activity);
        database.updateRemind(editingReminder);
        database.relinkTags(editingReminder);
        String switchSystemNotification = ReminderStorage.getStringOrDefault(App.getContext(), "showSystemNotifications", "1");
        boolean systemNotificationsOn = switchSystemNotification.equals("1");

        String switchNoTags = ReminderStorage.getStringOrDefault(App.getContext(), "showUntagged", "1");
        boolean showReminderWithoutTags = switchNoTags.equals("1");
        boolean shownByTags = editingReminder.hasTagIn(AppFileUtil.tagList.getEnabled(), showReminderWithoutTags);

        // A visible reminder is re-sorted and its row moved from the old index to the new one,
        // with both indices redrawn; for example, old 4 and new 1 give notifyItemMoved(4, 1), then
        // notifyItemChanged(4) and notifyItemChanged(1).
        if (shownByTags) {
            int oldPos = MainActivity.adapter.indexOfReminder(editingReminder);
            MainActivity.adapter.sort();
            int newPos = MainActivity.adapter.indexOfReminder(editingReminder);
            MainActivity.adapter.notifyItemMoved(oldPos, newPos);
            MainActivity.adapter.notifyItemChanged(oldPos);
            MainActivity.adapter.notifyItemChanged(newPos);
        } else {
            // A reminder that the enabled tags now hide leaves both the adapter and the shared
            // list but stays in the database.
            MainActivity.adapter.removeReminder(editingReminder);
            AppFileUtil.reminderList.reminders.remove(editingReminder);
            Toast.makeText(activity, R.string.remind_hidden_by_tags, Toast.LENGTH_LONG).show();
        }
        hideEditor();
        if (editingReminder.active && systemNotificationsOn && shownByTags) {
            NotificationHelper.showReminder(activity, editingReminder);
        }
        // editingReminder is still set at this point, so closeEditor's cleanup spares the files it
        // names.
        closeEditor();
    }

    /**
     * First, every file the given reminder names is struck from its temporary list, built as
     * directory + "/" + name to match the path stored when it was listed. Then everything left in
     * the three lists is deleted from disk, and the lists are emptied. With a null reminder every
     * listed file is deleted. audioName and imageName must be non-null here, while docNames may be
     * null.
     */
    private void deleteTempFiles(Reminder reminder) {
        Log.i("DELETE_Test", "          ***   ");
        if (reminder != null) {
            if (!reminder.audioName.isEmpty()) {
                String audioFileName = AppFileUtil.getAudioDir(activity) + "/" + reminder.audioName;
                boolean removed = tempAudioPaths.remove(audioFileName);
                Log.i("DELETE_Test", "   don't delete audio " + audioFileName + " // removed from tmp = " + String.valueOf(removed));
            }
            if (!reminder.imageName.isEmpty()) {
                String imageFileName = AppFileUtil.getImageDir(activity) + "/" + reminder.imageName;
                boolean removed = tempImagePaths.remove(imageFileName);
                Log.i("DELETE_Test", "   don't delete image " + imageFileName + " // removed from tmp = " + String.valueOf(removed));
            }
            if (reminder.docNames != null) {
                for (String docName : reminder.docNames) {
                    String docFileName = AppFileUtil.getDocsDir(activity) + "/" + docName;
                    boolean removed = tempDocPaths.remove(docFileName);
                    Log.i("DELETE_Test", "   don't delete docum " + docFileName + " // removed from tmp = " + String.valueOf(removed));
                }
            }
        }
        for (String filePath : tempDocPaths) {
            File file = new File(filePath);
            if (file.exists()) {
                boolean removed = file.delete();
                Log.i("DELETE_Test", "   DELETE docum " + filePath + " // removed = " + String.valueOf(removed));
            }
        }
        for (String audioPath : tempAudioPaths) {
            File file = new File(audioPath);
            if (file.exists()) {
                boolean removed = file.delete();
                Log.i("DELETE_Test", "   DELETE audio " + audioPath + " // removed = " + String.valueOf(removed));
            }
        }
        for (String imagePath : tempImagePaths) {
            File file = new File(imagePath);
            if (file.exists()) {
                boolean removed = file.delete();
                Log.i("DELETE_Test", "   DELETE image " + imagePath + " // removed = " + String.valueOf(removed));
            }
        }
        tempDocPaths.clear();
        tempAudioPaths.clear();
        tempImagePaths.clear();
    }

    /**
     * Turns a recognizer error code into fixed English text for the toast; codes not listed give
     * "Unknown error".
     */
    private String getSpeechError(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "Network operation timed out";
            case SpeechRecognizer.ERROR_NETWORK:
                return "Other network related errors";
            case SpeechRecognizer.ERROR_AUDIO:
                return "Audio recording error";
            case SpeechRecognizer.ERROR_SERVER:
                return "Server sends error status";
            case SpeechRecognizer.ERROR_CLIENT:
                return "Other client side errors";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "No speech input";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "No recognition result matched";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "RecognitionService busy";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions";
        }

        return "Unknown error";
    }

    private void expandEditor() {
        animateEditor(false);
    }

    /**
     * Shows the attachment row and brings the editor into place: it jumps down by the row's
     * height, then moves back to 0, over 200 ms or at once when noAnim is set. Before the row's
     * first layout its height is 0, so 60 dp is used instead.
     */
    private void animateEditor(boolean noAnim) {
        moreLayout.setVisibility(View.VISIBLE);
        int moreLayoutHeight = moreLayout.getHeight();

        if (moreLayoutHeight == 0)
            moreLayoutHeight = AppFileUtil.dpToPx(activity, 60.0F);

        editorLayout.animate().translationY(moreLayoutHeight).setDuration(0).start();
        if (noAnim)
            editorLayout.animate().translationY(0).setDuration(0).start();
        else
            editorLayout.animate().translationY(0).setDuration(200).start();
    }

    /**
     * Fills a reminder for an immediate save: trimmed text, file names from the current paths, the
     * save date and time, a reminderId from the clock's low 32 bits as in saveListener, active set
     * to true, and any tags already picked.
     */
    private void fillReminder(Reminder r) {
        r.text = messageEdit.getText().toString().trim();

        if (!audioPath.isEmpty())
            r.audioName = AppFileUtil.getFileName(audioPath);
        if (!imagePath.isEmpty())
            r.imageName = AppFileUtil.getFileName(imagePath);

        if (!attachmentPaths.isEmpty())
            for (String attachmentPath : attachmentPaths)
                r.docNames.add(AppFileUtil.getFileName(attachmentPath));

        r.date = DateTimeUtil.currentDate();
        r.time = DateTimeUtil.currentTime();
        r.reminderId = (int) System.currentTimeMillis();
        r.active = true;
        if (tempReminder != null)
            r.setTags(tempReminder.getTags());
    }

    /**
     * Empties the editor for the next reminder: flags, paths, attachments, pending uris, text and
     * tag label. The temporary-file lists are not touched, and each caller here runs
     * deleteTempFiles alongside it; editing and editingReminder are left to closeEditor.
     */
    private void resetState() {
        scheduled = false;
        recording = false;
        listening = false;
        audioPath = "";
        imagePath = "";
        attachmentPaths.clear();
        pendingUris.clear();
        messageEdit.setText("");
        micButton.setVisibility(View.VISIBLE);
        tagsButton.setText(R.string.tags);
        updateAttachmentViews();
    }

    /**
     * Both requests report under requestCodePickFiles. The vendor action is tried on a matching
     * brand, and otherwise the standard picker allows multiple files on API 18 and later.
     */
    private void pickFile() {
        // The chooser puts the vendor multi-pick action first when the device can resolve it and
        // offers the standard picker as an extra choice.
        if (useChooser) {
            Intent main = new Intent(Intent.ACTION_GET_CONTENT);
            main.setType("*/*");
            main.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            main.addCategory(Intent.CATEGORY_OPENABLE);

            Intent myFilesIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA_MULTIPLE");
            myFilesIntent.putExtra("CONTENT_TYPE", "*/*");
            myFilesIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Intent chooserIntent;
            if (activity.getPackageManager().resolveActivity(myFilesIntent, 0) != null) {
                chooserIntent = Intent.createChooser(myFilesIntent, "Open file");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{main});
            } else
                chooserIntent = Intent.createChooser(main, "Open file");

            try {
                activity.startActivityForResult(chooserIntent, AppFileUtil.requestCodePickFiles);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(activity.getApplicationContext(), R.string.no_file_manager, Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent main;
            if (Build.BRAND.toLowerCase().contains("samsung")) {
                main = new Intent("com.sec.android.app.myfiles.PICK_DATA_MULTIPLE");
                main.putExtra("CONTENT_TYPE", "*/*");
                main.addCategory(Intent.CATEGORY_DEFAULT);
            } else {
                main = new Intent(Intent.ACTION_GET_CONTENT);
                main.setType("*/*");
                main.addCategory(Intent.CATEGORY_OPENABLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    main.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
            }

            // When no app can take the intent, a short toast appears instead of a crash.
            try {
                activity.startActivityForResult(main, AppFileUtil.requestCodePickFiles);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(activity.getApplicationContext(), R.string.no_file_manager, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Records mono AAC in an MPEG-4 container at 44.1 kHz and 128 kbit/s into the given file,
     * deleting any old file first. Any exception during setup or start returns false, which
     * toggleAudioRecording treats as no recording.
     */
    private boolean startRecording(File file) {
        // A recorder left from an earlier recording is released before the new one is made.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        boolean ret = true;
        try {
            if (file.exists()) {
                file.delete();
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(128000);
            recorder.setAudioChannels(1);
            recorder.setOutputFile(file.getPath());

            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Without record-audio permission it only asks for it and does nothing else. With permission,
     * each session sets a new listener, starts listening and tints the mic with the accent color
     * to show that dictation is live.
     */
    private void startSpeech() {
        if (AppFileUtil.hasRecordAudioPermission(activity)) {
            listening = true;
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle bundle) { }

                @Override
                public void onBeginningOfSpeech() {
                    // Taken at the start of speech rather than at the press, so text typed while
                    // the recognizer gets ready is included.
                    textBeforeSpeech = messageEdit.getText().toString();
                    selectionStart = messageEdit.getSelectionStart();
                }

                @Override
                public void onRmsChanged(float v) { }

                @Override
                public void onBufferReceived(byte[] bytes) { }

                @Override
                public void onEndOfSpeech() { }

                // Errors only show a toast; listening stays true until the mic is released.
                @Override
                public void onError(int i) {
                    Toast.makeText(activity, "Error: " + getSpeechError(i), Toast.LENGTH_LONG).show();
                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onResults(Bundle results) {
                    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    String newText = "";
                    if (matches != null && matches.size() > 0)
                        newText = matches.get(0);

                    String textBegin = "";
                    String textEnd = textBeforeSpeech;
                    if (selectionStart > 0) {
                        textBegin = textBeforeSpeech.substring(0, selectionStart);
                        textEnd = textBeforeSpeech.substring(selectionStart);
                    }

                    if (selectionStart > 0)
                        newText = " " + newText;

                    messageEdit.setText(textBegin + newText + textEnd);
                    if (!messageEdit.getText().toString().isEmpty()) {
                        messageEdit.setSelection(selectionStart + newText.length());
                    }
                }

                @SuppressLint("SetTextI18n")
                @Override
                public void onPartialResults(Bundle results) {
                    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    String newText = "";
                    if (matches != null && matches.size() > 0)
                        newText = matches.get(0);

                    String textBegin = "";
                    String textEnd = textBeforeSpeech;
                    if (selectionStart > 0) {
                        textBegin = textBeforeSpeech.substring(0, selectionStart);
                        textEnd = textBeforeSpeech.substring(selectionStart);
                    }

                    if (selectionStart > 0)
                        newText = " " + newText;

                    messageEdit.setText(textBegin + newText + textEnd);
                    if (!messageEdit.getText().toString().isEmpty()) {
                        messageEdit.setSelection(selectionStart + newText.length());
                    }
                }

                @Override
                public void onEvent(int i, Bundle bundle) { }
            });
            speechRecognizer.startListening(speechIntent);
            Drawable drawable = activity.getResources().getDrawable(R.drawable.mic_vector);
            if (drawable != null) {
                drawable.setColorFilter(activity.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                micButton.setImageDrawable(drawable);
            }
        } else {
            AppFileUtil.requestAudioPermission(activity);
        }
    }

    /**
     * Copes with a missing player or timer; purge drops the cancelled tasks, and the seek bar
     * returns to 0 out of 10000.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer.purge();
            playbackTimer = null;
        }
        playButton.setImageResource(R.drawable.play);
        mainSeekBar.setProgress(0);
        mainSeekBar.setMax(10000);
    }

    /**
     * recording is cleared first, so the redraw shows the audio preview. A failed stop, for
     * example one right after the start, is only logged, and the recorder is not released here.
     */
    private void stopRecording() {
        recording = false;
        try {
            if (recorder != null)
                recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateAttachmentViews();
    }

    /**
     * Clears listening before the icon refresh, so the next mic release is judged on the text
     * alone.
     */
    private void stopSpeech() {
        listening = false;
        speechRecognizer.stopListening();
        updateMicIcon();
    }

    private void updateAttachmentViews() {
        refreshAttachmentViews(false);
    }

    /**
     * Shows either the three attach buttons, when nothing is attached or reset is set, or one
     * preview chosen in this order: photo, then documents, then audio. When both a photo and
     * documents are attached, only the photo shows.
     */
    private void refreshAttachmentViews(boolean reset) {

        speakLabel.setVisibility(View.INVISIBLE);

        if (imagePath.isEmpty() && audioPath.isEmpty() && attachmentPaths.isEmpty() || reset) {
            audioButton.setVisibility(View.VISIBLE);
            audioButton.setImageResource(R.drawable.fab_mic);
            cameraButton.setVisibility(View.VISIBLE);
            docButton.setVisibility(View.VISIBLE);

            previewImageLayout.setVisibility(View.GONE);
            previewAudioLayout.setVisibility(View.GONE);
            previewDocLayout.setVisibility(View.GONE);
            previewDocContent.removeAllViews();
        } else {
            previewImageLayout.setVisibility(View.GONE);
            previewAudioLayout.setVisibility(View.GONE);
            previewDocLayout.setVisibility(View.GONE);
            audioButton.setVisibility(View.GONE);
            cameraButton.setVisibility(View.GONE);
            docButton.setVisibility(View.GONE);

            if (!imagePath.isEmpty()) {
                previewImageLayout.setVisibility(View.VISIBLE);
                Bitmap b = AppFileUtil.loadThumbnail(activity, imagePath, AppFileUtil.thumbnailSize);
                imagePreview.setImageBitmap(b);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    imagePreview.setClipToOutline(true);
            } else if (!attachmentPaths.isEmpty()) {
                try {
                    previewDocLayout.setVisibility(View.VISIBLE);
                    previewDocContent.removeAllViews();
                    // Each document gets a tile showing its thumbnail when it is an image and a
                    // thumbnail loads, and otherwise the icon from buildDocPreview; a tap asks
                    // whether to remove it.
                    for (final String documentPath : attachmentPaths) {
                        final AppFileUtil.DocPreview preview = AppFileUtil.buildDocPreview(activity, AppFileUtil.getFileName(documentPath));
                        final RelativeLayout attachView = (RelativeLayout) inflater.inflate(R.layout.item_attach, previewDocContent, false);
                        ImageView docIconView = attachView.findViewById(R.id.img_preview);
                        String extension = AppFileUtil.getFileExtension(documentPath);
                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                        String mimeType = myMime.getMimeTypeFromExtension(extension);
                        if (mimeType == null) {
                            mimeType = "*/*";
                        }
                        if (mimeType.toLowerCase().contains("image")) {
                            Bitmap thumb = AppFileUtil.loadThumbnail(activity, documentPath, AppFileUtil.thumbnailSize);
                            if (thumb != null) {
                                docIconView.setImageBitmap(thumb);
                                docIconView.setBackgroundResource(R.drawable.round_corners_background);
                            } else {
                                docIconView.setImageDrawable(preview.icon);
                                docIconView.setBackgroundResource(0);
                            }
                        } else {
                            docIconView.setImageDrawable(preview.icon);
                            docIconView.setBackgroundResource(0);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            docIconView.setClipToOutline(true);

                        attachView.setTag(preview);
                        previewDocContent.addView(attachView);
                        attachView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                                .content(activity.getString(R.string.remove_document) + " \"" + preview.title + "\"?")
                                .positiveText(R.string.ok)
                                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick (com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction action) {
                                            // Removal drops the tile, the path and the thumbnail,
                                            // but the document file itself is not deleted here.
                                            // The row is redrawn only when the last document goes,
                                            // which brings the attach buttons back.
                                            previewDocContent.removeView(attachView);
                                            attachmentPaths.remove(documentPath);
                                            String thumbnailPath = AppFileUtil.getThumbnailPath(activity, documentPath);
                                            File thumbnailFile = new File(thumbnailPath);
                                            if (thumbnailFile.exists()) {
                                                boolean removed = thumbnailFile.delete();
                                                Log.i("DELETE_Test", "DELETED THUMB " + thumbnailFile.getPath() + " " + removed);
                                            }
                                            if (attachmentPaths.isEmpty()) {
                                                updateAttachmentViews();
                                            }
                                        }
                                    })
                                .negativeText(R.string.cancel)
                                .show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!audioPath.isEmpty()) {
                // While recording, the stop button and the speak label show instead of the player.
                if (recording) {
                    audioButton.setVisibility(View.VISIBLE);
                    audioButton.setImageResource(R.drawable.fab_mic_stop);
                    speakLabel.setVisibility(View.VISIBLE);
                } else {
                    previewAudioLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * An empty field shows the mic with 5 dp padding and clears hasText; any text shows the cross
     * icon with no padding, meaning a short press clears the field.
     */
    private void updateMicIcon() {
        int dp = 5;

        String message = messageEdit.getText().toString();
        if (message.isEmpty()) {
            hasText = false;
            micButton.setImageResource(R.drawable.mic_vector);
            micButton.setPadding(UiUtils.dpToPx(dp), UiUtils.dpToPx(dp), UiUtils.dpToPx(dp), UiUtils.dpToPx(dp));
        } else {
            hasText = true;
            micButton.setImageResource(R.drawable.cross_mic);
            micButton.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * True in edit mode even when nothing has changed, and otherwise when any text, recording,
     * photo or document is present.
     */
    public boolean hasUnsavedContent() {
        return editing ||
                !messageEdit.getText().toString().isEmpty() ||
                !audioPath.isEmpty() ||
                !imagePath.isEmpty() ||
                !attachmentPaths.isEmpty();
    }

    public boolean isEditorExpanded() {
        return moreLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Handles camera, gallery and file-picker results and ignores other codes. Camera and gallery
     * finish on this thread and fall through to the redraw at the end; a cancel or copy failure
     * clears imagePath. File picks are copied on a worker thread behind the overlay, and the
     * redraw is posted back through handler.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AppFileUtil.requestCodeCamera) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i("ANotifier", "ImageUri 2 =" + cameraImageUri);
                File imageFile = new File(imagePath);
                try {
                    // The camera wrote into the cache file; it is copied into the app image file
                    // at imagePath and then passed through fixOrientationAndCompress.
                    AppFileUtil.copyFile(cameraTempFile, imageFile);
                    UiUtils.fixOrientationAndCompress(imagePath, 75);
                } catch (IOException e) {
                    e.printStackTrace();
                    imagePath = "";
                }
            } else {
                imagePath = "";
            }
        } else if (requestCode == AppFileUtil.requestCodeGallery) {
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                try {
                    // The chosen image is copied into the file at the existing imagePath.
                    File outFile = new File(imagePath);
                    InputStream inputStream = activity.getContentResolver().openInputStream(data.getData());
                    FileOutputStream outputStream = new FileOutputStream(outFile);
                    AppFileUtil.copyStream(inputStream, outputStream);
                    UiUtils.fixOrientationAndCompress(imagePath, 75);
                } catch (IOException e) {
                    e.printStackTrace();
                    imagePath = "";
                }
            } else {
                imagePath = "";
            }
        } else if (requestCode == AppFileUtil.requestCodePickFiles) {
            processingOverlay.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (resultCode == Activity.RESULT_OK) {
                        // A multiple selection arrives as ClipData. A result with neither ClipData
                        // nor data carries plain file paths in a "FILE" string array, and a single
                        // pick comes as getData.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            if (data.getClipData() != null) {
                                int count = data.getClipData().getItemCount();
                                for (int i = 0; i < count; i++) {
                                    Uri imageUri = data.getClipData().getItemAt(i).getUri();
                                    importUri(imageUri);
                                }
                            } else if (data.getData() == null) {
                                String[] res = data.getStringArrayExtra("FILE");
                                if (res != null) {
                                    for (String filePathSource : res) {
                                        Uri uri = Uri.fromFile(new File(filePathSource));
                                        importUri(uri);
                                    }
                                }
                            } else {
                                Uri uri = data.getData();
                                importUri(uri);
                            }
                        } else {
                            Uri uri = data.getData();
                            importUri(uri);
                        }
                    }
                    // The overlay is hidden and the row redrawn even when the pick was cancelled.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            processingOverlay.setVisibility(View.GONE);
                            updateAttachmentViews();
                        }
                    });
                }
            }).start();
            // Returning here keeps the redraw below from running before the worker has copied
            // anything.
            return;
        } else {
            return;
        }
        updateAttachmentViews();
    }

    /**
     * Returns true when it used the back press: it first collapses the row, then leaves edit mode,
     * then discards a new draft. It returns false only when there is nothing to discard, so the
     * activity handles back itself.
     */
    public boolean onBackPressed() {
        if (isEditorExpanded()) {
            hideEditor();
            return true;
        }
        if (editing) {
            closeEditor();
            return true;
        }
        if (messageEdit.getText().toString().isEmpty() && audioPath.isEmpty() &&
                imagePath.isEmpty() && attachmentPaths.isEmpty() && !scheduled) {
            return false;
        }
        // Outside edit mode, editingReminder is normally null, so every listed temporary file is
        // deleted.
        deleteTempFiles(editingReminder);
        resetState();
        return true;
    }

    /**
     * Retries the action whose permission was just granted. Only the first result is checked, and
     * an empty permissions array, as with a cancelled request, does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (permissions.length > 0) {
            if (requestCode == AppFileUtil.requestCodeRecordAudioAlt && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                toggleAudioRecording();
            }
            if (requestCode == AppFileUtil.requestCodeCameraPermission && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
            if (requestCode == AppFileUtil.requestCodePickFilesPermission && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickFile();
            }
        }
    }

    /**
     * Reads back what onSaveState stored. The bundle carries only the image and audio paths, the
     * text and its selection, the expanded flag and the processing flag; documents and tags come
     * from the static fields.
     */
    public void onRestoreState(Bundle savedInstanceState) {
        Log.i("ANotifier", "onRestoreInstanceState()");
        if (savedInstanceState.containsKey("cameraImageUri")) {
            this.cameraImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
            // The capture's file, at the path openCamera gives it, in case the process was restarted.
            cameraTempFile = new File(new File(activity.getExternalCacheDir(), "images"), "temp_image.jpg");
            imagePath = savedInstanceState.getString("cameraImagePath");
        }
        if (savedInstanceState.containsKey("audioPath")) {
            audioPath = savedInstanceState.getString("audioPath");
        }
        if (savedInstanceState.containsKey("message")) {
            messageEdit.setText(savedInstanceState.getString("message"));
        }
        // The selection is applied after the text is set, so its indices fall inside the restored
        // text.
        if (savedInstanceState.containsKey("messageSelectionStart") && savedInstanceState.containsKey("messageSelectionEnd")) {
            int selectionStart = savedInstanceState.getInt("messageSelectionStart", 0);
            int selectionEnd = savedInstanceState.getInt("messageSelectionEnd", 0);
            messageEdit.setSelection(selectionStart, selectionEnd);
        }
        boolean needExpand = false;
        if (savedInstanceState.containsKey("isExpanded")) {
            needExpand = savedInstanceState.getBoolean("isExpanded");
        }
        if (tempReminder == null) {
            tagsButton.setText(R.string.tags);
        } else {
            updateTagsLabel(tempReminder.getTags().size());
        }
        // The constructor drew the plain buttons, so previews are redrawn only when something is
        // attached.
        if (!imagePath.isEmpty() || !audioPath.isEmpty() || !attachmentPaths.isEmpty()) {
            updateAttachmentViews();
        }
        // The row is reopened without animation, since the activity is just being rebuilt.
        if (needExpand)
            animateEditor(true);
        if (savedInstanceState.containsKey("isProcessingAttachments")) {
            processingAttachments = savedInstanceState.getBoolean("isProcessingAttachments");
        }
        if (processingAttachments)
            processingOverlay.setVisibility(View.VISIBLE);
    }

    public void onSaveState(Bundle outState) {
        Log.i("ANotifier", "onSaveInstanceState()");
        if (cameraImageUri != null)
            outState.putString("cameraImageUri", cameraImageUri.toString());
        // Saved under "cameraImagePath" whatever the photo came from, including one loaded by
        // editReminder.
        outState.putString("cameraImagePath", imagePath);
        outState.putString("audioPath", audioPath);
        outState.putString("message", messageEdit.getText().toString());
        outState.putInt("messageSelectionStart", messageEdit.getSelectionStart());
        outState.putInt("messageSelectionEnd", messageEdit.getSelectionEnd());
        outState.putBoolean("isExpanded", isEditorExpanded());
        outState.putBoolean("isProcessingAttachments", processingAttachments);
    }

    /**
     * A running recording is stopped so its file is finished before the activity goes; the
     * recorder, the player and its progress timer are let go.
     */
    public void onDestroy() {
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }
        if (recording) {
            stopRecording();
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        stopPlayback();
    }

    /**
     * Copies the given list into the static one, so the caller may go on using its own; the
     * entries are attached on the next editReminder.
     */
    public void setPendingUris(ArrayList<Uri> pendingUris) {
        ReminderEditor.pendingUris.clear();
        ReminderEditor.pendingUris.addAll(pendingUris);
    }

    /**
     * Leaves edit mode. deleteTempFiles runs while editingReminder is still set, so its own files
     * are spared; then the block layer and label are hidden, the state is reset and the keyboard
     * is closed.
     */
    public void closeEditor() {
        deleteTempFiles(editingReminder);
        blockLayout.setVisibility(View.GONE);
        editingLabel.setVisibility(View.GONE);
        editing = false;
        editingReminder = null;
        locked = false;
        resetState();
        UiUtils.hideKeyboard(activity);
    }

    /**
     * On a worker thread, moves a current recording and photo into the documents and then imports
     * each uri, with the overlay blocking input until the posted redraw. The recording is copied
     * to a new doc file with ".aac" appended and the photo to one with ".jpg" appended; the
     * originals are listed as temporary, and their paths are cleared.
     */
    public void attachUris(final ArrayList<Uri> uris) {
        processingOverlay.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!audioPath.isEmpty()) {
                    File srcFile = new File(audioPath);
                    File docFile = AppFileUtil.newDocFile(activity, activity.getString(R.string.audio));
                    String dstAudioFileVisibleName = docFile.getPath() + ".aac";
                    File dstFile = new File(dstAudioFileVisibleName);

                    try {
                        AppFileUtil.copyFile(srcFile, dstFile);
                        attachmentPaths.add(dstFile.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The copy is listed as temporary even if copying failed, so a partial file is
                    // cleaned up; the original is listed only if it is not there already.
                    tempDocPaths.add(dstFile.getPath());

                    if (!tempAudioPaths.contains(audioPath))
                        tempAudioPaths.add(audioPath);
                    audioPath = "";
                }

                if (!imagePath.isEmpty()) {
                    File srcFile = new File(imagePath);
                    // ".jpg" is passed in the name given to newDocFile and appended to the
                    // resulting path again.
                    File docFile = AppFileUtil.newDocFile(activity, activity.getString(R.string.image) + ".jpg");
                    String dstImageFileVisibleName = docFile.getPath() + ".jpg";
                    File dstFile = new File(dstImageFileVisibleName);

                    try {
                        AppFileUtil.copyFile(srcFile, dstFile);
                        attachmentPaths.add(dstFile.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    tempDocPaths.add(dstFile.getPath());
                    if (!tempImagePaths.contains(imagePath))
                        tempImagePaths.add(imagePath);
                    imagePath = "";
                    cameraImageUri = null;
                }

                for (Uri uri : uris)
                    importUri(uri);

                // Opening the row afterwards shows the new attachments at once.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        processingOverlay.setVisibility(View.GONE);
                        updateAttachmentViews();
                        expandEditor();
                    }
                });
            }
        }).start();
    }

    /**
     * Opens an existing reminder in the editor. Temporary files left from an earlier session are
     * removed first. The reminder's own files are loaded into the paths and also listed as
     * temporary; they survive because deleteTempFiles is later given this reminder, which strikes
     * its names from the lists.
     */
    public void editReminder(Reminder reminder) {
        if (!tempImagePaths.isEmpty() || !tempAudioPaths.isEmpty() || !tempDocPaths.isEmpty()) {
            deleteTempFiles(editingReminder);
            resetState();
        }

        // scheduled is true when the reminder has a plan time or extra alarms.
        scheduled = reminder.delayType.equals(Reminder.DelayType.delayed) ||reminder.delayType.equals(Reminder.DelayType.normalWithAlarms);
        // Placing the editor without animation and then hiding the row leaves it at rest with the
        // row closed.
        animateEditor(true);
        moreLayout.setVisibility(View.GONE);

        int editingIndex = MainActivity.adapter.indexOfReminder(reminder);
        if (editingIndex != -1) {
            MainActivity.recyclerView.scrollToPosition(editingIndex);
        }
        blockLayout.setVisibility(View.VISIBLE);
        editingLabel.setVisibility(View.VISIBLE);
        editingReminder = reminder;
        messageEdit.requestFocus();
        // The text is set after focusing, and the caret goes to its end.
        messageEdit.setText(editingReminder.text);
        messageEdit.setSelection(messageEdit.getText().toString().length());
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(messageEdit, InputMethodManager.SHOW_IMPLICIT);
        }
        imagePath = editingReminder.imageName.isEmpty() ? "" : AppFileUtil.getImageDir(activity) + "/" + editingReminder.imageName;
        if (!imagePath.isEmpty())
            tempImagePaths.add(imagePath);

        audioPath = editingReminder.audioName.isEmpty() ? "" : AppFileUtil.getAudioDir(activity) + "/" + editingReminder.audioName;
        if (!audioPath.isEmpty())
            tempAudioPaths.add(audioPath);

        attachmentPaths.clear();
        for (String docName : editingReminder.docNames) {
            String docPath = AppFileUtil.getDocsDir(activity) + "/" + docName;
            attachmentPaths.add(docPath);
            tempDocPaths.add(docPath);
        }
        // Tags are edited on tempReminder and copied into the reminder by setTags only when it
        // is saved.
        tempReminder = new Reminder();
        tempReminder.setTags(editingReminder.getTags());
        updateTagsLabel(tempReminder.getTags().size());

        editing = true;
        // Shared content waiting when an edit opens is attached to this reminder; attachUris
        // redraws the views itself once its copies are done.
        if (!pendingUris.isEmpty())
            attachUris(pendingUris);
        else
            updateAttachmentViews();
    }
}
