/*
 * Lets the user pick a countdown in minutes, from 0 to 180, for video playback and switch it on or
 * off. The state lives in three preferences: an enabled flag, the countdown in minutes and the
 * start time in milliseconds. The host activity must implement TimerChangedListener, since
 * onAttach throws otherwise, and each toggle of the switch writes the preferences and then
 * notifies it. When the dialog opens with the timer on, the minutes left are worked out from the
 * start time and shown, and the seek bar is locked. The plus and minus buttons change the time by
 * one minute, but only while the switch is off.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ReallyApps.music.player.videoplayer.R;
import com.gallatra.musicplayer.util.AppLinkUtils;
import com.gallatra.musicplayer.view.MySwitch;

public class VideoTimerDialog extends DialogFragment {

    /**
     * Set in onAttach from the host activity; every toggle of the switch notifies it.
     */
    private TimerChangedListener listener;

    public interface TimerChangedListener {
        void onTimerChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TimerChangedListener; any other host makes onAttach
        // throw.
        if (context instanceof TimerChangedListener) {
            this.listener = (TimerChangedListener) context;
        } else {
            throw new ClassCastException(context.toString() +
                    " must implement VideoTimerDialog.OnTimerChangedListener");
        }
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SharedPreferences pref = AppLinkUtils.getPreferences(getContext());
        boolean isTimerEnabled = pref.getBoolean("pref_enable_video_timer", false);
        int countdownTime = pref.getInt("pref_video_time_countdown", 0);

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_video_timer, null);
        AppCompatSeekBar seekBar = view.findViewById(R.id.seek_bar_timer);

        // The range is 0 to 180 minutes; 5 is the default shown when no running timer overrides
        // it.
        seekBar.setMax(180);
        seekBar.setProgress(5);

        TextView tvTimer = view.findViewById(R.id.text_timer);
        MySwitch btnEnableTimer = view.findViewById(R.id.btn_enable_timer);

        if (isTimerEnabled) {
            btnEnableTimer.setChecked(true);
            seekBar.setEnabled(false);
            long timerStartTime = pref.getLong("pref_video_start_timer", 0);
            if (timerStartTime > 0) {
                // Example: a 30-minute countdown started 750000 ms ago gives 12 whole minutes
                // passed, so 18 is shown.
                long passedTime = System.currentTimeMillis() - timerStartTime;
                // Whole minutes passed; the division is done on the long milliseconds.
                passedTime = passedTime / (60 * 1000);
                countdownTime -= passedTime;
            }
            // When the time has run out, the seek bar keeps its default 5 and is unlocked, while
            // the switch stays checked.
            if (countdownTime > 0) {
                seekBar.setProgress(countdownTime);
                tvTimer.setText(getString(R.string.text_time_minute) + " " + countdownTime + " " + getString(R.string.minutes));
            } else {
                tvTimer.setText(getString(R.string.text_time_minute) + " 5 " + getString(R.string.minutes));
                seekBar.setEnabled(true);
            }
        } else {
            tvTimer.setText(getString(R.string.text_time_minute) + " 5 " + getString(R.string.minutes));
            seekBar.setEnabled(true);
        }

        // The switch is usable only while a non-zero time is selected; onProgressChanged applies
        // the same rule later.
        if (seekBar.getProgress() > 0){
            btnEnableTimer.setEnabled(true);
        }else {
            btnEnableTimer.setEnabled(false);
        }

        btnEnableTimer.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // The seek bar is locked while the timer runs, so the stored countdown cannot change
            // under it.
            seekBar.setEnabled(!isChecked);

            int value = seekBar.getProgress();
            SharedPreferences.Editor editor = pref.edit();
            if (isChecked) {
                editor.putBoolean("pref_enable_video_timer", true);
                editor.putInt("pref_video_time_countdown", value);
                // Storing the start time with the countdown lets onCreateDialog work out the
                // minutes left the next time it opens.
                editor.putLong("pref_video_start_timer", System.currentTimeMillis());
                editor.apply();
            } else {
                // Switching off resets the start time and the countdown to 0 along with the flag.
                editor.putBoolean("pref_enable_video_timer", false);
                editor.putLong("pref_video_start_timer", 0);
                editor.putInt("pref_video_time_countdown", 0);
                editor.apply();
            }
            if (listener != null)
                listener.onTimerChanged();
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A time of zero disables the switch and shows a prompt instead of a minute count.
                if (progress > 0){
                    btnEnableTimer.setEnabled(true);
                    tvTimer.setText(getString(R.string.text_time_minute) + " " + progress + " " + getString(R.string.minutes));
                }else {
                    btnEnableTimer.setEnabled(false);
                    tvTimer.setText(R.string.msg_set_timer);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        view.findViewById(R.id.btn_add_one).setOnClickListener(v -> {
            int value = seekBar.getProgress();
            // Ignored while the timer runs and at the 180-minute maximum.
            if (!btnEnableTimer.isChecked()) {
                if (value < 180) {
                    value++;
                    seekBar.setProgress(value);
                }
            }
        });

        view.findViewById(R.id.btn_remove_one).setOnClickListener(v -> {
            int value = seekBar.getProgress();
            if (!btnEnableTimer.isChecked()) {
                // Ignored while the timer runs and at 0; reaching 0 disables the switch through
                // onProgressChanged.
                if (value > 0) {
                    value--;
                    seekBar.setProgress(value);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(view);

        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

}
