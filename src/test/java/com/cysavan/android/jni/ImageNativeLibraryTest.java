/*
 * Checks the pixel transforms of ImageNativeLibrary against a tiny bitmap whose six colours all
 * differ, so each expected array shows where every source pixel landed. Each check builds a fresh
 * library from library(), applies one operation, then reads the result back through takeBitmap and
 * pixels, which also asserts the new width and height. The last test calls the static NV21
 * converter directly on a hand-built frame and output arrays.
 */
package com.cysavan.android.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageNativeLibraryTest {
    /**
     * Opaque colours with no two alike: primaries on the top row, and white, black and mid grey on
     * the bottom row.
     */
    private static final int A = 0xFFFF0000, B = 0xFF00FF00, C = 0xFF0000FF;
    private static final int D = 0xFFFFFFFF, E = 0xFF000000, F = 0xFF808080;

    /** A 3x2 bitmap: A B C over D E F. */
    private static ImageNativeLibrary library() {
        return new ImageNativeLibrary(Bitmap.createBitmap(new int[]{A, B, C, D, E, F}, 3, 2, Bitmap.Config.ARGB_8888));
    }

    /**
     * Reads the whole bitmap row by row with the stride equal to the width, after failing on any
     * size mismatch.
     */
    private static int[] pixels(Bitmap bitmap, int width, int height) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    @Test
    public void rotatesQuarterAndHalfTurns() {
        ImageNativeLibrary cw = library();
        cw.rotateCw90();
        // A clockwise quarter turn makes the 3x2 image 2x3, and its top row is the old left column
        // read upward: D then A.
        assertArrayEquals(new int[]{D, A, E, B, F, C}, pixels(cw.takeBitmap(), 2, 3));

        ImageNativeLibrary ccw = library();
        ccw.rotateCcw90();
        assertArrayEquals(new int[]{C, F, B, E, A, D}, pixels(ccw.takeBitmap(), 2, 3));

        ImageNativeLibrary half = library();
        half.rotate180();
        // A half turn keeps the size and simply reverses the pixel order.
        assertArrayEquals(new int[]{F, E, D, C, B, A}, pixels(half.takeBitmap(), 3, 2));
    }

    @Test
    public void flipsEachAxis() {
        ImageNativeLibrary horizontal = library();
        horizontal.flipHorizontal();
        assertArrayEquals(new int[]{C, B, A, F, E, D}, pixels(horizontal.takeBitmap(), 3, 2));

        ImageNativeLibrary vertical = library();
        vertical.flipVertical();
        assertArrayEquals(new int[]{D, E, F, A, B, C}, pixels(vertical.takeBitmap(), 3, 2));
    }

    @Test
    public void scalesNearestAndBilinear() {
        ImageNativeLibrary nearest = library();
        nearest.scaleBitmap(6, 2, ImageNativeLibrary.ScaleType.NearestNeighbour);
        // Doubling only the width repeats each source pixel twice in its own row.
        assertArrayEquals(new int[]{A, A, B, B, C, C, D, D, E, E, F, F}, pixels(nearest.takeBitmap(), 6, 2));

        // black to white, doubled: the inner pixels fall a quarter and three quarters of the way
        ImageNativeLibrary bilinear = new ImageNativeLibrary(Bitmap.createBitmap(new int[]{E, D}, 2, 1, Bitmap.Config.ARGB_8888));
        bilinear.scaleBitmap(4, 1, ImageNativeLibrary.ScaleType.BilinearInterpolation);
        // 0x40 is 64 and 0xBF is 191, about a quarter and three quarters of 255.
        assertArrayEquals(new int[]{E, 0xFF404040, 0xFFBFBFBF, D}, pixels(bilinear.takeBitmap(), 4, 1));
    }

    @Test
    public void convertsNv21FrameAndMarksItsBrightestPoint() {
        // 4x2 frame: a grey block (Y 16 and 235, no chroma) and a red block (Y 81, U 90, V 240)
        byte[] nv21 = {16, (byte) 235, 81, 81, 16, (byte) 235, 81, 81, (byte) 128, (byte) 128, (byte) 240, 90};
        // One output int per luma sample: 4 x 2 = 8.
        int[] argb = new int[8];
        int[] points = {-1, -1, -1, -1};
        // The points array starts at -1 everywhere, so any entry the converter writes shows in the
        // result.
        ImageNativeLibrary.nv21ToRgbaNeon(nv21, 4, 2, argb, points, 2, 600);
        int red = 0xFFFF0000;
        // Luma 16 with neutral chroma comes out pure black and 235 pure white, the ends of the
        // video range.
        assertArrayEquals(new int[]{E, D, red, red, E, D, red, red}, argb);
        // Only the first pair is written: 1, 0 matches the first sample with luma 235, at column 1
        // of row 0; the second pair keeps -1.
        assertArrayEquals(new int[]{1, 0, -1, -1}, points);
    }
}
