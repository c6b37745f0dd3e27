/*
 * Serves as GLTextureView's default chooser, with depth off there. It asks EGL for a single
 * matching config and takes the first one EGL returns.
 */
package com.elvaren.android.engine.egl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGBA 8888 config renderable with OpenGL ES 2, with a 16 bit depth buffer when asked.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * EGL10 has no constant for the OpenGL ES 2 renderable-type bit, so it is defined here.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private final boolean withDepth;

    public ConfigChooser(boolean withDepth) {
        this.withDepth = withDepth;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // EGL treats these sizes as minimums, so a depth of 0 can still yield a config that has a
        // depth buffer.
        int[] attribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, withDepth ? 16 : 0,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Throws instead of returning null, so GLContext.start passes the exception up to the GL
        // thread.
        if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0) {
            throw new IllegalArgumentException("no RGBA8888 ES2 EGL config");
        }
        return configs[0];
    }
}
