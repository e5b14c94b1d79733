/*
 * Checks the PlaylistUtils calls that change the shared PlaybackState queue: shuffling a list into
 * a new queue, playing songs next, and adding songs at the end. Each test starts from an empty
 * queue, with five scanned one-second songs a to e available. assertConsistent checks the rule
 * that ties currentPosition, currentSongId and shuffleList together.
 */
package com.gallatra.musicplayer.util;

import android.app.Application;
import android.content.Intent;

import com.gallatra.musicplayer.TestMedia;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.service.PlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Song> songs;

    @Before
    public void setUp() {
        TestMedia.register();
        File dir = TestMedia.folder("Music", "Ann", "First");
        for (String name : new String[]{"a", "b", "c", "d", "e"}) {
            TestMedia.wav(dir, name + ".wav", 1);
        }
        TestMedia.scan(dir);
        songs = PlaylistUtils.getSongs(app, null);
        PlaybackState.playingList.clear();
        PlaybackState.shuffleList.clear();
    }

    @After
    public void tearDown() {
        // PlaybackState is static: leave it empty for the next test class
        PlaybackState.playingList.clear();
        PlaybackState.shuffleList.clear();
        PlaybackState.currentPosition = -1;
        PlaybackState.currentSongId = -1;
        PlaybackState.isShuffle = false;
    }

    /** Queue [a, b, c] playing b, shuffle order holding the others. */
    private void playB() {
        // Positions 0 to 2 hold a, b and c. shuffleList holds 2 and 0, the positions other than
        // the current one.
        PlaybackState.playingList.addAll(songs.subList(0, 3));
        PlaybackState.currentPosition = 1;
        PlaybackState.currentSongId = songs.get(1).getId();
        PlaybackState.shuffleList.add(2);
        PlaybackState.shuffleList.add(0);
    }

    private String queue() {
        StringBuilder titles = new StringBuilder();
        for (Song song : PlaybackState.playingList) {
            titles.append(song.getTitle());
        }
        return titles.toString();
    }

    /** The current song is where currentPosition says; shuffleList holds every other position once. */
    private static void assertConsistent() {
        int size = PlaybackState.playingList.size();
        assertEquals(PlaybackState.currentSongId,
                PlaybackState.playingList.get(PlaybackState.currentPosition).getId());
        assertEquals(size - 1, PlaybackState.shuffleList.size());
        assertEquals(size - 1, new HashSet<>(PlaybackState.shuffleList).size());
        for (int position : PlaybackState.shuffleList) {
            // Each entry must be a valid position other than the current one. Together with the
            // two size checks, this means each other position appears exactly once.
            assertTrue(position >= 0 && position < size && position != PlaybackState.currentPosition);
        }
    }

    @Test
    public void shuffleAllMakesTheSongsTheShuffledQueue() {
        // The arguments are the songs b, c and d, list id 7, song type 8 and a folder path. The id
        // and path travel in the service intent, and the type is stored in PlaybackState.
        PlaylistUtils.shuffleAll(app, songs.subList(1, 4), 7, 8, "/music/x");
        assertEquals("bcd", queue());
        assertTrue(PlaybackState.isShuffle);
        assertEquals(8, PlaybackState.songType);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("action_play_shuffle", intent.getAction());
        assertEquals(7, intent.getLongExtra("song_list_id", -1));
        assertEquals("/music/x", intent.getStringExtra("path_folder"));

        // Delivering the intent to the service must leave the queue consistent and not paused.
        Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1);
        assertConsistent();
        assertFalse(PlaybackState.isPaused);
    }

    @Test
    public void playNextPutsTheSongsAfterTheCurrentOne() {
        playB();
        // a is queued before b: it moves; b is playing: it stays
        List<Song> next = new ArrayList<>(List.of(songs.get(3), songs.get(0), songs.get(1)));
        PlaylistUtils.playNext(app, next);
        // With a taken out of position 0, b now sits at 0, followed by d, a and then c.
        assertEquals("bdac", queue());
        assertEquals(0, PlaybackState.currentPosition);
        // Positions 1, 2 and 3 hold d, a and c, so the shuffle order plays the songs put next
        // first, then c.
        assertEquals(List.of(1, 2, 3), PlaybackState.shuffleList);
        assertConsistent();
    }

    @Test
    public void addToQueueAddsOnlyNewSongsAtTheEnd() {
        playB();
        PlaylistUtils.addToQueue(app, songs);
        assertEquals("abcde", queue());
        assertEquals(1, PlaybackState.currentPosition);
        // Only d and e are new; they take positions 3 and 4 and are appended after the old shuffle
        // order 2, 0. The current position does not move.
        assertEquals(List.of(2, 0, 3, 4), PlaybackState.shuffleList);
        assertConsistent();
    }
}
