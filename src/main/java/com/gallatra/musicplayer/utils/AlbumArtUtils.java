/*
 * Saves a bitmap as an album's cover by compressing it to a JPEG in app-private storage, then
 * replacing the album's row in MediaStore's albumart table with one that points at that file.
 */
package com.gallatra.musicplayer.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.gallatra.musicplayer.util.PlaylistUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AlbumArtUtils {
    /** Writes the picture to a file and records it as the album's art in MediaStore's albumart table. */
    public static boolean saveAlbumArt(Context context, Bitmap bitmap, long albumId) {
        if (bitmap == null) {
            return false;
        }
        File dir = new File(context.getFilesDir(), "albumthumbs");
        dir.mkdirs();
        // The timestamp in the name gives each save a new file, e.g. album 7 gets 7_<millis>.jpg.
        File file = new File(dir, albumId + "_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        Uri albumArt = Uri.parse("content://media/external/audio/albumart");
        // The old row is deleted first so the album is left with only this entry; any failure
        // before this point returns false and leaves the old art in place.
        context.getContentResolver().delete(PlaylistUtils.getAlbumArtUri(albumId), null, null);
        ContentValues values = new ContentValues();
        values.put("album_id", albumId);
        values.put("_data", file.getAbsolutePath());
        return context.getContentResolver().insert(albumArt, values) != null;
    }
}
