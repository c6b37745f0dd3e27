/*
 * Stand-in for the framework's EGL 1.0 (javax.microedition.khronos.egl.EGLContext.getEGL() makes
 * this class), whose native code is not on the JVM; Robolectric stands in for GLES20 and EGL14
 * but not for EGL 1.0. It is not a renderer: every call succeeds, there is one config, and the
 * contexts (EGLContextImpl) have a GL that draws and reads nothing. An offscreen render hands back
 * its input unchanged where it keeps the size; where it turns the picture (90 or 270 degrees) the
 * input's bytes are read at the swapped size and show as diagonal stripes.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {

    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    private static final EGLConfig CONFIG = new EGLConfig() { };

    private EGLContext currentContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface currentDraw = EGL10.EGL_NO_SURFACE;
    private EGLSurface currentRead = EGL10.EGL_NO_SURFACE;
    private EGLDisplay currentDisplay = EGL10.EGL_NO_DISPLAY;

    @Override public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        if (configs != null && size > 0) configs[0] = CONFIG;
        if (count != null) count[0] = 1;
        return true;
    }

    @Override public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        return eglChooseConfig(display, null, configs, size, count);
    }

    @Override public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        // Every attribute reads as 0 in this stub, whichever is asked, unlike real EGL, which
        // gives the config's own value, such as its red size.
        value[0] = 0;
        return true;
    }

    @Override public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        return new EGLContextImpl(1);
    }

    @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return new EGLSurface() { };
    }

    @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
        return new EGLSurface() { };
    }

    @Override public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        return new EGLSurface() { };
    }

    /**
     * This stub keeps one current display, context and pair of surfaces per EGLImpl object, shared
     * by all threads, unlike EGL, where each thread has its own.
     */
    @Override public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        currentDisplay = display;
        currentDraw = draw;
        currentRead = read;
        currentContext = context;
        return true;
    }

    @Override public synchronized EGLContext eglGetCurrentContext() {
        return currentContext;
    }

    @Override public synchronized EGLDisplay eglGetCurrentDisplay() {
        return currentDisplay;
    }

    @Override public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
        return readdraw == EGL10.EGL_READ ? currentRead : currentDraw;
    }

    @Override public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    @Override public int eglGetError() {
        return EGL10.EGL_SUCCESS;
    }

    /**
     * Every name reads as an empty string in this stub, unlike EGL, which gives vendor, version
     * and extension text.
     */
    @Override public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    @Override public boolean eglInitialize(EGLDisplay display, int[] version) {
        if (version != null) {
            version[0] = 1;
            version[1] = 0;
        }
        return true;
    }

    /**
     * value is never written in this stub, unlike EGL, which stores the queried attribute in
     * value[0].
     */
    @Override public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return true; }
    @Override public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return true; }
    @Override public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return true; }
    @Override public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
    @Override public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
    @Override public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) { return true; }
    @Override public boolean eglTerminate(EGLDisplay display) { return true; }
    @Override public boolean eglReleaseThread() { return true; }
    @Override public boolean eglWaitGL() { return true; }
    @Override public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
