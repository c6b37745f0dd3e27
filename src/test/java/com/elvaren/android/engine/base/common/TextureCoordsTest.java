/*
 * Checks the texture coordinate arrays returned by TextureCoords.getCoords for each rotation and
 * flip, as four u, v corner pairs compared exactly, and Rotation's conversions from and to angles.
 * NORMAL without flips must return the same values as the shared TextureCoords.coords array.
 */
package com.elvaren.android.engine.base.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextureCoordsTest {

    @Test
    public void quarterTurnsMoveTheSamplesOneCornerOn() {
        assertArrayEquals(TextureCoords.coords, TextureCoords.getCoords(Rotation.NORMAL, false, false), 0f);
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0}, TextureCoords.getCoords(Rotation.ROTATION_90, false, false), 0f);
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 0, 1, 1}, TextureCoords.getCoords(Rotation.ROTATION_270, false, false), 0f);
        // Half a turn mirrored across: the framebuffer copy the renderers draw to the screen.
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, TextureCoords.getCoords(Rotation.fromAngle(180), true, false), 0f);
        // The same array as the line above, since a half turn plus a mirror on one axis equals a
        // mirror on the other axis.
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, TextureCoords.getCoords(Rotation.NORMAL, false, true), 0f);

        // Angles are normalised: -90 gives 270 and 450 gives 90, while 45, not a quarter turn,
        // falls back to NORMAL.
        assertEquals(Rotation.ROTATION_270, Rotation.fromAngle(-90));
        assertEquals(Rotation.ROTATION_90, Rotation.fromInt(450));
        assertEquals(Rotation.NORMAL, Rotation.fromAngle(45));
        assertEquals(270, Rotation.ROTATION_270.toDegrees());
    }
}
