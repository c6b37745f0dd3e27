/*
 * Lets a renderer reach its view's GL thread without knowing the view type. GLTextureView
 * implements it by passing calls to its RenderThread.
 */
package com.elvaren.android.engine.base.ogles;

/**
 * The GL thread of a view, as seen by the renderer that draws on it.
 */
public interface GlThread {

    /** Runs the command on the GL thread, with the view's context current. */
    void runOnGlThread(Runnable command);

    void requestRender();

    /** The EGL display, config and context that the GL thread draws with. */
    GLContext getEglHelper();
}
