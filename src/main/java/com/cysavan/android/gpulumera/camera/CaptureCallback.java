/*
 * Callback for starting, stopping, pausing and resuming capture, and for receiving a captured
 * bitmap with its camera facing.
 */
package com.cysavan.android.gpulumera.camera;

import android.graphics.Bitmap;

public interface CaptureCallback {

    void startCapture();

    boolean isRunning();

    void stopCapture();

    void pauseCapture();

    void resumeCapture();

    void onImageCaptured(Bitmap bitmap, int cameraFacing);
}
