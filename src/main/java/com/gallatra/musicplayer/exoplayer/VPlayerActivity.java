/*
 * Plays one video file in a VideoView with a play/pause button, a seek bar that a half-second tick
 * keeps moving, and a speed button. onCreate reads the path, title and start time from the intent;
 * onResume seeks to the saved position and starts, and onPause stores the position again along
 * with the video in preferences. The MediaPlayer captured when the video is prepared carries the
 * playback speed, which comes from SpeedPrefs on every prepare and from the speed dialog through
 * onSpeedChanged.
 */
package com.gallatra.musicplayer.exoplayer;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.fragment.PlaybackSpeedDialog2;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.SpeedPrefs;

/**
 * Plays "video_path" (title "video_name") from "last_video_time" ms. On leaving, the video and its
 * position are stored for the video tabs' play-last button.
 */
public class VPlayerActivity extends AppCompatActivity implements PlaybackSpeedDialog2.OnSpeedChangedListener {

    private VideoView videoView;
    /**
     * The player behind the VideoView, set on each prepare; null before the first one and after
     * applySpeed finds it released.
     */
    private MediaPlayer player;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTime;
    private TextView totalTime;
    private TextView speedButton;
    private String path;
    private String title;
    /**
     * Playback position in ms, taken from the intent first and then from each onPause.
     */
    private int position;

    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and the time every 500 ms while the activity is resumed, playing or not.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int pos = videoView.getCurrentPosition();
            seekBar.setProgress(pos);
            currentTime.setText(AppLinkUtils.formatDuration(pos));
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vplayer);
        path = getIntent().getStringExtra("video_path");
        title = getIntent().getStringExtra("video_name");
        // The start time arrives as a long and is narrowed to int, the type VideoView.seekTo
        // takes; it is 0 when absent.
        position = (int) getIntent().getLongExtra("last_video_time", 0);

        videoView = findViewById(R.id.video_view);
        playButton = findViewById(R.id.btn_play_pause);
        seekBar = findViewById(R.id.seek_bar_video);
        currentTime = findViewById(R.id.text_current_time);
        totalTime = findViewById(R.id.text_total_time);
        speedButton = findViewById(R.id.btn_speed);
        ((TextView) findViewById(R.id.text_video_title)).setText(title);
        speedButton.setText(getString(R.string.vplayer_speed, SpeedPrefs.getSpeed(this)));

        videoView.setOnPreparedListener(mp -> {
            player = mp;
            // The seek bar counts in ms, the same unit as getCurrentPosition and seekTo.
            seekBar.setMax(mp.getDuration());
            totalTime.setText(AppLinkUtils.formatDuration(mp.getDuration()));
            applySpeed(SpeedPrefs.getSpeed(this));
        });
        // At the end the video stops and only the button icon changes.
        videoView.setOnCompletionListener(mp -> updatePlayButton());
        videoView.setVideoPath(path);

        playButton.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
            updatePlayButton();
        });
        speedButton.setOnClickListener(v -> PlaybackSpeedDialog2.newInstance().show(getSupportFragmentManager(), null));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags seek; the tick's own setProgress calls arrive here with fromUser
                // false.
                if (fromUser) {
                    videoView.seekTo(progress);
                    currentTime.setText(AppLinkUtils.formatDuration(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The VideoView opens its player again after the activity was hidden, so it seeks back.
        videoView.seekTo(position);
        videoView.start();
        updatePlayButton();
        handler.post(progressUpdater);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(progressUpdater);
        // The position is read before pausing so that onResume returns to this spot.
        position = videoView.getCurrentPosition();
        videoView.pause();
        // Each pause overwrites the stored last video with this one and its current position.
        SharedPreferences.Editor editor = AppLinkUtils.getPreferences(this).edit();
        editor.putString("last_video_path", path);
        editor.putString("last_video_title", title);
        editor.putLong("last_video_time", position);
        editor.putBoolean("play_last_video", true);
        editor.apply();
    }

    @Override
    public void onSpeedChanged(float speed) {
        speedButton.setText(getString(R.string.vplayer_speed, speed));
        applySpeed(speed);
    }

    private void applySpeed(float speed) {
        // PlaybackParams need Android 6.0 (API 23); below it, and before the first prepare, the
        // speed is not applied here.
        if (player == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            // The playing state is read before the change because setting a speed starts a paused
            // player.
            boolean playing = player.isPlaying();
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            // A new speed starts a paused player; it stays paused.
            if (!playing) {
                player.pause();
            }
        } catch (IllegalStateException e) {
            // The VideoView released this player; the next one gets the speed when prepared.
            player = null;
        }
    }

    private void updatePlayButton() {
        playButton.setImageResource(videoView.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
