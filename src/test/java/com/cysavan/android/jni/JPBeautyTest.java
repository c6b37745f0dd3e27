/*
 * Exercises the native beauty effects of JPBeauty on small synthetic bitmaps: bulge-eye
 * magnification, blemish removal and the skin-colour test. Every test gets a fresh instance loaded
 * through ReLinker in load() and freed in release(). The bulge is driven in order: storeBitmap,
 * initBulgeEye, computeBulgeEye, getBitmap, then releaseBulgeEye; removeBlemish is paired with
 * releaseBlemish. Both geometric tests share assertChangedOnlyInDisc, which pins every pixel
 * outside the radius and demands a change just inside it.
 */
package com.cysavan.android.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.getkeepsafe.relinker.ReLinker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JPBeautyTest {
    /**
     * A 21x21 image centred at 10 leaves a four-pixel margin around the radius-6 disc (10 - 6 =
     * 4), so unchanged pixels exist on every side.
     */
    private static final int SIZE = 21, CENTER = 10, RADIUS = 6;
    private JPBeauty beauty;

    /** Loads the library the way the app does, through ReLinker, and waits for its listener. */
    @Before
    public void load() throws InterruptedException {
        // The latch lets setup block until the asynchronous load reports success.
        CountDownLatch loaded = new CountDownLatch(1);
        beauty = new JPBeauty(RuntimeEnvironment.getApplication(), new ReLinker.LoadListener() {
            @Override
            public void success() {
                loaded.countDown();
            }

            @Override
            public void failure(Throwable t) {
                // failure() never counts down, so the await below times out and fails the test
                // even if this error is raised on another thread.
                throw new AssertionError(t);
            }
        });
        // await returns false after ten seconds without success, which fails the assertion.
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
    }

    @After
    public void release() {
        beauty.release();
    }

    /** Red grows with x and green with y, so any displacement shows. */
    private static int[] gradient() {
        int[] pixels = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++)
                pixels[y * SIZE + x] = 0xFF000000 | (x * 12) << 16 | (y * 12) << 8 | 0x40;
        return pixels;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[SIZE * SIZE];
        bitmap.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE);
        return pixels;
    }

    /** Pixels inside the disc around the centre differ from before, all others are the same. */
    private static void assertChangedOnlyInDisc(int[] before, int[] after) {
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int dx = x - CENTER, dy = y - CENTER, i = y * SIZE + x;
                // Squared distances are compared, so a pixel exactly on the radius, such as (16,
                // 10) with 6 * 6 = 36, counts as outside and must not change.
                if (dx * dx + dy * dy >= RADIUS * RADIUS) {
                    assertEquals("pixel " + x + "," + y, before[i], after[i]);
                }
            }
        }
        // The pixel two to the right of the centre, well inside the disc, must differ, so an
        // effect that changes nothing also fails.
        assertNotEquals(before[CENTER * SIZE + CENTER + 2], after[CENTER * SIZE + CENTER + 2]);
    }

    @Test
    public void bulgeEyeMagnifiesOnlyAroundThePoint() {
        int[] before = gradient();
        beauty.storeBitmap(Bitmap.createBitmap(before, SIZE, SIZE, Bitmap.Config.ARGB_8888), false);
        beauty.initBulgeEye();
        beauty.computeBulgeEye(CENTER, CENTER, 0.5, RADIUS);
        int[] after = pixels(beauty.getBitmap());
        beauty.releaseBulgeEye();

        assertChangedOnlyInDisc(before, after);
        // two pixels right of the centre now shows what lay about one pixel right of it
        assertEquals(12 * 11, (after[CENTER * SIZE + CENTER + 2] >> 16) & 0xFF, 2);
    }

    @Test
    public void removeBlemishCoversTheSpotWithTheSurroundingColour() {
        int skin = 0xFFE0AC8C;
        int[] before = new int[SIZE * SIZE];
        java.util.Arrays.fill(before, skin);
        // Two dark spots, at the centre and two pixels right of it, both inside the disc.
        before[CENTER * SIZE + CENTER] = before[CENTER * SIZE + CENTER + 2] = 0xFF402010;

        int[] after = pixels(beauty.removeBlemish(Bitmap.createBitmap(before, SIZE, SIZE, Bitmap.Config.ARGB_8888), CENTER, CENTER, RADIUS, 0));
        beauty.releaseBlemish();

        assertChangedOnlyInDisc(before, after);
        // The centre must come back as the exact skin colour, not just something closer to it.
        assertEquals(skin, after[CENTER * SIZE + CENTER]);
    }

    @Test
    public void skinTestTellsSkinFromOtherColours() {
        // A 1x1 bitmap is stored first; isSkin is then given only the red, green and blue values.
        beauty.storeBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), false);
        assertTrue(beauty.isSkin(224, 172, 140));
        assertFalse(beauty.isSkin(60, 120, 200));
    }
}
