/*
 * When playback reaches the end, clears the toggled reminder's playing flag and has the adapter
 * release player and timer and redraw all rows.
 */
package app.adapter;

import android.media.MediaPlayer;

import app.model.Reminder;

class PlaybackCompleteListener implements MediaPlayer.OnCompletionListener {

    final PlayToggleListener toggleListener;

    PlaybackCompleteListener(PlayToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        toggleListener.reminder.playing = false;
        toggleListener.adapter.resetPlayback(toggleListener.reminder);
    }
}
