package com.gallatra.musicplayer.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.ReallyApps.music.player.videoplayer.R;

/**
 * Progress dialogs for slow work.
 */
public class LoadingDialogUtils {
    /** A spinning, non-cancelable dialog showing the message, or "please wait" when it is null. */
    public static ProgressDialog createLoadingDialog(Context context, String message) {
        // Returned unshown; the caller shows it and must dismiss it.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message != null ? message : context.getString(R.string.dialog_waiting));
        // Back and outside touches cannot close it; only the caller's dismiss does.
        dialog.setCancelable(false);
        return dialog;
    }
}
