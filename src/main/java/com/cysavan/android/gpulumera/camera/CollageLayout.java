/*
 * Holds, for one collage tile, the source and target rectangles and the collage size. The getters
 * hand back the very objects given to the constructor, so a caller that changes a returned Rect or
 * Point changes this layout too.
 */
package com.cysavan.android.gpulumera.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Where one collage tile goes: the normalized slot, the part of the shot that fills it (source)
 * and its place in the collage image (target) of cameraSize.
 */
public class CollageLayout {
    private final Rect sourceRect;
    private final Rect targetRect;
    private final Point cameraSize;

    public CollageLayout(RectF slot, Rect sourceRect, Rect targetRect, Point cameraSize, int offsetX, int offsetY) {
        this.sourceRect = sourceRect;
        this.targetRect = targetRect;
        this.cameraSize = cameraSize;
    }

    public Rect getSourceRect() {
        return sourceRect;
    }

    public Rect getTargetRect() {
        return targetRect;
    }

    public Point getCameraSize() {
        return cameraSize;
    }
}
