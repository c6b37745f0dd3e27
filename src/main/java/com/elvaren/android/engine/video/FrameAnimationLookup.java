package com.elvaren.android.engine.video;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

/**
 * Calculates which frame of an {@link AnimationDrawable} should be displayed for a given elapsed time,
 * optionally looping over the whole frame sequence.
 */
public class FrameAnimationLookup {
    private static final String TAG = "e";
    private AnimationDrawable animation;
    private int startOffsetMs;
    private int frameTimes[];
    private int frameCount;

    private boolean loop;

    /**
     * frameTimes holds frameCount+1 boundaries: 0, then the running sum of the frame durations.
     */
    public FrameAnimationLookup(AnimationDrawable animation, int startOffsetMs, boolean loop) {
        this.animation = animation;
        this.startOffsetMs = startOffsetMs;
        this.loop = loop;
        frameCount = animation.getNumberOfFrames();
        frameTimes = new int[frameCount + 1];
        for (int i = 0; i < frameCount; i++) {
            frameTimes[i + 1] = frameTimes[i] + animation.getDuration(i);
        }
    }

    /**
     * Returns the frame shown at elspMs; null before the start offset and when no frame interval
     * matches.
     */
    public Bitmap getFrameBitmap(long elspMs) {
        Log.d(TAG, "elspMs:" + elspMs);
        if (elspMs < startOffsetMs) {
            // still in the offset before the animation begins
            return null;
        }

        // how much time since the animation start
        long durationMs = elspMs - startOffsetMs;

        if (loop) {
            // wrap around durationMs
            long cycleLengthMs = frameTimes[frameTimes.length - 1];
            // With frameTimes {0,100,200}, a time of 250 wraps to 50 and picks frame 0. A zero
            // cycle length throws ArithmeticException.
            durationMs = durationMs % cycleLengthMs;
        }

        // Only reached without looping when time is at or beyond the final boundary; looping keeps
        // time below it if frameTimes has frameCount+1 entries.
        if (durationMs >= frameTimes[frameCount]) {
            // past the last frame time, show the last frame
            return ((BitmapDrawable) animation.getFrame(frameCount - 1)).getBitmap();
        }

        for (int i = 0; i < frameCount; i++) {
            // Each frame i covers the half-open interval [frameTimes[i], frameTimes[i+1]).
            if (frameTimes[i] <= durationMs && durationMs < frameTimes[i + 1]) {
                return ((BitmapDrawable) animation.getFrame(i)).getBitmap();
            }
        }

        // no frame matched, return null
        return null;
    }
}
