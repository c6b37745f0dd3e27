/*
 * One slot index into a shared FrameBufferSet: lock and unlock bracket drawing into that slot's
 * framebuffer, and getTextureId gives the texture the encoder later samples.
 */
package com.elvaren.android.engine.video.gl.render;

import android.opengl.GLES20;

import com.elvaren.android.engine.base.ogles.util.FrameBufferSet;

/**
 * One frame slot of the recording storage: a framebuffer texture that a camera frame is drawn
 * into and the encoder later reads.
 */
public class RenderInput {
    private final FrameBufferSet buffers;
    private final int index;

    public RenderInput(FrameBufferSet buffers, int index) {
        this.buffers = buffers;
        this.index = index;
    }

    /** Makes this slot the drawing target. */
    public void lock() {
        buffers.bind(index);
    }

    /** Gives the drawing target back to the screen. */
    public void unlock() {
        // Binds the default framebuffer 0, not whatever was bound before lock.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTextureId() {
        // Looked up in the set on each call rather than stored.
        return buffers.getTexture(index);
    }
}
