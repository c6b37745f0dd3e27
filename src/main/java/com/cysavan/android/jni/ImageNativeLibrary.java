/*
 * Keeps a copy of a bitmap's pixels on the native side and edits that copy in place through JNI.
 * setBitmap stores the copy, the rotate, flip and scale methods change it, getBitmap builds a
 * Bitmap from it, and release frees it. The ByteBuffer field is the only handle to the native
 * copy. The static native methods for texture upload, NV21 conversion and filter loading do not
 * use the stored copy.
 */
package com.cysavan.android.jni;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ImageNativeLibrary {

    static {
        System.loadLibrary("candy-library");
        System.loadLibrary("yuv2rgb");

        try {
            System.loadLibrary("candy-library-es3");
        } catch (UnsatisfiedLinkError le) {
            // ES3 라이브러리는 없어도 계속 진행
        }
    }

    /**
     * A null value means nothing is stored. Each instance method then returns early, or returns
     * null in the case of getBitmap.
     */
    ByteBuffer bitmapData = null;

    public ImageNativeLibrary() {
    }

    public ImageNativeLibrary(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public void setBitmap(Bitmap bitmap) {
        // The old native copy is freed first so that it is not lost when it is replaced.
        if (bitmapData != null) {
            this.release();
        }
        bitmapData = jniStoreBitmapData(bitmap);
    }

    public void rotateCcw90() {
        if (bitmapData == null) {
            return;
        }
        jniRotateBitmapCcw90(bitmapData);
    }

    public void rotateCw90() {
        if (bitmapData == null) {
            return;
        }
        jniRotateBitmapCw90(bitmapData);
    }

    public void rotate180() {
        if (bitmapData == null) {
            return;
        }
        jniRotateBitmap180(bitmapData);
    }

    public Bitmap getBitmap() {
        if (bitmapData == null) {
            return null;
        } else {
            return jniGetBitmapFromStoredBitmapData(bitmapData);
        }
    }

    /**
     * Returns the stored pixels as a Bitmap and frees the native copy, which leaves the instance
     * empty. Returns null if nothing was stored.
     */
    public Bitmap takeBitmap() {
        Bitmap bitmap = getBitmap();
        this.release();
        return bitmap;
    }

    public enum ScaleType {
        NearestNeighbour,
        BilinearInterpolation
    }

    public void scaleBitmap(int newWidth, int newHeight, ScaleType scaleType) {
        if (bitmapData == null) {
            return;
        }
        // A null scaleType throws NullPointerException here, but only when a bitmap is stored.
        switch (scaleType) {
            case NearestNeighbour:
                jniScaleNNBitmap(bitmapData, newWidth, newHeight);
                break;
            case BilinearInterpolation:
                jniScaleBIBitmap(bitmapData, newWidth, newHeight);
                break;
        }
    }

    public void flipHorizontal() {
        if (bitmapData == null) {
            return;
        }
        jniFlipBitmapHorizontal(bitmapData);
    }

    public void flipVertical() {
        if (bitmapData == null) {
            return;
        }
        jniFlipBitmapVertical(bitmapData);
    }

    public void release() {
        if (bitmapData == null) {
            return;
        }
        jniFreeBitmapData(bitmapData);
        // Clearing the handle makes a second release, or the later finalize, return without
        // freeing again.
        bitmapData = null;
    }

    /**
     * Frees the native copy if the caller never called release or takeBitmap.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (bitmapData == null) {
            return;
        }
        this.release();
    }

    private native ByteBuffer jniStoreBitmapData(Bitmap jBitmap);

    private native Bitmap jniGetBitmapFromStoredBitmapData(ByteBuffer bitmapData);

    private native void jniFreeBitmapData(ByteBuffer bitmapData);

    private native void jniRotateBitmapCcw90(ByteBuffer bitmapData);

    private native void jniRotateBitmapCw90(ByteBuffer bitmapData);

    private native void jniRotateBitmap180(ByteBuffer bitmapData);

    private native void jniFlipBitmapHorizontal(ByteBuffer bitmapData);

    private native void jniFlipBitmapVertical(ByteBuffer bitmapData);

    private native void jniScaleNNBitmap(ByteBuffer bitmapData, int newWidth, int newHeight);

    private native void jniScaleBIBitmap(ByteBuffer bitmapData, int newWidth, int newHeight);

    public static native int glTexImage2D(Bitmap bitmap, int textureWidth);

    public static native void nv21ToRgbaNeon(byte[] nv21Data, int width, int height,
                                             int[] outPixels, int[] tmpPixels, int frameStart, int framePixels);

    public static native int[] loadCandyFilters();

    public static native byte[] loadFilterStringKey();
}
