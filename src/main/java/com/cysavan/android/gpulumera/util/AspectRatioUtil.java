package com.cysavan.android.gpulumera.util;

/**
 * Aspect-ratio arithmetic for the crop window; the ratio is width / height.
 */
class AspectRatioUtil {

    private AspectRatioUtil() {
    }

    static float calculateHeight(float left, float right, float targetAspectRatio) {
        return (right - left) / targetAspectRatio;
    }

    static float calculateWidth(float top, float bottom, float targetAspectRatio) {
        return (bottom - top) * targetAspectRatio;
    }
}
