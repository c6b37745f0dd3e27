/*
 * Carries three bitmaps in public, mutable fields so they can be swapped as the shot is processed.
 */
package com.cysavan.android.gpulumera.camera;

import android.graphics.Bitmap;

/**
 * The bitmaps of one shot on their way to the file: the debug copy (full decode), the main image
 * and an overlay drawn over it; preRotated says the main image is already upright.
 */
public class CaptureData {
    public Bitmap copyBitmap;
    public Bitmap mainBitmap;
    public Bitmap overlayBitmap;
    /**
     * The constructor never sets this, so it starts false until a caller marks the main image
     * upright.
     */
    public boolean preRotated;

    public CaptureData(Bitmap copyBitmap, Bitmap mainBitmap, Bitmap overlayBitmap) {
        this.copyBitmap = copyBitmap;
        this.mainBitmap = mainBitmap;
        this.overlayBitmap = overlayBitmap;
    }
}
