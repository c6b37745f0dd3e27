/*
 * Gives a TextureView an API like GLSurfaceView's. The EGL chooser, factory and client version are
 * set first, then setRenderer starts a RenderThread that owns a GLContext. The view passes
 * SurfaceTexture callbacks to that thread as flag changes made under the thread's monitor. The
 * thread's loop turns these into surface creation, queued events, resizes and draws on the
 * renderer. Surface destruction blocks the UI thread until the GL thread has dropped its EGL
 * surface. Detaching from the window ends the thread, which frees the surface and context as it
 * leaves.
 */
package com.elvaren.android.engine.base.ogles;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import com.elvaren.android.engine.egl.ConfigChooser;
import com.elvaren.android.engine.egl.ContextFactory;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView drawn by a GLSurfaceView.Renderer on its own GL thread. The thread makes the EGL
 * context when the view's surface texture becomes available and drops it when the view leaves the
 * window; queued events run on it with the context current.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener, GlThread {
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    private GLSurfaceView.EGLConfigChooser configChooser;
    private GLSurfaceView.EGLContextFactory contextFactory;
    private int clientVersion = 2;
    private GLSurfaceView.Renderer renderer;
    private RenderThread thread;
    /**
     * setRenderMode also calls requestRender, which wakes the waiting GL thread so a switch to
     * continuous mode takes effect at once.
     */
    private int renderMode = RENDERMODE_CONTINUOUSLY;
    private SurfaceTextureListener listener;

    public GLTextureView(Context context) {
        super(context);
        // Calls the superclass directly, because the override only stores a secondary listener.
        // Both constructors do this so the GL thread always hears surface events.
        super.setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setSurfaceTextureListener(this);
    }

    /**
     * The view keeps listening itself; the given listener hears the same events after the GL
     * thread has handled them.
     */
    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        this.listener = listener;
    }

    public void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser configChooser) {
        this.configChooser = configChooser;
    }

    public void setEGLContextFactory(GLSurfaceView.EGLContextFactory contextFactory) {
        this.contextFactory = contextFactory;
    }

    public void setEGLContextClientVersion(int version) {
        this.clientVersion = version;
    }

    /**
     * Starts the GL thread; the EGL setters above must come first.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        if (this.renderer != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        // Defaults are an RGBA8888 config without depth and a ContextFactory.
        if (configChooser == null) {
            configChooser = new ConfigChooser(false);
        }
        if (contextFactory == null) {
            contextFactory = new ContextFactory();
        }
        // clientVersion reaches the context only through a ContextFactory; any other factory
        // chooses its own version.
        if (contextFactory instanceof ContextFactory) {
            ((ContextFactory) contextFactory).setClientVersion(clientVersion);
        }
        this.renderer = renderer;
        // The thread starts at once but creates no EGL state until onSurfaceTextureAvailable hands
        // it a surface.
        thread = new RenderThread(new GLContext(configChooser, contextFactory));
        thread.start();
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        requestRender();
    }

    public void queueEvent(Runnable event) {
        // Before setRenderer there is no thread, so events queued then are dropped.
        if (thread != null) {
            thread.queueEvent(event);
        }
    }

    @Override
    public void runOnGlThread(Runnable command) {
        queueEvent(command);
    }

    @Override
    public void requestRender() {
        if (thread != null) {
            thread.requestRender();
        }
    }

    @Override
    public GLContext getEglHelper() {
        // Null before setRenderer. Its EGL fields stay null until the GL thread handles its first
        // surface.
        return thread != null ? thread.glContext : null;
    }

    /**
     * Stops drawing until the surface texture is available again.
     */
    public void pause() {
        // Only surfaceAvailable clears the flag again. Queued events still run while paused,
        // because only drawing checks it.
        if (thread != null) {
            thread.setPaused(true);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (thread != null) {
            thread.surfaceAvailable(surface, width, height);
        }
        if (listener != null) {
            listener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (thread != null) {
            thread.sizeChanged(width, height);
        }
        if (listener != null) {
            listener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (thread != null) {
            thread.surfaceDestroyed();
        }
        if (listener != null) {
            listener.onSurfaceTextureDestroyed(surface);
        }
        // Returning true lets the TextureView free the SurfaceTexture after this returns. That is
        // why thread.surfaceDestroyed first waits for the GL thread to let go of it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (listener != null) {
            listener.onSurfaceTextureUpdated(surface);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only sets the exit flag. The thread destroys its surface and context itself, and this
        // call does not wait for that.
        if (thread != null) {
            thread.requestExit();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Fields are shared with the UI thread under this object's monitor. Every setter locks it and
     * calls notifyAll to wake the loop, while created and all EGL calls stay on this thread.
     */
    private class RenderThread extends Thread {
        private final GLContext glContext;
        private final ArrayList<Runnable> events = new ArrayList<Runnable>();
        private SurfaceTexture surfaceTexture;
        private EGLSurface eglSurface;
        private int width, height;
        /**
         * renderRequested starts true so a frame draws as soon as a surface exists. creating
         * covers the time the EGL surface is being made outside the lock, so surfaceDestroyed
         * waits through that too.
         */
        private boolean sizeChanged, renderRequested = true, paused, exit, created, creating;

        RenderThread(GLContext glContext) {
            super("GLTextureView");
            this.glContext = glContext;
        }

        synchronized void queueEvent(Runnable event) {
            events.add(event);
            notifyAll();
        }

        synchronized void requestRender() {
            renderRequested = true;
            notifyAll();
        }

        synchronized void setPaused(boolean paused) {
            this.paused = paused;
            notifyAll();
        }

        synchronized void surfaceAvailable(SurfaceTexture surface, int width, int height) {
            surfaceTexture = surface;
            this.width = width;
            this.height = height;
            sizeChanged = true;
            paused = false;
            notifyAll();
        }

        synchronized void sizeChanged(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            notifyAll();
        }

        /**
         * Waits until the GL thread has let go of the surface, which the view frees after this.
         */
        synchronized void surfaceDestroyed() {
            surfaceTexture = null;
            notifyAll();
            // Waits in 100 ms steps, and wait releases the monitor so the loop can destroy the
            // surface. The isAlive check stops the UI thread waiting forever on a thread that has
            // ended.
            while ((eglSurface != null || creating) && isAlive()) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        synchronized void requestExit() {
            exit = true;
            notifyAll();
        }

        @Override
        public void run() {
            try {
                loop();
            } catch (InterruptedException e) {
                // leaving
            } finally {
                // Runs on every way out: an exit request, failed EGL setup, or an exception from
                // the renderer. Each releases the EGL state on this thread and wakes any
                // surfaceDestroyed waiter.
                synchronized (this) {
                    glContext.destroySurface(eglSurface);
                    eglSurface = null;
                    creating = false;
                    glContext.finish();
                    notifyAll();
                }
            }
        }

        private void loop() throws InterruptedException {
            while (true) {
                Runnable event = null;
                boolean create = false, resize = false, draw = false;
                int w, h;
                SurfaceTexture texture = null;
                synchronized (this) {
                    while (true) {
                        // Exit is checked first, so any events still queued are dropped.
                        if (exit) {
                            return;
                        }
                        // Losing the surface is handled before anything else so the UI thread
                        // blocked in surfaceDestroyed wakes as soon as possible.
                        if (surfaceTexture == null && eglSurface != null) {
                            glContext.destroySurface(eglSurface);
                            eglSurface = null;
                            notifyAll();
                        }
                        // Creation runs after the lock is left. texture keeps the SurfaceTexture
                        // in case the field changes meanwhile.
                        if (surfaceTexture != null && eglSurface == null) {
                            create = true;
                            creating = true;
                            texture = surfaceTexture;
                            break;
                        }
                        // Events run only while a surface is current, one per pass and ahead of
                        // drawing, so a burst of events delays the next frame.
                        if (eglSurface != null && !events.isEmpty()) {
                            event = events.remove(0);
                            break;
                        }
                        // The order is destroy, create, event, draw. In continuous mode this
                        // branch is always ready, so the loop never waits while it has a surface
                        // and is not paused.
                        if (eglSurface != null && !paused && (sizeChanged || renderRequested || renderMode == RENDERMODE_CONTINUOUSLY)) {
                            resize = sizeChanged;
                            sizeChanged = false;
                            renderRequested = false;
                            draw = true;
                            break;
                        }
                        wait();
                    }
                    // The size is copied under the lock so onSurfaceChanged gets a width and
                    // height from the same update.
                    w = width;
                    h = height;
                }

                if (create) {
                    // The context is made once and kept across surfaces. A failure returns from
                    // loop, and run's finally block then frees whatever was made.
                    if (!glContext.isStarted() && !glContext.start()) {
                        return;
                    }
                    EGLSurface surface = glContext.createWindowSurface(texture);
                    // On failure creating stays true until the finally block clears it, so
                    // surfaceDestroyed keeps waiting until the thread has ended.
                    if (surface == null || !glContext.makeCurrent(surface)) {
                        return;
                    }
                    synchronized (this) {
                        eglSurface = surface;
                        creating = false;
                        notifyAll();
                    }
                    // The context outlives the surfaces, so the renderer sets up once per thread.
                    if (!created) {
                        renderer.onSurfaceCreated(glContext.getGL(), glContext.getConfig());
                        created = true;
                    }
                    continue;
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                GL10 gl = glContext.getGL();
                if (resize) {
                    // A new surface is also followed by onSurfaceChanged, because surfaceAvailable
                    // sets sizeChanged.
                    renderer.onSurfaceChanged(gl, w, h);
                }
                if (draw) {
                    renderer.onDrawFrame(gl);
                    glContext.swap(eglSurface);
                }
            }
        }
    }
}
