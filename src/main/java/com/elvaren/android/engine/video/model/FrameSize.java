/*
 * Mutable width and height pair, 0x0 when built with no arguments.
 */
package com.elvaren.android.engine.video.model;

/**
 * A width and height in pixels; the fields are public because the collage code resizes them in
 * place.
 */
public class FrameSize {
    public int width;
    public int height;

    public FrameSize() {
    }

    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Turns 1280x720 into 720x1280, as a quarter turn of the frame needs.
     */
    public void swap() {
        int t = width;
        width = height;
        height = t;
    }

    @Override
    public String toString() {
        // Prints as width, "x", height, e.g. 1280x720.
        return width + "x" + height;
    }
}
