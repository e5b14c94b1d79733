/*
 * Action menu for a single song that forwards the chosen action to a SongActionListener. The title
 * and two flags travel in the arguments and are read in onCreate: inQueue hides play next and add
 * to queue, and inActivity hides rename and delete. onCreateDialog builds the button layout with a
 * cancel button. onClick routes the tapped button to one listener method and then always
 * dismisses, with or without a listener.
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

public class SongActionDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Argument keys for the two flags; the title is stored under the literal "title".
     */
    private static final String KEY_IN_QUEUE = "song_in_queue";
    private static final String KEY_IN_ACTIVITY = "song_in_activity";
    private SongActionListener listener;
    private String title;
    /**
     * Both are false when their keys are absent from the arguments.
     */
    private boolean inQueue, inActivity;

    public SongActionDialog() {
    }

    /**
     * Leaves KEY_IN_ACTIVITY unset, so inActivity reads false and rename and delete stay visible.
     */
    public static SongActionDialog newInstance(String title,
            boolean inQueue, SongActionListener listener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(KEY_IN_QUEUE, inQueue);
        SongActionDialog f = new SongActionDialog();
        f.setArguments(args);
        f.listener = listener;
        return f;
    }

    /**
     * For example, inQueue and inActivity both true hide play next, add to queue, rename and
     * delete, leaving add to playlist, ringtone, send, details and cut.
     */
    public static SongActionDialog newInstance(String title,
            boolean inQueue, boolean inActivity, SongActionListener listener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(KEY_IN_QUEUE, inQueue);
        args.putBoolean(KEY_IN_ACTIVITY, inActivity);
        SongActionDialog f = new SongActionDialog();
        f.setArguments(args);
        f.listener = listener;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is not null-checked, so the dialog must come from one of the newInstance
        // factories.
        title = getArguments().getString("title");
        inQueue = getArguments().getBoolean(KEY_IN_QUEUE);
        inActivity = getArguments().getBoolean(KEY_IN_ACTIVITY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        if (window != null) window.getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //	Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View content = inflater.inflate(R.layout.dialog_choose_action, null);
        // Hiding changes visibility only; the handlers attached below still go on the hidden
        // buttons, which cannot be tapped while gone.
        if (inQueue) {
            content.findViewById(R.id.btn_play_next).setVisibility(View.GONE);
            content.findViewById(R.id.btn_add_to_queue).setVisibility(View.GONE);
        }
        if (inActivity) {
            content.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            content.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }
        content.findViewById(R.id.btn_play_next).setOnClickListener(this);
        content.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        content.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        content.findViewById(R.id.btn_set_as_ringtone).setOnClickListener(this);
        content.findViewById(R.id.btn_send).setOnClickListener(this);
        content.findViewById(R.id.btn_details).setOnClickListener(this);
        content.findViewById(R.id.btn_rename).setOnClickListener(this);
        content.findViewById(R.id.btn_delete).setOnClickListener(this);
        content.findViewById(R.id.btn_cut).setOnClickListener(this);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        // Cancel closes the dialog without calling the listener.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(content);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // With no listener, as after the system recreates the dialog, a tap only closes it.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btn_play_next: {
                    listener.onPlayNext();
                    break;
                }
                case R.id.btn_add_to_queue: {
                    listener.onAddToQueue();
                    break;
                }
                case R.id.btn_add_to_playlist: {
                    listener.onAddToPlaylist();
                    break;
                }
                case R.id.btn_send: {
                    listener.onSend();
                    break;
                }
                case R.id.btn_set_as_ringtone: {
                    listener.onSetAsRingtone();
                    break;
                }
                case R.id.btn_details: {
                    listener.onDetails();
                    break;
                }
                case R.id.btn_delete: {
                    listener.onDelete();
                    break;
                }
                case R.id.btn_rename: {
                    listener.onRename();
                    break;
                }
                case R.id.btn_cut: {
                    listener.onCut();
                    break;
                }
            }
        }
        // Runs for every tap, including ids the switch does not list.
        dismiss();
    }

    public interface SongActionListener {
        void onPlayNext();

        void onAddToQueue();

        void onAddToPlaylist();

        void onSetAsRingtone();

        void onSend();

        void onDetails();

        void onRename();

        void onDelete();

        void onCut();
    }
}
