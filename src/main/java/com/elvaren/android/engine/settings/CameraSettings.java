/*
 * Holds static camera flags for the engine, such as keepPreviewCallback, which CameraImpl reads
 * before taking a picture, along with a cached OpenGL ES limit.
 */
package com.elvaren.android.engine.settings;

import android.opengl.GLES20;

import com.elvaren.base.settings.BaseSettings;
import com.elvaren.base.util.Log2.Logger2;

import java.nio.IntBuffer;

public class CameraSettings extends BaseSettings {
    public static boolean featureEnabled = true;
    public static boolean alternateMode;
    public static boolean fallbackMode;
    public static boolean keepPreviewCallback = true;
    public static boolean extendedMode;
    public static boolean compatMode;
    public static boolean safeMode;
    public static boolean experimentalMode;

    public static int cachedGlValue;
    public static int glMaxSize;

    public static int getCachedGlValue() {
        // Only a positive value counts as cached, so a result of 0 sends the next call back to the
        // GL query.
        if (0 < cachedGlValue) {
            return cachedGlValue;
        }

        IntBuffer intBuffer = IntBuffer.allocate(1);
        // Must run on a thread with a current GL context, because glGetIntegerv reads that
        // context's state.
        GLES20.glGetIntegerv(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS, intBuffer);

        cachedGlValue = intBuffer.array()[0];

        Logger2.e("testtt " + cachedGlValue);

        return cachedGlValue;
    }
}
