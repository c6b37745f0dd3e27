/*
 * Launches the filter experience activity under Robolectric, lets its background work finish, then
 * drives it only through synthetic touches: a tap on the random button, a right-to-left swipe
 * across the picture and a tap on cancel. Each filter change is checked through the last-filter
 * key in the shared preferences, so the test depends on the activity writing that key on every
 * change. The touch helper always idles the main looper afterwards, so every assertion reads state
 * after the posted work has run.
 */
package com.cysavan.android.gpulumera.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.fragment.BaseConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The filter experience (settings' "Try the filters"): a sample picture under the filters.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterExActivityTest {
    /**
     * Key read with a default of -1, so a value of -1 means the activity never wrote it.
     */
    private static final String LAST = "pref_saved_last_filter_default";

    @Test
    public void randomSwipeAndCancel() throws Exception {
        FilterExActivity activity = Robolectric.buildActivity(FilterExActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences(BaseConfig.PREFERENCE_NAME, Context.MODE_PRIVATE);
        View root = activity.getWindow().getDecorView();
        idle(); // the sample pictures are written and the sight one loaded
        assertTrue(prefs.getBoolean("isFilterEx", false));
        // Recorded so the random tap can be shown to change the stored filter.
        int first = prefs.getInt(LAST, -1);

        touch(root.findViewById(R.id.btn_random_fx), 0, 0, 0, 0);
        int random = prefs.getInt(LAST, -1);
        assertNotEquals(first, random);

        View picture = root.findViewById(R.id.layout_camera);
        // The four moves land at x = 215, 150, 85 and 20, 10 ms apart, with y fixed at 200; the
        // release comes at x = 20.
        touch(picture, 280, 200, 20, 200); // right to left: the next filter
        assertNotEquals(random, prefs.getInt(LAST, -1));

        touch(root.findViewById(R.id.btn_edit_cancel), 0, 0, 0, 0);
        assertTrue(activity.isFinishing());
        // Besides finishing, the activity must leave no FragmentFilterExperience among its
        // attached fragments.
        assertEquals(0, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.cysavan.android.gpulumera.edit.FragmentFilterExperience).count());
    }

    /** A finger from one point to another (a tap when both are 0: the middle of the view). */
    private static void touch(View view, float fromX, float fromY, float toX, float toY) throws Exception {
        // Only the x values are tested, so any gesture whose start and end x are both 0 becomes a
        // tap at the centre, whatever its y values.
        if (fromX == 0 && toX == 0) {
            // Dividing by 2f keeps the half pixel, e.g. a width of 301 gives 150.5.
            fromX = toX = view.getWidth() / 2f;
            fromY = toY = view.getHeight() / 2f;
        }
        // All events share one down time; only the event time advances, as in a real gesture.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Integer i over 4 in float arithmetic gives the points at a quarter, half, three quarters
        // and the end of the path.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
        }
        // The release comes 10 ms after the last move and at its point, so no extra distance is
        // added.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    /**
     * Six rounds give 300 ms of real time for background threads and 2.4 s of looper time for what
     * they post back; a single looper idle would not wait for those threads.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }
}
