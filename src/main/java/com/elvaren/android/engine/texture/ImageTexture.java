/*
 * Wraps one bitmap as a lazily uploaded GL texture. load creates and fills the texture once and
 * skips while one exists. reset and release delete it so that a later load can upload again from
 * the kept bitmap. recycle also frees the bitmap for good. The size is captured at construction
 * and stays valid after the bitmap is freed.
 */
package com.elvaren.android.engine.texture;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.elvaren.android.engine.offscreen.TextureResource;

/**
 * A bitmap uploaded as one 2D texture on first prepare/load, on the GL thread. The bitmap is kept
 * so that the texture can be made again after reset, unless recycleAfterLoad asks to free it.
 */
public class ImageTexture implements TextureResource {
    private Bitmap bitmap;
    private final boolean recycleAfterLoad;
    /**
     * Read once from the bitmap, so the getters still answer after recycleAfterLoad or recycle
     * drops it.
     */
    private final int width, height;
    private int textureId;
    private boolean offscreen;
    private boolean recycled;

    public ImageTexture(Bitmap bitmap, boolean recycleAfterLoad) {
        this.bitmap = bitmap;
        this.recycleAfterLoad = recycleAfterLoad;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    /**
     * Uploads the bitmap bottom row first, the order in which framebuffers hold their rows.
     */
    public void enableOffscreen() {
        offscreen = true;
    }

    @Override
    public void prepare() {
        load();
    }

    @Override
    public void load() {
        // An existing texture makes load a no-op. A freed or recycled bitmap makes it one too, so
        // once recycleAfterLoad has run, a reset leaves no texture.
        if (textureId != 0 || bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        Bitmap upload = bitmap;
        // Call enableOffscreen before the first load. An upload already done keeps its original
        // orientation until reset.
        if (offscreen) {
            Matrix flip = new Matrix();
            flip.setScale(1f, -1f);
            // Scaling y by -1 mirrors the rows into a temporary bitmap, which is freed right after
            // the upload.
            upload = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, upload, 0);
        if (upload != bitmap) {
            upload.recycle();
        }
        // Frees the bitmap immediately, so this object can never rebuild the texture after a
        // reset.
        if (recycleAfterLoad) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /** True while the texture exists. */
    public boolean isActive() {
        return textureId != 0;
    }

    /** Deletes the texture; the next prepare uploads the bitmap again. */
    public void reset() {
        if (textureId != 0) {
            // After deletion the id is zeroed, so isActive, getTextureCount and the load guard all
            // see no texture.
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }

    @Override
    public void release() {
        reset();
    }

    /** Deletes the texture and frees the bitmap; the texture can't be made again. */
    public void recycle() {
        reset();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // Nulling the bitmap and setting recycled make every later load return early.
        bitmap = null;
        recycled = true;
    }

    public boolean isRecycled() {
        return recycled;
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    public int getId() {
        return textureId;
    }

    /** The number of GL textures this holds: one once uploaded. */
    public int getTextureCount() {
        return textureId != 0 ? 1 : 0;
    }

    @Override
    public int getTextureUnit() {
        return 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
