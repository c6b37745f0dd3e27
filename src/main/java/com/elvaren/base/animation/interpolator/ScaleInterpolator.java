/*
 * Maps time t to sin(πt): 0 at t=0, 1 at t=0.5 and back to 0 at t=1.
 */
package com.elvaren.base.animation.interpolator;

import android.animation.TimeInterpolator;

/**
 * A pulse: goes out to the end value by half time and back to the start by the end.
 */
public class ScaleInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) Math.sin(Math.PI * input);
    }
}
