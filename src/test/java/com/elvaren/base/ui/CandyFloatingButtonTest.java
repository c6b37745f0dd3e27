package com.elvaren.base.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CandyFloatingButtonTest {

    @Test
    public void aDisabledButtonIgnoresATapUntilEnabled() {
        CandyFloatingButton button = new CandyFloatingButton(Robolectric.buildActivity(Activity.class).setup().get(), null, 0);
        button.setBackgroundColor(0xFF00AA00);
        button.setAnimationMode(CandyFloatingButton.AnimationMode.NO_ANIMATION);
        int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);

        button.setEnabled(false);
        tap(button);
        assertEquals(0, clicks[0]);
        button.setEnabled(true);
        tap(button);
        assertEquals(1, clicks[0]);
    }

    private static void tap(CandyFloatingButton button) {
        long now = SystemClock.uptimeMillis();
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
