/*
 * Builds AlertDialogs in the app's dialog style and reports the user's choice through two small
 * callback interfaces. Each method shows its dialog and returns at once, and the callback runs
 * later, when a button is pressed.
 */
package com.gallatra.musicplayer.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.ReallyApps.music.player.videoplayer.R;

/** The app's simple dialogs: confirm, ask for a name, show a message. */
public class DialogUtils {
    /**
     * Called with no arguments when OK is pressed.
     */
    public interface DialogCallback {
        void onConfirm();
    }

    /**
     * Receives the trimmed, non-empty text of an input dialog.
     */
    public interface InputListener {
        void onInput(String text);
    }

    /** OK runs onConfirm; Cancel closes. */
    public static void showConfirmDialog(Context context, String title, String message,
                                         DialogCallback onConfirm) {
        // onConfirm is called without a null check, so it must be given.
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> onConfirm.onConfirm())
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * A text field holding text; OK hands the trimmed text to onInput, but an empty text is
     * refused with emptyMessage and the dialog stays open.
     */
    public static void showInputDialog(Context context, String title, String text,
                                       String emptyMessage, InputListener onInput) {
        EditText input = new EditText(context);
        // A view with an id has its text saved and restored with the dialog's state.
        input.setId(android.R.id.edit);
        input.setSingleLine();
        if (text != null) {
            input.setText(text);
            // The cursor goes after the existing text, so typing adds to it.
            input.setSelection(text.length());
        }
        // OK gets a null listener here and is wired in the show listener below, because a click
        // listener set through the builder always closes the dialog, even on empty input.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.dialog_btn_ok, null)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create();
        // getButton returns the button only once the dialog is shown, so its click handler is set
        // in onShow.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String value = input.getText().toString().trim();
                    if (value.isEmpty()) {
                        ToastUtils.show(context, emptyMessage, Toast.LENGTH_SHORT);
                        return;
                    }
                    dialog.dismiss();
                    onInput.onInput(value);
                }));
        dialog.show();
    }

    /** OK closes and runs callback when there is one. */
    public static void showMessageDialog(Context context, String title, String message,
                                         DialogCallback callback) {
        // There is only an OK button; closing with back or an outside touch does not run the
        // callback.
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    if (callback != null) {
                        callback.onConfirm();
                    }
                })
                .show();
    }
}
