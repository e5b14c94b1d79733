/*
 * Checks VPlayerActivity against the extras a video list sends: it plays video_path from
 * last_video_time, shows the name and length, and applies the stored speed. On leaving, it writes
 * the video and its position to preferences. open builds the activity, prepares a Player subclass
 * on the same file and hands it to the VideoView's prepared listener, so the activity's speed call
 * lands where the test can read it. The speed test opens the dialog fragment through btn_speed and
 * checks that one step up reaches the preferences, the player and the button label.
 */
package com.gallatra.musicplayer.exoplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;
import android.widget.VideoView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.TestMedia;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.SpeedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VPlayerActivityTest {

    /** The VideoView's player; records the speeds it is given. */
    private static class Player extends MediaPlayer {
        /**
         * Last speed passed in; it stays 0 until the activity sets one.
         */
        float speed;

        @Override
        public void setPlaybackParams(PlaybackParams params) {
            speed = params.getSpeed();
            // Starts the player after recording the speed, so it is running once its params are
            // set.
            start();
        }
    }

    private String path;
    private Player player;

    /** Opens the player the way a video list does, then lets its VideoView prepare the file. */
    private ActivityController<VPlayerActivity> open() throws Exception {
        path = TestMedia.video(TestMedia.folder("Movies"), "clip.mp4", 5).getPath();
        // Registers 5000 ms of media for the path so Robolectric's MediaPlayer can prepare it;
        // 5000 ms appears as 0:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VPlayerActivity.class)
                .putExtra("video_name", "clip").putExtra("video_path", path).putExtra("last_video_time", 2000L);
        ActivityController<VPlayerActivity> controller = Robolectric.buildActivity(VPlayerActivity.class, intent).setup();
        player = new Player();
        // A separate player on the same file, so the test holds the instance the activity
        // configures.
        player.setDataSource(path);
        player.prepare();
        // Calling the VideoView's prepared listener directly is what triggers the activity's seek
        // and speed setup on this player.
        shadowOf(videoView(controller)).getOnPreparedListener().onPrepared(player);
        return controller;
    }

    private static VideoView videoView(ActivityController<VPlayerActivity> controller) {
        return controller.get().findViewById(R.id.video_view);
    }

    private static String text(ActivityController<VPlayerActivity> controller, int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void playsFromPositionAtStoredSpeedAndStoresVideoOnLeaving() throws Exception {
        SpeedPrefs.setSpeed(RuntimeEnvironment.getApplication(), 1.5f);
        ActivityController<VPlayerActivity> controller = open();
        ShadowVideoView video = shadowOf(videoView(controller));
        assertEquals(path, video.getVideoPath());
        // The 2000 ms comes from the last_video_time extra.
        assertEquals(2000, videoView(controller).getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("clip", text(controller, R.id.text_video_title));
        assertEquals("0:05", text(controller, R.id.text_total_time));
        assertEquals(1.5f, player.speed, 0.001f);

        controller.get().findViewById(R.id.btn_play_pause).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        // Moved to 3000 ms, which is the position expected in preferences after teardown.
        videoView(controller).seekTo(3000);
        controller.get().finish();
        controller.pause().stop().destroy();
        SharedPreferences prefs = AppLinkUtils.getPreferences(RuntimeEnvironment.getApplication());
        assertEquals(path, prefs.getString("last_video_path", null));
        assertEquals("clip", prefs.getString("last_video_title", null));
        assertEquals(3000L, prefs.getLong("last_video_time", 0));
        // The play_last_video flag is set as well, alongside the path, title and position.
        assertEquals(true, prefs.getBoolean("play_last_video", false));
    }

    @Test
    public void speedDialogChangeReachesPlayerAndPrefs() throws Exception {
        ActivityController<VPlayerActivity> controller = open();
        controller.get().findViewById(R.id.btn_speed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The speed dialog is the activity's only fragment, so it sits at index 0.
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        dialog.getDialog().findViewById(R.id.btn_increase_speed).performClick();

        // One press gives 1.05, which is stored, applied to the player and shown on the button as
        // 1.05x.
        assertEquals(1.05f, SpeedPrefs.getSpeed(controller.get()), 0.001f);
        assertEquals(1.05f, player.speed, 0.001f);
        assertEquals("1.05x", text(controller, R.id.btn_speed));
    }
}
