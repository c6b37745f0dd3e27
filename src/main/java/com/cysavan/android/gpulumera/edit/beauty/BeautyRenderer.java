/*
 * Warps a face bitmap in stages. The native JPBeauty engine first bulges the eyes, then nose, face
 * and smile mesh warps are drawn with Canvas.drawBitmapMesh, each stage taking the previous
 * output. For preview, setSource sizes the mesh helpers to a preview bitmap and setFaceData
 * supplies landmarks and the face rect. The amount setters then store a value and start a
 * RenderTask, which replaces resultBitmap and calls RenderCallback.onRenderDone. For full size,
 * renderAsync scales the landmarks by the width ratio, rebuilds the helpers for the larger bitmap
 * and emits through a Single. setSource must come before setFaceData, the setters and renderAsync.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.relinker.ReLinker;
import com.elvaren.base.util.BaseAsyncTask;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.MessageHandler;
import com.cysavan.android.gpulumera.imaging.ImageSaver.SaveCallback;
import com.cysavan.android.gpulumera.ui.FaceLiftView;
import com.cysavan.android.gpulumera.ui.NoseLiftView;
import com.cysavan.android.gpulumera.ui.SmileView;
import com.cysavan.android.jni.JPBeauty;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.ArrayList;

public class BeautyRenderer implements SaveCallback {
    private Context context;
    /**
     * Null after a native load failure; applyEffects then skips the eye bulge stage.
     */
    private JPBeauty beautyEngine;
    private Bitmap sourceBitmap, resultBitmap, tempBitmap;
    private MessageHandler lock = new MessageHandler();
    private int faceLiftAmount, noseLiftAmount, smileAmount, faceMeshSize, smileMeshSize, noseMeshSize;
    /**
     * True from onPreExecute until onPostExecute delivers onRenderDone; while true, the amount
     * setters start no new render and call onRenderDone directly.
     */
    private boolean rendering;
    private RectF faceRect;

    private FaceBeautyParams faceData;

    private FaceLiftView.FaceLift faceLift;
    private NoseLiftView.NoseLift noseLift;
    private SmileView.Smile smile;
    private Paint meshPaint;

    private RenderCallback callback;

    /**
     * Amount scaled by 1/800; for example, 400 becomes 0.5.
     */
    private double warpStrength;

    public interface RenderCallback {
        void onRenderDone();

        void onPostSave();
    }

    public BeautyRenderer(Context context) {
        this.context = context;
        // The native library loads through ReLinker. On failure the error is logged and the engine
        // is released and dropped, so later renders skip the eye stage.
        beautyEngine = new JPBeauty(context, new ReLinker.LoadListener() {
            @Override
            public void success() {
            }

            @Override
            public void failure(Throwable t) {
                Crashlytics.logException(t);
                beautyEngine.release();
                beautyEngine = null;
            }
        });
    }

    /**
     * Ignores a null or recycled source. The mesh helpers and paint are created once and reused.
     * The smile helper is created only when smileMesh is non-zero. The mesh sizes are kept so
     * renderAsync can rebuild the helpers at full size.
     */
    public void setSource(Bitmap sourceBitmap, int faceMesh, int noseMesh, int smileMesh, RenderCallback callback) {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) return;

        this.sourceBitmap = sourceBitmap;
        this.callback = callback;
        if (faceLift == null) {
            faceLift = new FaceLiftView.FaceLift(context);
        }
        if (noseLift == null) {
            noseLift = new NoseLiftView.NoseLift(context);
        }
        if (smile == null && smileMesh != 0) {
            smile = new SmileView.Smile(context);
        }
        if (meshPaint == null) {
            meshPaint = new Paint();
            meshPaint.setAntiAlias(true);
            meshPaint.setDither(true);
            meshPaint.setFilterBitmap(true);
        }
        faceMeshSize = faceMesh;
        noseMeshSize = noseMesh;
        smileMeshSize = smileMesh;
        // Safe to call here because faceLift and noseLift were just ensured non-null.
        initMeshVertices();
    }

    public void setFaceData(FaceBeautyParams faceData) {
        this.faceData = faceData;
        // prepare() runs and faceRect is built only when a face origin exists; for example, origin
        // (100, 50) with size 200 x 240 gives the rect (100, 50, 300, 290).
        if(this.faceData != null && this.faceData.getFaceOrigin() != null){
            this.faceData.prepare();
            this.faceRect = new RectF(this.faceData.getFaceOrigin().x, this.faceData.getFaceOrigin().y, this.faceData.getFaceOrigin().x + this.faceData.getFaceWidth(), this.faceData.getFaceOrigin().y + this.faceData.getFaceHeight());
        }
    }

    /**
     * Resets every mesh helper's vertices to sourceBitmap's size using the stored mesh sizes;
     * onSaved also calls it to return the helpers to preview size.
     */
    private void initMeshVertices() {
        faceLift.initVetex(sourceBitmap, faceMeshSize);
        noseLift.initVetex(sourceBitmap, noseMeshSize);
        if (smile != null)
            smile.initVetex(sourceBitmap, smileMeshSize);
    }

    /**
     * Pattern shared by all four setters: the amount is always stored. A render starts only if
     * face data is set, a render was requested, none is running and the source is usable.
     * Otherwise onRenderDone fires at once, so the UI refreshes with the current result.
     */
    public void setFaceLiftAmount(int amount, boolean needsRender) {
        this.faceLiftAmount = amount;
        if (faceData != null && needsRender && !rendering && sourceBitmap != null && !sourceBitmap.isRecycled()) {
            new RenderTask().execute();
        } else if (callback != null) {
            callback.onRenderDone();
        }
    }

    public void setNoseLiftAmount(int amount, boolean needsRender) {
        this.noseLiftAmount = amount;
        if (faceData != null && needsRender && !rendering && sourceBitmap != null && !sourceBitmap.isRecycled()) {
            new RenderTask().execute();
        } else if (callback != null) {
            callback.onRenderDone();
        }
    }

    public void setWarpStrength(int amount, boolean needsRender) {
        this.warpStrength = (double) amount / 800.0;
        if (faceData != null && needsRender && !rendering && sourceBitmap != null && !sourceBitmap.isRecycled()) {
            new RenderTask().execute();
        } else if (callback != null) {
            callback.onRenderDone();
        }
    }

    public void setSmileAmount(int amount, boolean needsRender) {
        this.smileAmount = amount;
        if (faceData != null && needsRender && !rendering && sourceBitmap != null && !sourceBitmap.isRecycled()) {
            new RenderTask().execute();
        } else if (callback != null) {
            callback.onRenderDone();
        }
    }

    /**
     * Starts a render without the checks the setters make; doInBackground reads faceData, so
     * setFaceData must have supplied it first.
     */
    public void render() {
        new RenderTask().execute();
    }

    private class RenderTask extends BaseAsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            rendering = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                // Preview render at scale 1, using the face rect built in setFaceData.
                Bitmap result = applyEffects(sourceBitmap,
                        faceData.getLeftEye(), faceData.getRightEye(),
                        faceData.getMouthLeft(), faceData.getMouthRight(), faceData.getMouthBottom(),
                        faceData.getSmilePoints(), faceData.getSmileWeights(),
                        faceData.getFaceWidth(), faceData.getFaceHeight(),
                        faceRect, 1);
                // The previous result is recycled before being replaced, so a bitmap taken earlier
                // from getResult becomes unusable.
                if (resultBitmap != null && !resultBitmap.isRecycled()) {
                    resultBitmap.recycle();
                    resultBitmap = null;
                }
                resultBitmap = result;
            } else {
                // With no usable source, the old result is dropped and getResult returns null.
                if (resultBitmap != null && !resultBitmap.isRecycled()) {
                    resultBitmap.recycle();
                    resultBitmap = null;
                }
                resultBitmap = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Delivers onRenderDone on the main thread when the context is an Activity; otherwise
            // it runs on the current thread. The rendering flag is reset in the same block.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onRenderDone();
                                rendering = false;
                                BaseUtil.clearMemory();
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onRenderDone();
                        rendering = false;
                        BaseUtil.clearMemory();
                    }
                }
            } else {
                if (callback != null) {
                    callback.onRenderDone();
                    rendering = false;
                    BaseUtil.clearMemory();
                }
            }
        }
    }

    /**
     * Runs the stages in order: eye bulge, then nose, face and smile. Each stage takes the
     * previous output, and intermediate bitmaps are recycled. src itself is never recycled and is
     * returned unchanged when no stage applies, so callers must not assume the result is a copy.
     */
    private Bitmap applyEffects(Bitmap src,
                                PointF leftEye, PointF rightEye,
                                PointF mouthLeft, PointF mouthRight, PointF mouthBottom,
                                ArrayList<PointF> smilePoints, ArrayList<Float> smileWeightList,
                                float faceWidth, float faceHeight,
                                RectF faceRect, float scale) {
        if (src == null || src.isRecycled())
            return null;
        Bitmap processed = src;
        // Both eyes get the same strength and a radius of faceWidth / 7; for example, a 280 px
        // wide face gives a radius of 40.
        if (leftEye != null && rightEye != null && beautyEngine != null &&
                src != null && !src.isRecycled()) {
            beautyEngine.storeBitmap(src, false);
            beautyEngine.initBulgeEye();
            beautyEngine.computeBulgeEye((int) leftEye.x, (int) leftEye.y, warpStrength, (int) faceWidth / 7);
            beautyEngine.computeBulgeEye((int) rightEye.x, (int) rightEye.y, warpStrength, (int) faceWidth / 7);

            processed = beautyEngine.getBitmap();
            beautyEngine.releaseBulgeEye();
        }
        if (noseLift != null && mouthLeft != null && mouthRight != null && mouthBottom != null &&
                processed != null && !processed.isRecycled()) {

            noseLift.setCoords(mouthBottom, mouthLeft, mouthRight);
            // A null vertex array skips this stage and keeps the current bitmap.
            float[] meshPoints = noseLift.processNoseResizing(processed, noseLiftAmount, 1f, 1f, 1f);
            if (meshPoints != null && meshPaint != null) {
                // The warped image is drawn into a fresh ARGB_8888 bitmap of the same size.
                Bitmap bmp = Bitmap.createBitmap(processed.getWidth(), processed.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmapMesh(processed,
                        noseLift.getMeshWidth(), noseLift.getMeshHeight(),
                        meshPoints, 0, null, 0, meshPaint);
                // The replaced intermediate is recycled unless it is the caller's src.
                if (processed != bmp) {
                    if (processed != null && !processed.isRecycled() && processed != src)
                        processed.recycle();
                    processed = bmp;
                }
            }
        }
        // A zero face width or height skips the face warp.
        if (faceLift != null && faceWidth != 0 && faceHeight != 0 &&
                processed != null && !processed.isRecycled()) {

            float[] meshPoints = faceLift.processFaceResizing(processed, faceLiftAmount, faceRect, (int) faceWidth, (int) faceHeight, 1f);
            if (meshPoints != null && meshPaint != null) {
                Bitmap bmp = Bitmap.createBitmap(processed.getWidth(), processed.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmapMesh(processed,
                        faceLift.getMeshWidth(), faceLift.getMeshHeight(),
                        meshPoints, 0, null, 0, meshPaint);
                if (processed != bmp) {
                    if (processed != null && !processed.isRecycled() && processed != src)
                        processed.recycle();
                    processed = bmp;
                }
            }
        }
        // Needs at least two smile points and one weight; only the first two points and the first
        // weight are used.
        if (smile != null &&
                smilePoints != null && smileWeightList != null &&
                smilePoints.size() >= 2 && smileWeightList.size() >= 1 &&
                processed != null && !processed.isRecycled()) {

            float[] meshPoints = smile.processSmile(processed,
                    smileAmount, smilePoints.get(0), smilePoints.get(1), smileWeightList.get(0), 1f, 1f, 1f);
            if (meshPoints != null && meshPaint != null) {
                Bitmap bmp = Bitmap.createBitmap(processed.getWidth(), processed.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmapMesh(processed,
                        smile.getMeshWidth(), smile.getMeshHeight(),
                        meshPoints, 0, null, 0, meshPaint);
                if (processed != bmp) {
                    if (processed != null && !processed.isRecycled() && processed != src)
                        processed.recycle();
                    processed = bmp;
                }
            }
        }
        return processed;
    }

    /**
     * Returns the live reference, which the next render recycles.
     */
    public Bitmap getResult() {
        return resultBitmap;
    }

    /**
     * Single.create routes any exception thrown by renderTo to onError; the work runs on whichever
     * thread subscribes.
     */
    public Single<Bitmap> renderAsync(final Bitmap pSourceBitmap) {
        return Single.create(emitter -> renderTo(pSourceBitmap, emitter));
    }

    private void renderTo(Bitmap pSourceBitmap, SingleEmitter<Bitmap> e) throws Exception {
        // The previous preview result is recycled and cleared before the full-size render.
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
        }
        resultBitmap = null;
        BaseUtil.clearMemory();

        // Emits an error in this case, so the resulting Single always completes.
        if (faceData == null || pSourceBitmap == null || pSourceBitmap.isRecycled()) {
            e.onError(new IllegalStateException("Face data or source bitmap is not available"));
            return;
        }

        // Face data is scaled from the preview bitmap to pSourceBitmap's size
        float scale = ((float) pSourceBitmap.getWidth()) / sourceBitmap.getWidth();

        // +++ face bitmap rect
        float faceWidth = faceData.getFaceWidth() * scale, faceHeight =  faceData.getFaceHeight() * scale;
        // --- face bitmap rect

        PointF faceLeftEye = null, faceRightEye = null;
        // Eyes are scaled only as a pair; for example, a 1000 px preview and a 4000 px source give
        // scale 4, so an eye at (120, 80) moves to (480, 320).
        if(faceData.getLeftEye() != null && faceData.getRightEye() != null){
            faceLeftEye = new PointF(faceData.getLeftEye().x * scale, faceData.getLeftEye().y * scale);
            faceRightEye = new PointF(faceData.getRightEye().x * scale, faceData.getRightEye().y * scale);
        }

        PointF faceMouthLeft = null, faceMouthRight = null, faceMouthBottom = null;
        if(faceData.getMouthLeft() != null && faceData.getMouthRight() != null && faceData.getMouthBottom() != null) {
            faceMouthLeft = new PointF(faceData.getMouthLeft().x * scale, faceData.getMouthLeft().y * scale);
            faceMouthRight = new PointF(faceData.getMouthRight().x * scale, faceData.getMouthRight().y * scale);
            faceMouthBottom = new PointF(faceData.getMouthBottom().x * scale, faceData.getMouthBottom().y * scale);
        }

        // - smile_points
        ArrayList<PointF> smile_points = null;
        // Only the first two smile points are copied, and both lists must be present.
        if(faceData.getSmilePoints() != null && faceData.getSmileWeights() != null && faceData.getSmilePoints().size() > 1) {
            smile_points = new ArrayList<>();
            smile_points.add(new PointF( ((PointF)faceData.getSmilePoints().get(0)).x * scale, ((PointF)faceData.getSmilePoints().get(0)).y * scale));
            smile_points.add(new PointF( ((PointF)faceData.getSmilePoints().get(1)).x * scale, ((PointF)faceData.getSmilePoints().get(1)).y * scale));
        }

        // - smile_weights
        ArrayList<Float> smile_weights = null;
        if(smile_points != null) {
            smile_weights = new ArrayList<>();
            // The weight is recomputed as the horizontal gap between the scaled points rather than
            // copied from faceData; for example, x = 400 and x = 640 give 240, followed by 0.
            float w = Math.abs(smile_points.get(0).x - smile_points.get(1).x);
            smile_weights.add(w);
            smile_weights.add(0f);
        }

        RectF faceRectScaled = null;
        // faceRect is set only when a face origin existed, so the origin can be read here.
        if(faceRect != null) {
            faceRectScaled = new RectF(faceRect);
            faceRectScaled.set(faceData.getFaceOrigin().x * scale, faceData.getFaceOrigin().y * scale, (faceData.getFaceOrigin().x * scale) + faceWidth, (faceData.getFaceOrigin().y * scale) + faceHeight);
        }

        // Replaces the preview helpers with new ones sized to the full bitmap, including a smile
        // helper whatever smileMeshSize is. onSaved later resets their vertices to preview size.
        noseLift = new NoseLiftView.NoseLift(context);
        faceLift = new FaceLiftView.FaceLift(context);
        smile = new SmileView.Smile(context);
        noseLift.initVetex(pSourceBitmap, noseMeshSize);
        faceLift.initVetex(pSourceBitmap, faceMeshSize);
        smile.initVetex(pSourceBitmap, smileMeshSize);

        Bitmap result = applyEffects(pSourceBitmap,
                faceLeftEye, faceRightEye,
                faceMouthLeft, faceMouthRight, faceMouthBottom,
                smile_points, smile_weights,
                faceWidth, faceHeight, faceRectScaled, scale);

        // The result may be pSourceBitmap itself if no stage ran.
        e.onSuccess(result);
        return;
    }

    @Override
    public void onSaved(final Uri uri, final Bitmap b) {
        Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
        if (callback != null)
            callback.onPostSave();
        initMeshVertices();
        if (tempBitmap != null && !tempBitmap.isRecycled()) {
            tempBitmap.recycle();
            tempBitmap = null;
        }
    }

    @Override
    public void onSavedFlag(Uri uri, boolean flag) {

    }

    /**
     * Drops the mesh helpers, the native engine, the paint and the callback; sourceBitmap and
     * resultBitmap are left as they are.
     */
    public void release() {
        if (tempBitmap != null && !tempBitmap.isRecycled()) {
            tempBitmap.recycle();
            tempBitmap = null;
        }
        if (noseLift != null) {
            noseLift = null;
        }
        if (faceLift != null) {
            faceLift.destory();
            faceLift = null;
        }
        if(beautyEngine != null){
            beautyEngine.release();
            beautyEngine = null;
        }
        smile = null;
        meshPaint = null;
        faceRect = null;
        callback = null;
        BaseUtil.clearMemory();
    }
}
