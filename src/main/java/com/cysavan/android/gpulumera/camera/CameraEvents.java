/*
 * Declares callbacks that return nothing, so the host only listens. Only onCameraError carries a
 * message and onSavingChanged a flag; every other call is a bare signal.
 */
package com.cysavan.android.gpulumera.camera;

/**
 * What CameraFragment reports to the screen that hosts it: its start, the camera set-up and
 * readiness, capture requests, errors and the recording state.
 */
public interface CameraEvents {
    void onFragmentStart();

    void onSavingChanged(boolean saving);

    void onCaptureRequested();

    void onCameraSetupStart();

    void onCameraError(String message);

    void onRatioNotSupported();

    void onCameraReady();

    void onRecordingStarted();

    void onRecordingStopped();

    void onCapturePaused();

    void onCaptureStarted();
}
