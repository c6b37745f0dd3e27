/*
 * Defines the calls the camera controls make into the screen that owns them. These cover ratio and
 * capture-mode changes, slider moves tagged with the id of the view moved, zoom and focus-tap
 * requests, and recording start, pause, resume, cancel and save. There is also a one-shot toggle
 * for each shooting option. Every call returns nothing except isZoomEnabled, the only question the
 * controls ask, and the interface itself keeps no state.
 */
package com.cysavan.android.gpulumera.camera;

import com.cysavan.android.gpulumera.e.DetectResult;

/**
 * What the camera controls (CameraUIFragment) ask of the screen. Some names tell little of the
 * control that calls them: onClose is the switch-camera button, onZoomReset the album button,
 * onRecordingEnabled the sticker button and onPanelsClosed the shutter.
 */
public interface CameraCallback {
    void onRatioChanged(PictureRatio ratio, DetectResult collage, boolean isRatio);

    void onCaptureModeChanged(CaptureMode mode, boolean fromLongPress);

    void onSeekBarAction(int viewId, int value, CameraAction action);

    void onClose();

    void onZoomReset(boolean facing);

    void onRecordingEnabled(boolean enabled);

    void onPanelsClosed();

    void onStartRecording();

    void onResumeRecording();

    void onPauseRecording();

    void onZoomChanged(int zoom);

    void refreshCollage();

    boolean isZoomEnabled();

    void onFocusTap(int x, int y);

    void onCameraChangeGuide();

    void onFilterHint();

    void onControllerReady();

    void onUiReady();

    void onRecordingCancelled();

    void onSaveRecording();

    void onTouchShotToggle();

    void onFlashToggle();

    void onBrightnessToggle();

    void onTimerToggle();

    void onGridToggle();

    void onVignetteToggle();

    void onRandomFilter();

    void onShowResultToggle();

    void onSettings();

    void onHome();
}
