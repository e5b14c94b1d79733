/*
 * Checks that sorting songs follows the static Song.sortBy and Song.sortOrder settings, for each
 * of their four combinations.
 */
package com.gallatra.musicplayer.model;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class SongSortTest {
    @After
    public void reset() {
        // These settings are static and shared by every test, so they go back to 0 after each one.
        Song.sortBy = 0;
        Song.sortOrder = 0;
    }

    @Test
    public void sortsByTitleOrDateInEitherOrder() {
        // Ids 1..3: title order is b, A, c (case ignored); date order is 3, 1, 2.
        List<Song> songs = new ArrayList<>(Arrays.asList(
                new Song(1, "b", "", "", 0, "", 0, 20),
                new Song(2, "A", "", "", 0, "", 0, 30),
                new Song(3, "c", "", "", 0, "", 0, 10)));
        // Row i holds the ids expected for settings row i. With sortOrder 1 the result is the
        // reverse of sortOrder 0: for titles, 2,1,3 becomes 3,1,2.
        long[][] expected = {{2, 1, 3}, {3, 1, 2}, {3, 1, 2}, {2, 1, 3}};
        int[][] settings = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};
        for (int i = 0; i < settings.length; i++) {
            Song.sortBy = settings[i][0];
            Song.sortOrder = settings[i][1];
            // The list is sorted in place, starting from the previous round's order. No two keys
            // tie, so the result depends only on the settings.
            Collections.sort(songs);
            for (int j = 0; j < 3; j++) {
                assertEquals("sortBy " + Song.sortBy + " sortOrder " + Song.sortOrder,
                        expected[i][j], songs.get(j).getId());
            }
        }
    }
}
