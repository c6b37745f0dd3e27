/*
 * Stand-in for Google Play services' face Landmark (not served): a typed point of a face.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {

    public static final int LEFT_EYE = 0;
    public static final int RIGHT_EYE = 1;
    public static final int NOSE_BASE = 2;
    public static final int LEFT_MOUTH = 3;
    public static final int RIGHT_MOUTH = 4;
    public static final int LEFT_CHEEK = 5;
    public static final int RIGHT_CHEEK = 6;

    private final PointF position;
    private final int type;

    public Landmark(PointF position, int type) {
        this.position = position;
        this.type = type;
    }

    public PointF getPosition() {
        return position;
    }

    public int getType() {
        return type;
    }
}
