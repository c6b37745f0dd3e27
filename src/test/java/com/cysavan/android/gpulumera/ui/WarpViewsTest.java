package com.cysavan.android.gpulumera.ui;

import static com.cysavan.android.gpulumera.ui.ViewTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntConsumer;

import io.reactivex.Single;

/**
 * The editing views that draw their effect on the canvas (mesh warps, tilt): a slider changes
 * what the view draws, going back restores it, and saving draws the edit at
 * full size. Default (LEGACY) graphics draw no pixels, so the tests read what the views hand the
 * canvas (ViewTestKit.Drawing); the mesh views save through draw(Canvas), which the subclasses
 * below point at a Drawing.
 */
@RunWith(RobolectricTestRunner.class)
public class WarpViewsTest {
    private Activity host;
    private final Calls calls = new Calls();
    private Drawing saved;

    /** A view's own save canvas is swapped for a Drawing; the tests' renders pass through. */
    private Canvas keep(Canvas canvas) {
        return canvas instanceof Drawing ? canvas : (saved = new Drawing());
    }

    @Before
    public void setUp() {
        host = host();
    }

    /** Slider to step changes the drawing, going back restores it; the slider is left at step. */
    private static void checkSlider(View view, IntConsumer progress, Runnable back, int step) {
        List<String> before = render(view).calls;
        progress.accept(step);
        assertNotEquals(before, render(view).calls);
        back.run();
        assertEquals(before, render(view).calls);
        progress.accept(step);
    }

    /** The save draws a mesh that spans the full-size image and warps it. */
    private void assertSaveWarps(Function<Bitmap, Single<Bitmap>> save) {
        save.apply(gradient(W * 2, H * 2)).blockingGet();
        assertTrue(saved.warps(W * 2, H * 2));
    }

    private void assertFaceDetectFailedDialog() {
        waitFor(() -> calls.names.contains("manual"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CandyDialog && dialog.isShowing());
    }

    @Test
    public void noseLiftWithoutFaceShowsDialogAndWarpsAtTheManualGuide() {
        NoseLiftView view = new NoseLiftView(host, null) {
            @Override
            public void draw(Canvas canvas) {
                super.draw(keep(canvas));
            }
        };
        view.setActivity(host);
        view.setData(gradient(W, H), new int[]{W, H}, 20, null, calls);
        assertFaceDetectFailedDialog();
        layout(view);
        view.setMoving(true);
        checkSlider(view, view::setProgress, () -> view.setProgress(0), 20);
        assertSaveWarps(view::saveBitmap);
    }

    @Test
    public void smileWithoutFaceShowsDialogAndWarpsAtTheManualGuides() {
        SmileView view = new SmileView(host, null) {
            @Override
            public void draw(Canvas canvas) {
                super.draw(keep(canvas));
            }
        };
        view.setActivity(host);
        view.setData(gradient(W, H), new int[]{W, H}, 20, null, calls);
        assertFaceDetectFailedDialog();
        layout(view);
        // not in moving mode: after reset(true) the guides find their mouth points again when drawn
        checkSlider(view, view::setProgress, () -> view.reset(true), 20);
        assertSaveWarps(view::saveBitmap);
        // the save draws the full-size picture, not the screen preview stretched to its size
        assertEquals(W * 2, saved.meshBitmapWidth);
    }

    @Test
    public void pelvisWarpsWithTheSlider() {
        PelvisView view = new PelvisView(host, gradient(W, H), new int[]{W, H}, 20, calls) {
            @Override
            public void draw(Canvas canvas) {
                super.draw(keep(canvas));
            }
        };
        layout(view);
        view.setMoving(true);
        checkSlider(view, view::setProgress, () -> view.setProgress(0), 20);
        assertSaveWarps(view::saveBitmap);
    }

    /** The rotate handle dragged across the line left of the area's centre turns the area a little, not by a fifth of a turn. */
    @Test
    public void pelvisAreaTurnsSmoothlyAcrossTheLineLeftOfItsCentre() throws Exception {
        PelvisView view = new PelvisView(host, gradient(W, H), new int[]{W, H}, 20, calls);
        layout(view);
        Field img = PelvisView.class.getDeclaredField("mImg");
        img.setAccessible(true);
        Object area = img.get(view);
        Field pointsField = area.getClass().getDeclaredField("mPoints");
        Field rectField = area.getClass().getDeclaredField("mContentRect");
        pointsField.setAccessible(true);
        rectField.setAccessible(true);
        float[] p = (float[]) pointsField.get(area);
        RectF rect = (RectF) rectField.get(area);
        float cx = p[8], cy = p[9], r = (float) Math.hypot(rect.right - cx, rect.bottom - cy);

        touch(view, MotionEvent.ACTION_DOWN, rect.right, rect.bottom);
        touch(view, MotionEvent.ACTION_MOVE, cx - r, cy + 1);
        render(view);
        double before = Math.toDegrees(Math.atan2(p[5] - p[7], p[4] - p[6]));
        touch(view, MotionEvent.ACTION_MOVE, cx - r, cy - 1);
        render(view);
        double turned = Math.toDegrees(Math.atan2(p[5] - p[7], p[4] - p[6])) - before;
        assertTrue("turned " + turned, Math.abs(turned) < 1);
    }

    @Test
    public void waistWarpsWithTheSlider() {
        WaistView view = new WaistView(host, gradient(W, H), new int[]{W, H}, 20, calls) {
            @Override
            public void draw(Canvas canvas) {
                super.draw(keep(canvas));
            }
        };
        layout(view);
        view.setMoving(true);
        checkSlider(view, view::setProgress, () -> view.setProgress(0), 20);
        assertSaveWarps(view::saveBitmap);
    }

    @Test
    public void tiltStraightensWithTheSlider() {
        TiltView view = new TiltView(host, gradient(W, H), new int[]{W, H}, new ProgressBar(host), 2);
        layout(view);
        // LEGACY's Matrix has no setPolyToPoly, so only slider positions, not the first layout, compare
        view.setProgress(0);
        checkSlider(view, view::setProgress, () -> view.setProgress(0), 30);
        // the save draws the full image into a new bitmap of its size (the matrix it draws with is not kept)
        Bitmap full = gradient(W * 2, H * 2);
        shadowOf(full).setDescription("full picture");
        Bitmap saved = view.saveBitmap(full).blockingGet();
        assertEquals(H * 2, saved.getHeight());
        assertTrue(shadowOf(saved).getDescription().contains("full picture"));
    }

    /** Longer legs: the range between the handles is stretched, committed, undone, and replayed full size. */
    @Test
    public void springStretchesTheRangeUndoesAndSavesFullSize() {
        SpringImageView view = new SpringImageView(host);
        layout(view);
        view.setData(gradient(W, W), 10, new int[]{W, W}, 0, 0, null, calls);
        // the 200 px image sits 50 px down the 300 px view: handle centres 90 and 170 are rows 40..120
        view.setPosition(80, 160, 10);
        view.initSpring(100);
        assertTrue(calls.names.contains("region"));
        view.afterMove();
        assertTrue(view.isUndo());

        com.cysavan.android.gpulumera.common.CameraAppState.lastBitmap = gradient(2 * W, 2 * W);
        // the 80 rows stretched by half, 40 preview rows, are 80 full-size rows
        assertEquals(2 * W + 80, view.saveBitmap().blockingGet().getHeight());
        view.undo();
        assertTrue(view.isRedo());
        assertEquals(2 * W, view.saveBitmap().blockingGet().getHeight());
    }
}
