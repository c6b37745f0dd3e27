/*
 * Shows a bitmap through an ImageRenderer on a GL texture view set up with a GLES 2 context in the
 * constructor. Image, rotation, scale and shader setters forward to the renderer, and most then
 * request a render. setShader reaches the renderer only on the GL thread through queueEvent, so
 * pendingShader holds the latest shader until then and getShader returns it first. The view keeps
 * its own reference to the current bitmap and recycles it in clearImage, setScaleType,
 * recycleImage and destroy. destroy queues the renderer's release on the GL thread and sends
 * message 5863 to the handler before dropping it.
 */
package com.elvaren.android.engine.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.base.ogles.GLTextureView;
import com.elvaren.android.engine.egl.ConfigChooser;
import com.elvaren.android.engine.egl.ContextFactory;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.MessageHandler;

public class GLTextureBase extends GLTextureView implements GLImageView {
    /**
     * Last bitmap handed in; clearImage, setScaleType, recycleImage and destroy recycle it, while
     * resetImage only forgets it.
     */
    protected Bitmap image;
    protected ImageRenderer renderer;
    protected MessageHandler handler;

    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP
    }

    public GLTextureBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGL();
    }

    @SuppressLint("NewApi")
    private void setupGL() {
        setEGLConfigChooser(new ConfigChooser(false));
        setEGLContextFactory(new ContextFactory());
        setEGLContextClientVersion(2);
        initRenderer();
    }

    protected void initRenderer() {
        renderer = new ImageRenderer(null, this);
        setRenderer(renderer);
        setRenderMode(0);
    }

    public void setColorAdjust(float r, float g, float b) {
        // Only passes the colour on; no render is requested, so it shows on the next one.
        renderer.setClearColor(r, g, b);
    }

    @Override
    public void setShader(final AdjustShader shader) {
        if (shader == null) {
            Log2.Logger2.e("setShader error : shader is null");
            return;
        }
        // Recorded before queueing, so getShader reports the new shader at once.
        pendingShader = shader;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setFilter(shader);
                // Cleared only if no newer shader arrived meanwhile: setShader(A) then
                // setShader(B) before A runs leaves B pending after A's runnable, and B's runnable
                // clears it.
                if (pendingShader == shader) {
                    pendingShader = null;
                }
                requestRender();
            }
        });
    }

    /** The shader last handed to the view, until the GL thread has given it to the renderer (it waits for a surface). */
    private volatile AdjustShader pendingShader;

    @Override
    public AdjustShader getShader() {
        if (renderer == null)
            return null;
        // The shader last set is the one the view draws with, even before the GL thread takes it.
        AdjustShader pending = pendingShader;
        return pending != null ? pending : renderer.getFilter();
    }

    @Override
    public void requestRender() {
        super.requestRender();
    }

    @Override
    public void setImage(final Bitmap bitmap) {
        image = bitmap;
        // Handed to the renderer on the calling thread rather than through queueEvent, unlike
        // setShader.
        renderer.setImageBitmap(image, false, null);
        requestRender();
    }

    @Override
    public void setImageWithShader(final Bitmap bitmap, final AdjustShader filter) {
        if (filter == null) {
            Log2.Logger2.e("setImageAllParam error : filter is null");
            return;
        }
        image = bitmap;
        // Set so that getShader reports this filter at once; nothing in this method clears it
        // again.
        pendingShader = filter;
        renderer.setImageBitmap(image, false, null, filter, null, false, false);
        requestRender();
    }

    @Override
    public void setImageAllParams(final Bitmap bitmap, final MessageHandler messageHadler,
                                  final AdjustShader filter,
                                  Rotation rotation, boolean flipHorizon, boolean flipVertical) {
        if (filter == null) {
            Log2.Logger2.e("setImageAllParam error : filter is null");
            return;
        }
        image = bitmap;
        pendingShader = filter;
        renderer.setImageBitmap(image, false, messageHadler, filter, rotation, flipHorizon, flipVertical);
        requestRender();
    }

    public Bitmap getImage() {
        return image;
    }

    public void setScaleType(ScaleType scaleType) {
        // The texture is dropped and the bitmap recycled, so an image must be set again;
        // setScaleTypeOnly keeps both.
        renderer.setScaleType(scaleType);
        renderer.releaseTexture();
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
        requestRender();
    }

    public void setScaleTypeOnly(ScaleType scaleType) {
        renderer.setScaleType(scaleType);
    }

    @Override
    public void setRotation(Rotation rotation) {
        // No render is requested, so the change appears on the next one.
        renderer.setRotation(rotation);
    }

    @Override
    public void setRotationWithFlip(final Rotation rotation, final boolean flipHorizontal,
                                    final boolean flipVertical) {
        renderer.setRotation(rotation, flipHorizontal, flipVertical);
    }

    @Override
    public void clearImage() {
        renderer.releaseTexture();
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
        requestRender();
    }

    public void resetImage() {
        // Unlike clearImage, the bitmap is forgotten without being recycled, so the caller can
        // still use it.
        image = null;
        renderer.releaseTexture();
        requestRender();
    }

    @Override
    public MessageHandler getHandler() {
        return handler;
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
        if (renderer != null) {
            renderer.setHandler(this.handler);
        }
    }

    public void recycleImage() {
        // The reference is cleared only when a recycle happens here, so a bitmap recycled
        // elsewhere stays referenced.
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
    }

    @Override
    public void destroy() {
        recycleImage();
        // Renderer release is queued to run on the GL thread rather than on the calling thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.release();
                }
            }
        });
        // 5863 goes out before setHandler(null), which also removes the handler from the renderer.
        if (handler != null) {
            handler.sendEmptyMessage(5863);
        }
        setHandler(null);
    }

    @Override
    public Rotation getIRotation() {
        return renderer.getRotation();
    }

    @Override
    public boolean isHorizontallyFlipped() {
        return renderer.isFlipHorizontal();
    }

    @Override
    public boolean isVerticallyFlipped() {
        return renderer.isFlipVertical();
    }

    public void setFinalWidth(int viewWidth) {
        renderer.setDisplayWidth(viewWidth);
    }

    public void setFinalHeight(int viewHeight) {
        renderer.setDisplayHeight(viewHeight);
    }

    @Override
    public int getFinalWidth() {
        return renderer.getDisplayWidth();
    }

    @Override
    public int getFinalHeight() {
        return renderer.getDisplayHeight();
    }
}
