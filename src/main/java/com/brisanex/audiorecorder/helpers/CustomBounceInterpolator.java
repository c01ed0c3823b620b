package com.brisanex.audiorecorder.helpers;

import android.view.animation.Interpolator;

/**
 * Overshoots the end value and settles on it in damped oscillations. A smaller amplitude damps
 * faster; a higher frequency oscillates more often.
 */
public class CustomBounceInterpolator implements Interpolator {

    private final double mAmplitude;
    private final double mFrequency;

    public CustomBounceInterpolator() {
        this(0.2, 20);
    }

    public CustomBounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) * Math.cos(mFrequency * time) + 1);
    }
}
