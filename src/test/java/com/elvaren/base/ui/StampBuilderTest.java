/*
 * Robolectric tests that build StampDrawables with StampBuilder in the DATE style, draw them on a
 * canvas and read back the canvas's recorded text calls. One test checks that a date is drawn
 * letter by letter, left to right, in one colour and alpha. The other checks that width grows with
 * the text, that two lines are more than twice as tall as one, and that the last line is drawn
 * below the first.
 */
package com.elvaren.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Default (LEGACY) graphics measure no glyphs (text bounds stay empty) and paint no pixels, so
 * the tests read the canvas's text records: what is drawn, where, and with which paint.
 */
@RunWith(RobolectricTestRunner.class)
public class StampBuilderTest {

    private static ShadowCanvas draw(StampBuilder.StampDrawable stamp) {
        // The bitmap's size is arbitrary, because only the recorded drawText calls are read, never
        // pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        stamp.draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void dateStampDrawsEachLetterSpacedInTheDateColour() {
        ShadowCanvas canvas = draw(new StampBuilder(RuntimeEnvironment.getApplication())
                .createDrawable("2024.01.02", StampBuilder.StampStyle.DATE, 2f));

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent letter = canvas.getDrawnTextEvent(i);
            text.append(letter.text);
            // Each call must start to the right of the one before, which is how the test sees the
            // letters as spaced.
            if (i > 0) assertTrue(letter.x > canvas.getDrawnTextEvent(i - 1).x);
            // the date colour, orange, at alpha 200
            assertEquals(0xFFE85428, letter.paint.getColor());
            assertEquals(200, letter.paint.getAlpha());
        }
        // Joining the calls in order gives the whole date back, so no letter is skipped, repeated
        // or reordered.
        assertEquals("2024.01.02", text.toString());
    }

    @Test
    public void sizeFollowsTheTextAndLinesAreSpaced() {
        StampBuilder builder = new StampBuilder(RuntimeEnvironment.getApplication());
        float shortWidth = builder.createDrawable("1.1", StampBuilder.StampStyle.DATE, 2f).getStampWidth();
        // Each comparison keeps the third argument the same on both sides: 2f for the two widths,
        // 0.3f for the two heights.
        StampBuilder.StampDrawable twoLines = builder.createDrawable("1.1\n1.1", StampBuilder.StampStyle.DATE, 0.3f);
        float oneLine = builder.createDrawable("1.1", StampBuilder.StampStyle.DATE, 0.3f).getStampHeight();

        assertTrue(builder.createDrawable("2024.01.02", StampBuilder.StampStyle.DATE, 2f).getStampWidth() > shortWidth);
        // Strictly more than double, so two one-line heights stacked with no gap would fail.
        assertTrue(twoLines.getStampHeight() > 2 * oneLine);
        ShadowCanvas canvas = draw(twoLines);
        assertTrue(canvas.getDrawnTextEvent(canvas.getTextHistoryCount() - 1).y > canvas.getDrawnTextEvent(0).y);
    }
}
