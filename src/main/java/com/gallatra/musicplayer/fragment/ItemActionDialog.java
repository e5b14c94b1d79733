/*
 * Action menu for a group item that forwards the tapped action to an ItemActionListener. The mode,
 * chosen in newInstance and kept in the arguments, decides which of the album-art, rename and
 * delete buttons are shown and wired. Shuffle, play next and add to queue are wired in every mode.
 * onClick maps the tapped button id to one listener method and then dismisses.
 */
package com.gallatra.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.ReallyApps.music.player.videoplayer.R;

public class ItemActionDialog extends DialogFragment implements View.OnClickListener {
    public static final int MODE_DEFAULT = 0;
    /**
     * Key under which the mode int is stored in the arguments.
     */
    private static final String KEY_MODE = "isPlaylist";
    /**
     * Kept only in this field and not in the arguments, so a dialog recreated by the system has
     * none.
     */
    private ItemActionListener listener;
    private int mode = MODE_DEFAULT;
    public static final int MODE_ALBUM = 1;
    public static final int MODE_PLAYLIST = 2;


    /**
     * Sets no arguments, so onCreate leaves mode at MODE_DEFAULT.
     */
    public static ItemActionDialog newInstance(ItemActionListener listener) {
        ItemActionDialog f = new ItemActionDialog();
        f.listener = listener;
        return f;
    }
    public static ItemActionDialog newInstance(int mode, ItemActionListener listener) {
        Bundle args = new Bundle();
        args.putInt(KEY_MODE, mode);
        ItemActionDialog f = new ItemActionDialog();
        f.setArguments(args);
        f.listener = listener;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key reads as 0, which is MODE_DEFAULT.
        if (getArguments() != null) mode = getArguments().getInt(KEY_MODE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        // Applies the custom animation style to the dialog's window; a null window is skipped.
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //	Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View content = inflater.inflate(R.layout.dialog_choose_action_2, null);
        content.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        content.findViewById(R.id.btn_play_next).setOnClickListener(this);
        content.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        // Buttons shown in a mode get this dialog as their click handler, and hidden ones get
        // none. For example, MODE_PLAYLIST wires rename and delete and hides album art.
        switch (mode) {
            case MODE_ALBUM: {
                content.findViewById(R.id.btn_change_album_art).setOnClickListener(this);
                content.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                content.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
            }
            case MODE_PLAYLIST: {
                content.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                content.findViewById(R.id.btn_rename).setOnClickListener(this);
                content.findViewById(R.id.btn_delete).setOnClickListener(this);
                break;
            }
            case MODE_DEFAULT:
            // Any unknown mode value gets the default layout, which hides all three optional
            // buttons.
            default: {
                content.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                content.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                content.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;
            }

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(content);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Returns before dismiss, so with no listener a tap leaves the dialog open and only the
        // cancel button closes it.
        if (listener == null) return;
        switch (v.getId()) {
            case R.id.btn_shuffle: {
                listener.onShuffle();
                break;
            }

            case R.id.btn_play_next: {
                listener.onPlayNext();
                break;
            }

            case R.id.btn_add_to_queue: {
                listener.onAddToQueue();
                break;
            }

            case R.id.btn_change_album_art: {
                listener.onChangeAlbumArt();
                break;
            }

            case R.id.btn_rename: {
                listener.onRename();
                break;
            }

            case R.id.btn_delete: {
                listener.onDelete();
                break;
            }
        }
        // Reached after any handled tap, so each one closes the dialog once the listener has been
        // called.
        dismiss();
    }

    public interface ItemActionListener {
        void onChangeAlbumArt();

        void onRename();

        void onDelete();

        void onShuffle();

        void onPlayNext();

        void onAddToQueue();
    }
}
