/*
 * Checks BitmapLayer geometry and texture lifecycle. The size offset comes from the bitmap's
 * aspect and updateSizeOffset, and the position comes from the anchor. duplicate(false) swaps the
 * anchor axes, while a ConstantStrings built over several layers switches every layer's texture
 * helper on in init and off in release. Releasing a layer recycles the bitmap it was given.
 */
package com.elvaren.android.engine.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.elvaren.android.engine.filter.ConstantStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BitmapLayerTest {

    private static BitmapLayer layer(int width, int height, PointF anchor) {
        BitmapLayer layer = new BitmapLayer();
        layer.setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), 1f);
        // Every layer gets the same offset (10, 0) and factor 0.5, so the layers differ only in
        // bitmap shape and anchor.
        layer.updateSizeOffset(new PointF(10f, 0f), 0.5f, false);
        layer.setAnchor(anchor);
        return layer;
    }

    @Test
    public void layersArePlacedSizedAndDrawnAsTextures() {
        // 200x100: offset 10 * 0.1 * 2 = 2, so (2 / 2, 2 / 0.5).
        BitmapLayer logo = layer(200, 100, new PointF(3f, 4f));
        assertEquals(1f, logo.getSizeOffset().x, 1e-6f);
        assertEquals(4f, logo.getSizeOffset().y, 1e-6f);
        // The position is the anchor with x negated: (3, 4) becomes (-3, 4).
        assertEquals(-3f, logo.getPosition().x, 1e-6f);
        assertEquals(4f, logo.getPosition().y, 1e-6f);

        // A copy for the camera swaps the axes of the anchor offsets.
        BitmapLayer copy = logo.duplicate(false);
        // The copy holds (4, -3), the original position's y and x in swapped places, and keeps the
        // same size offset.
        assertEquals(4f, copy.getPosition().x, 1e-6f);
        assertEquals(-3f, copy.getPosition().y, 1e-6f);
        assertEquals(logo.getSizeOffset(), copy.getSizeOffset());

        ArrayList<BitmapLayer> layers = new ArrayList<BitmapLayer>();
        layers.add(logo);
        // A square layer with a null anchor goes through the same init and release.
        layers.add(layer(50, 50, null));
        ConstantStrings stamp = new ConstantStrings(layers);
        // init must run before the helpers report active, and release turns every one of them off
        // again.
        stamp.init();
        for (BitmapLayer layer : layers) {
            assertTrue(layer.getTextureHelper().isActive());
        }
        stamp.release();
        for (BitmapLayer layer : layers) {
            assertFalse(layer.getTextureHelper().isActive());
        }
    }

    @Test
    public void releasingALayerRecyclesItsBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        BitmapLayer layer = new BitmapLayer();
        layer.setBitmap(bitmap, 1f);
        layer.release();
        // Release recycles the caller's bitmap as well, so it cannot be drawn or reused
        // afterwards.
        assertTrue(bitmap.isRecycled());
    }
}
