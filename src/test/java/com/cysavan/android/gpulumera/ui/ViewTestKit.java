/*
 * Holds the helpers the editing-view tests share: a host activity, a mutable gradient bitmap,
 * exact layout at W by H, synthetic touches and a polling wait that pumps the main looper. Drawing
 * stands in for pixel checks: it records what a view asks a canvas to draw as strings and keeps
 * the last mesh, so warps can be judged. Calls records BeautyCallback events by name for the waits
 * to match.
 */
package com.cysavan.android.gpulumera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the editing-view tests: a host, a test image, layout, touches and waiting. */
final class ViewTestKit {
    /**
     * Every view is laid out at 200 by 300, and the host's screen size is set to the same.
     */
    static final int W = 200, H = 300;

    private ViewTestKit() {
    }

    /** A host whose "screen" is the view itself, so the views' default guide positions land on the image. */
    static Activity host() {
        CameraAppState.screenSize = new Point(W, H);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Every pixel differs from its neighbours: red grows with x, green with y. */
    static Bitmap gradient(int w, int h) {
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y * w + x] = 0xFF000000 | (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x60;
        // A bitmap made from a pixel array is immutable, so a mutable copy is returned for views
        // and saves that draw into it.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    static void layout(View view) {
        // EXACTLY specs force the view to W by H whatever its own measuring would choose.
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
        // One render after layout lets views finish any setup they do while drawing.
        render(view);
    }

    static Drawing render(View view) {
        Drawing out = new Drawing();
        view.draw(out);
        return out;
    }

    /**
     * Default (LEGACY) graphics put no pixels on a canvas, so this one keeps what the view asks it
     * to draw: matrices, bitmaps (size, pixels, drawing history) and meshes.
     */
    static class Drawing extends Canvas {
        final List<String> calls = new ArrayList<>();
        float[] mesh;
        int meshWidth;
        int meshBitmapWidth;

        Drawing() {
            // The backing bitmap only gives the canvas its W by H size; the overridden draws never
            // write to it.
            super(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void setMatrix(Matrix matrix) {
            calls.add("matrix " + matrix);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // An entry combines the pixel hash, the Robolectric description of how the bitmap was
            // made, and the position, so a change in any of them shows when call lists are
            // compared.
            calls.add("bitmap " + Arrays.hashCode(pixels) + " " + shadowOf(bitmap).getDescription() + " at " + left + "," + top);
        }

        @Override
        public void drawBitmapMesh(Bitmap bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset,
                                   int[] colors, int colorOffset, Paint paint) {
            this.meshWidth = meshWidth;
            meshBitmapWidth = bitmap.getWidth();
            // A grid of meshWidth by meshHeight cells has (meshWidth + 1) * (meshHeight + 1)
            // vertices of two floats each; 2 by 2 cells means 18 floats from vertOffset.
            mesh = Arrays.copyOfRange(verts, vertOffset, vertOffset + (meshWidth + 1) * (meshHeight + 1) * 2);
            calls.add("mesh " + Arrays.toString(mesh));
        }

        /** The last mesh spans w x h (its last vertex is that corner) and moves a vertex of the even grid. */
        boolean warps(int w, int h) {
            // The row count comes from the stored length, since meshHeight is not kept.
            int columns = meshWidth + 1, rows = mesh.length / 2 / columns;
            assertEquals(w, mesh[mesh.length - 2], 0);
            assertEquals(h, mesh[mesh.length - 1], 0);
            for (int k = 0; k < mesh.length / 2; k++) {
                // The unmoved vertex in column c and row r would sit at w * c / meshWidth, h * r /
                // (rows - 1); any vertex off that grid counts as a warp.
                if (mesh[2 * k] != w * (k % columns) / meshWidth || mesh[2 * k + 1] != h * (k / columns) / (rows - 1)) return true;
            }
            return false;
        }
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and metaState is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled once dispatched, so views must not keep the event.
        event.recycle();
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            // Ten evenly spaced moves; from x 150 to 120 each step is 3 px.
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of about 20 ms each. SystemClock.sleep advances Robolectric's clock
        // so delayed main-thread posts come due, and Thread.sleep gives real background threads
        // time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle and check, so a condition met in the final round still passes and a miss
        // fails as timed out.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    static boolean samePixels(Bitmap a, Bitmap b) {
        // sameAs needs equal dimensions, config and pixel data.
        return a.sameAs(b);
    }

    /** Records which callbacks a view made. */
    static class Calls implements BeautyCallback {
        /**
         * Names are appended in arrival order and never removed here; tests clear the list
         * themselves.
         */
        final List<String> names = new ArrayList<>();

        @Override
        public void onSizeChanged(int w, int h) {
            names.add("size");
        }

        @Override
        public void onRegionChanged(int l, int t, int r, int b) {
            names.add("region");
        }

        @Override
        public void onRenderDone() {
            names.add("render");
        }

        @Override
        public void onStop2() {
            // onStop2 is recorded as manual, the name the face-not-found tests wait for.
            names.add("manual");
        }

        @Override
        public void onRelease() {
            names.add("release");
        }
    }
}
