/*
 * Robolectric tests that drive CandyFloatingButton with synthetic MotionEvents. The first checks
 * that a click fires only for a down/up pair on an enabled button, and not after a disabled tap or
 * a cancelled gesture. The second checks that a press scales the button to 0.95 after the default
 * scale is set to 0.8. It also checks that in HIDE mode a tap leaves the button invisible once a
 * second of main-looper time has passed.
 */
package com.elvaren.base.ui;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CandyFloatingButtonTest {

    /** A tap clicks only on an enabled button, and a gesture that a scrolling parent cancels doesn't. */
    @Test
    public void aDisabledButtonOrACancelledGestureDoesNotClick() {
        // A null attribute set and style 0 build the button from code alone.
        CandyFloatingButton button = new CandyFloatingButton(Robolectric.buildActivity(Activity.class).setup().get(), null, 0);
        button.setBackgroundColor(0xFF00AA00);
        button.setAnimationMode(CandyFloatingButton.AnimationMode.NO_ANIMATION);
        // The one-element array lets the lambda increment a count held by the test.
        int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);

        button.setEnabled(false);
        tap(button);
        assertEquals(0, clicks[0]);
        button.setEnabled(true);
        long now = SystemClock.uptimeMillis();
        // A DOWN followed by CANCEL, with no UP, is how a parent that takes the gesture ends it.
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // No looper idling follows these taps, so click counts are read right after the events.
        assertEquals(0, clicks[0]);
        tap(button);
        assertEquals(1, clicks[0]);
    }

    @Test
    public void hideModeStaysHiddenAndANewDefaultScaleIsWhatAPressGrowsFrom() {
        CandyFloatingButton button = new CandyFloatingButton(Robolectric.buildActivity(Activity.class).setup().get(), null, 0);
        button.setMode(CandyFloatingButton.ButtonType.ETC);
        button.setNormalImage(new ColorDrawable(0xFF00AA00));

        // The 0.95 checked below is the pressed scale reached from this 0.8 default.
        button.setDefaultScale(0.8f);
        long now = SystemClock.uptimeMillis();
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Idling runs the press animation so getScaleX reports its end value.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.95f, button.getScaleX(), 0.001f);
        // The finger moves to (-5, -5) and releases there, and a second of looper time lets any
        // release animation finish.
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -5, -5, 0));
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, -5, -5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        button.setAnimationMode(CandyFloatingButton.AnimationMode.HIDE);
        tap(button);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // In HIDE mode the tap leaves the view INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, button.getVisibility());
    }

    /**
     * Sends a DOWN and an UP with the same timestamp at the same point (1, 1), with no move
     * between them.
     */
    private static void tap(CandyFloatingButton button) {
        long now = SystemClock.uptimeMillis();
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
