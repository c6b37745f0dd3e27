package com.cysavan.android.gpulumera.util;

import android.graphics.Rect;

/**
 * The grips of the crop window (corners, sides, centre), each with the helper that turns its drag
 * into edge moves; CropImageView finds the grip under the finger and drags it.
 */
public enum Handle {
    TOP_LEFT(new HandleHelper(Edge.TOP, Edge.LEFT)),
    TOP_RIGHT(new HandleHelper(Edge.TOP, Edge.RIGHT)),
    BOTTOM_LEFT(new HandleHelper(Edge.BOTTOM, Edge.LEFT)),
    BOTTOM_RIGHT(new HandleHelper(Edge.BOTTOM, Edge.RIGHT)),
    LEFT(new VerticalHandleHelper(Edge.LEFT)),
    TOP(new HandleHelper(Edge.TOP, null)),
    RIGHT(new VerticalHandleHelper(Edge.RIGHT)),
    BOTTOM(new HandleHelper(Edge.BOTTOM, null)),
    CENTER(new HandleHelper(null, null));

    private final HandleHelper helper;

    Handle(HandleHelper helper) {
        this.helper = helper;
    }

    public void updateCropWindow(float x, float y, Rect imageRect, float snapRadius) {
        helper.updateCropWindow(x, y, imageRect, snapRadius);
    }

    public void updateCropWindow(float x, float y, float targetAspectRatio, Rect imageRect, float snapRadius) {
        helper.updateCropWindow(x, y, targetAspectRatio, imageRect, snapRadius);
    }

    /** The grip within radius of (x, y), corners first; inside the window, the centre; else null. */
    public static Handle getPressedHandle(float x, float y, float radius) {
        float l = Edge.LEFT.getCoordinate(), t = Edge.TOP.getCoordinate();
        float r = Edge.RIGHT.getCoordinate(), b = Edge.BOTTOM.getCoordinate();
        boolean nearL = Math.abs(x - l) <= radius, nearR = Math.abs(x - r) <= radius;
        boolean nearT = Math.abs(y - t) <= radius, nearB = Math.abs(y - b) <= radius;
        boolean inX = x > l && x < r, inY = y > t && y < b;
        if (nearT && nearL) return TOP_LEFT;
        if (nearT && nearR) return TOP_RIGHT;
        if (nearB && nearL) return BOTTOM_LEFT;
        if (nearB && nearR) return BOTTOM_RIGHT;
        if (nearL && inY) return LEFT;
        if (nearR && inY) return RIGHT;
        if (nearT && inX) return TOP;
        if (nearB && inX) return BOTTOM;
        if (inX && inY) return CENTER;
        return null;
    }
}
