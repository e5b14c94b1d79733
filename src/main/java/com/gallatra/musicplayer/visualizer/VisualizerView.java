/*
 * Keeps the latest waveform and redraws on each update, but draws nothing until start has been
 * called or while it holds fewer samples than there are bars.
 */
package com.gallatra.musicplayer.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ReallyApps.music.player.videoplayer.R;

/**
 * Draws the last waveform VisualizerManager gave it as vertical bars, one per group of samples,
 * each as tall as the loudest sample of its group.
 */
public class VisualizerView extends View {
    private static final int BARS = 32;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] bytes;
    private boolean started;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.visualizer_bar));
    }

    public void start() {
        started = true;
        invalidate();
    }

    public void updateVisualizer(byte[] waveform) {
        bytes = waveform;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each bar needs at least one sample, since a group of zero would leave every bar empty.
        if (!started || bytes == null || bytes.length < BARS) {
            return;
        }
        // Samples beyond BARS * group are ignored: a 256-byte capture gives groups of 8 and uses
        // them all, while 100 bytes give groups of 3 and leave out the last 4.
        int group = bytes.length / BARS;
        float barWidth = getWidth() / (float) BARS;
        for (int bar = 0; bar < BARS; bar++) {
            int peak = 0;
            for (int i = bar * group; i < (bar + 1) * group; i++) {
                // Waveform samples are unsigned 8-bit, silence at 128.
                peak = Math.max(peak, Math.abs((bytes[i] & 0xff) - 128));
            }
            // A peak from 0 to 128 runs from the bottom to the top: 64 starts the bar halfway up,
            // and 128 fills the view.
            float top = getHeight() * (1 - peak / 128f);
            // A 2-pixel inset on each side leaves a gap between bars.
            canvas.drawRect(bar * barWidth + 2, top, (bar + 1) * barWidth - 2, getHeight(), paint);
        }
    }
}
