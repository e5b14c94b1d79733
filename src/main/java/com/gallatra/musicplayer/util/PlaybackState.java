package com.gallatra.musicplayer.util;

import com.gallatra.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The shared playing queue: the screens fill it, PlaybackService plays from it and keeps the
 * current position and play state in step.
 */
public class PlaybackState {
    public static final List<Song> playingList = new ArrayList<>();
    /** Positions in playingList still to come, in shuffle order. */
    public static final List<Integer> shuffleList = new ArrayList<>();
    /**
     * Index into playingList, -1 until a song of the queue is current; playNext inserts at
     * currentPosition + 1, so at index 0 while it is -1.
     */
    public static int currentPosition = -1;
    public static long currentSongId = -1;
    public static boolean isPaused = false;
    public static boolean isPlaying = false;
    public static boolean isShuffle = false;
    /** The kind of list the queue came from (SongListFragment's music list types). */
    public static int songType = 0;
    public static long songListId = -1;
    public static String folderPath = null;
    public static boolean hasBuiltInEqualizer = false;

    /** Fills shuffleList with every position of playingList in a random order. */
    public static void createShuffleList() {
        shuffleList.clear();
        for (int i = 0; i < playingList.size(); i++) {
            shuffleList.add(i);
        }
        // Every index appears exactly once, so shuffle mode reaches each queued song once per
        // pass.
        Collections.shuffle(shuffleList);
    }

    /** Drops a position that leaves playingList from shuffleList; the positions above it come down by one. */
    public static void removeFromShuffleList(int position) {
        // The cast selects remove(Object), which drops the entry equal to position; remove(int)
        // would drop whatever sits at that index.
        shuffleList.remove((Integer) position);
        // Renumber to match playingList after its removal: removing 2 from [3, 2, 0] leaves [2,
        // 0].
        for (int i = 0; i < shuffleList.size(); i++) {
            if (shuffleList.get(i) > position) {
                shuffleList.set(i, shuffleList.get(i) - 1);
            }
        }
    }
}
