/*
 * Lets the user paint soft, blurred strokes over a photo. Each stroke's colour is sampled from the
 * pixels under the finger, and the strokes are drawn onto a copy of the image, so the untouched
 * copy stays available for restore, undo and the before view. setData builds the preview-size
 * bitmaps, the BrushController that keeps stroke history, the PhotoViewAttacher for zooming and
 * the MinimapView magnifier. The manual touch listener turns a drag into a smoothed Path and
 * commits it on release. undo and redo rebuild the painted copy from the history. saveBitmap
 * replays the committed strokes, scaled, onto a full-size bitmap. A background face-detection task
 * can switch the view to auto mode with eye points, or fall back to manual.
 */
package com.cysavan.android.gpulumera.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.cysavan.android.gpulumera.edit.beauty.BrushController;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.gpulumera.edit.beauty.FaceDetectorWrapper;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.Log2.Logger2;

import io.reactivex.Single;

import java.util.ArrayList;

/**
 * Image view that owns two bitmaps and the stroke state. It must be fed through setData (or the
 * Activity constructor) before it draws anything.
 */
public class DarkCircleView extends AppCompatImageView {
    private CandyDialog mAlertDialog;
    /**
     * Preview-size working image, never painted on: it is the source for colour sampling, for the
     * before view and for every rebuild of mBitmapAfter.
     */
    private Bitmap mBitmap;
    /**
     * Preview image with the committed strokes burned in; recreated from mBitmap whenever the
     * history is cleared or replayed.
     */
    private Bitmap mBitmapAfter;
    private Canvas mDarkCircleCanvas;
    private BeautyCallback mCallback;
    private Face mCurrentFace;
    private Paint mFacePaint;
    private Paint mDarkCirclePaint;
    private RectF mSelectRect;
    private PhotoViewAttacher mAttacher;
    private Activity mActivity;

    private SparseArray<Face> mFaces;

    private MinimapView mCrop;
    private BrushController mDarkCircle;
    private PointF mTouch;
    private PointF mCurrentTouchCoord;
    private PointF mCurrentTouchCoordOnScreen;

    /**
     * Brush width in screen pixels, set by setProgress; drawing code divides it by the zoom scale
     * to get bitmap units.
     */
    private int mWidth;
    private int INIT_CIRCLE_SIZE = 15;

    private ProgressBar pb_beauty;

    private boolean mIsManual;
    private boolean mIsDrawing;
    private boolean mIsShowCircle;
    private boolean mIsShowOriginal;
    private boolean mIsSaving;
    private boolean mIsHiding;
    /**
     * True from ACTION_DOWN until the first drawn segment or release; while true the brush circle
     * is shown and pending redo strokes may be discarded.
     */
    private boolean mIsTouchDown;
    /**
     * Becomes true once a drag has moved at least DRAW_TOLERANCE on one axis, so a tap or tiny
     * jitter never records a stroke.
     */
    private boolean mIsStartDrawing;
    private boolean mIsMoving;

    private Paint mPathPaint;
    private Point mLayoutPoint;

    private Path mPath;
    private Path mDarkCirclePath;

    private PointF mPathPoint;

    /**
     * Minimum movement, in bitmap coordinates, between two recorded path segments once drawing has
     * started.
     */
    private final float TOUCH_TOLERANCE = 4;
    private float DRAW_TOLERANCE = 15;

    private int BLUR = 10;

    /**
     * size holds the preview width and height. mActivity is assigned before setData, because
     * MinimapView and DisplayHelper are built from it there; this constructor does not create the
     * alert dialog, which only setActivity does.
     */
    public DarkCircleView(Activity context, Bitmap bitmap, int[] size, ProgressBar pb_beauty, BeautyCallback callback) {
        super(context);
        mActivity = context;
        mLayoutPoint = new Point(size[0], size[1]);
        initView();
        // callback must be non-null here, because setData and failedGetFace call it without a null
        // check.
        setData(bitmap, size, pb_beauty, callback);
    }

    public DarkCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutPoint = new Point();
        initView();
    }

    public DarkCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutPoint = new Point();
        initView();
    }

    private void initView() {
        initBooleanVariables();
        initPoints();
        initPaint();
        initPath();
    }


    public void setActivity(Activity activity) {
        mActivity = activity;
        if (mActivity != null) {
            initDialog();
        }
    }

    public boolean getStatus() {
        return mIsManual;
    }

    /**
     * Runs only once per view: a second call returns at once because mBitmap is already set, and a
     * null or recycled bitmap is ignored. A bitmap that already matches value is copied; otherwise
     * it is rescaled, for example value {1079, 1920} gives a 1080x1920 bitmap.
     */
    public void setData(Bitmap bitmap, int[] value, ProgressBar progressBar, BeautyCallback callback) {
        if (mBitmap != null) {
            return;
        }

        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        mCallback = callback;
        pb_beauty = progressBar;
        if (bitmap.getWidth() == value[0] && bitmap.getHeight() == value[1]) {
            mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            // an odd target width is rounded up to an even one
            mBitmap = Bitmap.createScaledBitmap(bitmap, (value[0] % 2 == 1) ? value[0] + 1 : value[0], value[1], true);
        }

        // The painted copy starts identical to the working image.
        mBitmapAfter = mBitmap.copy(Bitmap.Config.ARGB_8888, mBitmap.isMutable());

        mDarkCircle = new BrushController(getContext(), mBitmap);

        mSelectRect = new RectF();

        mLayoutPoint.set(value[0], value[1]);

        // Starts the touch point at the centre of the preview, e.g. 540,960 for a 1080x1920
        // layout.
        mTouch.set((int) (mLayoutPoint.x / 2), (int) (mLayoutPoint.y / 2));
        mCrop = new MinimapView(mActivity, value[0], CameraAppState.screenSize.x);
        mCrop.setVisibility(View.VISIBLE);

        // Converted from display-independent units once here; repeated calls cannot convert it
        // twice because setData returns early after the first run.
        INIT_CIRCLE_SIZE = DisplayHelper.getInstance(mActivity).toPixel(INIT_CIRCLE_SIZE);

        mAttacher = new PhotoViewAttacher(this);

        setImageBitmap(mBitmap);

        // Starts in manual mode; through setImageSelectStatus and clearBitmap this also creates
        // mDarkCircleCanvas, which ACTION_UP needs.
        failedGetFace();

        if (getContext() != null) {
            // The gesture threshold is 5 display-independent units converted to pixels, replacing
            // the default of 15.
            DRAW_TOLERANCE = DisplayHelper.getInstance(getContext()).toPixel(5);
        }

        // Reports the bitmap's real size, which can differ from value by one pixel of width
        // because of the rounding above.
        mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
    }

    private void initBooleanVariables() {
        mIsManual = true;
        mIsDrawing = false;
    }

    private void initPath() {
        mPath = new Path();
        mDarkCirclePath = new Path();
    }

    private void initPoints() {
        mTouch = new PointF();
        mPathPoint = new PointF();
        mCurrentTouchCoord = new PointF();
        // Before any touch, the on-screen brush position is the centre of the screen area below
        // the status bar.
        if (CameraAppState.screenSize != null) {
            mCurrentTouchCoordOnScreen = new PointF(CameraAppState.screenSize.x / 2, (CameraAppState.screenSize.y - CameraAppState.statusBarHeight) / 2);
        } else {
            mCurrentTouchCoordOnScreen = new PointF();
        }
    }

    private void initDialog() {
        if (mActivity != null) {
            // Prepares a face-detection-failed dialog; it is only built when an Activity is
            // supplied through setActivity.
            mAlertDialog = new CandyDialog(mActivity);
            mAlertDialog.setDialogType(CustomDialog.AlertType.CUSTOM);
            mAlertDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
        }
    }

    private void initCanvas() {
        // Canvas with no bitmap yet; ACTION_UP binds it to the current mBitmapAfter before each
        // stroke is drawn.
        mDarkCircleCanvas = new Canvas();
    }

    private void initPaint() {
        mFacePaint = new Paint();
        mFacePaint.setAntiAlias(true);
        mFacePaint.setFilterBitmap(true);
        mFacePaint.setColor(Color.WHITE);
        mFacePaint.setStyle(Paint.Style.STROKE);
        mFacePaint.setStrokeWidth(5);

        mPathPaint = new Paint();
        mPathPaint.setAntiAlias(true);
        mPathPaint.setDither(true);
        mPathPaint.setColor(Color.WHITE);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        // This width is only a starting value: onDraw overwrites it with mWidth divided by the
        // zoom scale whenever a stroke is shown.
        mPathPaint.setStrokeWidth(25);
        mPathPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mDarkCirclePaint = new Paint();
        mDarkCirclePaint.setStyle(Paint.Style.STROKE);
        mDarkCirclePaint.setStrokeJoin(Paint.Join.ROUND);
        mDarkCirclePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Drawing gesture handler, installed when manual mode is selected.
     */
    private OnTouchListener mOnManualTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while hidden or showing the original leaves the event unconsumed, so
            // nothing is drawn in those states.
            if (mIsHiding) {
                return false;
            }
            if (mIsShowOriginal) {
                return false;
            }
            // Maps screen coordinates to bitmap coordinates by removing the displayed image offset
            // and zoom. For example, x 500, left 100 and scale 2 give 200.
            float touchX = (event.getX() - mAttacher.getDisplayRect().left) / mAttacher.getScale();
            float touchY = (event.getY() - mAttacher.getDisplayRect().top) / mAttacher.getScale();
            if (mCurrentTouchCoord != null) {
                mCurrentTouchCoord.set(touchX, touchY);
            }
            if (mCurrentTouchCoordOnScreen != null) {
                mCurrentTouchCoordOnScreen.set(event.getX(), event.getY());
            }

            // In move mode every event goes to the zoom/pan attacher instead of drawing.
            if (mIsMoving) {
                mAttacher.onTouch(v, event);
                return true;
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (mPath != null && mPathPoint != null && mDarkCirclePath != null && mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
                        mIsTouchDown = true;
                        mIsDrawing = true;

                        if (mCrop != null) {
                            // Loads the magnifier with the current image and point before it is
                            // attached, so it does not show stale content.
                            setCropView(mBitmapAfter, mPathPoint, mPath, mPathPaint);
                            mCrop.attach(DarkCircleView.this);
                        }
                        // Each gesture starts a fresh live path and clears the accumulated stroke
                        // path.
                        mPath.reset();
                        mPath.moveTo(touchX, touchY);

                        mDarkCirclePath.reset();
                        mPathPoint.set(touchX, touchY);
                        invalidate();

                        if (mCrop != null) {
                            mCrop.setTouchPosition(event.getX(), event.getY());
                        }
                    } else {
                        Logger2.e("ACTION_DOWN Canvas or Path or Point is null");
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mDarkCircle != null && mPathPoint != null && mPath != null && mPathPaint != null) {
                        float dx = Math.abs(touchX - mPathPoint.x);
                        float dy = Math.abs(touchY - mPathPoint.y);

                        // The stroke only starts after the finger passes DRAW_TOLERANCE; after
                        // that, segments are added whenever movement reaches TOUCH_TOLERANCE.
                        if (dx >= DRAW_TOLERANCE || dy >= DRAW_TOLERANCE) {
                            mIsStartDrawing = true;
                        }

                        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                            if (mIsStartDrawing) {
                                // a new stroke after undo drops the strokes that could have been redone
                                if ((mDarkCircle.getStrokeCount() != mDarkCircle.getPaths().size()) && mIsTouchDown) {
                                    // With 5 recorded paths and a stroke count of 3, this calls
                                    // removePath and removePaint with 5 and then 4. It runs only
                                    // on the first segment after touch down, because mIsTouchDown
                                    // is then cleared.
                                    for (int i = mDarkCircle.getPaths().size(); i > mDarkCircle.getStrokeCount(); i--) {
                                        mDarkCircle.removePath(i);
                                        mDarkCircle.removePaint(i);
                                        mCallback.onRenderDone();
                                    }
                                    mIsTouchDown = false;
                                } else {
                                    mIsTouchDown = false;
                                }

                                // Smooths the line by curving to the midpoint between the previous
                                // and current points. For example, from (10,10) towards (20,14)
                                // the curve ends at (15,12) with (10,10) as its control point.
                                mPath.quadTo(mPathPoint.x, mPathPoint.y, (mPathPoint.x + touchX) / 2, (mPathPoint.y + touchY) / 2);
                                mPathPoint.x = touchX;
                                mPathPoint.y = touchY;

                                // Samples the image under the new point so the brush colour
                                // follows the local skin tone.
                                mDarkCircle.sampleColor(mBitmap, (int) mPathPoint.x, (int) mPathPoint.y, true);
                            }
                        }
                        if (mCrop != null) {
                            mCrop.setTouchPosition(event.getX(), event.getY());
                            setCropView(mBitmapAfter, mPathPoint, mPath, mPathPaint);
                        }
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mIsDrawing = false;
                    mIsTouchDown = false;

                    if (mCrop != null) {
                        mCrop.detach(DarkCircleView.this);
                    }

                    if (mIsStartDrawing) {
                        if (mDarkCirclePaint != null && mDarkCirclePath != null) {
                            // Closes the curve at the last touched point before the stroke is
                            // committed.
                            mPath.lineTo(mPathPoint.x, mPathPoint.y);
                            mDarkCirclePath.addPath(mPath);

                            mDarkCirclePaint.setColor(mDarkCircle.getColor());
                            mDarkCirclePaint.setAlpha(35);
                            // Dividing by zoom keeps the stroke as wide on screen as the brush
                            // circle; at scale 2 a 60 px brush becomes 30 bitmap pixels.
                            mDarkCirclePaint.setStrokeWidth(mWidth / mAttacher.getScale());
                            mDarkCirclePaint.setMaskFilter(new BlurMaskFilter(BLUR, BlurMaskFilter.Blur.NORMAL));
                            // Rebinding each time matters because undo, redo and clear replace
                            // mBitmapAfter with a new bitmap.
                            mDarkCircleCanvas.setBitmap(mBitmapAfter);
                            mDarkCircleCanvas.drawPath(mDarkCirclePath, mDarkCirclePaint);

                            // History receives its own Path and Paint copies, so the next
                            // gesture's reset of mDarkCirclePath or change to mDarkCirclePaint
                            // does not alter recorded strokes.
                            mDarkCircle.addStroke(new Path(mDarkCirclePath), new Paint(mDarkCirclePaint));
                            if (mCallback != null) {
                                mCallback.onRenderDone();
                            }
                            mDarkCircle.resetColor();
                        }
                    }
                    mIsStartDrawing = false;
                    invalidate();
                    break;
            }
            return true;
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing needs the layout point, a live working bitmap and the brush controller; after
        // destory, mLayoutPoint is null and nothing is drawn.
        if (canvas == null || isInEditMode() || mLayoutPoint == null) {
            return;
        }

        if (mBitmap == null || mBitmap.isRecycled()) {
            Logger2.e("Bitmap is null or recycled " + mBitmap + " / " + mBitmapAfter);
            return;
        }

        if (mDarkCircle == null) {
            return;
        }

        canvas.save();

        Matrix imageMatrix = null;
        if (mAttacher != null) {
            imageMatrix = new Matrix();
            mAttacher.getDisplayMatrix(imageMatrix);
        }

        if (mAttacher != null && imageMatrix != null) {
            // While saving, the zoom matrix is skipped so the image is drawn at bitmap
            // coordinates.
            if (!mIsSaving) {
                canvas.setMatrix(imageMatrix);
            }
            // The before view draws only the untouched working bitmap, with no live stroke, circle
            // or magnifier.
            if (mIsShowOriginal) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
                return;
            }

            canvas.drawBitmap(mBitmapAfter, 0, 0, null);

            // The live stroke is drawn in bitmap space under the same matrix as the image, so it
            // lines up at any zoom.
            if (mIsDrawing) {
                mPathPaint.setStrokeWidth(mWidth / mAttacher.getScale());
                canvas.drawPath(mPath, mPathPaint);
            }
        } else {
            canvas.restore();
            return;
        }

        canvas.restore();

        if (!mIsSaving) {
            if (mIsShowCircle || mIsTouchDown) {
                if (mCurrentTouchCoordOnScreen != null) {
                    // The radius works out to mWidth / 2 screen pixels whatever the zoom. For
                    // example, mWidth 60 at scale 3 gives 20 / (2/3) = 30.
                    canvas.drawCircle(mCurrentTouchCoordOnScreen.x, mCurrentTouchCoordOnScreen.y, (mWidth / mAttacher.getScale()) / (2 / mAttacher.getScale()), mFacePaint);
                }
            }


            // The magnifier is drawn after the restore, in screen coordinates on top of
            // everything.
            canvas.save();

            if (mCrop != null) {
                mCrop.draw(canvas);
            }

            canvas.restore();
        }
    }


    /**
     * Drops every stroke, restores the painted copy to the original and tells the callback to
     * refresh.
     */
    public void reset() {
        clearBitmap();
        if (mCallback != null) {
            mCallback.onRenderDone();
        }
        invalidate();
    }

    /**
     * Pushes the current image, point, zoom and stroke into the magnifier. Before the stroke
     * starts, the bubble follows the finger at half the brush width; once drawing starts, the
     * bubble size is 0.
     */
    private void setCropView(Bitmap bitmap, PointF point, Path path, Paint paint) {
        if (mCrop == null || mAttacher == null || mCurrentTouchCoord == null) {
            return;
        }
        mCrop.setBitmap(bitmap);
        mCrop.setPoint(point);
        mCrop.setScale(mAttacher.getScale());
        mCrop.setStroke(path, paint, mWidth / mAttacher.getScale());
        mCrop.setViewSize(getWidth(), getHeight());
        mCrop.setRenderParams(null, 0, null);
        if (!mIsStartDrawing) {
            mCrop.setPointMove(mCurrentTouchCoord);
            mCrop.setBubbleSize((mWidth / mAttacher.getScale()) / (2 / mAttacher.getScale()));
        } else {
            mCrop.setBubbleSize(0);
        }
    }

    public enum TOGGLE {
        AUTO, MANUAL
    }


    /**
     * Face detection run off the main thread, with the progress bar shown for its duration.
     */
    private class LoadData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (pb_beauty != null) {
                pb_beauty.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (mBitmap == null || mBitmap.isRecycled()) {
                Logger2.e("FaceDetector : bitmap is null or recycled");
                return null;
            }

            if (mActivity == null) {
                Logger2.e("Activity is null");
                return null;
            }

            // Tracking and all landmarks are requested, and the detector is released right after
            // one detect call on the working bitmap.
            FaceDetector detector = new FaceDetector.Builder(mActivity)
                    .setTrackingEnabled(true)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS).build();
            FaceDetectorWrapper detectorWrapper = new FaceDetectorWrapper(detector);
            Frame frame = new Frame.Builder().setBitmap(mBitmap).build();

            mFaces = detectorWrapper.detect(frame);
            detectorWrapper.release();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only the first detected face is used. Auto mode is kept only if its eye points can
            // be set; otherwise, as when no face is found, the view falls back to manual.
            if (mFaces != null && mFaces.size() > 0) {
                Logger2.e("Success. Face size : " + mFaces.size());
                mIsManual = false;
                setImageSelectStatus(TOGGLE.AUTO);
                mCurrentFace = mFaces.valueAt(0);
                if (!mDarkCircle.updateEyePoints(mCurrentFace)) {
                    failedGetFace();
                }
            } else {
                Logger2.e("Face detect failed");
                failedGetFace();
            }

            if (pb_beauty != null) {
                pb_beauty.setVisibility(View.GONE);
            }

            if (mCallback != null && mBitmap != null && !mBitmap.isRecycled()) {
                mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
            }
            invalidate();
        }
    }

    /**
     * Brush width is progress plus 10, in display-independent units converted to pixels, so
     * progress 0 still gives a 10-unit brush.
     */
    public void setProgress(int progress) {
        if (mActivity != null) {
            mWidth = DisplayHelper.getInstance(mActivity).toPixel(progress + 10);
        }

        if (mBitmapAfter != null && mPathPoint != null && mFacePaint != null) {
            // If either coordinate of the path point is zero, it is moved to the bitmap centre.
            if (mPathPoint.x == 0 || mPathPoint.y == 0) {
                mPathPoint.set(mBitmapAfter.getWidth() / 2, mBitmapAfter.getHeight() / 2);
            }
        }
        invalidate();
    }

    /**
     * Requires mBitmap and mDarkCircle to exist. It replaces the painted copy with a fresh copy of
     * the original, recreates the stroke canvas and the paints, and empties the stroke history.
     */
    public void clearBitmap() {
        if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
            mBitmapAfter.recycle();
            mBitmapAfter = null;
        }

        mBitmapAfter = mBitmap.copy(Bitmap.Config.ARGB_8888, mBitmap.isMutable());
        initCanvas();
        initPaint();

        mDarkCircle.resetColor();
        mDarkCircle.clearStrokes();
        invalidate();
    }

    /**
     * Both modes clear all strokes; only MANUAL installs the drawing touch listener.
     */
    public void setImageSelectStatus(TOGGLE status) {
        if (status == TOGGLE.MANUAL) {
            mIsManual = true;
            clearBitmap();
            setOnTouchListener(mOnManualTouchListener);
        } else {
            mIsManual = false;
            clearBitmap();
        }
        invalidate();
    }

    /**
     * Reverts to manual drawing and notifies the callback through onStop2.
     */
    private void failedGetFace() {
        mIsManual = true;
        mCurrentFace = null;
        setImageSelectStatus(TOGGLE.MANUAL);
        mCallback.onStop2();
    }

    /**
     * Renders this view, including overlays, into the given bitmap and returns that same bitmap.
     */
    private Bitmap captureCanvas(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        return bitmap;
    }

    /**
     * Moves the history's stroke count back and rebuilds the painted copy from it.
     */
    public void undo() {
        if (mDarkCircle == null || mBitmapAfter == null || mBitmapAfter.isRecycled()) {
            return;
        }
        mDarkCircle.stepBack();
        drawHistory();
    }

    public void redo() {
        if (mDarkCircle == null || mBitmapAfter == null || mBitmapAfter.isRecycled()) {
            return;
        }
        mDarkCircle.stepForward();
        drawHistory();
    }

    /**
     * Rebuilds from the untouched image by replaying only the first getStrokeCount strokes. With 4
     * recorded strokes and a count of 2 after two undos, only strokes 0 and 1 are drawn, and a
     * redo adds stroke 2.
     */
    private void drawHistory() {
        if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
            mBitmapAfter.recycle();
        }
        mBitmapAfter = mBitmap.copy(Bitmap.Config.ARGB_8888, mBitmap.isMutable());
        Canvas canvas = new Canvas(mBitmapAfter);
        for (int i = 0; i < mDarkCircle.getStrokeCount(); i++) {
            canvas.drawPath(mDarkCircle.getPaths().get(i), mDarkCircle.getPaints().get(i));
        }
        if (mCallback != null) {
            mCallback.onRenderDone();
        }
        invalidate();
    }

    public void showCircle(boolean show) {
        mIsShowCircle = show;
        invalidate();
    }

    public void showOriginalBitmap(boolean show) {
        mIsShowOriginal = show;
        invalidate();
    }

    /**
     * Tears the view down: both bitmaps are recycled, the touch listener is removed and most
     * references are cleared, so the view cannot draw or be edited afterwards.
     */
    public void destory() {
        setOnTouchListener(null);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
            mBitmapAfter.recycle();
            mBitmapAfter = null;
        }
        mOnManualTouchListener = null;
        mTouch = null;
        if (mFaces != null) {
            mFaces.clear();
            mFaces = null;
        }
        mSelectRect = null;
        mAlertDialog = null;
        mCurrentFace = null;
        mFacePaint = null;
        mCallback = null;
        pb_beauty = null;
        if (mCrop != null) {
            mCrop.release();
            mCrop = null;
        }
        mAttacher = null;
        if (mDarkCircle != null) {
            mDarkCircle.release();
        }
        mPathPaint = null;
        mLayoutPoint = null;
        mPath = null;
        mDarkCirclePath = null;
        mDarkCirclePaint = null;
        mPathPoint = null;
        mDarkCircleCanvas = null;
    }

    /**
     * Undo is possible when at least one stroke is recorded and the stroke count is above zero.
     */
    public boolean isCanUndo() {
        if (mDarkCircle == null) {
            return false;
        }
        return !(mDarkCircle.getPaths().size() <= 0 || mDarkCircle.getStrokeCount() == 0);
    }

    public boolean isCanRedo() {
        if (mDarkCircle == null) {
            return false;
        }
        // Redo is possible whenever undone strokes remain, that is when fewer strokes are counted
        // than are recorded.
        return mDarkCircle.getPaths().size() != mDarkCircle.getStrokeCount();
    }

    /**
     * While hidden, the touch listener ignores all input.
     */
    public void setHideStatus(boolean isHide) {
        this.mIsHiding = isHide;
    }

    /**
     * Returns null while the before view is shown. Otherwise the Single does the work on
     * subscribe: it applies the committed strokes to the supplied full-size bitmap and emits that
     * bitmap.
     */
    public Single<Bitmap> saveBitmap(Bitmap bitmap) {
        if (mIsShowOriginal) {
            return null;
        }

        return Single.create(e -> {
            if (mBitmap == null || mBitmap.isRecycled() || mBitmapAfter == null || mBitmapAfter.isRecycled() || bitmap == null || bitmap.isRecycled() || mDarkCircle == null || mAttacher == null) {
                e.onError(new Exception("Save error : " + mBitmap + " / " + mBitmapAfter + " / " + bitmap + " / " + mDarkCircle));
                if (pb_beauty != null) {
                    pb_beauty.setVisibility(View.GONE);
                }
                return;
            }

            // Zoom is reset and mIsSaving set so any redraw during the save skips the display
            // matrix, the circle and the magnifier.
            mAttacher.setScale(1.0f);

            mIsSaving = true;
            // Ratio from the preview to the output size; for example, a 3000 px wide output over a
            // 1000 px preview gives 3.
            float scale = bitmap.getWidth() / (float) mBitmap.getWidth();

            // Both preview bitmaps are recycled to free memory, so after a save the view no longer
            // draws them.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }

            if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
                mBitmapAfter.recycle();
            }

            BaseUtil.clearCache();

            Canvas canvas = new Canvas(bitmap);
            Matrix matrix = new Matrix();
            RectF rect = new RectF();
            ArrayList<Path> paths = mDarkCircle.getPaths();
            ArrayList<Paint> paints = mDarkCircle.getPaints();
            if (paths == null || paints == null) {
                e.onError(new Exception("history is null"));
            }

            // scale the recorded strokes from the preview size to the full-size bitmap
            int max = Math.min(paths.size(), mDarkCircle.getStrokeCount());
            // Only committed strokes are used; undone strokes beyond the stroke count are skipped,
            // and the smaller of the two sizes bounds the loop.
            for (int j = 0; j < max; j++) {
                Path path = paths.get(j);
                Paint paint = paints.get(j);
                if (path == null || paint == null) {
                    continue;
                }
                path.computeBounds(rect, true);

                // Scaling about the centre plus this translation equals scaling about the origin.
                // With a centre of (100,50) and scale 3, the centre lands at (300,150).
                matrix.setTranslate(rect.centerX() * scale - rect.centerX(), rect.centerY() * scale - rect.centerY());
                matrix.preScale(scale, scale, rect.centerX(), rect.centerY());
                path.transform(matrix);

                // Blur radius and stroke width are multiplied by the same ratio so the strokes
                // look the same at full size.
                paint.setMaskFilter(new BlurMaskFilter(BLUR * scale, BlurMaskFilter.Blur.NORMAL));
                paint.setStrokeWidth(paint.getStrokeWidth() * scale);
            }

            canvas.drawBitmap(bitmap, 0, 0, null);

            for (int j = 0; j < max; j++) {
                canvas.drawPath(paths.get(j), paints.get(j));
            }
            mIsSaving = false;
            e.onSuccess(bitmap);
        });
    }

    /**
     * Switches the touch listener between drawing and passing gestures to the zoom attacher.
     */
    public void setMoving(boolean isMove) {
        this.mIsMoving = isMove;
        invalidate();
    }

}
