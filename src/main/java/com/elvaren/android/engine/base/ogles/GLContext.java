/*
 * Wraps EGL 1.0 setup for a single thread. start opens the default display and creates a context
 * through the chooser and factory it was given. Window surfaces are then created, made current and
 * swapped. finish destroys the context and terminates the display. The config picked in start is
 * reused for every surface, so start must succeed before createWindowSurface, makeCurrent or
 * getGL. After finish, context and display are null and start can run again.
 */
package com.elvaren.android.engine.base.ogles;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * One EGL display, config and context, and the window surfaces drawn with it. All calls but the
 * constructor belong on the one thread that owns the context.
 */
public class GLContext {
    private final GLSurfaceView.EGLConfigChooser configChooser;
    private final GLSurfaceView.EGLContextFactory contextFactory;

    private EGL10 egl;
    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;

    public GLContext(GLSurfaceView.EGLConfigChooser configChooser, GLSurfaceView.EGLContextFactory contextFactory) {
        this.configChooser = configChooser;
        this.contextFactory = contextFactory;
    }

    /**
     * Opens the display and creates the context; returns false when EGL refuses either.
     */
    public boolean start() {
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The array receives EGL's major and minor version numbers, which are not read afterwards.
        if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
            return false;
        }
        config = configChooser.chooseConfig(egl, display);
        context = contextFactory.createContext(egl, display, config);
        // With ConfigChooser as the chooser, a display without a matching config makes start throw
        // IllegalArgumentException instead of returning false.
        return context != null && context != EGL10.EGL_NO_CONTEXT;
    }

    public boolean isStarted() {
        return context != null && context != EGL10.EGL_NO_CONTEXT;
    }

    /**
     * A window surface on a Surface, SurfaceTexture or SurfaceHolder; null when EGL refuses it.
     */
    public EGLSurface createWindowSurface(Object nativeWindow) {
        EGLSurface surface = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
        return surface == EGL10.EGL_NO_SURFACE ? null : surface;
    }

    public boolean makeCurrent(EGLSurface surface) {
        return egl.eglMakeCurrent(display, surface, surface, context);
    }

    public boolean swap(EGLSurface surface) {
        return egl.eglSwapBuffers(display, surface);
    }

    public void destroySurface(EGLSurface surface) {
        if (surface == null) {
            return;
        }
        // Unbinding first means the surface is not current when it is destroyed. It also leaves no
        // context current on this thread, so makeCurrent must be called again before drawing.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
    }

    public GL10 getGL() {
        return (GL10) context.getGL();
    }

    public EGLContext getEglContext() {
        return context;
    }

    public EGLDisplay getDisplay() {
        return display;
    }

    public EGLConfig getConfig() {
        return config;
    }

    public void finish() {
        // The context is destroyed before eglTerminate because destroyContext still needs the
        // display.
        if (context != null) {
            contextFactory.destroyContext(egl, display, context);
            context = null;
        }
        if (display != null) {
            egl.eglTerminate(display);
            display = null;
        }
    }
}
