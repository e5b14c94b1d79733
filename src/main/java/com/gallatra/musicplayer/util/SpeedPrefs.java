/*
 * Reads and writes two separate float speeds in the app preferences, each of which reads as 1.0
 * until its setter stores a value.
 */
package com.gallatra.musicplayer.util;

import android.content.Context;

/** The playback speed of videos and the pitch speed of music, 1.0 until changed. */
public class SpeedPrefs {
    /**
     * pref_speed and pref_pitch_speed are separate keys, so changing one leaves the other
     * unchanged.
     */
    public static float getSpeed(Context context) {
        return AppLinkUtils.getPreferences(context).getFloat("pref_speed", 1.0f);
    }

    public static void setSpeed(Context context, float speed) {
        AppLinkUtils.getPreferences(context).edit().putFloat("pref_speed", speed).apply();
    }

    public static float getPitchSpeed(Context context) {
        return AppLinkUtils.getPreferences(context).getFloat("pref_pitch_speed", 1.0f);
    }

    public static void setPitchSpeed(Context context, float speed) {
        AppLinkUtils.getPreferences(context).edit().putFloat("pref_pitch_speed", speed).apply();
    }
}
