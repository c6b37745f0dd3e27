package com.cysavan.android.gpulumera.edit.beauty;

/**
 * Callbacks for a beauty view: size, region, render completion and release. The views also call
 * the hooks below under their own names; each is one of the five above.
 */
public interface BeautyCallback {
    void onSizeChanged(int sizeWidth, int sizeHeight);

    void onRegionChanged(int left, int top, int right, int bottom);

    void onRenderDone();

    void onStop2();

    void onRelease();

    /** Face detection can't be used here (no Play services): the same as onRelease. */
    default void onFaceDetectUnavailable() {
        onRelease();
    }

    /** No face (or no eyes) was found: the same as onStop2, which sets up the manual mode. */
    default void onFaceDetectFailed() {
        onStop2();
    }

    default void onImageSizeReady(int width, int height) {
        onSizeChanged(width, height);
    }

    default void onProcessed(int left, int top, int right, int bottom) {
        onRegionChanged(left, top, right, bottom);
    }

    /** A new touch threw the processed preview away. */
    default void onResultCleared() {
        onRenderDone();
    }

    /** A stroke was added, undone or redone: as after a render, the undo/redo state changed. */
    default void onHistoryChanged() {
        onRenderDone();
    }
}
