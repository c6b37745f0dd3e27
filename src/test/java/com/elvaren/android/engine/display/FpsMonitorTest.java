/*
 * Checks that FpsMonitor reports the frames counted within each second to its listener: 24
 * countFrame calls give one report of 24. After stop no further report arrives and isRunning is
 * false. Real sleeps let wall-clock seconds pass, and idling the main looper runs anything posted
 * there, so reports delivered on it reach the list before each assertion.
 */
package com.elvaren.android.engine.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FpsMonitorTest {

    @Test
    public void fpsMonitorReportsTheFramesOfEachSecond() throws Exception {
        final List<Integer> reports = new ArrayList<Integer>();
        FpsMonitor monitor = new FpsMonitor(reports::add);
        monitor.start();
        for (int i = 0; i < 24; i++) {
            monitor.countFrame();
        }
        // 1300 ms passes the first one-second boundary with a margin, but not a second one.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(24), reports.get(0));

        // Stopped, it reports no more.
        monitor.stop();
        // 1200 ms would span another whole second, so a still-running monitor would have added a
        // second report.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reports.size());
        assertFalse(monitor.isRunning());
    }
}
