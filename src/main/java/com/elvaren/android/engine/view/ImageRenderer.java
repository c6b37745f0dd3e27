/*
 * Renders one bitmap with OpenGL ES 2.0 as a GLSurfaceView renderer. setImageBitmap queues
 * GL-thread work that uploads the bitmap through ImageNativeLibrary into a texture. onDrawFrame
 * draws that texture after viewport.apply(), then binds framebuffer 0 and lets the AdjustShader
 * filter draw the Viewport's texture to the surface. updateAspectRatio turns the image size,
 * surface size, rotation, flips and scale type into the quad in vertexBuffer and the coordinates
 * in texCoordBuffer, but fills them only once both sizes are known. The filter is swapped through
 * setFilter and initialized lazily on the GL thread, and the handler gets empty messages at
 * surface, filter and upload events.
 */
package com.elvaren.android.engine.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineBase;
import com.elvaren.android.engine.base.common.GlUtils;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.base.common.TextureCoords;
import com.elvaren.android.engine.texture.Viewport;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.MessageHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ImageRenderer implements GLSurfaceView.Renderer {

    protected AdjustShader filter;
    protected ImageFilter textureDrawer;
    protected MessageHandler handler;
    /**
     * Fitted display size is recomputed by updateAspectRatio, which overwrites anything set
     * through setDisplayWidth or setDisplayHeight.
     */
    protected int imageWidth, imageHeight;
    protected int surfaceWidth, surfaceHeight;
    protected int displayWidth, displayHeight;

    private GLTextureBase glThread;

    protected Viewport viewport;
    /**
     * -1 means no image texture; hasTexture and both delete paths test against it.
     */
    protected int textureId = -1;

    /**
     * Until this is true, onDrawFrame only clears, and a pending filter init waits too.
     */
    protected boolean imageLoaded;
    protected boolean filterInitPending; // filter was set but is not initialized on the GL thread yet

    private boolean flipHorizontal, flipVertical;
    /**
     * Clip-space corners covering the whole viewport; updateAspectRatio builds new arrays from
     * these and never changes this one.
     */
    private final float vertexCoords[] = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, };

    /**
     * Quad for the filter pass; holds the aspect-fitted corners once updateAspectRatio has run.
     */
    protected final FloatBuffer vertexBuffer;
    /**
     * Rotation, flip and crop for the source draw live only here.
     */
    protected final FloatBuffer texCoordBuffer;
    /**
     * Unscaled quad for drawing the source texture, so fitting is applied only in the filter pass.
     */
    protected final FloatBuffer defaultVertexBuffer;
    /**
     * Filter-pass texture coordinates, built once at construction and never refilled.
     */
    protected final FloatBuffer flipTexBuffer;
    protected final FloatBuffer flipTexBufferAlt;

    private Rotation rotation = Rotation.NORMAL;
    private GLTextureBase.ScaleType scaleType = GLTextureBase.ScaleType.CENTER_INSIDE;


    private int scratchInt = 0;
    private float clearRed = 0.9725f;
    private float clearGreen = 0.9725f;
    private float clearBlue = 0.9725f;

    public ImageRenderer(AdjustShader filter, GLTextureBase glThread) {
        this.glThread = glThread;
        this.filter = filter;

        // Direct buffers in native byte order, 4 bytes per float, so GL can read them; position is
        // reset to 0 after each put so reads start at the first coordinate.
        vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexCoords).position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // texture coordinates are filled per image in updateAspectRatio

        defaultVertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        defaultVertexBuffer.clear();
        defaultVertexBuffer.put(vertexCoords).position(0);

        flipTexBuffer = ByteBuffer.allocateDirect(TextureCoords.coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        flipTexBuffer.clear();
        flipTexBuffer.put(TextureCoords.getCoords(Rotation.fromAngle(180), true, false)).position(0);

        flipTexBufferAlt = ByteBuffer.allocateDirect(TextureCoords.coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        flipTexBufferAlt.clear();
        flipTexBufferAlt.put(TextureCoords.getCoords(Rotation.fromAngle(180), true, false)).position(0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Must run before the log line, which reads the detected tier.
        GlUtils.detectGpuTier();

        Log2.Logger2.e("onSurfaceCreated " + hasTexture() + " gpu level : " + GlUtils.gpuTier);

        // Created here because the GL context is current on this callback's thread; onDrawFrame
        // returns early while viewport is still null.
        viewport = new Viewport();
        textureDrawer = new ImageFilter();
        textureDrawer.init();

        // Black is used only by the first clear of the first frame; onDrawFrame then sets the
        // configured color.
        GLES20.glClearColor(0, 0, 0, 1);

        // no depth buffer
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);

        // A constructor filter is not initialized here; the flag makes the first frame with an
        // image call init and resize.
        if (this.filter != null) {
            filterInitPending = true;
        }

        // Max sizes are queried only when EngineBase.deviceLevel is 0.
        if (EngineBase.deviceLevel == 0) {
            GlUtils.initMaxSizes();
        }

        if (handler != null) {
            // surface created
            handler.sendEmptyMessage(5858);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log2.Logger2.e("onSurfaceChanged " + hasTexture() + " surface size : " + width + " x " + height);

        // The Viewport follows the surface exactly, while updateAspectRatio rounds odd sizes up to
        // even when fitting.
        viewport.setSize(width, height);
        if (this.filter != null) {
            this.filter.resize(width, height);
        }
        surfaceWidth = width;
        surfaceHeight = height;

        // Does nothing until an image size is known; setImageBitmap then recomputes after upload.
        updateAspectRatio();

        if (handler != null) {
            // surface changed
            handler.sendEmptyMessage(5859);
        }
    }


    @Override
    @SuppressLint("WrongCall")
    public void onDrawFrame(GL10 gl) {
        // Frames can arrive before onSurfaceCreated has built the Viewport.
        if (viewport == null) {
            return;
        }

        GLES20.glViewport(0, 0, viewport.getWidth(), viewport.getHeight());
        // This clear uses the color set in the previous frame; the color set next is used by the
        // later clear in this frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(clearRed, clearGreen, clearBlue, 1f);

        if (!imageLoaded) {
            return;
        }

        // Init and resize happen here because this runs on the GL thread; resize uses the Viewport
        // size, which equals the last surface size.
        if (filterInitPending) {
            if (filter != null) {
                filter.init();
                filter.resize(viewport.getWidth(), viewport.getHeight());
            }
            filterInitPending = false;
        }

        // The source is drawn after apply() and before framebuffer 0, the default framebuffer, is
        // bound for the filter pass.
        viewport.apply();
        GLES20.glViewport(0, 0, viewport.getWidth(), viewport.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        try {
            // draw the source texture into the viewport
            if (imageLoaded) {
                textureDrawer.draw(textureId, defaultVertexBuffer, texCoordBuffer);
            }
        } catch (Exception e) {

        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        // Draw texture and filter
        if (filter != null) {
            // The filter samples the Viewport's texture with the fitted quad and the fixed
            // flipTexBuffer coordinates.
            filter.draw(viewport.getTextureId(), 0, vertexBuffer, flipTexBuffer);
        }
    }

    /**
     * With no GLTextureBase, queued work such as uploads and texture deletion is dropped.
     */
    protected void runOnGlThread(Runnable runnable) {
        if (glThread != null) {
            glThread.runOnGlThread(runnable);
        }
    }

    /**
     * A null filter is ignored and keeps the current one. The old filter is released on the
     * calling thread, so callers run this on the GL thread (GLTextureBase.setShader queues it).
     */
    public void setFilter(final AdjustShader newFilter) {
        // Passing the current filter again releases it and schedules it for init on the next frame
        // with an image.
        if (newFilter != null) {
            if (this.filter != null) {
                this.filter.release();
                if (handler != null) {
                    handler.sendEmptyMessage(5863);
                }
            }

            this.filter = newFilter;
            this.filterInitPending = true;
        }
    }

    public AdjustShader getFilter() {
        return this.filter;
    }

    public void releaseTexture() {
        // Deletion is queued, so hasTexture stays true until the GL thread runs it.
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
                textureId = -1;
                imageLoaded = false;
            }
        });
    }

    public boolean hasTexture() {
        return textureId != -1;
    }

    public void setImageBitmap(final Bitmap bitmap, final boolean recycle, final MessageHandler handler) {
        // A null rotation keeps the current rotation and flips, and a null filter keeps the
        // current filter.
        setImageBitmap(bitmap, recycle, handler, null, null, false, false);
    }

    public void setImageBitmap(final Bitmap bitmap, final boolean recycle, final MessageHandler handler, final AdjustShader filter, final Rotation newRotation, final boolean flipHorizontal, final boolean flipVertical) {
        // A null bitmap returns without queueing anything.
        if (bitmap == null) {
            return;
        }

        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the GL thread because the bitmap may be recycled between
                // queueing and running.
                if (bitmap == null || bitmap.isRecycled()) {
                    Log2.Logger2.e("setImageBitmap error : " + (bitmap == null) + " " + (bitmap == null || bitmap.isRecycled()));
                    return;
                }

                // The previous image texture is deleted first, so the renderer holds at most one.
                if (textureId != -1) {
                    GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
                    textureId = -1;
                    imageLoaded = false;
                }

                Bitmap tmpBm = null;

                Log2.Logger2.e("setImageBitmap start resizeBitmap jni : " + (bitmap.getWidth() % 2 == 1) + " " + bitmap.getHeight());

                // pad odd widths to an even width before uploading
                if (bitmap.getWidth() % 2 == 1) {
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    // Example: a 101x50 bitmap becomes 102x50; after the transparent fill the
                    // source is drawn at 0,0, so the extra right column stays transparent.
                    tmpBm = Bitmap.createBitmap(bitmap.getWidth() + 1, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas cv = new Canvas(tmpBm);
                    cv.drawARGB(0x00, 0x00, 0x00, 0x00);
                    cv.drawBitmap(bitmap, 0, 0, paint);
                }

                // The padded copy is uploaded when one exists; the returned id becomes textureId.
                textureId = ImageNativeLibrary.glTexImage2D(tmpBm != null ? tmpBm : bitmap, -1);

                // Only the temporary copy is recycled here, and the message goes to the renderer's
                // own handler, not the parameter.
                if (tmpBm != null && !tmpBm.isRecycled()) {
                    tmpBm.recycle();
                    if (ImageRenderer.this.handler != null) {
                        ImageRenderer.this.handler.sendEmptyMessage(5863);
                    }
                }

                // This is the handler passed to setImageBitmap, not the field.
                if (handler != null) {
                    // texture loaded
                    handler.sendEmptyMessage(806);
                }

                // Rotation and flips change only with a non-null rotation.
                if (newRotation != null) {
                    rotation = newRotation;
                    ImageRenderer.this.flipHorizontal = flipHorizontal;
                    ImageRenderer.this.flipVertical = flipVertical;
                }

                Log2.Logger2.e("setImageBitmap start resizeBitmap jni2 : " + newRotation);


                // Sizes come from the original bitmap, not the padded copy, so a 101-wide image is
                // fitted as 101 wide.
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();

                updateAspectRatio();

                Log2.Logger2.e("setImageBitmap end : " + imageWidth + " " + imageHeight + " " + textureId + " " + recycle);
                // Set after updateAspectRatio, so when the surface size is known the buffers
                // already match the new image on the first frame that draws it.
                imageLoaded = true;

                // Runs on the GL thread here, so the old filter is released there; a null filter
                // keeps the current one.
                if (filter != null) {
                    setFilter(filter);
                }
            }
        });
    }

    public void setScaleType(GLTextureBase.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setDisplayWidth(int width) {
        this.displayWidth = width;
    }

    public void setDisplayHeight(int height) {
        this.displayHeight = height;
    }

    public int getDisplayWidth() {
        return this.displayWidth;
    }

    public int getDisplayHeight() {
        return this.displayHeight;
    }


    protected void updateAspectRatio() {
        // onSurfaceChanged and setImageBitmap both call this, so whichever comes last fills the
        // buffers.
        if (surfaceWidth == 0 || surfaceHeight == 0 || imageWidth == 0 || imageHeight == 0) {
            return;
        }

        float imageWidth = this.imageWidth;
        float imageHeight = this.imageHeight;

        // swap rotation dimensions
        if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
            imageWidth = this.imageHeight;
            imageHeight = this.imageWidth;
        }

        int actWidth = surfaceWidth;
        // Odd surface sizes round up to even, e.g. 1081 becomes 1082.
        if (surfaceWidth % 2 == 1) {
            actWidth++;
        }

        int actHeight = surfaceHeight;
        if (surfaceHeight % 2 == 1) {
            actHeight++;
        }


        float ratioW = actWidth / imageWidth;
        float ratioH = actHeight / imageHeight;

        // calculate width and height to preserve aspect ratio
        float ratioMax = Math.min(ratioW, ratioH);

        displayWidth = Math.round(imageWidth * ratioMax);
        displayHeight = Math.round(imageHeight * ratioMax);

        Log2.Logger2.e("aspect collmode : " + hasTexture() + " imgRotation : " + rotation + " - ratioW : " + ratioW + ", " + actWidth + " / " + imageWidth + " - ratioH : " + ratioH + ", " + actHeight + " / " + imageHeight);
        Log2.Logger2.e("aspect - ratioMax : " + ratioMax + ", sWidth : " + displayWidth + " sHeight" + displayHeight + " " + (actWidth / (float) displayWidth) + " " + (actHeight) / (float) displayHeight);

        // Surface size over fitted size per axis; in the example vR = 1920 / 810 ≈ 2.37 and hR =
        // 1.
        float vR = actHeight / (float) displayHeight;
        float hR = actWidth / (float) displayWidth;
        float[] kVertex = vertexCoords;

        float[] kTexture = TextureCoords.getCoords(rotation, flipHorizontal, flipVertical);

        if (scaleType == GLTextureBase.ScaleType.CENTER_CROP) {
            // For CENTER_CROP the quad fills the surface, and the texture range is trimmed on
            // both sides by these distances. With vR = 2, distHorizontal is (1 - 0.5) / 2 = 0.25,
            // so x samples from 0.25 to 0.75. Each distance is computed from the other axis's
            // ratio.
            float distHorizontal = (1 - 1 / vR) / 2;
            // With the example's values, distHorizontal ≈ 0.289 and distVertical = 0, so y keeps
            // the full range while x samples about 0.289 to 0.711.
            float distVertical = (1 - 1 / hR) / 2;

            // Each corner moves inward, x by distHorizontal and y by distVertical, keeping which
            // end is high or low.
            kTexture = new float[] { flipCoord(kTexture[0], distHorizontal), flipCoord(kTexture[1], distVertical), flipCoord(kTexture[2], distHorizontal), flipCoord(kTexture[3], distVertical), flipCoord(kTexture[4], distHorizontal), flipCoord(kTexture[5], distVertical), flipCoord(kTexture[6], distHorizontal), flipCoord(kTexture[7], distVertical), };

            // The quad stays full size, copied so vertexCoords is not shared.
            float[] scaleCoordinate = new float[] { kVertex[0], kVertex[1], kVertex[2], kVertex[3], kVertex[4], kVertex[5], kVertex[6], kVertex[7], };

            kVertex = scaleCoordinate;
        } else {
            // Every scale type but CENTER_CROP shrinks the quad instead; in the example y is
            // divided by 2.37, so the image spans about -0.42 to 0.42 vertically and the full
            // width.
            float[] scaleCoordinate = new float[] { kVertex[0] / hR, kVertex[1] / vR, kVertex[2] / hR, kVertex[3] / vR, kVertex[4] / hR, kVertex[5] / vR, kVertex[6] / hR, kVertex[7] / vR, };

            kVertex = scaleCoordinate;
        }

        // Cleared and refilled from position 0 so each recompute fully replaces the previous
        // values.
        vertexBuffer.clear();
        vertexBuffer.put(kVertex).position(0);

        texCoordBuffer.clear();
        texCoordBuffer.put(kTexture).position(0);
    }

    //========================================================================
    // flip
    //========================================================================
    private float flipCoord(float currCoord, float dist) {
        // Any nonzero coordinate counts as the high end: with dist 0.25, 1 maps to 0.75 and 0 maps
        // to 0.25.
        return (currCoord != 0) ? 1 - dist : dist;
    }

    //========================================================================
    // Rotation
    //========================================================================
    public void setRotation(Rotation rotation) {
        // Before both sizes are known this only stores the value.
        this.rotation = rotation;
        updateAspectRatio();
    }

    public void setRotation(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        // Flips are stored before setRotation so its recompute uses them.
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setRotation(rotation);
    }

    public Rotation getRotation() {
        return rotation;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    //========================================================================
    // release
    //========================================================================
    public void setHandler(MessageHandler handler) {
        this.handler = handler;
    }

    public void release() {
        // Texture deletion is queued for the GL thread, while the Viewport, drawer and filter are
        // released directly on the calling thread.
        releaseTexture();
        if (viewport != null) {
            viewport.release();
        }
        if (textureDrawer != null) {
            textureDrawer.destroy();
        }
        if (filter != null) {
            filter.release();
        }

        // Clearing the handler stops later messages, including the one a later setFilter would
        // send.
        handler = null;
    }

    public void setClearColor(float r, float g, float b) {
        // Takes effect at the next onDrawFrame, which sets the clear color every frame.
        clearRed = r;
        clearGreen = g;
        clearBlue = b;
    }
}
