package com.elvaren.base.ui;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampBuilderTest {

    @Test
    public void dateStampIsDrawnOntoABitmap() {
        StampBuilder.StampDrawable stamp = new StampBuilder(RuntimeEnvironment.getApplication())
                .createDrawable("2024.01.02", StampBuilder.StampStyle.DATE, 0.3f);
        int width = (int) stamp.getStampWidth();
        int height = (int) stamp.getStampHeight();
        assertTrue(width > 0 && height > 0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        stamp.setBounds(0, 0, width, height);

        stamp.draw(new Canvas(bitmap));

        // The date colour: orange, drawn at alpha 200.
        int painted = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 0 && Color.red(pixel) > Color.blue(pixel)) painted++;
            }
        }
        assertTrue(painted > 0);
    }

    @Test
    public void sizeFollowsTheTextAndLinesAreSpaced() {
        StampBuilder builder = new StampBuilder(RuntimeEnvironment.getApplication());
        float shortWidth = builder.createDrawable("1.1", StampBuilder.StampStyle.DATE, 0.3f).getStampWidth();
        float twoLines = builder.createDrawable("1.1\n1.1", StampBuilder.StampStyle.DATE, 0.3f).getStampHeight();
        float oneLine = builder.createDrawable("1.1", StampBuilder.StampStyle.DATE, 0.3f).getStampHeight();

        assertTrue(builder.createDrawable("2024.01.02", StampBuilder.StampStyle.DATE, 0.3f).getStampWidth() > shortWidth);
        assertTrue(twoLines > 2 * oneLine);
    }
}
