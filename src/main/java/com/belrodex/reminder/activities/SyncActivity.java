/*
 * Runs the backup and restore screen on top of the SyncManager singleton. onCreate turns every
 * control off with setSyncInfoLoading(true), signs in and asks for the backup sizes, and
 * backupSizesCallback fills in the last backup date and total size and turns the controls back on.
 * The upload and download buttons hand backupListener or restoreListener to SyncManager, and those
 * listeners switch their row between idle and busy on the main thread. The schedule and
 * photo/audio settings are stored as fixed keys such as "daily" or "yes" but shown as localized
 * labels, and four helper methods convert between the two. Each settings change is also passed to
 * SyncManager.setBackupParams.
 */
package com.belrodex.reminder.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data.NotificationHelper;
import app.data.RemindDatabase;
import app.dialog.ListDialog;
import listener.ProgressListener;
import app.model.Reminder;
import app.util.AppFileUtil;
import app.util.EventDateTime;
import app.util.ReminderStorage;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.sync.DriveSync;
import com.belrodex.reminder.sync.SyncManager;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pair;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class SyncActivity extends Activity {

    private Button uploadButton;
    private Button downloadButton;
    private Button cancelBackupButton;
    private Button cancelRestoreButton;
    private ProgressBar backupProgressBar;
    private ProgressBar restoreProgressBar;
    private LinearLayout photoAudioLayout;
    private LinearLayout scheduleLayout;
    private TextView syncDateText;
    private TextView syncSizeText;
    private TextView photoAudioValueText;
    private TextView scheduleValueText;
    private ProgressBar syncDateProgress;
    private ProgressBar syncSizeProgress;

    /**
     * Localized labels in the order the list dialogs show them, filled in onCreate from the label
     * helpers so they match exactly what the key helpers compare against.
     */
    private List<String> photoAudioOptions;
    private List<String> scheduleOptions;

    /**
     * Turns a shown label back into its stored key by comparing it, ignoring case, with each
     * localized schedule label. Any text that matches none of them gives "disabled", so an unknown
     * value never reaches storage.
     */
    private String toScheduleKey(String value) {
        if (value.toLowerCase().equals(getString(R.string.schedulevalue_disabled).toLowerCase())) return "disabled";
        else if (value.toLowerCase().equals(getString(R.string.schedulevalue_daily).toLowerCase())) return "daily";
        else if (value.toLowerCase().equals(getString(R.string.schedulevalue_weekly).toLowerCase())) return "weekly";
        else if (value.toLowerCase().equals(getString(R.string.schedulevalue_monthly).toLowerCase())) return "monthly";
        return "disabled";
    }

    /**
     * Same matching as toScheduleKey, but an unmatched label falls back to "yes".
     */
    private String toPhotoAudioKey(String value) {
        if (value.toLowerCase().equals(getString(R.string.photoaudioval_yes).toLowerCase())) return "yes";
        else if (value.toLowerCase().equals(getString(R.string.photoaudioval_no).toLowerCase())) return "no";
        return "yes";
    }

    /**
     * Reverse of toScheduleKey: a stored key, in any case, becomes its localized label, and any
     * other key shows the disabled label. The key must not be null because toLowerCase is called
     * on it.
     */
    private String toScheduleLabel(String key) {
        if (key.toLowerCase().equals("disabled")) return getString(R.string.schedulevalue_disabled);
        else if (key.toLowerCase().equals("daily")) return getString(R.string.schedulevalue_daily);
        else if (key.toLowerCase().equals("weekly")) return getString(R.string.schedulevalue_weekly);
        else if (key.toLowerCase().equals("monthly")) return getString(R.string.schedulevalue_monthly);
        return getString(R.string.schedulevalue_disabled);
    }

    /**
     * Reverse of toPhotoAudioKey: an unknown key shows the "yes" label, so the shown default
     * matches the stored default.
     */
    private String toPhotoAudioLabel(String key) {
        if (key.toLowerCase().equals("yes")) return getString(R.string.photoaudioval_yes);
        else if (key.toLowerCase().equals("no")) return getString(R.string.photoaudioval_no);
        return getString(R.string.photoaudioval_yes);
    }

    /**
     * Drives the backup row. Passing false to setBackupIdle shows the progress bar and
     * cancel button, and passing true restores the upload button.
     */
    private ProgressListener backupListener = new ProgressListener() {

        // Each callback goes through runOnUiThread, which runs at once on the main thread and
        // posts otherwise, so the views are only touched on the main thread whatever thread
        // SyncManager reports from.
        @Override
        public void onStart() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setBackupIdle(false);
                    // The bar spins until the first onProgress supplies a maximum.
                    backupProgressBar.setIndeterminate(true);
                }

            });
        }

        @Override
        public void onFinish() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setBackupIdle(true);
                    // Progress and max go back to zero so the next run does not start with the old
                    // fill.
                    backupProgressBar.setProgress(0);
                    backupProgressBar.setMax(0);
                    // Asks again for the sizes so the date and size show the new upload. The
                    // callback then calls setSyncInfoLoading(false), which turns every control
                    // back on.
                    SyncManager.getInstance().queryBackupSizes(backupSizesCallback);
                }

            });
        }

        @Override
        public void onFail() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setBackupIdle(true);
                    backupProgressBar.setProgress(0);
                    backupProgressBar.setMax(0);
                }

            });
        }

        @Override
        public void onProgress(final int current, final int max) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Switches to a filled bar, for example current 3 and max 10 shows 30 percent.
                    backupProgressBar.setIndeterminate(false);
                    backupProgressBar.setMax(max);
                    backupProgressBar.setProgress(current);
                }

            });
        }
    };

    private ProgressListener restoreListener = new ProgressListener() {
        @Override
        public void onStart() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setRestoreIdle(false);
                    restoreProgressBar.setIndeterminate(true);
                }

            });
        }

        @Override
        public void onFinish() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // After a restore, notifications and the badge are rebuilt from the restored
                    // database, and then the main screen is reloaded.
                    setRestoreIdle(true);
                    restoreProgressBar.setProgress(0);
                    restoreProgressBar.setMax(0);

                    // Очищаем на всякий случай от возможных "сирот"
                    RemindDatabase database = new RemindDatabase(SyncActivity.this);
                    // Only the system reminders are re-posted below; the visible list supplies
                    // just the badge count.
                    List<Reminder> remindsSystem = database.getVisibleSystemReminds();
                    // The badge shows the count of visible reminders, while only the system
                    // reminders are posted again.
                    List<Reminder> reminds = database.getVisibleReminds();
                    AppFileUtil.updateBadgeCount(SyncActivity.this, reminds.size());

                    // Clears every notification the app has posted, so only those for the restored
                    // system reminders are left after the loop.
                    NotificationHelper.getNotificationManager().cancelAll();

                    // Вспоминаем запланированные напоминалки из списка Reminder
                    for (int i = 0; i < remindsSystem.size(); i++) {
                        NotificationHelper.showReminder(SyncActivity.this, remindsSystem.get(i));
                        try {
                            // The pause runs on the main thread, so 20 reminders add about one
                            // second before the reload.
                            Thread.sleep(50);
                        } catch (InterruptedException ex) {
                            // An interrupt is only logged, and the loop goes on with the next
                            // reminder.
                            ex.printStackTrace();
                        }
                    }

                    // Reload MainActivity
                    if (AppFileUtil.mainActivity != null && !AppFileUtil.mainActivity.isFinishing()) {
                        // The main screen is reloaded only while it is still open and not
                        // finishing.
                        AppFileUtil.mainActivity.reloadRunnable.run();
                    }
                }

            });
        }

        @Override
        public void onFail() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setRestoreIdle(true);
                    restoreProgressBar.setProgress(0);
                    restoreProgressBar.setMax(0);
                }

            });
        }

        @Override
        public void onProgress(final int current, final int max) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    restoreProgressBar.setIndeterminate(false);
                    restoreProgressBar.setMax(max);
                    restoreProgressBar.setProgress(current);
                }
            });
        }
    };

    /**
     * Each pair holds a time in milliseconds (first) and a size in bytes (second). Pairs with a
     * null part are skipped. Example: (1000, 2048) and (5000, 1024) give updated 5000 and a total
     * of 3072, shown as "3KB".
     */
    private DriveSync.BackupListCallback backupSizesCallback = new DriveSync.BackupListCallback() {
        @Override
        public void onBackupSizes(final List<Pair<Long, Long>> sizes) {
            long updated = 0;
            long totalSize = 0;
            for (Pair<Long, Long> size : sizes) {
                if (size.first == null || size.second == null) continue;
                totalSize += size.second;
                if (size.first > updated) updated = size.first;
            }

            // The date is formatted before posting to the main thread, and it is only shown when
            // the list is not empty.
            final EventDateTime eventDateTime = new EventDateTime();
            eventDateTime.fromMillis(updated);
            final String dateText = eventDateTime.formatWithPattern("d MMMM yyyy HH:mm");
            final long sizes_sum = totalSize;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With an empty list the date and size texts keep their layout values.
                    if (sizes.size() > 0) {
                        syncDateText.setText(dateText);
                        syncSizeText.setText(formatSize(sizes_sum));
                    }

                    // setSyncInfoLoading(false) turns download back on, so the zero check must
                    // come after it to turn download off again when there is nothing to restore.
                    setSyncInfoLoading(false);

                    if (sizes_sum == 0) setDownloadEnabled(false);
                }
            });
        }
    };

    /**
     * Divides by 1024 until the value is below 1024, dropping the remainder each time, and adds
     * the unit with no space. Example: 1536 gives "1KB", and 5000000 becomes 4882 and then 4,
     * giving "4MB".
     */
    private String formatSize(long bytes) {
        String[] suffix = new String[]{"B", "KB", "MB", "GB", "TB"};
        int idx = 0;
        while (bytes >= 1024) {
            bytes /= 1024;
            idx++;
        }

        return String.valueOf(bytes) + suffix[idx];
    }

    /**
     * Turns both settings rows on or off together.
     */
    private void setScheduleEnabled(boolean enabled) {
        scheduleLayout.setEnabled(enabled);
        photoAudioLayout.setEnabled(enabled);
    }

    /**
     * The look of the button is set by hand, so the background and text color follow the enabled
     * state.
     */
    private void setDownloadEnabled(boolean enabled) {
        downloadButton.setEnabled(enabled);
        if (enabled) {
            downloadButton.setBackgroundResource(R.drawable.button);
            downloadButton.setTextColor(getResources().getColor(R.color.textLightPrimary));
        } else {
            downloadButton.setBackgroundResource(R.drawable.button_disabled);
            downloadButton.setTextColor(getResources().getColor(R.color.textLightDisabled));
        }
    }

    /**
     * true hides the date and size behind spinners and turns off every control. false undoes all
     * of this, including turning download on.
     */
    private void setSyncInfoLoading(boolean loading) {
        if (loading) {
            syncDateProgress.setVisibility(View.VISIBLE);
            syncSizeProgress.setVisibility(View.VISIBLE);
            syncDateText.setVisibility(View.GONE);
            syncSizeText.setVisibility(View.GONE);
            setScheduleEnabled(false);
            setUploadEnabled(false);
            setDownloadEnabled(false);
        } else {
            syncDateProgress.setVisibility(View.GONE);
            syncSizeProgress.setVisibility(View.GONE);
            syncDateText.setVisibility(View.VISIBLE);
            syncSizeText.setVisibility(View.VISIBLE);
            setScheduleEnabled(true);
            setUploadEnabled(true);
            setDownloadEnabled(true);
        }
    }

    private void setUploadEnabled(boolean enabled) {
        uploadButton.setEnabled(enabled);
        if (enabled) {
            uploadButton.setBackgroundResource(R.drawable.button);
            uploadButton.setTextColor(getResources().getColor(R.color.textLightPrimary));
        } else {
            uploadButton.setBackgroundResource(R.drawable.button_disabled);
            uploadButton.setTextColor(getResources().getColor(R.color.textLightDisabled));
        }
    }

    /**
     * INVISIBLE keeps the space of the upload button while the progress bar and cancel button
     * show, so the row does not change size.
     */
    public void setBackupIdle(boolean idle) {
        if (idle) {
            uploadButton.setVisibility(View.VISIBLE);
            backupProgressBar.setVisibility(View.GONE);
            cancelBackupButton.setVisibility(View.GONE);
        } else {
            uploadButton.setVisibility(View.INVISIBLE);
            backupProgressBar.setVisibility(View.VISIBLE);
            cancelBackupButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same scheme as setBackupIdle, applied to the download row.
     */
    public void setRestoreIdle(boolean idle) {
        if (idle) {
            downloadButton.setVisibility(View.VISIBLE);
            restoreProgressBar.setVisibility(View.GONE);
            cancelRestoreButton.setVisibility(View.GONE);
        } else {
            downloadButton.setVisibility(View.INVISIBLE);
            restoreProgressBar.setVisibility(View.VISIBLE);
            cancelRestoreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every result returned to this activity is passed to SyncManager unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SyncManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        uploadButton = findViewById(R.id.upload_button);
        downloadButton = findViewById(R.id.download_button);
        cancelBackupButton = findViewById(R.id.cancel_button_backup);
        cancelRestoreButton = findViewById(R.id.cancel_button_restore);
        backupProgressBar = findViewById(R.id.progressBar_backup);
        restoreProgressBar = findViewById(R.id.progressBar_restore);
        photoAudioLayout = findViewById(R.id.photo_audio);
        scheduleLayout = findViewById(R.id.schedule);
        syncDateText = findViewById(R.id.sync_date_value);
        syncSizeText = findViewById(R.id.sync_size_value);
        scheduleValueText = findViewById(R.id.schedule_value);
        photoAudioValueText = findViewById(R.id.photo_audio_value);
        syncDateProgress = findViewById(R.id.sync_date_progress);
        syncSizeProgress = findViewById(R.id.sync_size_progress);

        scheduleOptions = new ArrayList<>();
        photoAudioOptions = new ArrayList<>();

        // The order of this list sets the order of the dialog items.
        scheduleOptions.add(toScheduleLabel("disabled"));
        scheduleOptions.add(toScheduleLabel("daily"));
        scheduleOptions.add(toScheduleLabel("weekly"));
        scheduleOptions.add(toScheduleLabel("monthly"));
        photoAudioOptions.add(toPhotoAudioLabel("yes"));
        photoAudioOptions.add(toPhotoAudioLabel("no"));

        // Controls stay disabled until backupSizesCallback receives the sizes queried at the end of
        // onCreate.
        setSyncInfoLoading(true);
        // Stored keys are shown as labels, so a missing or unknown stored value shows the disabled
        // and "yes" defaults.
        scheduleValueText.setText(toScheduleLabel(ReminderStorage.getString(SyncActivity.this, "AUTOMATIC_BACKUP")));
        photoAudioValueText.setText(toPhotoAudioLabel(ReminderStorage.getString(SyncActivity.this, "UPLOAD_PHOTO_AUDIO")));

        scheduleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialog.showList(
                        SyncActivity.this,
                        getString(R.string.sync_auto),
                        scheduleOptions,
                        new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // The chosen key is saved, and then both current settings are sent
                                // together. The other setting is read back from its text view, so
                                // picking "weekly" sends "weekly" with whatever photo/audio label
                                // is on screen.
                                scheduleValueText.setText(text);
                                ReminderStorage.putString(SyncActivity.this, "AUTOMATIC_BACKUP", toScheduleKey(text.toString()));

                                SyncManager.getInstance().setBackupParams(toScheduleKey(scheduleValueText.getText().toString()),
                                        toPhotoAudioKey(photoAudioValueText.getText().toString()));
                            }
                        }
                );
            }
        });
        photoAudioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListDialog.showList(
                        SyncActivity.this,
                        getString(R.string.photo_and_audio),
                        photoAudioOptions,
                        new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // Same flow as the schedule row, with the roles of the two
                                // settings swapped.
                                photoAudioValueText.setText(text);
                                ReminderStorage.putString(SyncActivity.this, "UPLOAD_PHOTO_AUDIO", toPhotoAudioKey(text.toString()));

                                SyncManager.getInstance().setBackupParams(toScheduleKey(scheduleValueText.getText().toString()),
                                        toPhotoAudioKey(photoAudioValueText.getText().toString()));
                            }
                        }
                );
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without storage permission this tap only asks for it, and no upload starts.
                if (AppFileUtil.hasStoragePermission(SyncActivity.this)) {
                    // The row turns busy before startUpload, so the cancel button is there even
                    // before onStart arrives.
                    setBackupIdle(false);
                    SyncManager.getInstance().startUpload(backupListener);
                } else {
                    AppFileUtil.requestStoragePermission(SyncActivity.this);
                }
            }

        });

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The restore starts only from the positive button of the confirmation dialog, and
                // cancel just closes it.
                new MaterialDialog.Builder(SyncActivity.this).title(R.string.attention).content(R.string.are_you_sure)
                        .positiveText(R.string.ok).negativeText(R.string.cancel).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                if (AppFileUtil.hasStoragePermission(SyncActivity.this)) {
                                    setRestoreIdle(false);
                                    SyncManager.getInstance().startDownload(restoreListener);
                                } else {
                                    AppFileUtil.requestStoragePermission(SyncActivity.this);
                                }
                            }
                        }).show();
            }
        });

        cancelBackupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both rows share cancelSync. The row is reset at once instead of waiting for
                // onFail.
                SyncManager.getInstance().cancelSync();
                setBackupIdle(true);
            }

        });
        cancelRestoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SyncManager.getInstance().cancelSync();
                setRestoreIdle(true);
            }

        });

        // Sign-in is asked for before the size query, and the loading state set earlier ends only
        // when backupSizesCallback runs.
        SyncManager.getInstance().signIn(SyncActivity.this);
        SyncManager.getInstance().queryBackupSizes(backupSizesCallback);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
