/*
 * Wraps one Bitmap in a public, mutable field, with no checks or copying.
 */
package com.cysavan.android.gpulumera.camera;

import android.graphics.Bitmap;

/**
 * The thumbnail of a shot while it is being saved.
 */
public class CameraConfig {
    public Bitmap bitmap;

    public CameraConfig(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
