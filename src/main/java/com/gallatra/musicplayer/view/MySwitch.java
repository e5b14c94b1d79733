package com.gallatra.musicplayer.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/** The on/off switch of the sleep-timer dialog. */
public class MySwitch extends SwitchCompat {
    /**
     * The constructor layout inflation uses; no one-argument constructor exists for building it in
     * code.
     */
    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
