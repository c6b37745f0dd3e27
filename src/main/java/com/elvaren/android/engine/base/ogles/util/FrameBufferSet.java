/*
 * Allocates count framebuffers that share one width and height. Each has an RGBA texture as its
 * colour attachment, with linear filtering and edge clamping, and optionally a 16-bit depth
 * renderbuffer. create frees any earlier set first, so it can run again on a resize. bind picks
 * one as the drawing target, and getTexture gives its texture for sampling. Every method issues GL
 * calls, so a context must be current on the calling thread.
 */
package com.elvaren.android.engine.base.ogles.util;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A set of framebuffers of one size, each drawing into its own RGBA texture.
 */
public class FrameBufferSet {
    private static final String TAG = "FrameBufferSet";

    private int[] frameBuffers;
    private int[] textures;
    private int[] depthBuffers;
    private int width;
    private int height;

    public void create(int width, int height, boolean withDepth, int count) {
        // Freeing first means calling create again, for example on each size change, does not
        // leave the old objects allocated.
        release();
        this.width = width;
        this.height = height;
        frameBuffers = new int[count];
        textures = new int[count];
        GLES20.glGenFramebuffers(count, frameBuffers, 0);
        GLES20.glGenTextures(count, textures, 0);
        // Without depth, depthBuffers stays null from release, and release checks for that.
        if (withDepth) {
            depthBuffers = new int[count];
            GLES20.glGenRenderbuffers(count, depthBuffers, 0);
        }
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // Null data allocates width × height RGBA storage without uploading anything, so the
            // contents are undefined until drawn.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            // Linear filtering without mipmaps, together with edge clamping, keeps
            // non-power-of-two sizes usable under OpenGL ES 2.0.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textures[i], 0);
            if (withDepth) {
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffers[i]);
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                        GLES20.GL_RENDERBUFFER, depthBuffers[i]);
            }
        }
        // Unbinds both so later drawing goes to the default framebuffer until bind is called.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // GL errors are logged, not thrown, so create always returns normally.
        checkGlError("FrameBufferSet.create");
    }

    /** Makes framebuffer index the drawing target. */
    public void bind(int index) {
        // An index outside 0..count-1 throws ArrayIndexOutOfBoundsException, and a call before
        // create or after release throws NullPointerException.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[index]);
    }

    public int getTexture(int index) {
        return textures[index];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void release() {
        // textures is non-null whenever frameBuffers is, because create sets both.
        if (frameBuffers != null) {
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            GLES20.glDeleteTextures(textures.length, textures, 0);
            if (depthBuffers != null) {
                GLES20.glDeleteRenderbuffers(depthBuffers.length, depthBuffers, 0);
            }
        }
        frameBuffers = null;
        textures = null;
        depthBuffers = null;
    }

    /** Logs every pending GL error, tagged with the operation that preceded it. */
    public static void checkGlError(String op) {
        int error;
        // Each glGetError call returns and clears one recorded error, so the loop empties them
        // all.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
