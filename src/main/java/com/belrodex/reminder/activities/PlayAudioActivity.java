/*
 * Plays a single audio file named by the "audioPath" extra as soon as the screen opens, and shows
 * the "message" extra as its title. startPlayback builds a fresh MediaPlayer, prepares it
 * synchronously and starts it; updateProgress then polls every half second through the handler to
 * move the seek bar and show elapsed and total seconds. The player field is shared state:
 * releasing it sets it to null, which ends the polling loop. The activity finishes when playback
 * completes, when it fails, or when the screen stops.
 */
package com.belrodex.reminder.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrodex.anotifier.R;
import com.belrodex.reminder.views.MySeekBar;

import java.util.concurrent.TimeUnit;

public class PlayAudioActivity extends Activity {
    private TextView titleView;
    private ImageView playButton;
    private MediaPlayer player;
    private MySeekBar seekBar;
    private TextView progressView;
    private TextView durationView;
    /**
     * Replaced by the "audioPath" extra in onCreate; an empty path closes the activity without
     * playing.
     */
    private String audioPath = "";
    private Handler handler;

    /**
     * Truncates to whole seconds, so 2999 ms gives "2" followed by the localised seconds text.
     */
    private String formatSeconds(int milli) {
        return String.valueOf(TimeUnit.MILLISECONDS.toSeconds(milli)) + " " + getString(R.string.sec);
    }

    public void startPlayback() {
        playButton.setImageResource(R.drawable.pause);
        progressView.setVisibility(View.VISIBLE);
        durationView.setVisibility(View.VISIBLE);
        try {
            // Any earlier player is released first so only one MediaPlayer exists at a time.
            if (player != null) {
                player.release();
                player = null;
            }

            player = new MediaPlayer();
            player.setDataSource(audioPath);

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playButton.setImageResource(R.drawable.play);
                    seekBar.setProgress(0);
                    progressView.setText("");
                    durationView.setText("");
                    progressView.setVisibility(View.GONE);
                    durationView.setVisibility(View.GONE);
                    // Finishing here closes the screen once the audio has played to the end.
                    finish();
                }
            });
            // prepare() blocks until the file is ready. A path that cannot be read or played
            // throws into the catch, which resets the views and closes the screen.
            player.prepare();
            player.start();

            // The seek bar's maximum is in milliseconds, the same unit as getCurrentPosition.
            seekBar.setMax(player.getDuration());
            updateProgress(seekBar, progressView, durationView, player);
        } catch (Exception e) {
            seekBar.setProgress(0);
            progressView.setText("");
            durationView.setText("");
            progressView.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);
            playButton.setImageResource(R.drawable.play);
            stopPlayback();
            finish();
        }
    }

    public void stopPlayback() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * While the player is playing, this posts a runnable that updates the views 500 ms later and
     * then calls this method again, forming a polling loop. The loop ends once the player field is
     * null or the player is no longer playing, and the final pass resets the bar to 0.
     */
    public void updateProgress(final MySeekBar bar, final TextView progressTextView, final TextView durationTextView,
                               final MediaPlayer mediaPlayer) {
        if (mediaPlayer.isPlaying()) {
            Runnable progressUpdater = new Runnable() {
                @Override
                public void run() {
                    if (player != null) {
                        bar.setProgress(mediaPlayer.getCurrentPosition());
                        // The elapsed label stays empty until at least one whole second has
                        // played.
                        if (TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getCurrentPosition()) > 0) {
                            progressTextView.setText(formatSeconds(mediaPlayer.getCurrentPosition()));
                        }
                        durationTextView.setText(formatSeconds(mediaPlayer.getDuration()));
                        updateProgress(bar, progressTextView, durationTextView, mediaPlayer);
                    }
                }
            };
            handler.postDelayed(progressUpdater, 500);
        } else {
            bar.setProgress(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_audio);
        titleView = findViewById(R.id.text);
        playButton = findViewById(R.id.play_button);
        seekBar = findViewById(R.id.seek_bar);
        progressView = findViewById(R.id.audio_progress);
        durationView = findViewById(R.id.audio_duration);

        // Created on the main thread in onCreate, so the posted progress updates run on the UI
        // thread.
        handler = new Handler();

        Intent intent = getIntent();
        titleView.setText(intent.getStringExtra("message"));

        audioPath = intent.getStringExtra("audioPath");

        if (!audioPath.isEmpty()) {
            startPlayback();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen stops and releases the player, which also ends the progress loop, and
        // closes the activity.
        stopPlayback();
        finish();
    }
}
