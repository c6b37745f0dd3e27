/*
 * Stores rotations as clockwise quarter-turn counts. Each constant's ordinal is its number of
 * turns, and toDegrees and fromAngle rely on that, so the declaration order must stay.
 */
package com.elvaren.android.engine.base.common;

/**
 * Clockwise rotation of an image in quarter turns.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public int toDegrees() {
        return ordinal() * 90;
    }

    /**
     * Any multiple of 90, negative or above 360 included; other angles give NORMAL.
     */
    public static Rotation fromAngle(int angle) {
        // Brings negatives into 0..359 as well: -90 % 360 is -90, adding 360 gives 270, and 270
        // maps to ROTATION_270.
        int degrees = ((angle % 360) + 360) % 360;
        return degrees % 90 == 0 ? values()[degrees / 90] : NORMAL;
    }

    public static Rotation fromInt(int angle) {
        return fromAngle(angle);
    }

    public static boolean isSideways(Rotation rotation) {
        return rotation == ROTATION_90 || rotation == ROTATION_270;
    }
}
