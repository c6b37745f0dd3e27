/*
 * Wraps a single-buffer FrameBufferSet and its own FrameRenderer to draw a texture at the buffer's
 * size. Calls run create (program and quad buffers), then setSize (the buffer), then beginFrame,
 * drawTexture and endFrame for each frame. release frees both GL objects, and every call needs the
 * GL context current.
 */
package com.elvaren.android.engine.video.gl.render;

import android.opengl.GLES20;

import com.elvaren.android.engine.base.ogles.util.FrameBufferSet;
import com.elvaren.android.engine.video.model.EncodeSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * An offscreen surface at the encode size: a frame is drawn into it between beginFrame and
 * endFrame, and read back from it while it is bound.
 */
public class RenderSurface {
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * v is swapped between 0 and 1, so the quad's bottom-left vertex samples the texture's top row
     * and the image comes out upside down.
     */
    private static final float[] TEX_COORDS_FLIPPED = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final FrameBufferSet buffers = new FrameBufferSet();
    private final FrameRenderer renderer = new FrameRenderer();
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer flippedTexCoordBuffer;

    public void create() {
        renderer.init();
        vertexBuffer = toBuffer(EncodeSettings.vertexCoords);
        texCoordBuffer = toBuffer(TEX_COORDS);
        flippedTexCoordBuffer = toBuffer(TEX_COORDS_FLIPPED);
    }

    public void setSize(int width, int height) {
        // One buffer, with the third flag, the one TexFrameStorage passes as withDepth, off.
        buffers.create(width, height, false, 1);
    }

    public void beginFrame() {
        buffers.bind(0);
    }

    /** Draws texture over the whole surface, upside down when flip is set. */
    public void drawTexture(int texture, boolean flip) {
        // The viewport is the buffer's own size, and the target is cleared to black before the
        // draw.
        renderer.draw(texture, vertexBuffer, flip ? flippedTexCoordBuffer : texCoordBuffer,
                buffers.getWidth(), buffers.getHeight(), true);
    }

    public void endFrame() {
        // Binds framebuffer 0 instead of restoring an earlier binding.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getWidth() {
        return buffers.getWidth();
    }

    public int getHeight() {
        return buffers.getHeight();
    }

    public void release() {
        buffers.release();
        renderer.release();
    }

    /**
     * Direct, native-order memory as GL vertex pointers read it, 4 bytes per float, with the
     * position reset to the start.
     */
    static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
