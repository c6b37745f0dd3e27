package com.cysavan.android.gpulumera.util;

import android.graphics.Rect;

/**
 * Turns a drag of one crop-window handle into edge moves. A handle holds a horizontal edge (TOP
 * or BOTTOM), a vertical edge (LEFT or RIGHT), both (a corner) or neither (the centre, which
 * moves the whole window). VerticalHandleHelper takes the LEFT/RIGHT handles with a fixed ratio.
 */
class HandleHelper {

    private final Edge horizontalEdge;
    private final Edge verticalEdge;

    HandleHelper(Edge horizontalEdge, Edge verticalEdge) {
        this.horizontalEdge = horizontalEdge;
        this.verticalEdge = verticalEdge;
    }

    /** Free ratio: the held edges follow the finger; the centre drags the window. */
    void updateCropWindow(float x, float y, Rect imageRect, float snapRadius) {
        if (horizontalEdge == null && verticalEdge == null) {
            moveWindow(x, y, imageRect);
            return;
        }
        if (horizontalEdge != null) {
            horizontalEdge.adjustCoordinate(x, y, imageRect, snapRadius, 0);
        }
        if (verticalEdge != null) {
            verticalEdge.adjustCoordinate(x, y, imageRect, snapRadius, 0);
        }
    }

    /**
     * Fixed ratio. A corner moves its vertical edge with the finger and sets its horizontal edge
     * from the ratio (pulled back onto the image if it would leave it); a TOP/BOTTOM handle moves
     * its edge and widens or narrows the window about its centre.
     */
    void updateCropWindow(float x, float y, float targetAspectRatio, Rect imageRect, float snapRadius) {
        if (horizontalEdge == null && verticalEdge == null) {
            moveWindow(x, y, imageRect);
            return;
        }
        if (verticalEdge != null) {
            verticalEdge.adjustCoordinate(x, y, imageRect, snapRadius, targetAspectRatio);
            horizontalEdge.adjustCoordinate(targetAspectRatio);
            if (horizontalEdge.isOutsideMargin(imageRect, 0)) {
                horizontalEdge.snapToRect(imageRect);
                verticalEdge.adjustCoordinate(targetAspectRatio);
            }
            return;
        }
        horizontalEdge.adjustCoordinate(x, y, imageRect, snapRadius, targetAspectRatio);
        float offset = (AspectRatioUtil.calculateWidth(Edge.TOP.getCoordinate(), Edge.BOTTOM.getCoordinate(),
                targetAspectRatio) - Edge.getWidth()) / 2;
        Edge.LEFT.offset(-offset);
        Edge.RIGHT.offset(offset);
        for (Edge side : new Edge[]{Edge.LEFT, Edge.RIGHT}) {
            if (side.isOutsideMargin(imageRect, 0)) {
                // the window is as wide as it may be there: slide it back onto the image
                float change = side.snapToRect(imageRect);
                (side == Edge.LEFT ? Edge.RIGHT : Edge.LEFT).offset(change);
            }
        }
    }

    /** Centres the window on the finger, kept inside the image. */
    private static void moveWindow(float x, float y, Rect imageRect) {
        float dx = x - (Edge.LEFT.getCoordinate() + Edge.RIGHT.getCoordinate()) / 2;
        float dy = y - (Edge.TOP.getCoordinate() + Edge.BOTTOM.getCoordinate()) / 2;
        dx = Math.max(imageRect.left - Edge.LEFT.getCoordinate(), Math.min(imageRect.right - Edge.RIGHT.getCoordinate(), dx));
        dy = Math.max(imageRect.top - Edge.TOP.getCoordinate(), Math.min(imageRect.bottom - Edge.BOTTOM.getCoordinate(), dy));
        Edge.LEFT.offset(dx);
        Edge.RIGHT.offset(dx);
        Edge.TOP.offset(dy);
        Edge.BOTTOM.offset(dy);
    }
}
