/*
 * Checks that Viewport.toBitmap turns pixels read back from GL, which are RGBA bytes with the
 * bottom row first, into an upright ARGB bitmap, and with both flags set into a turned one.
 * readPixels packs the bytes into ints in native byte order, the same way a read-back buffer is
 * viewed as ints.
 */
package com.elvaren.android.engine.texture;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class ViewportTest {

    /** Pixels as glReadPixels leaves them: R, G, B, A bytes, bottom row first. */
    private static int[] readPixels(byte[] rgba) {
        int[] pixels = new int[rgba.length / 4];
        // On a little-endian host the bytes R, G, B, A form the int 0xAABBGGRR, so toBitmap must
        // swap red and blue as well as reorder the rows.
        ByteBuffer.wrap(rgba).order(ByteOrder.nativeOrder()).asIntBuffer().get(pixels);
        return pixels;
    }

    @Test
    public void readBackPixelsComeUprightAsArgb() {
        // 2x2: bottom row red, green; top row blue, white.
        int[] pixels = readPixels(new byte[]{
                (byte) 255, 0, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255,
                0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255,
        });
        Bitmap upright = Viewport.toBitmap(pixels, 2, 2, false, false);
        // The top-left pixel comes from the second row of bytes, blue, since the buffer starts at
        // the bottom.
        assertEquals(0xff0000ff, upright.getPixel(0, 0));
        assertEquals(0xffffffff, upright.getPixel(1, 0));
        assertEquals(0xffff0000, upright.getPixel(0, 1));
        assertEquals(0xff00ff00, upright.getPixel(1, 1));

        Bitmap mirrored = Viewport.toBitmap(pixels, 2, 2, true, true);
        // With both flags the top row is the stored bottom row reversed, green then red: the
        // upright image turned half a turn.
        assertEquals(0xff00ff00, mirrored.getPixel(0, 0));
        assertEquals(0xffff0000, mirrored.getPixel(1, 0));
    }
}
