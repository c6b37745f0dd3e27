/*
 * Four clockwise quarter-turn steps, with static checks for the sideways ones.
 */
package com.elvaren.android.engine.video.model;

/**
 * Clockwise rotation of a recorded clip (separate from the image Rotation of the GL engine).
 */
public enum Rotation {
    CW_0,
    CW_90,
    CW_180,
    CW_270;

    /** True for the quarter turns, which swap the clip's width and height. */
    public static boolean isSideways(Rotation rotation) {
        return rotation == CW_90 || rotation == CW_270;
    }

    /**
     * The same test as isSideways: CW_90 and CW_270 count as portrait, CW_0 and CW_180 don't.
     */
    public static boolean isPortrait(Rotation rotation) {
        return isSideways(rotation);
    }
}
