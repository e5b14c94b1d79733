package com.gallatra.musicplayer.visualizer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.support.v4.content.ContextCompat;

import com.gallatra.musicplayer.util.AppLog;

/**
 * Holds the Visualizer on the music player's audio session and hands its waveform to the
 * VisualizerView that VisualizerFragment shows.
 */
public class VisualizerManager implements Visualizer.OnDataCaptureListener {
    private static final int CAPTURE_SIZE = 256;
    /**
     * One manager for the app, so only one Visualizer is held on the session at a time.
     */
    private static VisualizerManager instance;

    private Visualizer visualizer;
    private VisualizerView view;

    public static synchronized VisualizerManager getInstance() {
        if (instance == null) {
            instance = new VisualizerManager();
        }
        return instance;
    }

    public void setVisualizerView(VisualizerView view) {
        this.view = view;
    }

    /** Starts capturing the session's waveform; needs RECORD_AUDIO, and does nothing without it. */
    public void attach(Context context, int audioSessionId) {
        // A second attach is ignored until release(); without RECORD_AUDIO nothing is created and
        // no error is shown.
        if (visualizer != null || ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            visualizer = new Visualizer(audioSessionId);
            // The capture size can only be set while the Visualizer is disabled, so it comes
            // before setEnabled.
            visualizer.setCaptureSize(CAPTURE_SIZE);
            // Half the maximum rate (the rate is in millihertz), with waveform delivery on and FFT
            // off.
            visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            AppLog.error("VisualizerManager", "Cannot attach visualizer: " + e);
            // Releases a partly built Visualizer so a later attach can try again.
            release();
        }
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        // Waveforms captured before a view is set, or after it is set to null, are dropped.
        if (view != null) {
            view.updateVisualizer(waveform);
        }
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        // Only the waveform is captured (setDataCaptureListener's fft flag is off).
    }
}
