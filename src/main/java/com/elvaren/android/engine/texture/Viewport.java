/*
 * Owns one framebuffer and its colour texture. setSize creates or recreates both. Draws target it
 * after bind or apply, and readBitmap and readScaledBitmap copy its pixels into an upright ARGB
 * Bitmap, optionally scaled. release deletes the GL objects, while forget only drops the ids for a
 * lost context.
 */
package com.elvaren.android.engine.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * An offscreen framebuffer with one RGBA texture attached. setSize makes or remakes it; every GL
 * call belongs on the thread that owns the context.
 */
public class Viewport {
    private int frameBufferId;
    private int textureId;
    private int width, height;
    /**
     * Starts true, so release before the first setSize deletes nothing and reads return null.
     */
    private boolean released = true;

    public void setSize(int width, int height) {
        // Deletes any previous framebuffer and texture first, so repeated resizes don't keep the
        // old ones.
        release();
        this.width = width;
        this.height = height;

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // A null data pointer only allocates storage, so the texture's contents are unspecified
        // until something draws into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glGenFramebuffers(1, ids, 0);
        frameBufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);

        // Unbinding both leaves the default framebuffer current, so later draws go nowhere near
        // this viewport until bind is called.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        released = false;
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
    }

    public void apply() {
        bind();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        if (!released) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        forget();
    }

    /** Drops the ids without deleting them, for a context where they don't exist. */
    public void forget() {
        released = true;
        frameBufferId = 0;
        textureId = 0;
    }

    /**
     * The framebuffer's pixels, upright, mirrored as asked, scaled down so that the longer edge is
     * at most maxEdge (0: full size).
     */
    public Bitmap readBitmap(int maxEdge, boolean flipHorizontal, boolean flipVertical) {
        Bitmap bitmap = readPixels(flipHorizontal, flipVertical);
        // Only shrinks. A 1000 × 800 framebuffer with maxEdge 1920 returns at full size, as does
        // any maxEdge of 0 or less.
        if (bitmap == null || maxEdge <= 0 || Math.max(width, height) <= maxEdge) {
            return bitmap;
        }
        return scale(bitmap, maxEdge);
    }

    /**
     * The framebuffer's pixels, upright, mirrored as asked, scaled so that the longer edge is
     * maxEdge.
     */
    public Bitmap readScaledBitmap(int maxEdge, boolean flipHorizontal, boolean flipVertical) {
        Bitmap bitmap = readPixels(flipHorizontal, flipVertical);
        // Unlike readBitmap, this scales up too. For example, a 960 × 540 framebuffer with maxEdge
        // 1920 becomes 1920 × 1080.
        if (bitmap == null || maxEdge <= 0) {
            return bitmap;
        }
        return scale(bitmap, maxEdge);
    }

    private Bitmap readPixels(boolean flipHorizontal, boolean flipVertical) {
        if (released) {
            return null;
        }
        // Native byte order makes the int view match the bytes glReadPixels writes, which toBitmap
        // then reorders per platform.
        IntBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        // Reads from this framebuffer and leaves it bound afterwards.
        bind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        int[] rgba = new int[width * height];
        buffer.position(0);
        buffer.get(rgba);
        return toBitmap(rgba, width, height, flipHorizontal, flipVertical);
    }

    /**
     * Pixels as glReadPixels gives them (RGBA bytes, bottom row first) to an ARGB bitmap with the
     * top row first; the flips mirror it further.
     */
    static Bitmap toBitmap(int[] rgba, int width, int height, boolean flipHorizontal, boolean flipVertical) {
        int[] argb = new int[width * height];
        boolean littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        for (int y = 0; y < height; y++) {
            // Without flipVertical, output row 0 takes the last GL row, turning the bottom-first
            // rows upright. For example, with height 4, y = 0 reads row 3.
            int sourceRow = flipVertical ? y : height - 1 - y;
            for (int x = 0; x < width; x++) {
                int sourceX = flipHorizontal ? width - 1 - x : x;
                int pixel = rgba[sourceRow * width + sourceX];
                // Read as an int, the bytes R, G, B, A give ABGR on little-endian machines and
                // RGBA on big-endian ones.
                int color = littleEndian
                        ? (pixel & 0xff00ff00) | ((pixel & 0xff) << 16) | ((pixel >> 16) & 0xff)
                        : (pixel >>> 8) | (pixel << 24);
                // Little-endian example: bytes 11 22 33 44 read as 0x44332211. The masks keep
                // 0x44002200, move 0x11 to bits 16–23 and 0x33 to bits 0–7, giving 0x44112233,
                // which is ARGB. The big-endian int 0x11223344 gives the same value.
                argb[y * width + x] = color;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap scale(Bitmap bitmap, int maxEdge) {
        // For example, 4000 × 3000 with maxEdge 1920 gives a ratio of 0.48 and a size of 1920 ×
        // 1440.
        float ratio = maxEdge / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
        // The floor of 1 keeps thin images valid. For example, 2000 × 1 at maxEdge 100 would
        // otherwise round its height to 0.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
        // The source is freed only when a new bitmap came back, so the caller owns exactly one
        // result.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
