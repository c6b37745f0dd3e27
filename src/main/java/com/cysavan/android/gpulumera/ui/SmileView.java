/*
 * Shows a photo warped by a 20×20-cell bitmap mesh that lifts and widens the two mouth corners,
 * and lets the user place those corners with two draggable, rotatable marker overlays. setData
 * copies or scales the input bitmap, builds the mesh, creates the zoom attacher, the two markers
 * and the magnifier, then starts background face detection. A detected face places the markers on
 * its mouth corners; with no face, a failure dialog shows and the markers go to default spots.
 * setProgress reads the marker centers back into bitmap coordinates and asks the nested Smile
 * class for a warped mesh, which onDraw renders with drawBitmapMesh. saveBitmap repeats the warp
 * on a larger bitmap, scaling points and displacement by the size ratio, and draws through the
 * same onDraw path.
 */
package com.cysavan.android.gpulumera.ui;

import com.cysavan.android.gpulumera.edit.beauty.ReshapeFragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.crashlytics.android.Crashlytics;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyActivity;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.gpulumera.edit.beauty.FaceDetectorWrapper;
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.Log2;

import io.reactivex.Single;

import java.util.ArrayList;

/**
 * @Class Name : SmileView.java
 * @Description : Preview Class which need to smile edit
 */
public class SmileView extends AppCompatImageView implements ReshapeFragment.ReshapeView {

    /**
     * Bounds for the factor setInitScale may apply; a computed factor outside [0.5, 2] is skipped
     * rather than clamped, so the marker keeps its bitmap size.
     */
    public float MAX_SCALE_SIZE = 2.0f;
    public float MIN_SCALE_SIZE = 0.5f;

    /**
     * Mouth corners in bitmap pixel coordinates. They come from face landmarks or from the marker
     * centers in setProgress, and saveBitmap scales them by the size ratio.
     */
    private PointF mLeftMouth, mRightMouth;
    private int mWidth, mHeight;
    /**
     * Offset that would center the bitmap in the layout size; onDraw only requires it to be
     * non-null before drawing anything.
     */
    private PointF mCenterPoint;
    private Point mLayoutPoint;

    /**
     * When true, every touch goes to the PhotoViewAttacher for pan and zoom, and onDraw hides the
     * markers.
     */
    private boolean mIsMoving;
    private boolean mIsHiding;
    /**
     * Set by setProgress when a new warp has been computed; the next touch-down reports
     * onRenderDone and clears it, and setBalance discards the warp while it is set.
     */
    private boolean mIsModified;

    private Paint mFacePaint, mBeautyBitPaint;

    private SparseArray<Face> mFaces;

    /**
     * Two markers created in setData, one per mouth corner; their index order also decides hit
     * priority in getSelectedImg.
     */
    private ManualImg[] mImg;
    /**
     * Previous touch position, used for drag deltas and, by ManualImg.rotation, as the start angle
     * of a twist.
     */
    private float mLastPointX, mLastPointY;
    private boolean mIsAreaMoving;
    private boolean mIsTouchDown;
    /**
     * True from a touch-down on a marker's rotate handle until touch-up; while set, moves rotate
     * instead of translate and the magnifier is not drawn.
     */
    private boolean mInController;
    private PhotoViewAttacher mAttacher;

    /**
     * Starts as 15 dp and is turned into pixels in setData; it is the radius handed to the
     * magnifier's circle.
     */
    private int CIRCLE_SIZE = 15;
    private final float TOUCH_TOLERANCE = 4f;

    /**
     * Set once a drag moves more than 5 px, or after face detection places the markers; onDraw
     * reads it when deciding whether markers are drawn.
     */
    private boolean     mIsAreaMoved;
    private boolean     mIsEditable;

    /**
     * While a save draws into the output bitmap, onDraw skips the display matrix and every overlay
     * so only the warped image is rendered.
     */
    private boolean     mIsSaving;
    private boolean     mIsShowOriginal;

    private BeautyCallback mCallback;

    private ProgressBar pb_beauty;

    private Activity mActivity;

    private CandyDialog mAlertDialog;

    private SmileView.Smile mSmile;

    /**
     * Number of warp steps the mesh history has room for; each progress value is used as an index
     * into it.
     */
    private int mArraySize;
    private int mMeshWidth;
    private int mMeshHeight;
    private int mProgress;

    /**
     * Same array as the resultPoint passed to setData, not a copy; index 1 is the target height
     * used for default marker placement.
     */
    private int[] mResizeSize;

    private Bitmap mBitmap;

    /**
     * Per-side strength multipliers set by setBalance; each stays at 1 or above.
     */
    private float mRightBalance;

    private float mLeftBalance;

    /**
     * Horizontal distance in bitmap pixels between the two mouth corners; half of it is the warp
     * radius, and zero means no warp is applied.
     */
    private float mMouthSize;

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        // Routes each touch by mode: it is ignored while hidden or comparing, and forwarded to the
        // attacher in moving mode. Otherwise it selects a marker on down, rotates or drags it on
        // move, and feeds the magnifier. Returning false on a down that hits nothing leaves the
        // gesture to the view's own click handling.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (mIsHiding) { return false; }
            if (mIsShowOriginal) { return false; }
            if (mViewRect == null) {
                mViewRect = new RectF(0, 0, mWidth, mHeight);
            }

            if (mIsMoving) {
                mAttacher.onTouch(view, motionEvent);
                return true;
            }
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mImg == null) { return false; }
                    // Checks index 1 first, so where both markers overlap, the one drawn last
                    // wins.
                    mSelectedImg = getSelectedImg(x, y);

                    // A touch after a slider change ends that render session: the callback is told
                    // once and the flag is cleared so later touches do not repeat it.
                    if (mIsModified) {
                        mCallback.onRenderDone();
                        mIsModified = false;
                    }

                    if (mSelectedImg == null) { return false; }
                    mLastPointX = x;
                    mLastPointY = y;
                    // Any marker's rotate handle counts, not only the selected one's; the flag
                    // stays set until touch-up.
                    for (int i = 0; i < mImg.length; i++) {
                        if (mImg[i] != null && mImg[i].isInController(x, y)) {
                            mInController = true;
                        }
                    }

                    // Crop
                    if (mCrop != null && mBitmap != null && !mInController) {
                        // Outside a handle, the magnifier is primed with the selected marker and
                        // the finger position, then attached to this view.
                        setCropView(mBitmap, x, y);
                        mIsTouchDown = true;
                        mCrop.attach(SmileView.this);
                        mCrop.updateTouch(motionEvent.getX(), motionEvent.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Crop Remove
                    if (mCrop != null && mSelectedImg != null && !mInController) {
                        // Detached under the same conditions as the attach on touch-down, so the
                        // magnifier disappears when the finger lifts from a drag.
                        mCrop.detach(SmileView.this);
                    }
                    mInController = false;
                    mIsAreaMoving = false;
                    // Lifting clears mIsModified too, which makes onDraw show the markers again
                    // after a gesture.
                    mIsModified = false;

                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mSelectedImg == null) { return false; }
                    float deltaX = motionEvent.getX() - mLastPointX;
                    float deltaY = motionEvent.getY() - mLastPointY;

                    // Movement beyond 5 px in either axis since the last event marks the markers
                    // as moved; smaller jitter does not.
                    if (Math.abs(deltaX) > 5 || Math.abs(deltaY) > 5) {
                        mIsAreaMoved = true;
                    }
                    if (mInController) {
                        // Rotation uses the angle between mLastPointX/Y and this event around the
                        // marker center, which is why the last point is updated only after the
                        // rotate.
                        mSelectedImg.setController(motionEvent);
                        mLastPointX = x;
                        mLastPointY = y;
                    } else {
                        mInController = false;
                        // The move is tested on a copy of the marker's matrix. If the shifted box
                        // would cross the view edge plus margin, the step is dropped, while the
                        // last point still advances so no pending offset builds up.
                        if (!mSelectedImg.isAreaOutOfRange(deltaX, deltaY)) {
                            mSelectedImg.setMove(deltaX, deltaY);
                            SmileView.this.invalidate();
                        }
                        mLastPointX = x;
                        mLastPointY = y;
                    }

                    // The magnifier follows the finger during both drag and rotate.
                    if (mBitmap != null && mCrop != null) {
                        mCrop.updateTouch(motionEvent.getX(), motionEvent.getY());
                        setCropView(mBitmap, x, y);
                    }
                    SmileView.this.invalidate();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Inflation path: there is no bitmap yet, so setData and setActivity must be called before the
     * view can draw or show the failure dialog.
     */
    public SmileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutPoint = new Point();

        initView();
    }

    public SmileView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        mLayoutPoint = new Point();

        initView();
    }

    /**
     * Programmatic path: the activity is stored before setData so Smile and the face detector get
     * a context; the failure dialog is still only created by setActivity.
     */
    public SmileView(Activity activity, Bitmap bitmap, int[] resultPoint, int arraySize, ProgressBar ctl_brush_progress, BeautyCallback callback) {
        super(activity);
        mActivity = activity;
        mLayoutPoint = new Point(resultPoint[0], resultPoint[1]);

        setData(bitmap, resultPoint, arraySize, ctl_brush_progress, callback);
        initView();
    }

    private void initView() {
        initBooleanVariables();
        initPaint();
    }

    public void setActivity(Activity activity){
        mActivity = activity;
        if (mActivity != null) {
            initDialog();
        }
    }

    /**
     * One-shot initializer, ignored once a bitmap is held or when the input is missing or
     * recycled. Order matters: the attacher must exist before initDisplay and before the markers
     * load, and the mesh is built from the stored bitmap, not from the input.
     */
    public void setData(Bitmap result, int[] resultPoint, int arraySize, ProgressBar ctl_brush_progress, BeautyCallback callback) {
        if (mBitmap != null) {
            return;
        } else if (result == null || result.isRecycled()) {
            return;
        }

        mCallback = callback;
        pb_beauty = ctl_brush_progress;

        // A same-size input is copied into a mutable ARGB_8888 bitmap; otherwise it is scaled to
        // resultPoint with an odd width rounded up to even, e.g. 721×1280 becomes 722×1280.
        if (result.getWidth() == resultPoint[0] && result.getHeight() == resultPoint[1]) {
            mBitmap = result.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            mBitmap = Bitmap.createScaledBitmap(result, (resultPoint[0] % 2 == 1) ? (resultPoint[0] + 1) : resultPoint[0], resultPoint[1], true);
        }

        mSmile = new SmileView.Smile(mActivity);
        mArraySize = arraySize;
        // The mesh grid is sized from mBitmap, so its vertices share the pixel space of the mouth
        // points.
        mSmile.initVetex(mBitmap, mArraySize);
        mMeshWidth = mSmile.getMeshWidth();
        mMeshHeight = mSmile.getMeshHeight();
        mAttacher = new PhotoViewAttacher(this);

        setSize(resultPoint[0], resultPoint[1]);
        initDisplay();

        mImg = new ManualImg[2];
        for (int i = 0; i < mImg.length; i++) {
            mImg[i] = new ManualImg();
        }

        CIRCLE_SIZE = (int) DisplayHelper.getInstance(getContext()).dpToPx(CIRCLE_SIZE);

        setImageBitmap(mBitmap);

        mResizeSize = resultPoint;

        mRightBalance = 1;
        mLeftBalance = 1;

        mLeftMouth = new PointF();
        mRightMouth = new PointF();

        this.setOnTouchListener(mOnTouchListener);
        // A tap the touch listener did not consume sets mIsAreaMoving, which makes onDraw show the
        // markers.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsAreaMoving = true;
            }
        });

        mCrop = new MinimapView(getContext(), resultPoint[0], CameraAppState.screenSize.x);

        // Detection starts last, after the markers and mouth points exist, because its result
        // writes into both.
        new LoadData().execute();
    }

    /**
     * Maps a signed slider value to per-side strengths, and only one side ever exceeds 1. For
     * example, 30 gives left 0.7 raised to 1 and right 1.3, while -20 gives left 1.2 and right 0.8
     * raised to 1. A pending warp is discarded so the next setProgress uses the new balance.
     */
    public void setBalance(int length) {
        float tmp = length / 100f;
        mLeftBalance = 1 - tmp;
        mRightBalance = 1 + tmp;

        if (mLeftBalance < 1) { mLeftBalance = 1; }
        if (mRightBalance < 1) { mRightBalance = 1; }

        if (mIsModified) {
            mSmile.reset();
            mIsModified = false;
        }
    }

    /**
     * Recomputes mCenterPoint, which reads mBitmap, so this must follow the bitmap assignment.
     */
    public void setSize(int width, int height) {
        mLayoutPoint.set(width, height);
        initSize();
    }

    private void initBooleanVariables() {
        mIsProcessing = false;
        mIsEditable = true;
        mIsShowOriginal = false;
        mIsTouchDown = false;
        mIsModified = false;
    }

    private void initDialog() {
        mAlertDialog = new CandyDialog(mActivity);
        mAlertDialog.setDialogType(CustomDialog.AlertType.CUSTOM);
        mAlertDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
    }

    private void initSize() {
        if(mLayoutPoint != null){
             // Integer halves: a 1080×1920 layout with a 1080×1440 bitmap gives (0, 240).
             mCenterPoint = new PointF(mLayoutPoint.x / 2 - mBitmap.getWidth() / 2, mLayoutPoint.y / 2 - mBitmap.getHeight() / 2);
        }
    }

    private void initPaint() {
        mFacePaint = new Paint();
        mFacePaint.setAntiAlias(true);
        mFacePaint.setFilterBitmap(true);
        mFacePaint.setColor(Color.WHITE);
        mFacePaint.setStrokeWidth(4);
        mFacePaint.setStyle(Paint.Style.STROKE);

        mBeautyBitPaint = new Paint();
        mBeautyBitPaint.setAntiAlias(true);
        mBeautyBitPaint.setDither(true);
        mBeautyBitPaint.setFilterBitmap(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setData has run; the bitmap check is skipped while saving.
        if (canvas == null || isInEditMode() || mLayoutPoint == null || mCenterPoint == null) { return; }
        if ((mBitmap == null || mBitmap.isRecycled()) && !mIsSaving) {
            Log2.Logger2.error("Bitmap is null or recycled");
            return;
        }
        if (mSmile == null) { Log2.Logger2.error("Error : Smile Object is null"); return; }
        // Original Draw

        canvas.save();

        // The attacher's zoom and pan become the canvas matrix, so the bitmap is drawn in its own
        // pixel coordinates. The markers, which live in view coordinates, are drawn only after a
        // restore.
        Matrix displayMatrix = null;
        if (mAttacher != null) {
            displayMatrix = new Matrix();
            mAttacher.getDisplayMatrix(displayMatrix);
        }

        if (mAttacher != null && displayMatrix != null) {
            // During a save the canvas belongs to the output bitmap at full size, so no zoom is
            // applied.
            if (!mIsSaving) { canvas.setMatrix(displayMatrix); }

            if (mIsShowOriginal) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
                return;
            } else {
                // Mesh choice: during a slider drag the live result is shown, otherwise the stored
                // mesh for the current step, and with neither the plain bitmap. After reset the
                // step is 0, whose entry is the untouched grid.
                if (mSmile.getMatrixAfterMove() != null && mIsProcessing) {
                    canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mSmile.getMatrixAfterMove(), 0, null, 0, mBeautyBitPaint);

                } else if (mSmile.getMeshHistory() != null && mSmile.getMeshHistory().get(mSmile.getCurrentIndex()) != null) {
                    canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mSmile.getMeshHistory().get(mSmile.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
                } else {
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                }
            }

            canvas.restore();

            canvas.save();

            // Draw Face Feature
            if (!mIsSaving) {
                // Markers are hidden in moving mode. Otherwise they show when idle and not yet
                // moved, after a tap, or whenever no warp is pending. Each marker's draw also
                // refreshes the mapped corners and box that hit tests rely on.
                if (!mIsMoving && ((mImg != null && !mIsProcessing && !mIsAreaMoved) || mIsAreaMoving || !mIsModified)) {
                    for (int i = 0; i < mImg.length; i++) {
                        mImg[i].draw(canvas);
                    }
                    // The selected marker's frame and handle are drawn after its bitmap; this
                    // enlarges its box in place until the next draw.
                    if (mSelectedImg != null) {
                        mSelectedImg.drawRect(canvas);
                    }
                }
                // Crop View
                if (mCrop != null && !mInController) {
                    mCrop.draw(canvas);
                }
            }

            canvas.restore();
        } else {
            canvas.restore();
        }
    }

    /**
     * Recomputes the warp from scratch for step process: the mesh is reset and the marker centers
     * become the new mouth corners in bitmap coordinates. Smile runs at scale 1 because the
     * preview bitmap is the mesh's own size.
     */
    public void setProgress(int process) {
        mIsModified = true;
        mProgress = process;
        if (mSmile != null) {
            mSmile.reset();
        }

        // getMouthPoint returns a marker's previous value when it has not been drawn yet.
        if (mImg != null && mImg[0] != null && mImg[1] != null) {
            if (mImg[0].getMouthPoint() != null) {
                mLeftMouth.set(mImg[0].getMouthPoint().x, mImg[0].getMouthPoint().y);
            }
            if (mImg[1].getMouthPoint() != null) {
                mRightMouth.set(mImg[1].getMouthPoint().x, mImg[1].getMouthPoint().y);
            }
        }

        // Example: corners at x 300 and 420 give a size of 120, so each corner warps vertices
        // within a 60 px radius. Equal x gives zero and the warp is skipped, since the radius
        // divides the falloff.
        if (mLeftMouth != null && mRightMouth != null) { mMouthSize = Math.abs(mRightMouth.x - mLeftMouth.x); }

        if (mLeftMouth != null && mRightMouth != null && mMouthSize != 0) {
            mSmile.processSmile(mBitmap, process, mLeftMouth, mRightMouth, mMouthSize, 1.f, mLeftBalance, mRightBalance);
        }
        invalidate();
    }

    public void clearBitmap() {
        mIsEditable = true;
        mIsModified = false;
        if (mSmile != null) {
            mSmile.reset();
        }
    }

    /**
     * Rebuilds the mesh from the preview bitmap and unloads both markers so their matrices restart
     * from identity. It then reloads them at the last mouth corners and clears the warp history.
     */
    public void reset(boolean isClearAll) {
        if (mSmile != null && mBitmap != null && !mBitmap.isRecycled()) {
            mSmile.initVetex(mBitmap, mArraySize);
        }
        for (ManualImg img : mImg) {
            if (img != null) { img.unload(); }
        }
        reloadImg();
        clearBitmap();
    }

    /**
     * Requires both markers to exist; non-zero mouth points center the markers on them, zero
     * points fall back to the default screen positions.
     */
    public void reloadImg() {
        mImg[0].load(true, mLeftMouth);
        mImg[1].load(false, mRightMouth);
    }

    private boolean mIsProcessing;
    /**
     * Marks the span of a slider drag; while true, onDraw shows the live mesh instead of the
     * stored step.
     */
    public void setProcessingFlag(boolean mIsProcessing){
        this.mIsProcessing = mIsProcessing;
        invalidate();
    }

    private Face mCurrentFace;
    private int mCurrentFaceKey;

    /**
     * Manual fallback: needs mAlertDialog from setActivity and a callback, and null mouth points
     * send each marker to its default spot through setPos.
     */
    private void failedDetectFace(){
        mCurrentFace = null;
        mAlertDialog.show();

        mCallback.onStop2();

        // Manual Mode
        mImg[0].load(true, null);
        mImg[1].load(false, null);
    }

    private int mDisplayHeight;
    private int mDisplayWidth;
    private int mRegionPadding;

    /**
     * measure(0, 0) passes UNSPECIFIED specs, so the measured size comes from the view's own
     * content rather than the parent's bounds.
     */
    public void setLayoutSize() {
        measure(0, 0);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mViewRect = new RectF(0, 0, mWidth, mHeight);
        invalidate();
    }

    public void setAreaMoved(boolean isAreaMoved){
        this.mIsAreaMoved = isAreaMoved;
    }

    /**
     * Hit test against each marker's box enlarged by MARGIN_SELECT_AREA on every side; the boxes
     * exist only after the markers have been drawn once.
     */
    public ManualImg getSelectedImg(float x, float y){
        for(int i= mImg.length - 1; i >= 0; i--){
            ManualImg img = mImg[i];
            if(img.containsPoint(x, y)){
                return img;
            }
        }
        return null;
    }

    private RectF mViewRect;
    private void setCropView(Bitmap bitmap, PointF center, Path path, Paint p, boolean isDrawCircle) {
        if (mAttacher == null || mFacePaint == null || mCrop == null) {
            return;
        }

        mCrop.setBitmap(bitmap);
        mCrop.setPoint(center);
        mCrop.setScale(mAttacher.getScale());
        mCrop.setCropPath(path, p, DisplayHelper.getInstance(getContext()).scaleDp(25) / mAttacher.getScale());
        mCrop.setViewSize(getWidth(), getHeight());

        if (isDrawCircle) {
            mCrop.setCircle(center, CIRCLE_SIZE, mFacePaint);
        } else {
            mCrop.setCircle(null, 0, null);
        }
    }

    /**
     * Gives the magnifier the full bitmap, the selected marker for overlay drawing, the finger
     * position and the current zoom; does nothing without a selection.
     */
    private void setCropView(Bitmap bitmap, float x, float y) {
        if (mSelectedImg == null || mAttacher == null || mCrop == null) {
            return;
        }

        mCrop.setBitmap(bitmap);
        mCrop.setManualAreaBitmap(mSelectedImg);
        mCrop.setTouchPoint(x, y);
        mCrop.setScale(mAttacher.getScale());
        mCrop.setPhotoAttacher(mAttacher);
        mCrop.setViewSize(getWidth(), getHeight());
    }

    /**
     * Returns null instead of a Single while the original is shown. The work runs on subscription,
     * on the subscriber's thread, and it changes the view's drawing state: zoom, mesh and paint.
     */
    public Single<Bitmap> saveBitmap(final Bitmap b) {
        if (mIsShowOriginal) {
            return null;
        }

        return Single.create(emitter -> {
            // Any missing input fails the Single and hides the progress bar before anything is
            // drawn.
            if (mBitmap == null || mBitmap.isRecycled() || b == null || b.isRecycled() || mResizeSize == null
                    || mRightMouth == null || mLeftMouth == null || mSmile == null) {
                emitter.onError(new Exception("Save error : " + mBitmap + " / " + b + " / " + mResizeSize + " / " + mSmile));
                if (pb_beauty != null) {
                    pb_beauty.setVisibility(View.GONE);
                }
                return;
            }

            mIsSaving = true;

            mFacePaint = null;

            float tempWidth = b.getWidth();
            // Example: a 1080-wide preview and 4320-wide output give ratio 4. Corners at (300,
            // 800) and (420, 800) become (1200, 3200) and (1680, 3200), the size becomes 480, and
            // the scale argument 4 multiplies each vertex shift.
            float ratio = (float) tempWidth / mBitmap.getWidth();

            mAttacher.setScale(1.f);

            BaseUtil.releaseMemory();
            Canvas canvas = new Canvas(b);

            // Mesh
            mSmile.initVetex(b, mArraySize);
            // The mesh was just regenerated at b's size, so its vertices and pinned edges match b;
            // reset then rebuilds the history for that grid.
            mSmile.reset();

            PointF for_rightMouth = new PointF(mRightMouth.x * ratio, mRightMouth.y * ratio);
            PointF for_leftMouth = new PointF(mLeftMouth.x * ratio, mLeftMouth.y * ratio);
            float for_size = mMouthSize * ratio;
            // The same step index as the preview is applied, so the output matches the last slider
            // value.
            mSmile.processSmile(b, mProgress, for_leftMouth, for_rightMouth, for_size, ratio, mLeftBalance, mRightBalance);

            // Draws through onDraw with a copy of b in place of the preview, so the output goes
            // through the same mesh path as the preview and keeps b's resolution.
            Bitmap preview = mBitmap;
            Bitmap source = b.copy(Bitmap.Config.ARGB_8888, false);
            b.eraseColor(Color.TRANSPARENT);
            mBitmap = source;
            SmileView.this.draw(canvas);
            mBitmap = preview;
            source.recycle();

            mIsSaving = false;
            emitter.onSuccess(b);
        });
    }

    public void setHideStatus(boolean hideStatus){
        mIsHiding = hideStatus;
    }

    public void showOriginalBitmap(boolean isShowOriginal) {
        mIsShowOriginal = isShowOriginal;
        invalidate();
    }

    /**
     * Recycles the preview and marker bitmaps and drops references; LoadData.onPostExecute checks
     * mSmile to stop placing markers after this.
     */
    public void destory(){
        if(mBitmap != null && !mBitmap.isRecycled()){
            mBitmap.recycle();
            mBitmap = null;
        }

        for (ManualImg img : mImg) {
            if(img != null){
                img.unload();
            }
        }

        mSmile = null;
        mOnTouchListener = null;
        mViewRect = null;
        mCenterPoint = null;
        mLeftMouth = null;
        mRightMouth = null;
        mLayoutPoint = null;
        if (mFaces != null) {
            mFaces.clear();
            mFaces = null;
        }
        mAlertDialog = null;
        mCurrentFace = null;
        mFacePaint = null;
        mBeautyBitPaint = null;
        mCallback = null;
        pb_beauty = null;
        mAttacher = null;

        if (mCrop != null) {
            mCrop.release();
            mCrop = null;
        }
    }

    public void setMoving(boolean isMoving){
        this.mIsMoving = isMoving;
        invalidate();
    }

    /**
     * A marker overlay in view coordinates: a bitmap placed by mAreaMatrix, whose mapped corners
     * and box are refreshed on each draw. Hit tests, the rotation pivot and the mouth position all
     * read that box. It is also drawn into the magnifier through MinimapView.ManualArea.
     */
    public class ManualImg implements MinimapView.ManualArea {

        private Bitmap mAreaBitmap;

        private Matrix mAreaMatrix;
        private PointF mMouthPoint;

        private Bitmap mControllerBitmap;
        private float mControllerWidth;
        private float mControllerHeight;

        private Paint mPaint;

        private int mWidth;
        private int mHeight;

        private float mMinX, mMinY;

        private RectF mOriginContentRect;
        private RectF mContentRect;
        /**
         * Four corners then the center of the unscaled bitmap; mPoints holds them after mapping,
         * so mPoints[8] and mPoints[9] are the current center.
         */
        private float[] mOriginPoints;
        private float[] mPoints;
        private float[] mLastPoints;
        /**
         * Placement is rejected if the marker would lie fully beyond this margin of the display.
         */
        private final float SCREEN_MARGIN = 7f;
        private Paint mBorderPaint;
        private final int BUTTON_PADDING = (int) DisplayHelper.getInstance(getContext()).dpToPx(7f);
        /**
         * Padding that enlarges the selection box and also limits how near a drag may bring the
         * marker to the view edge.
         */
        private final int MARGIN_SELECT_AREA = (int) DisplayHelper.getInstance(getContext()).dpToPx(25);

        private ManualImg() {
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setStrokeWidth(4);
            mBorderPaint.setStyle(Paint.Style.STROKE);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);

            mMouthPoint = new PointF();
        }

        /**
         * Places the marker for one side. Bitmaps decode once and are reused across reloads. Scale
         * and translation are post-applied to any existing matrix, so a fresh start needs unload
         * first.
         */
        public void load(boolean isLeft, PointF mouthPoint) {
            if (mAreaBitmap == null) {

                if (isLeft) {
                    mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_smile_manual_left);
                } else {
                    mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_smile_manual_right);
                }
            }
            mWidth = mAreaBitmap.getWidth();
            mHeight = mAreaBitmap.getHeight();

            if (mControllerBitmap == null) {
                mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sticker_rotate);
            }
            mControllerWidth = mControllerBitmap.getWidth();
            mControllerHeight = mControllerBitmap.getHeight();

            float centerX;
            float centerY;
            // A zero coordinate counts as no detection; a detected point is in bitmap pixels and
            // is moved into view space by the displayed image's offset.
            if(mouthPoint != null && mouthPoint.x != 0 && mouthPoint.y != 0){
                centerX = mouthPoint.x + mAttacher.getDisplayRect().left;
                centerY = mouthPoint.y + mAttacher.getDisplayRect().top;
            } else {
                // Defaults: two fifths or four fifths of the screen width, and two thirds of the
                // target height below the image top, e.g. a 1440 high target gives 960 plus the
                // top offset.
                if(isLeft){
                    centerX = CameraAppState.screenSize.x / 5 * 2;
                } else {
                    centerX = CameraAppState.screenSize.x / 5 * 4;
                }
                centerY = mResizeSize[1] / 3 * 2 + mAttacher.getDisplayRect().top;
            }

            // This factor only feeds the offset and bounds check in setPos; the matrix itself is
            // scaled only by setInitScale. E.g. a 1920 display and a 200 px marker give 9.6, so s
            // is 1.92.
            float minScale = (float) Math.max(mDisplayWidth, mDisplayHeight) / Math.max(mWidth, mHeight);
            float s = (float) (minScale * 0.2);

            final float w = mWidth;
            final float h = mHeight;
            if (mOriginPoints == null) {
                mOriginPoints = new float[] {0.f, 0.f, w, 0.f, w, h, 0.f, h, w / 2, h / 2};
            }
            if (mOriginContentRect == null) {
                mOriginContentRect = new RectF(0.f, 0.f, w, h);
            }
            if (mPoints == null) {
                mPoints = new float[10];
            }
            if (mLastPoints == null) {
                mLastPoints = new float[10];
            }
            if (mContentRect == null) {
                mContentRect = new RectF();
            }
            if (mAreaMatrix == null) {
                mAreaMatrix = new Matrix();
            }

            boolean isSmallHeight = false;
            boolean isSmallWidth = false;

            // Example: a 600 px marker on a 1080 px display is 0.56 wide, so the scale is 0.3 /
            // 0.56 ≈ 0.54. At 800 px the share is 0.74, the factor 0.41 falls below
            // MIN_SCALE_SIZE, and no scale is applied. When both shares are under 0.25, min(0.25 /
            // larger share, 1) always comes out as 1.
            float widthPercent = (float) mWidth / mDisplayWidth;
            float heightPercent = (float) mHeight / mDisplayHeight;

            isSmallWidth = widthPercent < 0.25f;
            isSmallHeight = heightPercent < 0.25f;

            if(isSmallWidth && isSmallHeight){
                float percent = (widthPercent < heightPercent) ? heightPercent : widthPercent;
                setInitScale(Math.min(0.25f / percent, 1f));
            } else if(widthPercent >= 0.5f || heightPercent >= 0.5f){
                if(widthPercent >= 0.5f){
                    setInitScale(Math.min(0.3f / widthPercent, 1f));
                } else {
                    setInitScale(Math.min(0.3f / heightPercent, 1f));
                }
            }


            // Markers without a detected point are placed using the scaled half size; detected
            // ones are centered on the point using the bitmap's own half size.
            if (mouthPoint == null) {
                setPos(centerX, centerY, s, s);
            } else {
                setPos_auto(centerX, centerY, s, s);
            }
        }

        private void unload() {
            if (mAreaBitmap != null && !mAreaBitmap.isRecycled()) {
                mAreaBitmap.recycle();
                mAreaBitmap = null;
            }

            if (mControllerBitmap != null && !mControllerBitmap.isRecycled()) {
                mControllerBitmap.recycle();
                mControllerBitmap = null;
            }

            mAreaMatrix = null;
            mOriginPoints = null;
            mOriginContentRect = null;
            mPoints = null;
            mLastPoints = null;
            mContentRect = null;
        }

        /**
         * Rejects placement if the box of half size times scale around the center lies beyond
         * SCREEN_MARGIN of the display. Otherwise it translates the matrix so that box's top-left
         * becomes the image origin. load ignores the return value.
         */
        private boolean setPos(float centerX, float centerY, float scaleX, float scaleY) {
            float dWidth = mWidth / 2 * scaleX;
            float dHeight = mHeight / 2 * scaleY;
            float minX = centerX - dWidth;
            float minY = centerY - dHeight;

            if (minX > mDisplayWidth - SCREEN_MARGIN || centerX + dWidth < SCREEN_MARGIN
                    || minY > mDisplayHeight - SCREEN_MARGIN || centerY + dHeight < SCREEN_MARGIN) {
                return false;
            }

            mMinX = minX;
            mMinY = minY;
            mAreaMatrix.postTranslate(mMinX, mMinY);

            return true;
        }

        /**
         * Same bounds test as setPos, but the translation puts the bitmap's unscaled center on the
         * given point.
         */
        private boolean setPos_auto(float centerX, float centerY, float scaleX, float scaleY) {
            float dWidth = mWidth / 2 * scaleX;
            float dHeight = mHeight / 2 * scaleY;
            float minX = centerX - dWidth;
            float minY = centerY - dHeight;

            if (minX > mDisplayWidth - SCREEN_MARGIN || centerX + dWidth < SCREEN_MARGIN
                    || minY > mDisplayHeight - SCREEN_MARGIN || centerY + dHeight < SCREEN_MARGIN) {
                return false;
            }
            mMinX = minX;
            mMinY = minY;
            mAreaMatrix.postTranslate(centerX - mAreaBitmap.getWidth() / 2, centerY - mAreaBitmap.getHeight() / 2);
            return true;
        }

        /**
         * Scales about the center recorded in mPoints by the last draw; before any draw that array
         * is zero, so the pivot is the origin. Factors outside [MIN_SCALE_SIZE, MAX_SCALE_SIZE]
         * are ignored.
         */
        private void setInitScale(float addscale) {
            if (addscale >= MIN_SCALE_SIZE && addscale <= MAX_SCALE_SIZE) {
                mAreaMatrix.postScale(addscale, addscale, mPoints[8], mPoints[9]);
            }
        }

        private void setController(MotionEvent event) {
            // Pivot is the center from the last draw, so the marker turns in place.
            mAreaMatrix.postRotate(rotation(event), mPoints[8], mPoints[9]);
        }

        /**
         * Angle swept around the marker center from the previous touch to this one, damped by
         * five: a 30° sweep turns the marker 6°.
         */
        private float rotation(MotionEvent event) {
            float a = calculateDegree(mLastPointX, mLastPointY);
            float b = calculateDegree(event.getX(), event.getY());
            float degree = b - a;
            return degree / 5;
        }

        private float calculateDegree(float x, float y) {
            double delta_x = (x - mPoints[8]);
            double delta_y = (y - mPoints[9]);
            double radians = Math.atan2(delta_y, delta_x);
            return (float) Math.toDegrees(radians);
        }

        /**
         * Tests a proposed shift against the view bounds. Only the mapped top-left corner (points
         * 0,1) and bottom-right corner (4,5) are checked, each kept MARGIN_SELECT_AREA inside.
         */
        private boolean isAreaOutOfRange(float offsetX, float offsetY) {
            float[] destPoints = new float[10];
            Matrix temp = new Matrix(mAreaMatrix);
            temp.postTranslate(offsetX, offsetY);
            temp.mapPoints(destPoints, mOriginPoints);
            if (destPoints[0] - MARGIN_SELECT_AREA < 0 || destPoints[1] - MARGIN_SELECT_AREA < 0 ||
                    destPoints[4] + MARGIN_SELECT_AREA > SmileView.this.getWidth() || destPoints[5] + MARGIN_SELECT_AREA > SmileView.this.getHeight()) {
                return true;
            }
            return false;
        }

        public void setMove(float dx, float dy) {
            mAreaMatrix.postTranslate(dx, dy);
        }

        /**
         * Hit box around the handle drawn at the box's bottom-right corner: half the handle size
         * plus BUTTON_PADDING on each side, with mRegionPadding extra to the right and below.
         * mContentRect is the box as last drawn, already enlarged by drawRect for the selected
         * marker, which matches where the handle appears.
         */
        private boolean isInController(float x, float y) {

            if(mContentRect == null){
                return false;
            }

            float right = mContentRect.right;
            float bottom = mContentRect.bottom;

            RectF cR = new RectF(right - mControllerWidth / 2 - BUTTON_PADDING, bottom - mControllerHeight / 2 - BUTTON_PADDING,
                    right + mControllerWidth / 2 + BUTTON_PADDING + mRegionPadding, bottom + mControllerHeight / 2 + BUTTON_PADDING + mRegionPadding);

            return cR.contains(x, y);
        }

        /**
         * Works on a copy, so the stored box keeps its size; the added margin makes small markers
         * easier to grab.
         */
        private boolean containsPoint(float x, float y) {
            RectF newContentRect = new RectF(mContentRect);
            newContentRect.left = newContentRect.left - MARGIN_SELECT_AREA;
            newContentRect.right = newContentRect.right + MARGIN_SELECT_AREA;
            newContentRect.top = newContentRect.top - MARGIN_SELECT_AREA;
            newContentRect.bottom = newContentRect.bottom + MARGIN_SELECT_AREA;
            return newContentRect.contains(x, y);
        }

        private float caculateLength(float x, float y) {
            float deltaX = x - mPoints[8];
            float deltaY = y - mPoints[9];
            return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        }

        /**
         * Draws with the magnifier's canvas and paint, and leaves mPoints and mContentRect
         * untouched.
         */
        public void drawOnMinimap(Canvas canvas, Paint paint) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null) { return; }

            canvas.save();

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, paint);
            canvas.restore();
        }
        /**
         * Refreshes mPoints and mContentRect from the current matrix before drawing; hit tests and
         * the mouth position read these, so they lag one frame behind matrix changes.
         */
        public void draw(Canvas canvas) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null) { return; }
            canvas.save();

            mAreaMatrix.mapPoints(mPoints, mOriginPoints);
            mAreaMatrix.mapRect(mContentRect, mOriginContentRect);

            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);
            canvas.restore();
        }

        /**
         * Must follow draw in the same frame: it grows mContentRect in place by the margin until
         * the next draw rebuilds it, and centers the handle on the grown corner.
         */
        public void drawRect(Canvas canvas) {
            if (mControllerBitmap == null || mControllerBitmap.isRecycled() || mAreaMatrix == null) { return; }

            mContentRect.left = mContentRect.left - MARGIN_SELECT_AREA;
            mContentRect.top = mContentRect.top - MARGIN_SELECT_AREA;
            mContentRect.right = mContentRect.right + MARGIN_SELECT_AREA;
            mContentRect.bottom = mContentRect.bottom + MARGIN_SELECT_AREA;

            canvas.drawRect(mContentRect, mBorderPaint);
            canvas.drawBitmap(mControllerBitmap, mContentRect.right - mControllerWidth / 2, mContentRect.bottom - mControllerHeight / 2, null);
        }

        /**
         * Converts the box center from view coordinates to bitmap pixels by removing the image's
         * display offset and dividing by zoom, e.g. center x 600, left 100 and zoom 2 give 250.
         * The same PointF is returned and overwritten each call.
         */
        private PointF getMouthPoint() {

            if(mMouthPoint != null && mContentRect != null) {
                mMouthPoint.set(mContentRect.centerX() / mAttacher.getScale() - mAttacher.getDisplayRect().left / mAttacher.getScale(),
                        mContentRect.centerY() / mAttacher.getScale() - mAttacher.getDisplayRect().top / mAttacher.getScale());
            }

            return mMouthPoint;
        }

        public Bitmap getBitmap(){
            return mAreaBitmap;
        }
    }


    // Crop
    private MinimapView mCrop;

    private ManualImg mSelectedImg;

    /**
     * Runs face detection off the main thread, while the steps before and after it run on the main
     * thread and touch views. A failed Play Services check skips detection, and onPostExecute then
     * takes the failure path.
     */
    private class LoadData extends AsyncTask<Void, Void, Void> {

        private boolean mIsAvailablePlayService = true;

        @Override
        protected void onPreExecute() {
            // The check needs a CandyActivity host; any other host goes straight to detection.
            if(mActivity != null && mActivity instanceof CandyActivity){
                if(!((CandyActivity)mActivity).checkPlayServices(false, true)){

                    mIsAvailablePlayService = false;

                    if(mCallback != null) {
                        mCallback.onRelease();
                        if (mCallback != null) {
                            mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
                        }
                    }

                    return;
                }
            }
            if(pb_beauty != null) {
                pb_beauty.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Detection reads mBitmap directly; any exception is logged and leaves mFaces unset,
            // which the post step treats as no face.
            if (!mIsAvailablePlayService) { return null; }
            if (mBitmap == null || mBitmap.isRecycled()) {
                Log2.Logger2.error("FaceDetector : bitmap is null or recycled");
                return null;
            }
            try {
                // All landmarks are requested so the mouth corners are available; their positions
                // come back in the bitmap's pixel space.
                FaceDetector detector = new FaceDetector.Builder(mActivity).setTrackingEnabled(true).setLandmarkType(FaceDetector.ALL_LANDMARKS).build();
                FaceDetectorWrapper wrapper = new FaceDetectorWrapper(detector);
                Frame frame = new Frame.Builder().setBitmap(mBitmap).build();
                mFaces = wrapper.detect(frame);
                wrapper.release();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A null mSmile means destory ran during detection, so nothing is placed.
            if (mSmile == null) {
                return;
            }
            if (mFaces != null && mFaces.size() > 0) {
                Log2.Logger2.error("Success. Face size : " + mFaces.size());
                // Only the first face in the result is used.
                mCurrentFace = mFaces.valueAt(0);
                if (mCurrentFace != null) {
                    for (Landmark lm : mCurrentFace.getLandmarks()) {
                        if(lm == null) {continue;}
                        switch (lm.getType()) {
                            case Landmark.LEFT_MOUTH:
                                if (mLeftMouth != null && lm.getPosition() != null) { mLeftMouth.set(lm.getPosition().x, lm.getPosition().y); }
                                break;
                            case Landmark.RIGHT_MOUTH:
                                if (mRightMouth != null && lm.getPosition() != null) { mRightMouth.set(lm.getPosition().x, lm.getPosition().y); }
                                break;
                        }
                    }
                    // The mouth points are created in setData and never set to null there. This
                    // branch is not reached, because onPostExecute returns early after destory(), so
                    // a face without mouth landmarks keeps zero points and the markers use the
                    // default positions.
                    if (mLeftMouth == null || mRightMouth == null) {
                        Log2.Logger2.error("Failed detect mouth");
                        failedDetectFace();
                    } else {
                        if (mImg != null && mImg[0] != null && mImg[1] != null) {
                            mImg[0].load(false, mLeftMouth);
                            mImg[1].load(true, mRightMouth);
                        }
                        if (mSmile != null) {
                            mSmile.addCurrentIndex();
                        }
                        mIsAreaMoved = true;
                    }
                } else {
                    failedDetectFace();
                }
            } else {
                Log2.Logger2.error("Face detect failed");
                failedDetectFace();
            }

            if(pb_beauty != null) {
                pb_beauty.setVisibility(View.GONE);
            }
            // The host gets the bitmap size after detection, on success and on failure alike.
            if (mCallback != null && mBitmap != null && !mBitmap.isRecycled()) {
                mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
            }
            invalidate();
        }
    }

    /**
     * Holds a 20×20-cell grid of 441 vertices (882 floats, x then y) over a bitmap, plus an
     * untouched copy and the latest warped copy. A list indexed by step stores one mesh per step.
     * processSmile always starts from the untouched grid.
     */
    public static class Smile {

        private ArrayList<float[]> mMeshHistory;

        private float[] mMatrixBeforeMove; //BigMatrixBeforeMove , MatrixBeforeMove
        private float[] mMatrixOriginal;

        private float[] mMatrixAfterMove; // After Move

        private int mMaxWidth, mMaxHeight;
        private int mCurrentIndex;
        private int mDataHistoryIndex;

        private int mArraySize;


        private final int MESH_WIDTH = 20;
        private final int MESH_HEIGHT = 20;
        private final int COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);
        private Context mContext;

        public Smile(Context context) {
            mContext = context;
        }

        /**
         * Rebuilds the grid for the bitmap's size and replaces the history. Coordinates use
         * integer division: height 1441 gives rows at 0, 72, 144 and the last exactly at 1441.
         * Edges therefore match the bitmap size exactly, which smudgeSmile's border test depends
         * on.
         */
        public void initVetex(Bitmap bm, int arraySize) {

            mMaxWidth = bm.getWidth();
            mMaxHeight = bm.getHeight();
            mArraySize = arraySize;

            mMatrixBeforeMove = new float[COUNT * 2];
            mMatrixOriginal = new float[COUNT * 2];

            mMeshHistory = new ArrayList<>();

            int index = 0;
            for (int y = 0; y <= MESH_HEIGHT; y++) {
                float fy = mMaxHeight * y / MESH_HEIGHT;
                for (int x = 0; x <= MESH_WIDTH; x++) {
                    float fx = mMaxWidth * x / MESH_WIDTH;
                    setXY(mMatrixBeforeMove, index, fx, fy);
                    setXY(mMatrixOriginal, index, fx, fy);
                    index += 1;
                }
            }
            resetFaceHistory();
        }

        /**
         * Appends a copy of the untouched grid and then mArraySize empty slots; after initVetex
         * the list has mArraySize + 1 entries, so steps 0 to mArraySize can be stored.
         */
        private void resetFaceHistory() {
            float[] temp = new float[mMatrixOriginal.length];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = mMatrixOriginal[i];
            }
            mMeshHistory.add(temp);

            for (int i = 1; i <= mArraySize; i++) {
                mMeshHistory.add(i, null);
            }
        }

        private void setXY(float[] array, int index, float x, float y) {
            array[index * 2 + 0] = x;
            array[index * 2 + 1] = y;
        }

        /**
         * @param index      해당 단계 [1 ~ mArraySize]
         * @param pLeftMouth 입력 왼쪽 좌표
         * @param pRightMouth 입력 오른쪽 좌표
         * @param mouthSize  입력 입 전체 크기
         * @param scale      이미지 비율
         * @param leftBalance 왼쪽 parameter
         * @param rightBalance 오른쪽 parameter
         * @return 결과 mesh float[]
         */
        public float[] processSmile(Bitmap mSelectedImage, int index, PointF pLeftMouth, PointF pRightMouth, float mouthSize, float scale, float leftBalance, float rightBalance) {
            mCurrentIndex = index;

            int width = mSelectedImage.getWidth();
            int height = mSelectedImage.getHeight();

            // The two-corner warp is applied index + 1 times, each pass feeding the next, so step
            // 3 means 8 smudges. The corner with the smaller x is pushed toward -x using the left
            // balance, the other toward +x using the right balance, and both are moved up.
            for (int i = 0; i <= index; i++) {
                if (pLeftMouth.x > pRightMouth.x) {
                    mMatrixAfterMove = smudgeSmile(mMatrixBeforeMove, COUNT, width, height, mouthSize / 2, pLeftMouth.x, pLeftMouth.y, false, scale, leftBalance, rightBalance);
                    mMatrixBeforeMove = mMatrixAfterMove;

                    mMatrixAfterMove = smudgeSmile(mMatrixBeforeMove, COUNT, width, height, mouthSize / 2, pRightMouth.x, pRightMouth.y, true, scale, leftBalance, rightBalance);
                    mMatrixBeforeMove = mMatrixAfterMove;
                } else {
                    mMatrixAfterMove = smudgeSmile(mMatrixBeforeMove, COUNT, width, height, mouthSize / 2, pLeftMouth.x, pLeftMouth.y, true, scale, leftBalance, rightBalance);
                    mMatrixBeforeMove = mMatrixAfterMove;

                    mMatrixAfterMove = smudgeSmile(mMatrixBeforeMove, COUNT, width, height, mouthSize / 2, pRightMouth.x, pRightMouth.y, false, scale, leftBalance, rightBalance);
                    mMatrixBeforeMove = mMatrixAfterMove;
                }
            }
            // The working grid is pointed back at the untouched grid so the next call restarts
            // from it. A copy of the result is stored at index, which must be within the history
            // size.
            mMatrixBeforeMove = mMatrixOriginal;
            float[] data = new float[COUNT * 2];
            System.arraycopy(mMatrixAfterMove, 0, data, 0, mMatrixAfterMove.length);

            mMeshHistory.set(index, data);

            return mMatrixAfterMove;
        }

        /**
         * Returns a new array, and vertices on the bitmap's edge rows and columns stay put. Inside
         * radius length, a vertex moves up and sideways by a dp amount set by rate (1 at the
         * center, 0 at the rim) plus a sine ripple, times scale and balance. Outside the radius it
         * is copied unchanged.
         */
        private float[] smudgeSmile(float[] matrixBeforeMove, int count, int width, int height, float length, float cx, float cy, boolean isLeft, float scale, float left, float right) {
            float[] afterMatrix = new float[count * 2];
            for (int i = 0; i < count * 2; i += 2) {
                //Load matrix
                float x = matrixBeforeMove[0 + i];
                float y = matrixBeforeMove[1 + i];
                if (x == 0 || y == 0 || x == width || y == height) {
                    afterMatrix[0 + i] = x;
                    afterMatrix[1 + i] = y;
                    continue;
                }
                //process
                float x1 = Math.abs(cx - x);
                float y1 = Math.abs(cy - y);
                float l = (float) Math.sqrt(x1 * x1 + y1 * y1);
                // Example: at half the radius, rate is 0.5 and the ripple sin(π) is 0, so the
                // shift is 0.015 dp sideways and 0.025 dp up before scale and balance. At rate
                // 0.25 the ripple is -0.15, leaving 0.1 of full strength.
                float rate = (length - l) / length;

                double radians = 2 * rate;
                radians *= Math.PI;

                float dRate = (float) -Math.sin(radians) * 0.15f;

                if (l < length) {
                    //Move
                    if (isLeft) {
                        afterMatrix[0 + i] = x - DisplayHelper.getInstance(mContext).dpToPx(0.03f * (rate + dRate) * scale * left);
                        afterMatrix[1 + i] = y - DisplayHelper.getInstance(mContext).dpToPx((rate + dRate) * 0.05f * scale * left);
                    } else {
                        afterMatrix[0 + i] = x + DisplayHelper.getInstance(mContext).dpToPx(0.03f * (rate + dRate) * scale * right);
                        afterMatrix[1 + i] = y - DisplayHelper.getInstance(mContext).dpToPx((rate + dRate) * 0.05f * scale * right);
                    }
                } else {
                    //not changed
                    afterMatrix[0 + i] = x;
                    afterMatrix[1 + i] = y;
                }
            }

            return afterMatrix;
        }

        /**
         * Restores an unwarped state at step 0. The history is rebuilt with untouched copies and
         * empty slots, and both working arrays point at the untouched grid itself.
         */
        public void reset(){
            if(mMeshHistory != null) {
                mMeshHistory.clear();
                float[] temp = new float[COUNT * 2];
                if(mMatrixOriginal != null) {
                    System.arraycopy(mMatrixOriginal, 0, temp, 0, temp.length);
                }
                mMeshHistory.add(temp);
                resetFaceHistory();
            }
            mMatrixBeforeMove = mMatrixOriginal;
            mMatrixAfterMove = mMatrixOriginal;
            mCurrentIndex = 0;
        }

        public int getMeshWidth() {
            return MESH_WIDTH;
        }

        public int getMeshHeight() {
            return MESH_HEIGHT;
        }

        public ArrayList<float[]> getMeshHistory() {
            return mMeshHistory;
        }

        public int getCurrentIndex() {
            return mCurrentIndex;
        }

        private int getHistoryIndex() {
            return mDataHistoryIndex;
        }

        public float[] getMatrixAfterMove() {
            return mMatrixAfterMove;
        }

        private void undo() {
            if (mDataHistoryIndex != 0) {
                mDataHistoryIndex -= 2;
            }
        }

        private void redo() {
            mDataHistoryIndex += 2;
        }

        private void addCurrentIndex() {
            mDataHistoryIndex += 2;
        }
    }

    /**
     * Display size follows orientation: in landscape the longer screen side is the width, e.g.
     * 1080×1920 gives 1920 wide and 1080 high, and in portrait 1080 wide and 1920 high. Marker
     * placement and scaling use these values.
     */
    private void initDisplay() {
        mRegionPadding = (int) DisplayHelper.getInstance(getContext()).dpToPx(5);

        mDisplayWidth = ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.max(CameraAppState.screenSize.x, CameraAppState.screenSize.y) : Math.min(CameraAppState.screenSize.x, CameraAppState.screenSize.y));
        mDisplayHeight = ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.min(CameraAppState.screenSize.x, CameraAppState.screenSize.y) : Math.max(CameraAppState.screenSize.x, CameraAppState.screenSize.y));
        setLayoutSize();
    }
}
