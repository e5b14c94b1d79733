/*
 * Drives PlaybackService with the same start intents the app's PlaybackCommands send, over a queue
 * of four two-second test songs a to d. Each command is taken from Robolectric's started-service
 * record and fed to one service instance, created on the first command, and then the main looper
 * runs. idle advances the fake clock so that playback time passes. The shared static PlaybackState
 * is checked after each step, and every local ACTION_PLAYBACK_UPDATE broadcast is kept in updates.
 * The tests cover history, pause and resume, next and previous with and without shuffle, end of
 * song, the countdown, missing files and restoring a saved queue.
 */
package com.gallatra.musicplayer.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.gallatra.musicplayer.TestMedia;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.playback.PlaybackCommands;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.util.PlaybackState;
import com.gallatra.musicplayer.util.PlaylistUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppLinkUtils.getPreferences(app);
    /**
     * Holds every playback update broadcast in arrival order; the latest is last.
     */
    private final List<Intent> updates = new ArrayList<>();
    private ServiceController<PlaybackService> service;
    private List<Song> songs;

    @Before
    public void setUp() {
        TestMedia.register();
        File dir = TestMedia.folder("Music", "Artist", "Album");
        for (String name : new String[]{"a", "b", "c", "d"}) {
            TestMedia.wav(dir, name + ".wav", 2);
        }
        TestMedia.scan(dir);
        // The songs come back as a, b, c, d, so queue positions 0 to 3 hold those titles.
        songs = PlaylistUtils.getSongs(app, null);
        PlaybackState.playingList.clear();
        PlaybackState.playingList.addAll(songs);
        PlaybackState.shuffleList.clear();
        PlaybackState.currentPosition = 0;
        PlaybackState.isShuffle = false;
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(PlaybackService.ACTION_PLAYBACK_UPDATE));
    }

    /** Sends a PlaybackCommands call to the service the way the app's startService would. */
    private void send(Consumer<Context> command) {
        command.accept(app);
        Intent intent = shadowOf(app).getNextStartedService();
        // The service is created once, with the first command's intent. Later commands reuse it,
        // so its state carries over between commands.
        if (service == null) {
            service = Robolectric.buildService(PlaybackService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        // Runs work the service posted, such as update broadcasts, before the test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs everything that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String playing() {
        Song song = PlaybackState.playingList.get(PlaybackState.currentPosition);
        // Also checks that currentSongId agrees with the song at currentPosition.
        assertEquals(song.getId(), PlaybackState.currentSongId);
        return song.getTitle();
    }

    @Test
    public void playRecordsCappedHistoryPauseAndPlayResume() {
        // History is capped at two entries and already holds three ids, so the next play should
        // put one id in front and cut the rest.
        prefs.edit().putInt("pref_num_of_song_history", 2).putString("pref_list_history", "7,8,9,").apply();
        send(PlaybackCommands::play);
        assertEquals("a", playing());
        assertTrue(PlaybackState.isPlaying);
        Intent last = updates.get(updates.size() - 1);
        assertEquals(PlaybackService.MESSAGE_SONG_CHANGED, last.getIntExtra(PlaybackService.EXTRA_MESSAGE, 0));
        assertEquals(songs.get(0), last.getSerializableExtra(PlaybackService.EXTRA_SONG));
        // The new id goes first and the list is cut to two entries: "<a>,7,".
        assertEquals(songs.get(0).getId() + ",7,", prefs.getString("pref_list_history", ""));
        assertEquals(songs.get(0), PlaylistUtils.getRecentSongs(app).get(0));

        idle(500);
        send(PlaybackCommands::pause);
        assertTrue(PlaybackState.isPaused);
        assertFalse(PlaybackState.isPlaying);
        idle(1000);
        send(PlaybackCommands::play);
        assertTrue(PlaybackState.isPlaying);
        // 500 ms played before the pause, and the 1000 ms spent paused do not count, so playback
        // resumes at 500.
        assertEquals(500, PlaybackService.getPosition());

        send(PlaybackCommands::next);
        // b is put in front and 7 falls off the two-entry cap.
        assertEquals(songs.get(1).getId() + "," + songs.get(0).getId() + ",",
                prefs.getString("pref_list_history", ""));
    }

    @Test
    public void nextAndPreviousInOrderAndInShuffleOrder() {
        send(PlaybackCommands::play);
        send(PlaybackCommands::next);
        assertEquals("b", playing());
        send(PlaybackCommands::previous);
        // From a, previous wraps to the last song, d; next from d wraps back to a.
        send(PlaybackCommands::previous);
        assertEquals("d", playing());
        send(PlaybackCommands::next);
        assertEquals("a", playing());

        PlaybackState.isShuffle = true;
        // The current position is 0. The shuffle order holds the other positions, and next takes
        // from its front.
        PlaybackState.shuffleList.addAll(Arrays.asList(2, 1, 3));
        send(PlaybackCommands::next);
        assertEquals("c", playing());
        // Next removed 2 from the front and appended the position just left, 0, at the back.
        assertEquals(Arrays.asList(1, 3, 0), PlaybackState.shuffleList);
        send(PlaybackCommands::next);
        assertEquals("b", playing());
        send(PlaybackCommands::previous);
        // Previous undoes next: it plays the last entry and puts the current position at the
        // front. From b with 3,0,2, two steps play c and then a, restoring 2,1,3.
        send(PlaybackCommands::previous);
        assertEquals("a", playing());
        assertEquals(Arrays.asList(2, 1, 3), PlaybackState.shuffleList);

        // A queue the caller set and shuffled plays the first of a new order of all its songs.
        send(context -> PlaybackCommands.playShuffle(context, 5));
        assertEquals(5, PlaybackState.songListId);
        HashSet<Integer> rest = new HashSet<>(Arrays.asList(0, 1, 2, 3));
        rest.remove(PlaybackState.currentPosition);
        // The new current position can be any of the four, and the shuffle order must hold each of
        // the other three exactly once.
        assertEquals(rest, new HashSet<>(PlaybackState.shuffleList));
        assertEquals(3, PlaybackState.shuffleList.size());
    }

    @Test
    public void endOfSongPlaysTheNext() {
        send(PlaybackCommands::play);
        // Each song is two seconds long, so 2100 ms is past the end of a.
        idle(2100);
        assertEquals("b", playing());
        assertTrue(PlaybackState.isPlaying);
    }

    @Test
    public void countdownPausesWhenItsTimeIsUpAndDisablingCancelsIt() {
        send(PlaybackCommands::play);
        prefs.edit().putBoolean("pref_enable_video_timer", true).putInt("pref_video_time_countdown", 1)
                .putLong("pref_video_start_timer", System.currentTimeMillis()).apply();
        send(PlaybackCommands::startTimeCountdown);
        prefs.edit().putBoolean("pref_enable_video_timer", false).apply();
        // With the timer disabled, calling again cancels the countdown started just before, so
        // playback still runs 61 seconds later.
        send(PlaybackCommands::startTimeCountdown);
        idle(61000);
        assertTrue(PlaybackState.isPlaying);

        prefs.edit().putBoolean("pref_enable_video_timer", true)
                .putLong("pref_video_start_timer", System.currentTimeMillis()).apply();
        send(PlaybackCommands::startTimeCountdown);
        idle(59000);
        assertTrue(PlaybackState.isPlaying);
        idle(2000);
        // 59 seconds is short of the minute and 61 is past it, so the pause lands between the two
        // checks.
        assertTrue(PlaybackState.isPaused);
        assertFalse(PlaybackState.isPlaying);
    }

    @Test
    public void songWhoseFileIsGoneIsDroppedFromTheQueue() {
        send(PlaybackCommands::play);
        // b is at position 1 and first in the shuffle order, so next tries to play a song whose
        // file is gone.
        assertTrue(new File(songs.get(1).getPath()).delete());
        PlaybackState.isShuffle = true;
        PlaybackState.shuffleList.addAll(Arrays.asList(1, 2, 3));
        send(PlaybackCommands::next);
        assertEquals(3, PlaybackState.playingList.size());
        assertEquals(songs.get(2), PlaybackState.playingList.get(PlaybackState.currentPosition));
        // After b is removed, later positions shift down by one: c goes from 2 to 1 and plays, and
        // d goes from 3 to 2. The other positions left are 0 and 2.
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), new HashSet<>(PlaybackState.shuffleList));
        // A song-removed update carries the dropped song b.
        assertTrue(updates.stream().anyMatch(update -> songs.get(1).equals(update.getSerializableExtra(PlaybackService.EXTRA_SONG))
                && update.getIntExtra(PlaybackService.EXTRA_MESSAGE, 0) == PlaybackService.MESSAGE_SONG_REMOVED));
    }

    @Test
    public void startBringsBackTheSavedQueuePaused() {
        PlaybackState.playingList.clear();
        // Saves a queue type and position; position 2 holds c.
        prefs.edit().putInt("song_type", 7).putInt("song_pos", 2).apply();
        // A plain start intent with no PlaybackCommands action restores the saved queue.
        send(context -> context.startService(new Intent(context, PlaybackService.class)));
        assertEquals(songs, PlaybackState.playingList);
        assertEquals("c", playing());
        assertTrue(PlaybackState.isPaused);
    }
}
