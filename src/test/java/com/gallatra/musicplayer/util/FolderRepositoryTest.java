/*
 * Checks FolderRepository's video queries over a scanned media tree: folders with their video
 * counts, the videos in a folder, renaming, history read from preferences, and deleting. Trip
 * holds two videos and one wav file, and Home holds one video.
 */
package com.gallatra.musicplayer.util;

import android.content.Context;

import com.gallatra.musicplayer.TestMedia;
import com.gallatra.musicplayer.model.Folder;
import com.gallatra.musicplayer.model.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FolderRepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void foldersRenameDeleteAndHistory() {
        TestMedia.register();
        File trip = TestMedia.folder("Movies", "Trip");
        TestMedia.video(trip, "x.mp4", 5);
        TestMedia.video(trip, "y.mp4", 2);
        TestMedia.video(TestMedia.folder("Movies", "Home"), "z.mp4", 1);
        TestMedia.wav(trip, "song.wav", 1);
        TestMedia.scan(TestMedia.folder("Movies"));

        List<Folder> folders = FolderRepository.getVideoFolders(context);
        // Only Home and Trip are listed: the wav in Trip adds no folder, and Movies itself holds
        // no video directly.
        assertEquals(2, folders.size());
        assertEquals("Home", folders.get(0).getName());
        assertEquals(trip.getPath(), folders.get(1).getPath());
        // The wav file is not counted, so Trip counts only its two videos.
        assertEquals(2, folders.get(1).getNumOfSongs());

        List<Video> videos = FolderRepository.getVideos(context, trip.getPath());
        assertEquals(2, videos.size());
        Video x = videos.get(0);
        assertEquals("x.mp4", x.getTitle());
        // Duration comes in milliseconds, so the 5-second x.mp4 gives 5000.
        assertEquals(5000, x.getDuration());
        assertNull(x.getResolution());

        String newPath = trip.getPath() + "/w.mp4";
        // The update changes one row, matched by the video id.
        assertEquals(1, FolderRepository.updateVideo(context, "w.mp4", newPath, x.getId()));
        // After the rename, the renamed video is still the first one listed in Trip.
        Video w = FolderRepository.getVideos(context, trip.getPath()).get(0);
        assertEquals("w.mp4", w.getTitle());
        assertEquals(newPath, w.getPath());

        Video z = FolderRepository.getAllVideos(context).get(2);
        assertEquals("z.mp4", z.getTitle());
        AppLinkUtils.getPreferences(context).edit()
                .putString("pref_list_history_video", z.getId() + "," + x.getId() + ",").apply();
        List<Video> history = FolderRepository.getHistoryVideos(context);
        assertEquals("z.mp4", history.get(0).getTitle());
        assertEquals("w.mp4", history.get(1).getTitle());

        assertEquals(1, FolderRepository.deleteVideo(context, z.getId()));
        // Deleting an id that is already gone changes no rows and returns 0.
        assertEquals(0, FolderRepository.deleteVideo(context, z.getId()));
        // With its only video deleted, Home no longer appears.
        assertEquals(1, FolderRepository.getVideoFolders(context).size());
    }
}
