/*
 * Checks that CropImageView keeps a fixed 1:2 window while its bottom-right corner is dragged, and
 * that the crop is cut from a larger bitmap by scaling the screen window up to it.
 */
package com.cysavan.android.gpulumera.ui;

import static com.cysavan.android.gpulumera.ui.ViewTestKit.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crop window: a fixed ratio survives a corner drag, and the crop is cut from the full image. */
@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {

    @Test
    public void cornerDragKeepsTheRatioAndCropsTheFullImage() {
        CropImageView view = new CropImageView(host());
        view.setImageBitmap(gradient(100, 100), false, false);
        layout(view);
        // the 100x100 image is shown 200x200 from y 50; a 1:2 window starts at 50..150 x 50..250
        view.setFixedAspectRatio(true);
        view.setAspectRatio(1, 2);

        // Moves the corner from the window's bottom-right (150, 250) in to (120, 200) in ten
        // steps.
        drag(view, 150, 250, 120, 200);

        Bitmap full = gradient(400, 400);
        Bitmap crop = view.getCroppedImage(full).blockingGet();
        // The window ends at 70 by 140 screen pixels from (50, 50); the 400 px full image is twice
        // the 200 px display, so the crop is 140 by 280 starting at (100, 0).
        assertEquals(140, crop.getWidth());
        assertEquals(280, crop.getHeight());
        assertEquals(full.getPixel(100, 0), crop.getPixel(0, 0));
        assertEquals(full.getPixel(239, 279), crop.getPixel(139, 279));
    }
}
