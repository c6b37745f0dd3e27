/*
 * Writes a Bitmap to a stream as JPEG, using the native jpturbojpeg encoder when its library
 * loaded and Bitmap.compress otherwise.
 */
package com.cysavan.android.jni;

import android.graphics.Bitmap;

import java.io.OutputStream;

public class JPTurboJPEG {

    /**
     * Set to true only when the library loads. Static initialisation runs before compressToStream,
     * so the choice is fixed from the first call.
     */
    private static boolean nativeLoaded = false;

    static {
        try {
            System.loadLibrary("jpturbojpeg");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError le) {
            // 네이티브 라이브러리가 없으면 Bitmap.compress 사용
        }
    }

    public static native byte[] compress(Bitmap bitmap, int quality);

    public static void compressToStream(Bitmap bitmap, int quality, OutputStream outputStream) throws Exception {
        if (nativeLoaded) {
            byte[] stream = compress(bitmap, quality);
            outputStream.write(stream);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        }
    }
}
