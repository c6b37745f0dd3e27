/*
 * Frees memory through BaseUtil.releaseMemory once a capture is over.
 */
package com.elvaren.base.util;

/**
 * Called once a capture has released its bitmaps and filters.
 */
public class CaptureHelper {
    public static void onCaptureFinish() {
        BaseUtil.releaseMemory();
    }
}
