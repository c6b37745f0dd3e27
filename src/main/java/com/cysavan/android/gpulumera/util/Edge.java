package com.cysavan.android.gpulumera.util;

import android.graphics.Rect;

/**
 * The four edges of the crop window, each holding its coordinate (x for LEFT/RIGHT, y for
 * TOP/BOTTOM) in the crop view's pixels. There is one crop window at a time.
 */
public enum Edge {
    LEFT, TOP, RIGHT, BOTTOM;

    /** The window never gets narrower or shorter than this. */
    public static final int MIN_CROP_LENGTH_PX = 40;

    private float coordinate;

    public float getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    public void offset(float distance) {
        coordinate += distance;
    }

    public static float getWidth() {
        return RIGHT.coordinate - LEFT.coordinate;
    }

    public static float getHeight() {
        return BOTTOM.coordinate - TOP.coordinate;
    }

    private boolean isHorizontal() {
        return this == TOP || this == BOTTOM;
    }

    /** The image side this edge lies along. */
    private float side(Rect imageRect) {
        switch (this) {
            case LEFT:
                return imageRect.left;
            case TOP:
                return imageRect.top;
            case RIGHT:
                return imageRect.right;
            default:
                return imageRect.bottom;
        }
    }

    /**
     * Moves this edge to the finger (x for LEFT/RIGHT, y for TOP/BOTTOM), inside the image, snapped
     * onto the image side within snapRadius, and at least MIN_CROP_LENGTH_PX from the opposite
     * edge. With an aspect ratio (above 0) the window also stays short enough that the other
     * dimension, set from the ratio, fits in the image.
     */
    public void adjustCoordinate(float x, float y, Rect imageRect, float snapRadius, float aspectRatio) {
        float value = isHorizontal() ? y : x;
        float side = side(imageRect);
        if (Math.abs(value - side) < snapRadius) {
            value = side;
        }
        float maxLength;
        switch (this) {
            case LEFT:
                maxLength = aspectRatio > 0 ? imageRect.height() * aspectRatio : imageRect.width();
                value = Math.max(value, Math.max(imageRect.left, RIGHT.coordinate - maxLength));
                value = Math.min(value, RIGHT.coordinate - MIN_CROP_LENGTH_PX);
                break;
            case RIGHT:
                maxLength = aspectRatio > 0 ? imageRect.height() * aspectRatio : imageRect.width();
                value = Math.min(value, Math.min(imageRect.right, LEFT.coordinate + maxLength));
                value = Math.max(value, LEFT.coordinate + MIN_CROP_LENGTH_PX);
                break;
            case TOP:
                maxLength = aspectRatio > 0 ? imageRect.width() / aspectRatio : imageRect.height();
                value = Math.max(value, Math.max(imageRect.top, BOTTOM.coordinate - maxLength));
                value = Math.min(value, BOTTOM.coordinate - MIN_CROP_LENGTH_PX);
                break;
            default:
                maxLength = aspectRatio > 0 ? imageRect.width() / aspectRatio : imageRect.height();
                value = Math.min(value, Math.min(imageRect.bottom, TOP.coordinate + maxLength));
                value = Math.max(value, TOP.coordinate + MIN_CROP_LENGTH_PX);
                break;
        }
        coordinate = value;
    }

    /** Re-fits this edge so that the window has the aspect ratio, the other edges staying. */
    public void adjustCoordinate(float aspectRatio) {
        coordinate = fitted(LEFT.coordinate, TOP.coordinate, RIGHT.coordinate, BOTTOM.coordinate, aspectRatio);
    }

    private float fitted(float left, float top, float right, float bottom, float aspectRatio) {
        switch (this) {
            case LEFT:
                return right - AspectRatioUtil.calculateWidth(top, bottom, aspectRatio);
            case TOP:
                return bottom - AspectRatioUtil.calculateHeight(left, right, aspectRatio);
            case RIGHT:
                return left + AspectRatioUtil.calculateWidth(top, bottom, aspectRatio);
            default:
                return top + AspectRatioUtil.calculateHeight(left, right, aspectRatio);
        }
    }

    /** True when this edge lies beyond its image side or within margin of it. */
    public boolean isOutsideMargin(Rect imageRect, float margin) {
        float inward = this == LEFT || this == TOP ? coordinate - side(imageRect) : side(imageRect) - coordinate;
        return inward < margin;
    }

    /** Puts this edge on its image side; returns how far it moved. */
    public float snapToRect(Rect imageRect) {
        float old = coordinate;
        coordinate = side(imageRect);
        return coordinate - old;
    }

    /**
     * Whether snapping edge onto the image (the opposite edge moving back by as much) and then
     * re-fitting this edge to the ratio would put the window outside the image.
     */
    public boolean isNewRectangleOutOfBounds(Edge edge, Rect imageRect, float aspectRatio) {
        float[] c = {LEFT.coordinate, TOP.coordinate, RIGHT.coordinate, BOTTOM.coordinate};
        float change = edge.side(imageRect) - edge.coordinate;
        c[edge.ordinal()] += change;
        c[(edge.ordinal() + 2) % 4] -= change;
        c[ordinal()] = fitted(c[0], c[1], c[2], c[3], aspectRatio);
        return c[0] < imageRect.left || c[1] < imageRect.top || c[2] > imageRect.right || c[3] > imageRect.bottom
                || c[2] - c[0] < MIN_CROP_LENGTH_PX || c[3] - c[1] < MIN_CROP_LENGTH_PX;
    }
}
