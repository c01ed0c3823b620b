/*
 * Paints pulsing rings behind the layout's children. start() builds a 3-second linear
 * ValueAnimator that repeats forever; each update stores a value from 0 to 1 in mProgress and
 * calls invalidate. onDraw reads mProgress and draws PULSE_COUNT rings at equally spaced phases.
 * Detaching cancels the animator, and onDraw's running check then stops the rings.
 */
package com.brisanex.audiorecorder.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

/**
 * Draws circles that grow from the centre and fade out, behind its children, while started.
 */
public class PulsatorLayout extends RelativeLayout {

    private static final int PULSE_COUNT = 3;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private float mProgress;

    public PulsatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.parseColor("#6A3FC8"));
        // ViewGroups skip onDraw by default, so without this the rings would never be painted.
        setWillNotDraw(false);
    }

    public void start() {
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(3000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(animation -> {
            mProgress = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAnimator != null && mAnimator.isRunning()) {
            float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
            for (int i = 0; i < PULSE_COUNT; i++) {
                // Each ring is shifted by i/3 and wrapped into 0..1. At mProgress 0.5 the
                // fractions are 0.5, about 0.83 and about 0.17, so a 300x200 view gets radii of
                // 50, 83 and 17 px with alphas of about 127, 42 and 212.
                float fraction = (mProgress + (float) i / PULSE_COUNT) % 1f;
                mPaint.setAlpha((int) (255 * (1f - fraction)));
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, mPaint);
            }
        }
        super.onDraw(canvas);
    }
}
