/*
 * Dialog with a seek bar for choosing the pitch speed in steps of 0.1, from 0.1 to 3.0, plus a
 * reset button that sets it to 1.0. The starting value is read from SpeedPrefs when the dialog is
 * built. Dragging only updates the label; the value is saved and sent to the host when the drag
 * ends or reset is pressed. The hosting context must implement OnPitchSpeedChangedListener,
 * otherwise attaching throws.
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

public class PlaybackSpeedDialog extends DialogFragment {

    private OnPitchSpeedChangedListener listener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener always comes from the host context, and any other host fails at attach time
        // rather than later.
        if (context instanceof OnPitchSpeedChangedListener) {
            this.listener = (OnPitchSpeedChangedListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement PlaybackSpeedDialog.OnPitchSpeedChangedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pitch_speed, null);
        final TextView speedText = view.findViewById(R.id.text_speed);
        float speed = SpeedPrefs.getPitchSpeed(getContext());
        speedText.setText(String.format("Pitch %s", speed));

        final SeekBar seekBar = view.findViewById(R.id.seek_bar_speed);
        // A maximum of 30 with a divisor of 10 caps the speed at 3.0.
        seekBar.setMax(30);
        // Speed maps to progress times ten, e.g. 1.5 gives 15; the cast truncates, so 1.25 would
        // land on 12.
        seekBar.setProgress((int) (speed * 10));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is treated as 1, so the lowest value is 0.1 and never 0; e.g.
                // progress 7 shows "Pitch 0.7".
                int actualProgress = progress == 0 ? 1 : progress;
                float actualSpeed = actualProgress / 10f;
                speedText.setText(String.format("Pitch %s", actualSpeed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is saved only when the drag ends, not on every tick, using the same
                // 0-to-1 adjustment as the label.
                int progress = seekBar.getProgress();
                int actualProgress = progress == 0 ? 1 : progress;
                float actualSpeed = actualProgress / 10f;
                SpeedPrefs.setPitchSpeed(getContext(), actualSpeed);
                notifySpeedChanged(actualSpeed);
            }
        });

        view.findViewById(R.id.btn_reset).setOnClickListener(v -> {
            // Setting progress to 10 moves the thumb and updates the label through
            // onProgressChanged; saving and notifying happen here because no drag ends.
            seekBar.setProgress(10);
            SpeedPrefs.setPitchSpeed(getContext(), 1.0f);
            notifySpeedChanged(1.0f);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // Clears the default window background so only the inflated layout is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private void notifySpeedChanged(float speed) {
        if (listener != null) {
            listener.onPitchSpeedChanged(speed);
        }
    }

    public interface OnPitchSpeedChangedListener {
        void onPitchSpeedChanged(float speed);
    }
}
