/*
 * Declares a native glReadPixels that takes a long offset instead of a buffer, and loads the
 * native-gl library when the class initializes.
 */
package com.elvaren.android.engine.video.jni;

public class NativeGL {
    static {
        System.loadLibrary("native-gl");
    }
    public static native void glReadPixels(int x, int y, int width, int height, int format, int type, long offset);
}
