package com.gallatra.musicplayer.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ReallyApps.music.player.videoplayer.R;

/** The bars beside the playing song: they rise and fall while it plays and stand still when paused. */
public class WaveBar extends View {
    private static final int BAR_COUNT = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private float phase;
    private boolean playing;

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        animator.setDuration(900);
        // Linear and repeating, phase runs 0 to 1 evenly then wraps; |sin| is 0 at both ends, so
        // the wrap shows no jump.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        if (!playing) {
            animator.cancel();
            // Phase 0 freezes the bars at a fixed pose: the first at 30 %, the other two at about
            // 91 % of the height.
            phase = 0f;
            invalidate();
        } else if (!animator.isStarted()) {
            animator.start();
        }
    }

    /** A row the RecyclerView re-attaches from its cache is not bound again: pick up where it was. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setPlaying(playing);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled off screen so the endless animator stops invalidating a detached view; playing
        // is kept for onAttachedToWindow.
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - getPaddingTop();
        // The width holds 5 equal slots, bar-gap-bar-gap-bar: 50 px gives 10 px bars at 0, 20 and
        // 40.
        float barWidth = width / (2 * BAR_COUNT - 1);
        for (int i = 0; i < BAR_COUNT; i++) {
            // Each bar follows the same wave, a third of a period behind the one before it.
            double wave = Math.abs(Math.sin(Math.PI * (phase + (double) i / BAR_COUNT)));
            // Heights run from 30 % to 100 %; |sin(pi x)| repeats every 1 of phase, one rise and
            // fall per 900 ms cycle.
            float barHeight = height * (0.3f + 0.7f * (float) wave);
            float left = getPaddingLeft() + 2 * i * barWidth;
            canvas.drawRect(left, bottom - barHeight, left + barWidth, bottom, paint);
        }
    }
}
