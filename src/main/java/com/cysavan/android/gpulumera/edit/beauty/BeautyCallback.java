package com.cysavan.android.gpulumera.edit.beauty;

/**
 * Callbacks for a beauty view: size, region, render completion and release.
 */
public interface BeautyCallback {
    void onSizeChanged(int sizeWidth, int sizeHeight);

    void onRegionChanged(int left, int top, int right, int bottom);

    void onRenderDone();

    void onStop2();

    void onRelease();
}
