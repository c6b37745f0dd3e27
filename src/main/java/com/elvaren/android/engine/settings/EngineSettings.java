/*
 * Static process-wide switches read by the engine. Nothing here is synchronised, and version3
 * holds a meaningful value only after load has run with a GL context current.
 */
package com.elvaren.android.engine.settings;

import android.opengl.GLES20;

/**
 * Engine-wide settings, static and shared by every screen. EngineState, the base of the app's
 * state, inherits them.
 */
public class EngineSettings {
    /** Preview frames analysed per frame drawn; 0 or less turns frame analysis off. */
    public static int previewSamplingRate = 1;
    /** Pictures from the front camera are saved mirrored, as the preview shows them. */
    public static boolean isMirrored;
    /** Turns off mirroring of captured bitmaps. */
    public static boolean mirrorDisabled;
    /** Rotation in degrees applied to the next capture. */
    public static int captureRotation;
    public static boolean isExperimental;
    public static boolean isExperimentalPreview;
    /** True when the GL context is OpenGL ES 3; set by load. */
    public static boolean version3;

    /**
     * A fixed cap that getMaxPreviewSize returns unchanged.
     */
    private static final int MAX_PREVIEW_SIZE = 1920;

    /** The longest preview edge, in pixels, that the engine renders. */
    public static int getMaxPreviewSize() {
        return MAX_PREVIEW_SIZE;
    }

    /** Reads what the current GL context offers; on the GL thread. */
    public static void load() {
        // Needs a current context on the calling thread; the version string comes from that
        // context.
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        // A null string leaves version3 false. For example, "OpenGL ES 3.2 …" sets it to true,
        // while "OpenGL ES 2.0 …" clears it.
        version3 = version != null && version.startsWith("OpenGL ES 3");
    }
}
