/*
 * Thin wrappers over android.util.Log: debug and info lines share one fixed tag, while errors take
 * the caller's tag.
 */
package com.gallatra.musicplayer.util;

import android.util.Log;

/** The app's log lines. */
public class AppLog {
    private static final String TAG = "MusicPlayer";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
