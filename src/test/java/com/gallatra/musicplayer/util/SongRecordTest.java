/*
 * Checks that a scanned song can be renamed in the media records, set as the default ringtone,
 * given album art that reads back as an image, and then deleted. Two WAV files are written under
 * Music/Ann/First and scanned, so getSongs returns two songs. Each step's result is read back
 * through the content resolver or RingtoneManager, so the steps share the same media rows in
 * order.
 */
package com.gallatra.musicplayer.util;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.provider.MediaStore;

import com.gallatra.musicplayer.TestMedia;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.utils.AlbumArtUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SongRecordTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void renameRingtoneAlbumArtAndDelete() throws Exception {
        TestMedia.register();
        TestMedia.wav(TestMedia.folder("Music", "Ann", "First"), "a.wav", 1);
        TestMedia.wav(TestMedia.folder("Music", "Ann", "First"), "c.wav", 1);
        TestMedia.scan(TestMedia.folder("Music"));
        // Indexes 0 and 1 rely on getSongs listing a.wav before c.wav. The new name b keeps the
        // renamed song ahead of c for the index-0 check below.
        Song song = PlaylistUtils.getSongs(context, null).get(0);
        Song other = PlaylistUtils.getSongs(context, null).get(1);

        song.setTitle("b");
        song.setPath(song.getPath().replace("a.wav", "b.wav"));
        assertTrue(AppLinkUtils.updateSongRecord(context, song));
        assertEquals(song.getPath(), PlaylistUtils.getSongs(context, null).get(0).getPath());

        assertTrue(AppLinkUtils.setRingtone(context, other));
        assertTrue(AppLinkUtils.setRingtone(context, song)); // a second one in the same run
        // Setting two ringtones in a row, the default must end up as the last one set: the audio
        // media Uri with the renamed song's id appended.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId()),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        // A 4 by 4 bitmap is enough for decodeStream to give a non-null image when the saved art
        // is read back through the album art Uri.
        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertTrue(AlbumArtUtils.saveAlbumArt(context, art, song.getAlbumId()));
        try (InputStream in = context.getContentResolver().openInputStream(
                PlaylistUtils.getAlbumArtUri(song.getAlbumId()))) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }

        // Exactly one row is removed, so the other song is then the first one getSongs returns.
        assertEquals(1, AppLinkUtils.deleteSongRecord(context, song.getId()));
        assertEquals(other.getId(), PlaylistUtils.getSongs(context, null).get(0).getId());
    }
}
