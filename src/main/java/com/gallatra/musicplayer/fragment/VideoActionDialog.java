/*
 * Action menu for a video. Cut opens an app's store page through AppLinkUtils, and rename, delete,
 * share and details go to a VideoActionListener. There is no cancel button, and every tap
 * dismisses the dialog whether or not it was handled.
 */
package com.gallatra.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.util.AppLinkUtils;

public class VideoActionDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Null unless it is set through newInstance.
     */
    private VideoActionListener listener;

    public static VideoActionDialog newInstance(VideoActionListener listener) {
        VideoActionDialog f = new VideoActionDialog();
        f.listener = listener;
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the dialog animation style only when a window exists.
        Window window = getDialog().getWindow();
        if (window != null) window.getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //	Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        View content = inflater.inflate(R.layout.dialog_choose_video_action, null);
        // All five buttons use this dialog as their click handler, and none are hidden.
        content.findViewById(R.id.action_cut).setOnClickListener(this);
        content.findViewById(R.id.action_rename).setOnClickListener(this);
        content.findViewById(R.id.action_delete).setOnClickListener(this);
        content.findViewById(R.id.action_share).setOnClickListener(this);
        content.findViewById(R.id.action_detail).setOnClickListener(this);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        // No negative button is added, so closing without a choice relies on the dialog's default
        // cancel behaviour.
        builder.setView(content);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // A dialog recreated by the system has no listener, so rename, delete, share and details
        // then only close it.
        switch (v.getId()) {
            case R.id.action_cut: {
                // Works without a listener, since it needs only a context.
                AppLinkUtils.openStore(requireContext(),
                        "com.editor.mp3.cutter.ringtone.video.maker.trimmer");
                break;
            }
            case R.id.action_rename: {
                if (listener != null) listener.onRename();
                break;
            }
            case R.id.action_delete: {
                if (listener != null) listener.onDelete();
                break;
            }
            case R.id.action_share: {
                if (listener != null) listener.onShare();
                break;
            }
            case R.id.action_detail: {
                if (listener != null) listener.onDetails();
            }
            default:
        }
        // Runs after every case, including ids the switch does not list.
        dismiss();
    }

    public interface VideoActionListener {
        void onDetails();

        void onShare();

        void onRename();

        void onDelete();
    }
}
