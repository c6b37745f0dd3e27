/*
 * Runs beauty effects (bulge eye, dark circle, blemish removal, skin check) in a native library
 * that ReLinker loads in the constructor. storeBitmap copies a bitmap into native memory, and the
 * init methods hand that copy to an effect. After each compute, blemish or skin call, message 0 is
 * sent to the handler when one is present. The stored copy is held in a static field, so it is
 * shared by every instance.
 */
package com.cysavan.android.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;

import java.nio.ByteBuffer;

public class JPBeauty {

    /**
     * This is static, so storeBitmap or freeBitmap on any instance replaces or clears the stored
     * pixels for all instances.
     */
    private static ByteBuffer storedBitmapData;
    private Handler handler = null;// 작업이 끝날 때마다 메시지를 보낼 핸들러
    private boolean enabled = false; // active

    /**
     * Loads "JPBeauty" at version "1.0" through ReLinker and writes ReLinker's messages to the
     * log. The listener is passed on to ReLinker.
     */
    public JPBeauty(Context context, ReLinker.LoadListener listener) {
        ReLinker.log(new ReLinker.Logger() {

            @Override
            public void log(String message) {
                Log.i("LoadLibrary", message);
            }
        }).loadLibrary(context, "JPBeauty", "1.0", listener);
    }//라이브러리 로딩

    /**
     * Only the position, scale and rv values go to native code, with no buffer. It runs on
     * whatever native state exists, so initBulgeEye must come after storeBitmap.
     */
    public void computeBulgeEye(int lx, int ly, double scale, int rv) {
        if (storedBitmapData == null) {        // 저장된 이미지가 없으면 진행X
            return;
        }
        jniComputeBulgeEye(lx, ly, scale, rv);
        if (handler != null) {
            handler.sendEmptyMessage(0);
        } // 끝났으면 메시지 핸들러 호출
    }

    /**
     * Works on the bitmap that is passed in, not the stored copy. A null or recycled bitmap is
     * returned unchanged and no message is sent.
     */
    public Bitmap removeBlemish(Bitmap bitmap, int ex, int ey, int brushLength, int iColor) {
        if (bitmap == null || bitmap.isRecycled()) {
            return bitmap;
        }

        Bitmap tmpbitma = jniRemoveBlemish(bitmap, ex, ey, brushLength, iColor);
        if (handler != null) {
            handler.sendEmptyMessage(0);
        } // 끝났으면 메시지 핸들러 호출
        return tmpbitma;
    }

    /**
     * Returns false whenever no bitmap is stored, even though the colour check itself is given no
     * buffer.
     */
    public boolean isSkin(int r, int g, int b) {
        if (storedBitmapData == null) {
            return false;
        }
        boolean bResult = jniIsSkin(r, g, b);
        if (handler != null) {
            handler.sendEmptyMessage(0);
        } // 끝났으면 메시지 핸들러 호출
        return bResult;
    }

    public void initBulgeEye() {
        if (storedBitmapData == null) {
            Log.e("JPBeauty", "please storeBitmap first!!");
            return;
        }
        jniInitBulgeEye(storedBitmapData);
    }

    public void initDarkCircle() {
        if (storedBitmapData == null) {
            Log.e("JPBeauty", "please storeBitmap first!!");
            return;
        }
        jniInitDarkCircle(storedBitmapData);
    }

    public void releaseSkinSmooth() {
        jniUninitSkinSmooth();
    }

    public void releaseBulgeEye() {
        jniUninitBulgeEye();
    }

    public void releaseDarkCircle() {
        jniUninitDarkCircle();
    }

    public void releaseBlemish() {
        jniUninitBlemish();
    }

    /**
     * After the pixels are copied, a true doRecycle recycles the caller's bitmap, so the caller
     * must not use it again.
     */
    public void storeBitmap(Bitmap jBitmap, boolean doRecycle) {
        if (storedBitmapData != null) {
            freeBitmap();
        }
        storedBitmapData = jniStoreBitmapData(jBitmap);
        if (doRecycle) {
            jBitmap.recycle();
        }
    }

    public void freeBitmap() {
        if (storedBitmapData == null) {
            return;
        }
        jniFreeBitmapData(storedBitmapData);
        storedBitmapData = null;
    }

    public Bitmap getBitmap() {
        if (storedBitmapData == null) {
            return null;
        } else {
            return jniGetBitmapFromStoredBitmapData(storedBitmapData);
        }
    }

    /**
     * Returns without doing anything when no bitmap is stored, and skin-smooth and bulge-eye state
     * are then left as they are. Dark-circle and blemish state are never released here and need
     * their own release calls.
     */
    public void release() {
        if (storedBitmapData == null) {
            return;
        }

        releaseSkinSmooth();
        releaseBulgeEye();
        freeBitmap();
    }

    native private void jniInitBulgeEye(ByteBuffer bitmapData);

    native private void jniComputeBulgeEye(int lx, int ly, double scale, int rv);

    native private void jniUninitBulgeEye();

    native private void jniInitDarkCircle(ByteBuffer bitmapData);

    native private void jniUninitDarkCircle();

    native private Bitmap jniRemoveBlemish(Bitmap jBitmap, int ex, int ey, int eyeradius, int iColor);

    native private void jniUninitBlemish();

    native private boolean jniIsSkin(int r, int g, int b);

    native private ByteBuffer jniStoreBitmapData(Bitmap jBitmap);

    native private Bitmap jniGetBitmapFromStoredBitmapData(ByteBuffer bitmapData);

    native private void jniFreeBitmapData(ByteBuffer bitmapData);

    native private void jniUninitSkinSmooth();
}
