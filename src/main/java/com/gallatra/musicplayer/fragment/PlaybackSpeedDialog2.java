/*
 * Lets the user pick a playback speed from 0.25x to 4.00x, using a seek bar whose progress runs
 * from 0 to 375 and maps to speed as (progress + 25) / 100. Dragging updates the label all the
 * time but stores the speed in SpeedPrefs and notifies the host only when the drag ends. The step
 * and reset buttons store and notify at once. The host activity receives each change through
 * OnSpeedChangedListener, which onAttach requires it to implement.
 */
package com.gallatra.musicplayer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.util.SpeedPrefs;

public class PlaybackSpeedDialog2 extends DialogFragment {

    public interface OnSpeedChangedListener {
        void onSpeedChanged(float speed);
    }

    private OnSpeedChangedListener listener;

    public static PlaybackSpeedDialog2 newInstance() {
        return new PlaybackSpeedDialog2();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching fails with ClassCastException.
        if (context instanceof OnSpeedChangedListener) {
            listener = (OnSpeedChangedListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement PlaybackSpeedDialog.OnSpeedChangedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_playback_speed, null);

        final TextView speedText = dialogView.findViewById(R.id.text_speed);
        float currentSpeed = SpeedPrefs.getSpeed(getContext());
        speedText.setText(String.format("%sx", currentSpeed));

        SeekBar speedBar = dialogView.findViewById(R.id.seek_bar_speed);
        speedBar.setMax(375);
        // Inverse of the speed mapping; for example, speed 1.0 gives 100 - 25 = 75.
        speedBar.setProgress((int) (currentSpeed * 100) - 25);

        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes here, and button calls to setProgress land here too; the
                // speed is saved elsewhere.
                speedText.setText(String.format("%sx", (float) (progress + 25) / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float newSpeed = (float) (seekBar.getProgress() + 25) / 100;
                SpeedPrefs.setSpeed(getContext(), newSpeed);
                notifyListener(newSpeed);
            }
        });

        dialogView.findViewById(R.id.btn_increase_speed).setOnClickListener(view -> {
            int currentProgress = speedBar.getProgress();
            // Shifted to hundredths of speed, from 25 to 400; at 400 the tap does nothing.
            currentProgress += 25;
            if (currentProgress < 400) {
                int remain = currentProgress % 5;
                // Snaps down to a multiple of 5 and then adds 5; for example, 102 becomes 105 and
                // 100 becomes 105, with the result capped at 400.
                currentProgress = remain != 0
                        ? currentProgress - remain
                        : currentProgress;
                currentProgress += 5;
                if (currentProgress > 400) {
                    currentProgress = 400;
                }
                speedBar.setProgress(currentProgress - 25);
                float newSpeed = (float) currentProgress / 100;
                SpeedPrefs.setSpeed(getContext(), newSpeed);
                notifyListener(newSpeed);
            }
        });

        dialogView.findViewById(R.id.btn_reduce_speed).setOnClickListener(view -> {
            int currentProgress = speedBar.getProgress();
            currentProgress += 25;
            if (currentProgress > 25) {
                int remain = currentProgress % 5;
                // An off-grid value snaps down to the multiple of 5 below it, for example 102 to
                // 100, while an on-grid value drops by 5, for example 100 to 95; the result never
                // goes below 25.
                currentProgress = remain != 0
                        ? currentProgress - remain
                        : currentProgress - 5;
                if (currentProgress < 25) {
                    currentProgress = 25;
                }
                speedBar.setProgress(currentProgress - 25);
                float newSpeed = (float) currentProgress / 100;
                SpeedPrefs.setSpeed(getContext(), newSpeed);
                notifyListener(newSpeed);
            }
        });

        dialogView.findViewById(R.id.btn_reset).setOnClickListener(view -> {
            // Progress 75 is speed 1.0 under the (progress + 25) / 100 mapping.
            speedBar.setProgress(75);
            SpeedPrefs.setSpeed(getContext(), 1.0f);
            notifyListener(1);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private void notifyListener(float newSpeed) {
        // listener is set in onAttach, so this is null only before the dialog is attached.
        if (listener != null) {
            listener.onSpeedChanged(newSpeed);
        }
    }
}
