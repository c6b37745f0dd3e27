/*
 * Encodes frames from the shared slot pool on the GL thread that holds the preview context. start
 * builds a VideoEncoderCore and an EGL window surface on the codec's input Surface, using the
 * config of the context current at that moment. renderFrame makes that surface current for a
 * moment, draws the slot's texture, stamps its time, swaps, switches back and then drains encoded
 * output. stop ends the video track and destroys the surface. A failed start leaves core null, so
 * later renderFrame calls only return the slot and stop does nothing.
 */
package com.elvaren.android.engine.video.encode;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import com.elvaren.android.engine.base.ogles.GLContext;
import com.elvaren.android.engine.video.gl.render.FrameRenderer;
import com.elvaren.android.engine.video.gl.render.RenderInput;
import com.elvaren.android.engine.video.model.EncodeSettings;
import com.elvaren.android.engine.video.model.StopMode;
import com.elvaren.android.engine.video.model.TexFrameStorage;
import com.elvaren.base.util.MessageHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Records stored frames with MediaCodec: each frame is drawn on the GL thread into the
 * encoder's input Surface, through a window surface of the GL context current on that thread.
 */
public class VideoEncoder {
    private static final String TAG = "VideoEncoder";
    /** The stored frame as it is: the Surface shows GL's top row on top. */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * Static, so every VideoEncoder shares one program; init builds it again when the current
     * context doesn't report it as a program.
     */
    private static final FrameRenderer renderer = new FrameRenderer();

    /**
     * Null until start succeeds, and null again after a failed start; renderFrame and stop both
     * check it.
     */
    private VideoEncoderCore core;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    /**
     * Runs on the GL thread that holds glContext. A codec that can't be set up sends message
     * 6050 and leaves this encoder idle.
     */
    public void start(String path, int width, int height, int fps, GLContext glContext, MessageHandler handler) {
        try {
            core = new VideoEncoderCore(path, width, height, fps);
            display = EGL14.eglGetCurrentDisplay();
            context = EGL14.eglGetCurrentContext();
            int[] configId = new int[1];
            // The window surface must use the same config as the current context, or
            // eglMakeCurrent with that context would fail, so the context's config id is read and
            // looked up again.
            EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, configId, 0);
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE}, 0,
                    configs, 0, 1, count, 0);
            surface = EGL14.eglCreateWindowSurface(display, configs[0], core.getInputSurface(),
                    new int[]{EGL14.EGL_NONE}, 0);
            renderer.init();
        } catch (Exception e) {
            Log.e(TAG, "encoder init failed", e);
            // Dropping core makes later renderFrame and stop calls skip all encoder work.
            core = null;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(6050, "init failed!"));
            }
            return;
        }
        // Built only on success; renderFrame never reads them while core is null.
        vertexBuffer = toBuffer(EncodeSettings.vertexCoords);
        texCoordBuffer = toBuffer(TEX_COORDS);
    }

    public VideoEncoderCore getEncoderCore() {
        return core;
    }

    /**
     * Encodes a stored frame at pts ms, dimmed to opacity, then gives its slot back to the
     * storage. Runs on the GL thread.
     */
    public void renderFrame(RenderInput input, int width, int height, long pts, float opacity) {
        if (core != null && surface != null) {
            // The caller's draw and read surfaces are saved so that the preview target is current
            // again after this frame.
            EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            EGL14.eglMakeCurrent(display, surface, surface, context);
            // Framebuffer 0 is the window surface's own buffer; a slot framebuffer left bound
            // would take the draw instead.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // A constant-alpha source factor with a zero destination factor scales every channel
            // by opacity, so at 0.5 a channel of 200 becomes 100; at 1 blending stays off and the
            // frame is copied unchanged.
            if (opacity < 1f) {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendColor(0f, 0f, 0f, opacity);
                GLES20.glBlendFunc(GLES20.GL_CONSTANT_ALPHA, GLES20.GL_ZERO);
            }
            renderer.draw(input.getTextureId(), vertexBuffer, texCoordBuffer, width, height, true);
            GLES20.glDisable(GLES20.GL_BLEND);
            // The frame time is in ms and EGL takes nanoseconds, so pts 40 becomes 40,000,000.
            EGLExt.eglPresentationTimeANDROID(display, surface, pts * 1000000L);
            EGL14.eglSwapBuffers(display, surface);
            EGL14.eglMakeCurrent(display, draw, read, context);
            // A non-blocking drain after each frame moves whatever the codec has ready into the
            // muxer, so its output buffers don't fill up.
            core.drainVideo(false);
        }
        // The slot goes back even when nothing was encoded, at the tail because it was written;
        // otherwise the pool would run dry.
        TexFrameStorage.getInstance().returnInput(input, false);
    }

    /** Ends the video track; the muxer finishes once the audio track has ended too. */
    public void stop(StopMode mode) {
        if (core == null) {
            return;
        }
        // CANCEL skips the final drain, so pending frames are lost and the core deletes the file
        // once every track has ended.
        core.stop(mode == StopMode.CANCEL);
        EGL14.eglDestroySurface(display, surface);
        // Clearing surface stops renderFrame from drawing after stop.
        surface = null;
    }

    private static FloatBuffer toBuffer(float[] values) {
        // glVertexAttribPointer reads direct, native-order memory, 4 bytes per float; the position
        // is reset so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
