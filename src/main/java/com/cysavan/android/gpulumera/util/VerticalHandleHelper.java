/*
 * Applies a drag to the handle's edge, then recomputes TOP and BOTTOM so the crop window gets the
 * height that the aspect ratio requires for the current LEFT to RIGHT width, spread evenly above
 * and below. Edge coordinates are read and written through the shared Edge constants. A vertical
 * edge that then lies outside the image margin is snapped to the image, the opposite edge is
 * shifted by the same amount, and the handle's edge is recomputed from the ratio.
 */
package com.cysavan.android.gpulumera.util;

import android.graphics.Rect;

/**
 * Helper to translate touch events into vertical crop window adjustments
 */
class VerticalHandleHelper extends HandleHelper {

    private Edge mEdge;

    VerticalHandleHelper(Edge edge) {
        super(null, edge);
        mEdge = edge;
    }

    @Override
    void updateCropWindow(float x, float y, float targetAspectRatio, Rect imageRect,
                          float snapRadius) {
        // Adjust this Edge accordingly.
        mEdge.adjustCoordinate(x, y, imageRect, snapRadius, targetAspectRatio);

        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();

        // Calculate the vertical padding between the current crop window and the height the aspect ratio requires.
        float bounding = AspectRatioUtil.calculateHeight(left, right, targetAspectRatio);
        float currentHeight = bottom - top;
        // Half the missing height goes to each side. For example, a bounding of 120 and a current
        // height of 100 give an offset of 10, so top moves up 10 and bottom moves down 10, keeping
        // the window centred. A negative offset shrinks it the same way.
        float offset = (bounding - currentHeight) / 2;

        top -= offset;
        bottom += offset;

        // Set the vertical edges.
        Edge.TOP.setCoordinate(top);
        Edge.BOTTOM.setCoordinate(bottom);

        // Snapping happens only when the rectangle snapped to TOP would stay inside the image.
        if (Edge.TOP.isOutsideMargin(imageRect, snapRadius) &&
                !mEdge.isNewRectangleOutOfBounds(Edge.TOP, imageRect, targetAspectRatio)) {
            float change = Edge.TOP.snapToRect(imageRect);
            // Shifting BOTTOM by the negated return of snapToRect moves the window rather than
            // resizing it.
            Edge.BOTTOM.offset(-change);
            mEdge.adjustCoordinate(targetAspectRatio);
        }

        if (Edge.BOTTOM.isOutsideMargin(imageRect, snapRadius) &&
                !mEdge.isNewRectangleOutOfBounds(Edge.BOTTOM, imageRect,
                        targetAspectRatio)) {
            float change = Edge.BOTTOM.snapToRect(imageRect);
            Edge.TOP.offset(-change);
            mEdge.adjustCoordinate(targetAspectRatio);
        }
    }
}
