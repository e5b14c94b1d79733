package com.gallatra.musicplayer.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.gallatra.musicplayer.BuildConfig;

import java.io.File;

public class FileUtil {
    /** A content Uri that other apps may read, through the FileProvider of the manifest. */
    public static Uri getUriForFile(Context context, File file) {
        // The authority must match the provider declared in the manifest, or getUriForFile throws.
        return FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", file);
    }
}
