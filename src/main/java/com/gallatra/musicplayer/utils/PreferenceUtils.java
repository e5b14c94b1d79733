package com.gallatra.musicplayer.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preference files kept apart from the main settings.
 */
public class PreferenceUtils {
    /** Folder path -> number of songs in it, written when all songs load. */
    public static SharedPreferences getFolderPreferences(Context context) {
        // A separate file, because getSongs clears it whole before writing new counts.
        return context.getSharedPreferences("pref_folders", Context.MODE_PRIVATE);
    }
}
