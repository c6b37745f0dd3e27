package com.cysavan.android.gpulumera.ui;

import static com.cysavan.android.gpulumera.ui.ViewTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Function;
import java.util.function.IntConsumer;

import io.reactivex.Single;

/**
 * The editing views that draw their effect on the canvas (mesh warps, brush blends, tilt), in
 * real graphics so the pixels can be compared: a slider or a stroke changes the image, going back
 * restores it, and saving gives the edited full-size image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarpViewsTest {
    private Activity host;
    private final Calls calls = new Calls();

    @Before
    public void setUp() {
        host = host();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Slider to step changes the picture, going back restores it, and the save is edited. */
    private static void checkSlider(View view, IntConsumer progress, Runnable back, Function<Bitmap, Single<Bitmap>> save, int step) {
        Bitmap before = render(view);
        progress.accept(step);
        assertFalse(samePixels(before, render(view)));
        back.run();
        assertTrue(samePixels(before, render(view)));
        progress.accept(step);
        Bitmap full = gradient(W * 2, H * 2);
        assertFalse(samePixels(full, save.apply(full.copy(Bitmap.Config.ARGB_8888, true)).blockingGet()));
    }

    private void assertFaceDetectFailedDialog() {
        waitFor(() -> calls.names.contains("manual"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CandyDialog && dialog.isShowing());
    }

    @Test
    public void noseLiftWithoutFaceShowsDialogAndWarpsAtTheManualGuide() {
        NoseLiftView view = new NoseLiftView(host, null);
        view.setActivity(host);
        view.setData(gradient(W, H), new int[]{W, H}, 20, null, calls);
        assertFaceDetectFailedDialog();
        layout(view);
        view.setMoving(true);
        checkSlider(view, view::setProgress, () -> view.setProgress(0), view::saveBitmap, 20);
    }

    @Test
    public void smileWithoutFaceShowsDialogAndWarpsAtTheManualGuides() {
        SmileView view = new SmileView(host, null);
        view.setActivity(host);
        view.setData(gradient(W, H), new int[]{W, H}, 20, null, calls);
        assertFaceDetectFailedDialog();
        layout(view);
        view.setMoving(true);
        checkSlider(view, view::setProgress, () -> view.reset(true), view::saveBitmap, 20);
    }

    @Test
    public void pelvisWarpsWithTheSlider() {
        PelvisView view = new PelvisView(host, gradient(W, H), new int[]{W, H}, 20, calls);
        layout(view);
        view.setMoving(true);
        checkSlider(view, view::setProgress, () -> view.setProgress(0), view::saveBitmap, 20);
    }

    @Test
    public void waistWarpsWithTheSlider() {
        WaistView view = new WaistView(host, gradient(W, H), new int[]{W, H}, 20, calls);
        layout(view);
        view.setMoving(true);
        checkSlider(view, view::setProgress, () -> view.setProgress(0), view::saveBitmap, 20);
    }

    @Test
    public void tiltStraightensWithTheSlider() {
        TiltView view = new TiltView(host, gradient(W, H), new int[]{W, H}, new ProgressBar(host), 2);
        layout(view);
        checkSlider(view, view::setProgress, () -> view.setProgress(0), view::saveBitmap, 30);
    }

    /** Manual face lift: a drag smudges the face, undo and redo step through it, the save keeps it. */
    @Test
    public void faceLiftWithoutFaceShowsDialogThenDragUndoRedoSave() {
        FaceLiftView view = new FaceLiftView(host, null, calls);
        view.setActivity(host);
        view.setData(gradient(W, H), new int[]{W, H}, 20, null, false, calls);
        assertFaceDetectFailedDialog();
        layout(view);
        Bitmap before = render(view);

        drag(view, 100, 150, 130, 150);
        settle();
        Bitmap warped = render(view);
        assertFalse(samePixels(before, warped));
        assertTrue(view.isUndo());
        view.undo();
        assertTrue(samePixels(before, render(view)));
        view.redo();
        assertTrue(samePixels(warped, render(view)));

        Bitmap full = gradient(W * 2, H * 2);
        assertFalse(samePixels(full, view.saveBitmap(full.copy(Bitmap.Config.ARGB_8888, true)).blockingGet()));
    }

    /** Skin tone: a stroke tints under it, reset takes it away, the save keeps a stroke. */
    @Test
    public void skintoneStrokeResetAndSave() {
        SkintoneView view = new SkintoneView(host, gradient(W, H), new int[]{W, H}, null, calls);
        view.setActivity(host);
        layout(view);
        view.setProgress(10);
        Bitmap before = render(view);

        drag(view, 40, 150, 160, 150);
        settle();
        assertFalse(samePixels(before, render(view)));
        view.reset();
        assertTrue(samePixels(before, render(view)));

        drag(view, 40, 150, 160, 150);
        Bitmap full = gradient(W * 2, H * 2);
        Bitmap saved = view.saveBitmap(full).blockingGet();
        assertFalse(samePixels(full, saved));
        assertEquals(full.getPixel(10, 10), saved.getPixel(10, 10));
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
