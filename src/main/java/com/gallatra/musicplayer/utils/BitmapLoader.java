package com.gallatra.musicplayer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes an image file at about a given width, to spare memory. */
public class BitmapLoader {
    public BitmapLoader(Context context) {
    }

    /** The image, scaled down by powers of two while it stays at least width wide; null if unreadable. */
    public Bitmap loadBitmap(String path, int width) {
        if (path == null) {
            return null;
        }
        // The first pass reads only the size into options; no pixels are allocated.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // outWidth 1000 and width 200 give sample 4 (250 px wide); width 0 or less, or an
        // unreadable file, keeps sample 1.
        while (width > 0 && options.outWidth / (sample * 2) >= width) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
