package app.adapter;

import android.media.MediaPlayer;
import android.view.View;

import app.model.Reminder;
import app.util.AppFileUtil;

import java.util.Timer;

/**
 * Play/pause toggle for one audio row. It flips playing and resets all playback while keeping this
 * reminder's flag. If the reminder is now playing, it starts a new player on the file in the audio
 * directory.
 */
class PlayToggleListener implements View.OnClickListener {

    final ReminderListAdapter adapter;
    final ReminderListAdapter.ReminderViewHolder holder;
    final Reminder reminder;

    PlayToggleListener(ReminderListAdapter adapter, ReminderListAdapter.ReminderViewHolder holder, Reminder reminder) {
        this.adapter = adapter;
        this.holder = holder;
        this.reminder = reminder;
    }

    @Override
    public void onClick(View v) {
        if (!adapter.interactive) {     // pass the click to main activity if not in interactive mode
            adapter.actionListener.onItemClick(holder.itemLayout);
            return;
        }
        reminder.playing = !reminder.playing;
        adapter.resetPlayback(reminder); // This resets and redraws all other items
        if (reminder.playing) {
            try {
                if (adapter.mediaPlayer != null) {
                    adapter.mediaPlayer.release();
                    adapter.mediaPlayer = null;
                }
                adapter.mediaPlayer = new MediaPlayer();
                String path = AppFileUtil.getAudioDir(adapter.context) + "/" + reminder.audioName;
                adapter.mediaPlayer.setDataSource(path);
                adapter.mediaPlayer.setOnCompletionListener(new PlaybackCompleteListener(this));
                // prepare() is synchronous and blocks the UI thread until the file is ready.
                adapter.mediaPlayer.prepare();
                adapter.mediaPlayer.start();
                adapter.actionListener.disableSwipe();
                adapter.progressTimer = new Timer();
                // Redraws start immediately and repeat every 600 ms until resetPlayback cancels
                // the timer.
                adapter.progressTimer.schedule(adapter.new ProgressTimerTask(), 0, 600);
            } catch (Exception e) {
                // On any failure the flag is cleared and playback is reset, so the row returns to
                // its play state.
                reminder.playing = false;
                adapter.resetPlayback(reminder); // This resets and redraws all other items
            }
        }
    }
}
