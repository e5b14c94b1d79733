/*
 * Shows a short Toast from a string resource or plain text, and does nothing when the context is
 * null.
 */
package com.gallatra.musicplayer.util;

import android.content.Context;
import android.widget.Toast;

/** Short messages at the bottom of the screen. */
public class ToastUtils {
    /**
     * The resource is looked up only after the null check, because getString needs a context.
     */
    public static void show(Context context, int messageId, int duration) {
        if (context != null) {
            show(context, context.getString(messageId), duration);
        }
    }

    public static void show(Context context, String message, int duration) {
        if (context != null) {
            Toast.makeText(context, message, duration).show();
        }
    }
}
