/*
 * Renders through a GLSurfaceView.Renderer into an off-screen EGL pbuffer and reads the result
 * back as an Android Bitmap. The constructor sets up the default display, an RGBA 8888 OpenGL ES 2
 * config, a context and a pbuffer of the given size. It makes them current on the calling thread
 * and records that thread's name. Calls then go in order: setRenderer runs the surface-created and
 * surface-changed callbacks, renderFrame draws, and readBitmap or readBitmapInto copy the pixels
 * out. Each of these checks the thread name first.
 */
package com.elvaren.android.engine.offscreen;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView.Renderer;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import com.elvaren.android.engine.base.common.GlUtils;
import com.elvaren.android.engine.settings.EngineSettings;
import com.elvaren.base.util.Log2.Log;

public class OffscreenRenderer {

    private EGL10 egl;
    private EGLDisplay display;
    private EGLConfig[] configs;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface surface;

    /**
     * The owning thread is matched by its name alone, compared with equals on each call.
     */
    private String ownerThreadName;
    private Renderer renderer;

    private int mWidth;
    private int mHeight;

    /**
     * Handed to every renderer callback and used for the pixel reads; usable only while the
     * context is current.
     */
    private GL10 gl;

    public OffscreenRenderer(final int width, final int height) {
        this.mWidth = width;
        this.mHeight = height;

        // eglInitialize fills this with the EGL major and minor version.
        final int[] version   = new int[2];
        final int[] pbufferAttribs = new int[] {
                EGL10.EGL_WIDTH,  this.mWidth,
                EGL10.EGL_HEIGHT, this.mHeight,
                EGL10.EGL_NONE
        };

        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        egl.eglInitialize(display, version);

        config = chooseConfig();

        // The attribute list asks for an OpenGL ES 2 context that shares with no other context.
        context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
        surface = egl.eglCreatePbufferSurface(display, config, pbufferAttribs);
        // Making the context current binds it to this thread only, which is why this thread's name
        // is recorded next.
        egl.eglMakeCurrent(display, surface, surface, context);
        gl = (GL10) context.getGL();

        ownerThreadName = Thread.currentThread().getName();
    }

    public void setRenderer(Renderer renderer) {
        // The renderer is stored before the thread check, so a call from another thread still sets
        // it but skips the two setup callbacks.
        this.renderer = renderer;
        if (!Thread.currentThread().getName().equals(ownerThreadName)) {
            Log.e("setRenderer: This thread does not own the OpenGL context.");
            return;
        }

        this.renderer.onSurfaceCreated(gl, config);
        // Reports the pbuffer size as the surface size.
        this.renderer.onSurfaceChanged(gl, mWidth, mHeight);
    }

    public boolean renderFrame() {
        if (renderer == null) {
            Log.e("getBitmap: Renderer was not set.");
            return false;
        }

        if (!Thread.currentThread().getName().equals(ownerThreadName)) {
            Log.e("getBitmap: This thread does not own the OpenGL context.");
            return false;
        }

        // onDrawFrame runs twice per call, so any per-frame work in the renderer happens twice
        // before pixels are read.
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        return true;
    }

    public Bitmap readBitmap() {
        if (renderer == null) {
            Log.e("getBitmap: Renderer was not set.");
            return null;
        }

        if (!Thread.currentThread().getName().equals(ownerThreadName)) {
            Log.e("getBitmap: This thread does not own the OpenGL context.");
            return null;
        }

        return readPixels();
    }

    public Bitmap readBitmapInto(Bitmap bitmap) {
        if (renderer == null) {
            Log.e("getBitmap: Renderer was not set.");
            return null;
        }

        if (!Thread.currentThread().getName().equals(ownerThreadName)) {
            Log.e("getBitmap: This thread does not own the OpenGL context.");
            return null;
        }

        return readPixelsInto(bitmap);
    }

    /**
     * True when a renderer is set and this thread owns the context, so that process and getResult
     * can draw.
     */
    public boolean isReady() {
        return renderer != null && Thread.currentThread().getName().equals(ownerThreadName);
    }

    /** Draws a frame and reads it into the bitmap, or a new one when that can't hold it. */
    public Bitmap process(Bitmap bitmap) {
        return renderFrame() ? readBitmapInto(bitmap) : null;
    }

    /** Draws a frame and reads it into a new bitmap. */
    public Bitmap getResult() {
        return renderFrame() ? readBitmap() : null;
    }

    public void release() {
        // The context is unbound before the surface and context are destroyed and the display
        // terminated; afterwards gl and the EGL handles must not be used.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);
    }

    private EGLConfig chooseConfig() {
        final int[] attribList = new int[] {
                EGL10.EGL_DEPTH_SIZE,   0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RED_SIZE,     8,
                EGL10.EGL_GREEN_SIZE,   8,
                EGL10.EGL_BLUE_SIZE,    8,
                EGL10.EGL_ALPHA_SIZE,   8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        final int[] numConfig = new int[1];
        // The first call passes no array and only counts matching configs; the second fills an
        // array of that size. configs[0] is the first match, and with zero matches the array is
        // empty, so indexing it throws.
        egl.eglChooseConfig(display, attribList, null, 0, numConfig);
        configs = new EGLConfig[numConfig[0]];
        egl.eglChooseConfig(display, attribList, configs, numConfig[0], numConfig);
        return configs[0];
    }

    @SuppressLint("NewApi")
    private Bitmap readPixels() {

        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        // Swaps the red and blue channels of the read pixels.
        final ColorMatrix cm = new ColorMatrix(new float[] {
                0f, 0f, 1f,  0f,  0f,
                0f, 1f, 0f,  0f,  0f,
                1f, 0f, 0f,  0f,  0f,
                0f, 0f, 0f,  1f,  0f,
        });

        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        Log.e("pixcel buffered start mHeight : " + mHeight + " mWidth : " + mWidth + " version3 : " + EngineSettings.version3 + " graphic : " + GlUtils.glRenderer);
        // A new bitmap of the pbuffer size is created on every call.
        Bitmap temp = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);
        Canvas canvas = new Canvas(temp);
        Log.e("pixcel buffered created bitmap");
        IntBuffer buffer;
        // The frame is read in strips of mHeight/16 rows, rounded down and at least one, to keep
        // the int buffer small. For example, 1600 rows give 100-row strips and a buffer of
        // 100*mWidth ints.
        int heightStep = Math.max(1, mHeight / 16);
        // A heap IntBuffer is used so that array() can hand its backing ints to drawBitmap.
        buffer = IntBuffer.allocate(heightStep * mWidth);
        // When mHeight is not a multiple of heightStep, the last strip starts at the last multiple
        // below mHeight and still asks for heightStep rows; 1601 rows give 100-row strips, the
        // last starting at row 1600.
        for (int i = 0; i < mHeight; i += heightStep) {
            buffer.clear();
            // Waits for all queued GL commands, so the rows read reflect the finished frame.
            gl.glFinish();
            System.currentTimeMillis();
            // GL numbers rows from the bottom and the canvas numbers them from the top, and each
            // strip is copied row for row, so the bitmap is flipped vertically relative to GL's
            // orientation.
            gl.glReadPixels(0, i, mWidth, heightStep, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

            // On a little-endian device, each RGBA pixel reads as an int laid out as A, B, G, R,
            // which drawBitmap takes as ARGB; the paint's color filter then puts red and blue back
            // in place.
            canvas.drawBitmap(buffer.array(), 0, mWidth, 0, i, mWidth, heightStep, true, paint);
        }
        buffer.clear();
        Log.e("pixcel buffered finish mHeight : " + mHeight + " mWidth : " + mWidth);

        return temp;
    }

    @SuppressLint("NewApi")
    private Bitmap readPixelsInto(Bitmap destBitmap) {

        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        // Swaps the red and blue channels of the read pixels.
        final ColorMatrix cm = new ColorMatrix(new float[] {
                0f, 0f, 1f,  0f,  0f,
                0f, 1f, 0f,  0f,  0f,
                1f, 0f, 0f,  0f,  0f,
                0f, 0f, 0f,  1f,  0f,
        });

        paint.setColorFilter(new ColorMatrixColorFilter(cm));

        Bitmap temp = destBitmap;

        // destBitmap is dereferenced here, before the try, so it must not be null.
        Log.e("pixcel2 buffered start ddd : " + destBitmap.getWidth() + " mWidth : " + destBitmap.getHeight());

        try {
            // reconfigure runs only when the size differs. If it throws, the passed bitmap is
            // recycled and a fresh one is created, so the caller must use the returned bitmap
            // rather than the one it passed.
            if (destBitmap.getWidth() != mWidth || destBitmap.getHeight() != mHeight) {
                destBitmap.reconfigure(mWidth, mHeight, Config.ARGB_8888);
            }
        }
        catch  (Exception e) {
            if (destBitmap != null && !destBitmap.isRecycled()) {
                destBitmap.recycle();
            }
            temp = Bitmap.createBitmap(mWidth, mHeight, Config.ARGB_8888);
        }

        Log.e("pixcel2 buffered start ddd : " + temp.getWidth() + " mWidth : " + temp.getHeight());
        Log.e("pixcel buffered start mHeight : " + mHeight + " mWidth : " + mWidth + " version3 : " + EngineSettings.version3 + " graphic : " + GlUtils.glRenderer);
        Canvas canvas = new Canvas(temp);
        Log.e("pixcel buffered created bitmap");
        IntBuffer buffer;
        // Reads in the same strips as readPixels, into the reused or newly created bitmap.
        int heightStep = Math.max(1, mHeight / 16);
        buffer = IntBuffer.allocate(heightStep * mWidth);
        for (int i = 0; i < mHeight; i += heightStep) {
            buffer.clear();
            gl.glFinish();
            gl.glReadPixels(0, i, mWidth, heightStep, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

            canvas.drawBitmap(buffer.array(), 0, mWidth, 0, i, mWidth, heightStep, true, paint);
        }
        buffer.clear();
        Log.e("pixcel buffered finish mHeight : " + mHeight + " mWidth : " + mWidth);

        return temp;
    }
}
