/*
 * Runs the beauty views whose effects are computed in native code on a gradient image and follows
 * their BeautyCallback events. Each test applies an effect, waits for the callback that marks it
 * done and checks the preview against the source. It then checks that saveBitmap changes a larger
 * image. setUp loads the native library first, since every view here needs it.
 */
package com.cysavan.android.gpulumera.ui;

import static com.cysavan.android.gpulumera.ui.ViewTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.cysavan.android.gpulumera.base.CandyActivity;

import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.jni.JPBeauty;
import com.getkeepsafe.relinker.ReLinker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The editing views whose effects run in the native beauty/image library (default sandbox, see
 * NOTES [native]): the preview changes, undo/redo bring it back, and saving replays the edit on
 * the full-size image.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeBeautyViewsTest {
    private Activity host;
    /**
     * Shared across steps; waits look for a name in it, so a name already recorded satisfies a
     * later wait unless the list is cleared.
     */
    private final Calls calls = new Calls();

    @Before
    public void setUp() throws InterruptedException {
        host = host();
        CountDownLatch loaded = new CountDownLatch(1);
        new JPBeauty(host, new ReLinker.LoadListener() {
            @Override
            public void success() {
                loaded.countDown();
            }

            @Override
            public void failure(Throwable t) {
                throw new AssertionError(t);
            }
        });
        // The library loads on ReLinker's schedule; the test goes on only once success has counted
        // down, within ten seconds.
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void bulgeBreastWarpsUndoesRedoesAndSavesFullSize() {
        Bitmap source = gradient(W, H);
        BulgeBreastView view = new BulgeBreastView(host, source, new int[]{W, H}, null, calls);
        layout(view);

        view.processBulgeBreast(40);
        // region is reported once the warp is applied; bitmapLastModified then holds the changed
        // preview.
        waitFor(() -> calls.names.contains("region"));
        assertFalse(samePixels(source, view.bitmapLastModified));

        view.undo();
        waitFor(() -> calls.names.contains("render"));
        // After undo the preview equals the unedited source.
        assertTrue(samePixels(source, view.bitmapAfter));
        assertTrue(view.isRedo());

        // Cleared so the next wait needs a new render callback, not the one left from undo.
        calls.names.clear();
        view.redo();
        waitFor(() -> calls.names.contains("render"));
        assertFalse(samePixels(source, view.bitmapAfter));

        Bitmap full = gradient(W * 2, H * 2);
        // The static last picture is set to the same full image that is handed to the save.
        CameraAppState.lastBitmap = full;
        Bitmap saved = view.saveBitmap(full).blockingGet();
        // The result keeps the 400 px width of the input, not the 200 px preview.
        assertEquals(W * 2, saved.getWidth());
        assertFalse(samePixels(full, saved));
    }

    /** No face is found, so the failure dialog shows and the eye guides wait at their default places. */
    @Test
    public void bulgeEyeWithoutFaceShowsDialogAndEnlargesManualEyes() {
        // A CandyActivity hosts this view, and the failure dialog shown from it must be a
        // CandyDialog.
        CandyActivity candy = Robolectric.buildActivity(CandyActivity.class).setup().get();
        BulgeEyeView view = new BulgeEyeView(candy, null);
        view.setActivity(candy);
        view.setData(gradient(W, H), new int[]{W, H}, null, calls);
        // With no face in the gradient the view reports manual mode through onStop2 and opens the
        // failure dialog.
        waitFor(() -> calls.names.contains("manual"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CandyDialog && dialog.isShowing());
        layout(view);

        view.processBulgeEye(100);
        waitFor(() -> calls.names.contains("region"));
        Bitmap full = gradient(W * 2, H * 2);
        // A mutable copy is handed over so full stays the unedited reference even if the save
        // draws into its argument.
        Bitmap saved = view.saveBitmap(full.copy(Bitmap.Config.ARGB_8888, true)).blockingGet();
        assertFalse(samePixels(full, saved));
        // Pixel (5, 5) lies outside the enlarged eye areas and keeps its value.
        assertEquals(full.getPixel(5, 5), saved.getPixel(5, 5));
    }

    @Test
    public void mosaicStrokeUndoRedoAndSave() {
        MosaicImageView view = new MosaicImageView(host);
        // A one-element array, so the lambda can write the busy flag that the waits read.
        boolean[] busy = {false};
        view.setData(gradient(W, H), new int[]{W, H}, null, calls, processing -> busy[0] = processing);
        waitFor(() -> calls.names.contains("size"));
        layout(view);

        // The image fills the 200 by 300 view, so (100, 150) is also image pixel (100, 150); at
        // double size that is (200, 300), beside the pixels compared below.
        touch(view, MotionEvent.ACTION_DOWN, 100, 150);
        touch(view, MotionEvent.ACTION_UP, 100, 150);
        assertTrue(view.isUndo());
        view.undo();
        // Undo and redo run in the background; each wait also needs busy to be false again.
        waitFor(() -> !view.isUndo() && view.isRedo() && !busy[0]);
        view.redo();
        waitFor(() -> view.isUndo() && !busy[0]);

        Bitmap full = gradient(W * 2, H * 2);
        Bitmap saved = view.saveBitmap(full.copy(Bitmap.Config.ARGB_8888, true)).blockingGet();
        // the mosaic cells are flat: neighbouring pixels inside one cell are equal
        assertEquals(saved.getPixel(201, 301), saved.getPixel(202, 302));
        assertFalse(samePixels(full, saved));
    }
}
