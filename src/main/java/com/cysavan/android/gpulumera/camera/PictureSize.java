/*
 * Derives an output size from the screen width in CameraAppState. Full ratio takes the screen
 * height, 4:3 multiplies the width by about 1.333, and any other ratio reuses the width. Both
 * sides are then rounded up to even numbers.
 */
package com.cysavan.android.gpulumera.camera;

import com.cysavan.android.gpulumera.common.CameraAppState;

public class PictureSize {
    private int width;
    private int height;

    public PictureSize(PictureRatio mode) {
        computeSize(mode);
    }

    public void computeSize(PictureRatio ratio) {
        width = CameraAppState.screenSize.x;

        int h;
        if (ratio == PictureRatio.PIC_FULL) {
            h = CameraAppState.screenSize.y;
        } else {
            double ratioLen;
            ratioLen = ratio == PictureRatio.PIC_4X3 ? 1.33333333333333 : 1;
            // Example: a 1080 px wide screen at 4:3 gives 1439.99..., truncated to 1439, then
            // raised to 1440 below.
            h = (int) (CameraAppState.screenSize.x * ratioLen);
        }

        height = h;

        if (width % 2 == 1) {
            width = width + 1;
        }

        if (height % 2 == 1) {
            height = height + 1;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
