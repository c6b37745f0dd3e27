/*
 * Holds the base texture coordinates for a full-viewport quad and derives rotated and mirrored
 * copies of them. getCoords moves the four corner samples by the rotation's ordinal and then
 * mirrors each coordinate. It returns a new array on every call.
 */
package com.elvaren.android.engine.base.common;

/**
 * Texture coordinates for the quad {-1,-1, 1,-1, -1,1, 1,1}. With NORMAL the first vertex
 * (bottom left) samples the texture at (0, 1), so an uploaded bitmap, whose first row is at t = 0,
 * shows upright.
 */
public class TextureCoords {

    /**
     * This array is public and its contents can be changed, and getCoords reads it as its source,
     * so writing into it changes every later result.
     */
    public static final float[] coords = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f,
    };

    public static final float[] TEXTURE_COORDS = coords;

    /**
     * Coordinates turning the image clockwise by the rotation, then mirrored on x and/or y.
     */
    public static float[] getCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] rotated = new float[8];
        // Each quarter turn takes every corner's sample from the next corner in the order
        // bottom left, bottom right, top right, top left.
        int[] corner = {0, 1, 3, 2};
        int steps = rotation == null ? 0 : rotation.ordinal();
        for (int i = 0; i < 4; i++) {
            // With ROTATION_90 (steps 1), vertex 0 (bottom left) takes vertex 1's sample (1, 1),
            // and vertex 1 takes vertex 3's sample (1, 0).
            int from = corner[(i + steps) % 4];
            rotated[corner[i] * 2] = coords[from * 2];
            rotated[corner[i] * 2 + 1] = coords[from * 2 + 1];
        }
        for (int i = 0; i < 8; i += 2) {
            if (flipHorizontal) {
                // Mirroring runs after the rotation and maps a coordinate c to 1 - c, so 0 and 1
                // swap.
                rotated[i] = 1f - rotated[i];
            }
            if (flipVertical) {
                rotated[i + 1] = 1f - rotated[i + 1];
            }
        }
        return rotated;
    }

    public static float[] getRotated(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        return getCoords(rotation, flipHorizontal, flipVertical);
    }
}
