/*
 * Shows a photo as a 21 by 21 vertex mesh drawn with drawBitmapMesh and slims a face by moving
 * those vertices, either automatically around a detected face box at a chosen level or by hand
 * with touch drags. The view owns the working bitmap, the zoom attacher and the minimap, while the
 * nested FaceLift holds the meshes, a list of mesh snapshots for undo and redo, and a list of
 * recorded drags. A setData overload must run first; it copies the bitmap, builds the grid and
 * then either detects faces in a background task or goes straight to manual mode. Mode switches
 * turn the current mesh into the base of the next mode and record segments, which saveBitmap
 * replays at the output resolution.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyActivity;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.gpulumera.edit.beauty.FaceDetectorWrapper;
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.Log2.Logger2;

import io.reactivex.Single;

import java.util.ArrayList;

/**
 * Until a setData overload runs, onDraw draws nothing, because mLayoutPoint and mCenterPoint are
 * still null.
 */
public class FaceLiftView extends AppCompatImageView {
    /**
     * FaceLift View 모드를 정의하는 enum 클래스
     */
    public enum TOGGLE {
        AUTO, MANUAL
    }

    /**
     * Context for FaceLift, resources, the face detector and the alert dialog; the six-argument
     * setData reads it without a null check, so the first constructor or setActivity must set it
     * beforehand.
     */
    private Activity mActivity;
    private Bitmap mBitmap;
    /**
     * Bounds of the working bitmap, filled white in bitmap coordinates before the image is drawn,
     * so the SRC_ATOP mode in onDraw has pixels to draw over.
     */
    private Rect mBitmapRect;
    /**
     * mIsProcessing hides the face outline and sizes the brush circle from the resize size;
     * mIsResizing is true only during a drag and makes onDraw show the live mesh instead of the
     * stored history entry.
     */
    private boolean mIsProcessing, mIsResizing;
    private boolean mIsManual;
    private int mMeshWidth, mMeshHeight;
    /**
     * Vertex count of the mesh, (20 + 1) * (20 + 1) = 441 with the grid FaceLift uses; every mesh
     * array holds twice this many floats, with x and y interleaved.
     */
    private int mArrayCount;
    private boolean mIsEditable;
    private int mCurrentFaceKey;
    /**
     * When set, onDraw shows the untouched bitmap and saveBitmap returns null.
     */
    private boolean mIsShowOriginal;
    private PhotoViewAttacher mAttacher;
    private BeautyCallback mCallback;
    /**
     * mTouch is the finger in view coordinates, mBefore the touch-down point in bitmap
     * coordinates, mGap the absolute drag distance from it, and mCircleSizePoint the brush circle
     * size in pixels; onDraw only checks mCenterPoint for null.
     */
    private PointF mGap, mTouch, mBefore, mCircleSizePoint, mCenterPoint;
    /**
     * Brush base size: it starts at 10, setData converts it from dp into pixels, and setProgress
     * then adds the slider value to it to size the manual brush.
     */
    private int mCircleSize = 10;
    private Point mLayoutPoint;
    private ProgressBar pb_beauty;
    private boolean mIsModified, mIsFromBeautyEdit;
    private RectF mSelectRect;
    /**
     * Faces found by the detector; doInBackground writes the list, and the main thread reads it in
     * onPostExecute and onDraw.
     */
    private SparseArray<Face> mFaces;
    private Face mCurrentFace;
    /**
     * Multipliers for the two cheek shifts in auto mode; setBalance keeps both at 1 or above.
     */
    private float mRightBalance = 1.0f, mLeftBalance = 1.0f;
    private FaceLift mFace;
    private ValueAnimator mAnim;
    private MinimapView mCrop;
    private Drawable mCircle;
    private Paint mBeautyBitPaint, mRectPaint, mFacePaint;
    private boolean mIsMoving;
    private int mProgress;
    private CandyDialog mAlertDialog;
    private boolean mIsHiding;
    private boolean mIsSaving, mIsLoadData;
    /**
     * Auto level in force when the view last switched from auto to manual; it is stored with the
     * manual strokes that follow as one save segment.
     */
    private int mLastAutoProgress;
    /**
     * Ordered save segments, each an auto level plus the manual strokes made after it; saveBitmap
     * replays them in order.
     */
    private ArrayList<FaceLift.SaveHistoryData> mSaveHistoryData;
    /**
     * Copy of the mesh taken at a mode switch and used as the new base mesh; while it is set,
     * processFaceLiftFromHistory also applies a segment's auto level.
     */
    private float[] mLastMatrix;
    // For Animation
    private final int ANIM_DURATION = 200;
    /**
     * Drag direction in degrees from angles(), passed on to smudgeManual.
     */
    private double mAngle;
    private boolean mIsTouchDown;
    /**
     * Stroke of the drag in progress; each move replaces it, so only the final position of a drag
     * is stored when the finger lifts.
     */
    private FaceLift.SmudgeData mLastData;

    /**
     * True when no detection is run; failedGetFace then reports the size instead of showing the
     * alert dialog.
     */
    private boolean mIsWithoutDetection;
    /**
     * Number of empty auto-level slots that FaceLift appends after the base mesh in its history.
     */
    private int mArraySize;
    /**
     * Pre-built exceptions that onDraw passes to Crashlytics in auto mode when the history or its
     * current entry is null; nothing throws them.
     */
    private FaceLiftHistoryNullException nullException1 = new FaceLiftHistoryNullException("mFace.getFaceHistory is null");
    private FaceLiftHistoryNullException nullException2 = new FaceLiftHistoryNullException("mFace.getFaceHistory().get(mFace.getCurrentIndex()) is null");

    /**
     * Only this constructor stores the activity, callback and progress bar; views made from XML
     * get them later through setActivity and setData.
     */
    public FaceLiftView(Activity activity, ProgressBar pb_beauty, BeautyCallback callback) {
        super(activity);
        mActivity = activity;
        mCallback = callback;
        this.pb_beauty = pb_beauty;
    }

    public FaceLiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceLiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs at the start of each setData, so every load starts in manual mode with fresh points and
     * paints.
     */
    private void initView() {
        mLayoutPoint = new Point();
        mCircleSizePoint = new PointF();
        initBooleanVariables();
        initPoints();
        initPaint();
    }

    /**
     * The face-detection alert dialog is built only when the activity is not null.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
        if (mActivity != null) {
            initDialog();
        }
    }

    /**
     * Returns true in manual mode and false in auto mode.
     */
    public boolean getStatus() {
        return mIsManual;
    }

    /**
     * FaceLiftView 에서 이미지를 그리기 위한 초기화 작업
     *
     * @param rawSize             이미지 사이즈
     * @param callback            BeautyCallback
     */
    public void setData(Activity activity, Bitmap bitmap,
                        final int[] rawSize, int arrayCount, BeautyCallback callback) {
        // Loads only once: later calls are ignored until destory recycles and clears mBitmap, and
        // a null or recycled bitmap leaves the view unset.
        if (mBitmap != null) return;
        if (bitmap == null || bitmap.isRecycled()) return;

        initView();
        if (activity != null) {
            mActivity = activity;
        } else {
            Logger2.e("Error : activity is null");
            return;
        }

        if (mFace == null)
            mFace = new FaceLift(mActivity);
        if (mSelectRect == null)
            mSelectRect = new RectF();
        // A new attacher is made on every load, replacing any earlier one.
        mAttacher = null;
        mAttacher = new PhotoViewAttacher(FaceLiftView.this);

        if (mCrop == null)
            mCrop = new MinimapView(mActivity, rawSize[0], CameraAppState.screenSize.x);
        // A bitmap of exactly rawSize is copied into a mutable ARGB_8888 bitmap that the view owns
        // and later recycles; any other size is scaled to rawSize.
        if (bitmap.getWidth() == rawSize[0] && bitmap.getHeight() == rawSize[1])
            mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        else
            mBitmap = Bitmap.createScaledBitmap(bitmap, rawSize[0], rawSize[1], true);

        if (callback != null)
            mCallback = callback;

        mMeshWidth = mFace.getMeshWidth();
        mMeshHeight = mFace.getMeshHeight();

        // Builds the grid over the working bitmap with no auto-level slots, so the history starts
        // with only the base mesh.
        mFace.initVetex(mBitmap, 0);
        mArrayCount = (mMeshWidth + 1) * (mMeshHeight + 1);
        mCircle = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.pic_beauty_circle, null);

        // 이미지의 크기 및 좌표 정의
        setSize(rawSize[0], rawSize[1]);
        // The brush circle starts at the centre of the image-sized layout.
        mTouch.set(mLayoutPoint.x / 2, mLayoutPoint.y / 2);
        mCircleSize = 10; // mCircleSize는 최소값에 자리 잡아 있음
        mCircleSize = DisplayHelper.getInstance(getContext()).dpToPx(mCircleSize);
        setImageBitmap(mBitmap);

        mAlertDialog = null;
        // mCircleSize is already in pixels here, and its sum with 125 goes through dpToPx once
        // more; a pixel size of 30, for example, gives dpToPx(155).
        mFace.setFaceResizeSize(DisplayHelper.getInstance(getContext()).dpToPx((int) (mCircleSize + 125)));
        // At this point mIsWithoutDetection is still at its earlier value, false on a fresh view,
        // and mAlertDialog was just cleared; so this switches to manual without a dialog or
        // onSizeChanged, and the callback gets only onStop2.
        failedGetFace();
        mIsWithoutDetection = true;

        if (mBitmap != null) {
            mBitmapRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        }
        // Makes saveBitmap replay only the recorded manual strokes and skip the segment list,
        // which this overload never creates.
        mIsFromBeautyEdit = true;
    }

    /**
     * FaceLiftView 에서 이미지를 그리기 위한 초기화 작업
     *
     * @param rawSize             이미지 사이즈
     * @param progressBar         progressBar
     * @param callback            BeautyCallback
     */
    public void setData(Bitmap bitmap, final int[] rawSize, int arrayCount, ProgressBar progressBar, boolean isWithoutDetection, BeautyCallback callback) {
        if (mBitmap != null) return;
        if (bitmap == null || bitmap.isRecycled()) return;

        initView();
        if (mFace == null)
            mFace = new FaceLift(mActivity);
        if (mSelectRect == null)
            mSelectRect = new RectF();
        // Unlike the other overload, this one keeps an existing attacher.
        if (mAttacher == null)
            mAttacher = new PhotoViewAttacher(FaceLiftView.this);

        if (mCrop == null)
            mCrop = new MinimapView(mActivity, rawSize[0], CameraAppState.screenSize.x);

        mCallback = callback;
        pb_beauty = progressBar;
        // Count of auto-level slots; each setProgress level indexes one of these history slots.
        mArraySize = arrayCount;

        if (bitmap.getWidth() == rawSize[0] && bitmap.getHeight() == rawSize[1])
            mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        else {
            int width;
            // Only on the scaling path is an odd width raised by one, so 1081 becomes 1082;
            // setSize below still gets the raw width.
            if (rawSize[0] % 2 == 1) {
                width = rawSize[0] + 1;
            } else {
                width = rawSize[0];
            }
            mBitmap = Bitmap.createScaledBitmap(bitmap, width, rawSize[1], true);
        }

        mMeshWidth = mFace.getMeshWidth();
        mMeshHeight = mFace.getMeshHeight();

        // The history now holds the base mesh followed by mArraySize empty slots, one per auto
        // level, filled on first use.
        mFace.initVetex(mBitmap, mArraySize);
        mArrayCount = (mMeshWidth + 1) * (mMeshHeight + 1);
        mCircle = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.pic_beauty_circle, null);

        // setSize에서 이미지의 크기 및 좌표 정의
        setSize(rawSize[0], rawSize[1]);
        mTouch.set(mLayoutPoint.x / 2, mLayoutPoint.y / 2);
        // Converts the current mCircleSize, which this overload does not set back to 10 first.
        mCircleSize = DisplayHelper.getInstance(getContext()).dpToPx(mCircleSize);
        setImageBitmap(mBitmap);

        mFace.setFaceResizeSize(DisplayHelper.getInstance(getContext()).dpToPx((int) (mCircleSize + 125)));

        // 얼굴인식 실패할 시점 입력값
        if (isWithoutDetection) {
            mIsWithoutDetection = isWithoutDetection;
            failedGetFace(); // 얼굴 인식 실패.
        } else {
            new LoadData().execute();
        }

        if (mBitmap != null) {
            mBitmapRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        }
        // Segment list for saveBitmap; only this overload creates it.
        mSaveHistoryData = new ArrayList<>();
    }

    /**
     * Turns a signed percentage into cheek multipliers clamped at 1: a value of 30 gives left 1
     * (0.7 raised) and right 1.3, and -20 gives left 1.2 and right 1. If setProgress ran since the
     * last call, the mesh history and the recorded strokes are reset, so the next level is
     * computed with the new balance.
     */
    public void setBalance(int value) {
        float balance = value / 100.0f;
        mLeftBalance = 1 - balance;
        mRightBalance = 1 + balance;
        if (mLeftBalance < 1) mLeftBalance = 1;
        if (mRightBalance < 1) mRightBalance = 1;
        if (mIsModified) {
            mFace.reset(mIsManual);
            mIsModified = false;
        }
    }

    /**
     * Drops the save segments and the pending stroke, rebuilds the grid from the working bitmap,
     * empties the history for the current mode and sets both levels to zero.
     */
    public void reset() {
        if (mSaveHistoryData != null)
            mSaveHistoryData.clear();
        if (mLastData != null) {
            mLastData = null;
        }
        if (mFace != null) {
            if (mBitmap != null && !mBitmap.isRecycled())
                mFace.initVetex(mBitmap, mArraySize);
            mFace.reset(mIsManual);
        }
        mProgress = 0;
        mLastAutoProgress = 0;
        mLastMatrix = null;
        invalidate();
    }

    /**
     * mBitmap must already be set, because initSize reads its size.
     */
    public void setSize(int width, int height) {
        if (mLayoutPoint != null)
            mLayoutPoint.set(width, height);
        initSize();
    }

    private void initBooleanVariables() {
        mIsProcessing = false;
        mIsManual = true;
        mIsEditable = true;
        mIsShowOriginal = false;
        mIsResizing = false;
        mIsTouchDown = false;
    }

    private void initPoints() {
        mBefore = new PointF();
        mGap = new PointF();
        mTouch = new PointF();
    }

    private void initDialog() {
        mAlertDialog = new CandyDialog(mActivity);
        mAlertDialog.setDialogType(CustomDialog.AlertType.CUSTOM);
        mAlertDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
    }

    /**
     * Offset that would centre the bitmap in the layout: a 1081 by 1440 layout with a 1082 by 1440
     * bitmap gives (540 - 541, 720 - 720) = (-1, 0).
     */
    private void initSize() {
        if (mLayoutPoint != null)
            mCenterPoint = new PointF((mLayoutPoint.x / 2) - (mBitmap.getWidth() / 2), (mLayoutPoint.y / 2) - (mBitmap.getHeight() / 2));
    }

    /**
     * mFacePaint outlines the detected face in translucent white, mBeautyBitPaint draws the image
     * and mesh with filtering, and mRectPaint fills the white backdrop.
     */
    private void initPaint() {
        mFacePaint = new Paint();
        mFacePaint.setAntiAlias(true);
        mFacePaint.setFilterBitmap(true);
        mFacePaint.setColor(Color.WHITE);
        mFacePaint.setStrokeWidth(4.0f);
        mFacePaint.setStyle(Paint.Style.STROKE);
        mFacePaint.setAlpha(160);

        mBeautyBitPaint = new Paint();
        mBeautyBitPaint.setAntiAlias(true);
        mBeautyBitPaint.setDither(true);
        mBeautyBitPaint.setFilterBitmap(true);

        mRectPaint = new Paint();
        mRectPaint.setStyle(Paint.Style.FILL);
        mRectPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) return;
        if (!isInEditMode() && mLayoutPoint != null && mCenterPoint != null) {
            // Outside a save, the view gives up without a usable bitmap and paint; during a save
            // this check is skipped.
            if ((mBitmap == null || mBitmap.isRecycled() || mBeautyBitPaint == null) && !mIsSaving) {
                Logger2.e("Bitmap is null or recycled");
                return;
            }
            if (mFace == null) return;

            canvas.save();
            Matrix display = null;
            // The attacher's display matrix holds the current zoom and pan, so the image is drawn
            // in bitmap coordinates beneath it.
            if (mAttacher != null) {
                display = new Matrix();
                mAttacher.getDisplayMatrix(display);
            }

            if (mAttacher != null && display != null) {
                // During a save the canvas belongs to the output bitmap, so the view matrix, the
                // white backdrop and the SRC_ATOP mode are left out.
                if (!mIsSaving) {
                    canvas.setMatrix(display);

                    if (mRectPaint != null && mBitmapRect != null)
                        canvas.drawRect(mBitmapRect, mRectPaint);

                    // SRC_ATOP draws the image only where the white rectangle already put pixels,
                    // which keeps it inside the bitmap bounds.
                    mBeautyBitPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                }

                // While detection runs or the original is requested, the plain bitmap is drawn and
                // the overlays below are skipped.
                if (mIsShowOriginal || mIsLoadData) {
                    canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
                    return;
                } else {
                    if (mIsManual) {
                        // During a drag the live mesh is shown; otherwise onDraw shows the history
                        // entry at the current index, or the plain bitmap when the index is out of
                        // range or the entry is null.
                        if (mIsResizing) {
                            if (mFace.getMatrixAfterMove() != null) {
                                canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight, mFace.getMatrixAfterMove(),
                                        0, null, 0, mBeautyBitPaint);
                            } else {
                                canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
                            }
                        } else {
                            if (mFace.getFaceHistory() != null && mFace.getCurrentIndex() >= 0 && mFace.getCurrentIndex() < mFace.getFaceHistory().size()) {
                                if (mFace.getFaceHistory().get(mFace.getCurrentIndex()) != null) {
                                    canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight,
                                            mFace.getFaceHistory().get(mFace.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
                                } else {
                                    canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
                                }
                            } else {
                                canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
                            }
                        }
                    } else {
                        // In auto mode a null slot means that level was never computed; these
                        // cases are logged before the same fallbacks are drawn.
                        if (mFace.getFaceHistory() == null) {
                            Crashlytics.logException(nullException1);
                        } else {
                            if (mFace.getFaceHistory().get(mFace.getCurrentIndex()) == null)
                                Crashlytics.logException(nullException2);
                        }
                        if (mFace.getFaceHistory() != null && mFace.getCurrentIndex() >= 0 && mFace.getCurrentIndex() < mFace.getFaceHistory().size()) {
                            if (mFace.getFaceHistory().get(mFace.getCurrentIndex()) != null) {
                                canvas.drawBitmapMesh(mBitmap, mMeshWidth, mMeshHeight,
                                        mFace.getFaceHistory().get(mFace.getCurrentIndex()), 0, null, 0, mBeautyBitPaint);
                            } else {
                                canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
                            }
                        } else {
                            canvas.drawBitmap(mBitmap, 0, 0, mBeautyBitPaint);
                        }

                        // Drawing the outline also fills mSelectRect, which the auto warp reads;
                        // saveBitmap sets mFacePaint to null, so the outline never reaches the
                        // output.
                        if (!mIsProcessing && mFacePaint != null) {
                            drawFaceAnnotations(canvas);
                        }
                    }
                }

                mBeautyBitPaint.setXfermode(null);
                canvas.restore();

                // The overlays are drawn after restore, in view coordinates, and only on screen.
                if (!mIsSaving) {
                    canvas.save();
                    if (mRectPaint != null) {
                        // DST_ATOP keeps every pixel already drawn and fills the rest of the view
                        // with white.
                        mRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
                        canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), mRectPaint);
                        mRectPaint.setXfermode(null);
                    }

                    // The brush circle shows while a slider change is in progress in manual mode,
                    // while a finger is down, or while its grow animation runs.
                    if ((mIsProcessing && mIsManual) || mIsTouchDown || (mAnim != null && mAnim.isRunning())) {
                        // A touch-down point that was never set defaults to the centre of the
                        // layout.
                        if (mBefore.x == 0 && mBefore.y == 0) {
                            mBefore.x = mLayoutPoint.x / 2;
                            mBefore.y = mLayoutPoint.y / 2;
                        }
                        if (mIsProcessing) { // 원판 크기 및 좌표 설정
                            mCircleSizePoint.set(mFace.getFaceResizeSize(), mFace.getFaceResizeSize());
                        }
                        if (mCircle != null && mCircle instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) mCircle).getBitmap();
                            if (bitmap != null && !bitmap.isRecycled()) { // 좌표를 동일하게 Touch한 곳으로 정의
                                // Centres the circle on the finger in view coordinates: a touch at
                                // (500, 800) with size 300 gives bounds (350, 650, 650, 950).
                                mCircle.setBounds((int) (mTouch.x - (mCircleSizePoint.x / 2)), (int) (mTouch.y - (mCircleSizePoint.y / 2)),
                                        (int) (mTouch.x + (mCircleSizePoint.x / 2)), (int) (mTouch.y + (mCircleSizePoint.y / 2)));
                                mCircle.setAlpha(255);
                                mCircle.draw(canvas);
                            }
                        }
                    }

                    // The minimap is drawn last, so it sits over the image and the circle.
                    if (mCrop != null)
                        mCrop.draw(canvas);
                    canvas.restore();
                }
            } else {
                canvas.restore();
            }
        }
    }

    /**
     * MinimapView 에 확대될 bitmap을 입력함
     *
     * @param bitmap    canvas.draw의 argument인 bitmap
     * @param point     터치한 좌표
     * @param x         crop뷰로 확대될 이미지의 x좌표
     * @param y         crop뷰로 확대될 이미지의 y좌표
     */
    private void setCropView(Bitmap bitmap, PointF point, float x, float y, float[] renderArray, Drawable drawable, boolean isTouchDown) {
        if (mCrop == null || mBeautyBitPaint == null || mAttacher == null || mFace == null) return;
        mCrop.setMesh(renderArray, mMeshWidth, mMeshHeight, mBeautyBitPaint);
        mCrop.setBitmap(bitmap);
        mCrop.setPoint(point);
        mCrop.setScale(mAttacher.getScale());
        mCrop.setCropPoint(x, y);
        mCrop.setCircle(drawable, (int) mFace.getFaceResizeSize());
        mCrop.setViewSize(getWidth(), getHeight());
        if (isTouchDown) {
            mCrop.onTouchDown();
        }
    }

    /**
     * While no face is chosen, only the first detected face is outlined. The box is copied into
     * mSelectRect, which setProgress and the save replay read as the face box, so that rect holds
     * a face only after an outline has been drawn. The corner radii equal the box size, which
     * gives a fully rounded outline.
     */
    private void drawFaceAnnotations(Canvas canvas) {
        float x, y, selectedLeft, selectedTop, selectedRight, selectedBottom;
        Face thisFace;
        if (mFaces != null && mFaces.size() > 0) {
            if (mCurrentFace == null) {
                for (int i = 0; i < 1; i++) {
                    thisFace = mFaces.valueAt(i);
                    x = thisFace.getPosition().x;
                    y = thisFace.getPosition().y;
                    selectedLeft = x;
                    selectedTop = y;
                    selectedRight = x + thisFace.getWidth();
                    selectedBottom = y + thisFace.getHeight();
                    mSelectRect.set(selectedLeft, selectedTop, selectedRight, selectedBottom);
                    canvas.drawRoundRect(mSelectRect, thisFace.getWidth(), thisFace.getHeight(), mFacePaint);
                }
            } else {
                x = mCurrentFace.getPosition().x;
                y = mCurrentFace.getPosition().y;
                selectedLeft = x;
                selectedTop = y;
                selectedRight = x + mCurrentFace.getWidth();
                selectedBottom = y + mCurrentFace.getHeight();
                mSelectRect.set(selectedLeft, selectedTop, selectedRight, selectedBottom);
                canvas.drawRoundRect(mSelectRect, mCurrentFace.getWidth(), mCurrentFace.getHeight(), mFacePaint);
            }
        } else {
            // Reached in auto mode with no faces, where it only logs.
            Crashlytics.logException(new Throwable("drawFaceAnnotations exception"));
        }
    }

    /**
     * Progress값을 셋팅하고, 그 값을 처리함.
     */
    public void setProgress(int progress) {
        if (mFace == null) return;
        mIsModified = true;
        if (mIsManual) {
            mFace.setFaceResizeSize(DisplayHelper.getInstance(getContext()).dpToPx((int) (mCircleSize + (progress * 2.5))));
        } else {
            if (mCurrentFace != null) {
                mProgress = progress;
                mFace.processFaceResizing(mBitmap, mProgress, mSelectRect, mCurrentFace, 1, mLeftBalance, mRightBalance);
            }
        }
        invalidate();
    }

    /**
     * 비트맵 Reset
     */
    public void clearBitmap() {
        mIsEditable = true;
        mIsResizing = false;
        if (mFace != null) {
            mFace.initVetex(mBitmap, mArraySize);
            mFace.reset(mIsManual);
        }
        if (mAttacher != null) {
            mAttacher.setScale(1);
        }
    }

    /**
     * 자동 or 수동 셋팅
     *
     * @param mode           자동/수동
     * @param isManualSelect 수동영역 상태값
     */
    public void setImageSelectStatus(TOGGLE mode, boolean isManualSelect) {
        if (mode == TOGGLE.MANUAL) {
            mIsManual = true;
            mLastMatrix = null;
            // A fresh selection throws away all edits.
            if (isManualSelect) {
                clearBitmap();
                reset();
            } else {
                // To keep the auto result, its mesh (441 × 2 = 882 floats) is copied and made the
                // original, before and after mesh and the history base, so manual strokes build on
                // it; the level is kept for the next save segment.
                if (mFace != null && mFace.getFaceHistory() != null && mFace.getMatrixAfterMove() != null) {
                    mLastAutoProgress = mProgress;
                    mLastMatrix = new float[mArrayCount * 2];
                    System.arraycopy(mFace.getMatrixAfterMove(), 0, mLastMatrix, 0, mLastMatrix.length);
                    clearBitmap();
                    mFace.setMatrixOriginal(mLastMatrix);
                    mFace.setMatrixBeforeMove(mLastMatrix);
                    mFace.setMatrixAfterMove(mLastMatrix);
                    mFace.getFaceHistory().set(0, mLastMatrix);
                }
            }
            // Manual strokes arrive only through this listener.
            if (mOnManualTouchListener != null) {
                this.setOnTouchListener(mOnManualTouchListener);
            }
        } else {
            mIsManual = false;
            mLastMatrix = null;
            // Setting null leaves the view with no touch listener, so touches neither smudge nor
            // zoom in auto mode.
            this.setOnTouchListener(null);
            if (isManualSelect) {
                if (mSaveHistoryData != null)
                    mSaveHistoryData.clear();
                clearBitmap();
                reset();
            } else {
                // Leaving manual mode turns the preceding auto level, the active stroke count and
                // a shallow copy of the stroke list into one segment, then starts a fresh stroke
                // list.
                if (mSaveHistoryData != null) {
                    ArrayList<FaceLift.SmudgeData> listCopy = new ArrayList<>();
                    for (FaceLift.SmudgeData data : mFace.getSmudgeData()) {
                        listCopy.add(data);
                    }
                    mSaveHistoryData.add(new FaceLift.SaveHistoryData(mLastAutoProgress, mFace.getDataHistoryIndex(), listCopy));
                    mFace.createNewHistory();
                }
                // The manual result becomes the base mesh, and resetFaceHistory restores the empty
                // level slots so auto levels are computed on top of it.
                if (mFace != null && mFace.getFaceHistory() != null && mFace.getMatrixAfterMove() != null) {
                    mLastMatrix = new float[mArrayCount * 2];
                    System.arraycopy(mFace.getMatrixAfterMove(), 0, mLastMatrix, 0, mLastMatrix.length);
                    clearBitmap();
                    mFace.setMatrixOriginal(mLastMatrix);
                    mFace.setMatrixBeforeMove(mLastMatrix);
                    mFace.setMatrixAfterMove(mLastMatrix);
                    mFace.resetFaceHistory();
                    mFace.getFaceHistory().set(0, mLastMatrix);
                }
            }
        }
        if (!mIsSaving)
            invalidate();
    }

    /**
     * Set by the caller while a slider moves; it hides the face outline and shows the brush circle
     * at the brush size.
     */
    public void setProcessingFlag(boolean flag) {
        mIsProcessing = flag;
        invalidate();
    }

    private OnTouchListener mOnManualTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While the view is hidden, events pass through without being handled.
            if (mIsHiding) return false;
            // In moving mode every event goes to the attacher for pan and zoom, and no stroke is
            // made.
            if (mIsMoving) {
                mAttacher.onTouch(v, event);
                return true;
            } else {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        mIsTouchDown = true;
                        // The circle animates toward the current brush size.
                        startAnimation((int) mFace.getFaceResizeSize());
                        if (mTouch != null) {
                            mTouch.x = event.getX();
                            mTouch.y = event.getY();
                        }
                        if (mBefore != null && mAttacher != null) {
                            // Converts the touch into bitmap coordinates: x 600 with the image's
                            // left edge at 100 and zoom 2 gives (600 - 100) / 2 = 250.
                            mBefore.x = (event.getX() - mAttacher.getDisplayRect().left) / mAttacher.getScale();
                            mBefore.y = (event.getY() - mAttacher.getDisplayRect().top) / mAttacher.getScale();
                        }
                        // After undo, the redo entries past the current index are dropped and the
                        // new stroke starts from the mesh now shown.
                        if (mFace.getCurrentIndex() != mFace.getFaceHistory().size() - 1) {
                            for (int index = mFace.getFaceHistory().size() - 1; index > mFace.getCurrentIndex(); index--) {
                                mFace.removeHistoryElement(index);
                            }
                            mFace.setMatrixBeforeMove(mFace.getFaceHistory().get(mFace.getCurrentIndex()));
                        }
                        // Opens the minimap at the touch-down point.
                        if (mCrop != null && mBefore != null && mFace != null && mCircle != null) {
                            setCropView(mBitmap, mBefore, mBefore.x, mBefore.y, mFace.getMatrixAfterMove(), mCircle, true);
                            mCrop.setPaintAlpha(255);
                            mCrop.show(FaceLiftView.this, false);
                            if (mTouch != null) {
                                mCrop.setTouchPoint(mTouch.x, mTouch.y);
                            }
                        }
                        invalidate();

                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Same bitmap-coordinate conversion as on touch down.
                        float x = event.getX() / mAttacher.getScale() - mAttacher.getDisplayRect().left / mAttacher.getScale();
                        float y = event.getY() / mAttacher.getScale() - mAttacher.getDisplayRect().top / mAttacher.getScale();
                        if (mGap != null) {
                            // Only magnitudes are kept here; the direction is carried by mAngle.
                            mGap.x = Math.abs(x - mBefore.x);
                            mGap.y = Math.abs(y - mBefore.y);
                        }

                        mIsResizing = true;
                        mAngle = angles(x, y, mBefore.x, mBefore.y);
                        float resizeSize = 0;
                        if (mFace != null && mAttacher != null) {
                            resizeSize = mFace.getFaceResizeSize() / mAttacher.getScale();
                            // The warp is always recomputed from the touch-down mesh, so each move
                            // replaces the previous one instead of adding to it. The brush size is
                            // divided by the zoom, so 300 px at zoom 2 gives 150 bitmap pixels.
                            mFace.setMatrixAfterMove(mFace.smudgeManual(mFace.getMatrixBeforeMove(), mArrayCount, mBitmap.getWidth(),
                                    mBitmap.getHeight(), resizeSize, mBefore.x, mBefore.y, mGap.x, mGap.y, mAngle, 1));
                        }
                        if (mLastData != null)
                            mLastData = null;
                        // Records this move as the stroke to commit; its values are in
                        // working-bitmap pixels and get scaled on save.
                        mLastData = new FaceLift.SmudgeData(mArrayCount, resizeSize, mBefore.x, mBefore.y, mGap.x, mGap.y, mAngle);
                        if (mBitmap != null && mBefore != null && mFace != null && mCircle != null) {
                            setCropView(mBitmap, mBefore, x, y, mFace.getMatrixAfterMove(), mCircle, false);
                        }
                        if (mCrop != null && mTouch != null) {
                            mCrop.setTouchPoint(mTouch.x, mTouch.y);
                        }
                        invalidate();

                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (mCrop != null) {
                            mCrop.hide(FaceLiftView.this);
                        }
                        if (mFace != null) {
                            // Commits the stroke and pushes a copy of the mesh as a new history
                            // step. A tap without a move commits a null stroke, which save skips,
                            // and pushes an unchanged mesh.
                            mFace.addDataHistory(mLastData);
                            mLastData = null;
                            // The next stroke starts from this result.
                            mFace.setMatrixBeforeMove(mFace.getMatrixAfterMove());
                            float[] arr = new float[mArrayCount * 2];
                            if (mFace.getMatrixAfterMove() != null) {
                                System.arraycopy(mFace.getMatrixAfterMove(), 0, arr, 0, arr.length);
                                mFace.addHistoryElement(arr);
                                mFace.addCurrentIndex();
                            }
                            if (mCallback != null)
                                mCallback.onRenderDone();
                        }
                        invalidate();
                        mIsResizing = false;
                        mIsTouchDown = false;

                        break;
                    }
                }
            }
            // Every event is consumed unless the view is hidden.
            return true;
        }

    };


    /**
     * A single-value ValueAnimator runs up to that value; each frame resizes the circle and
     * redraws, slowing down toward the end.
     */
    private void startAnimation(int size) {
        mAnim = ValueAnimator.ofInt(size);
        mAnim.setDuration(ANIM_DURATION);
        mAnim.setInterpolator(new DecelerateInterpolator());
        mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation == null || animation.getAnimatedValue() == null) return;
                int mAnimValue = (int) animation.getAnimatedValue();
                if (mCircleSizePoint != null) {
                    mCircleSizePoint.set(mAnimValue, mAnimValue);
                }
                invalidate();
            }
        });
        mAnim.start();
    }

    /**
     * Direction of the drag from (x2, y2) to (x1, y1) in whole degrees, clockwise from up on
     * screen: right gives 90, left 270, nearly straight down about 180 and nearly up about 0; a
     * disX of exactly 0 gives 0. smudgeManual uses the sine of it for x and minus the cosine for
     * y, pushing vertices along the drag.
     */
    private double angles(float x1, float y1, float x2, float y2) {
        double angles = 0;
        float disX = x1 - x2;
        float disY = y1 - y2;
        if (disX > 0) {
            angles = Math.atan(disY / disX) + (0.5 * Math.PI);
        } else if (disX < 0) {
            angles = Math.atan(disY / disX) + (1.5 * Math.PI);
        }
        return (int) Math.toDegrees(angles);
    }

    /**
     * 백그라운드에서 얼굴 인식을 수행
     */
    private class LoadData extends AsyncTask<Void, Void, Void> {
        /**
         * Cleared in onPreExecute when checkPlayServices(false, true) on a CandyActivity returns
         * false; detection is then skipped.
         */
        private boolean mIsAvailablePlayService = true;

        @Override
        protected void onPreExecute() {
            // While this flag is set, onDraw shows only the plain bitmap.
            mIsLoadData = true;

            // If that check fails, the view falls back to manual at once, but only when a callback
            // is set.
            if ((mActivity != null) && (mActivity instanceof CandyActivity) && !((CandyActivity) mActivity).checkPlayServices(false, true)) {
                mIsAvailablePlayService = false;
                if (mCallback != null) {
                    mCallback.onRelease();
                    if (mCallback != null) {
                        mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
                    }
                    failedGetFace();
                }
            } else {
                if (pb_beauty != null) {
                    pb_beauty.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                try {
                    // Builds a detector with tracking and all landmarks, runs it on one frame of
                    // the working bitmap and releases it; any exception is logged and leaves
                    // mFaces as it was.
                    if (mIsAvailablePlayService) {
                        // Create the face detector
                        FaceDetector faceDetector = new FaceDetector.Builder(
                                mActivity).setTrackingEnabled(true).setLandmarkType(FaceDetector.ALL_LANDMARKS)
                                .build();
                        FaceDetectorWrapper detector = new FaceDetectorWrapper(faceDetector);
                        Frame frame = new Frame.Builder().setBitmap(mBitmap).build();
                        mFaces = detector.detect(frame);
                        detector.release();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            } else {
                Logger2.e("FaceDetector : bitmap is null or recycled");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If a face was found, the view switches to auto on the first face, which
            // drawFaceAnnotations then outlines; otherwise it falls back to manual.
            if (mFaces != null && mFaces.size() > 0) {
                Logger2.e("Success. Face size : " + mFaces.size());
                mIsManual = false;
                setImageSelectStatus(TOGGLE.AUTO, false);
                mCurrentFace = mFaces.valueAt(0);
                setOnTouchListener(null);
            } else {
                Logger2.e("Face detect failed");
                failedGetFace();
            }
            if (pb_beauty != null) {
                pb_beauty.setVisibility(View.GONE);
            }
            // Either way the caller gets the working size and the view redraws.
            if (mCallback != null && mBitmap != null && !mBitmap.isRecycled()) {
                mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
            }
            mIsLoadData = false;
            invalidate();
        }

    }


    /**
     * Forces manual mode with no chosen face and keeps the current mesh as the base. The alert
     * appears only when detection was tried; without detection the size is reported instead.
     * Whenever a callback is set, it gets onStop2, and the progress bar is hidden.
     */
    private void failedGetFace() {
        mIsManual = true;
        mCurrentFace = null;
        setImageSelectStatus(TOGGLE.MANUAL, false);
        if (!mIsWithoutDetection) {
            if (mAlertDialog != null) {
                mAlertDialog.show();
            }
        } else {
            if (mCallback != null) {
                mCallback.onSizeChanged(mBitmap.getWidth(), mBitmap.getHeight());
            }
        }
        if (mCallback != null) {
            mCallback.onStop2();
        }
        if (pb_beauty != null && pb_beauty.getVisibility() == View.VISIBLE) {
            pb_beauty.setVisibility(View.GONE);
        }
    }

    /**
     * Steps the history and stroke indices back by one, stopping at 0, then asks the callback to
     * refresh.
     */
    public void undo() {
        mFace.undo();
        if (mCallback != null)
            mCallback.onRenderDone();
        invalidate();
    }

    /**
     * Steps forward only when isRedo allows it, but notifies and redraws either way.
     */
    public void redo() {
        if (isRedo())
            mFace.redo();
        if (mCallback != null)
            mCallback.onRenderDone();
        invalidate();
    }

    /**
     * While hidden, the manual listener ignores touches.
     */
    public void setHideStatus(boolean status) {
        mIsHiding = status;
    }

    /**
     * Returns null while the original is shown, so callers must check before subscribing. The
     * Single writes the finished edit into the given bitmap, which must be mutable for the Canvas,
     * and emits that same bitmap; any exception goes to onError.
     */
    public Single<Bitmap> saveBitmap(final Bitmap bitmap) {
        if (mIsShowOriginal) return null;
        return Single.create(emitter -> {
            try {
                if (mBitmap == null || mBitmap.isRecycled() || bitmap == null || bitmap.isRecycled() || mFace == null || mAttacher == null) {
                    emitter.onError(new Exception("Save error : " + mBitmap + " / " + bitmap + " / " + mFace + " / " + mAttacher));
                    if (pb_beauty != null) {
                        pb_beauty.setVisibility(View.GONE);
                    }
                    return;
                }

                mAttacher.setScale(1);

                BaseUtil.prepareForSave();

                Canvas canvas = new Canvas(bitmap);
                mIsSaving = true;
                // Setting the face paint to null keeps the outline out of the output.
                mFacePaint = null;

                // Ratio of output width to working width, such as 4032 / 1080 ≈ 3.73; every
                // recorded coordinate, size and gap is multiplied by it.
                float scale = (float) bitmap.getWidth() / (float) mBitmap.getWidth();
                // The grid is rebuilt over the output bitmap and reset without clearing the
                // recorded strokes, which are about to be replayed.
                mFace.initVetex(bitmap, mArraySize);
                mFace.reset(mIsManual, false);
                // Loads from beauty edit replay only the active strokes; otherwise the current
                // manual strokes are closed as a last segment and all segments are replayed.
                if (mIsFromBeautyEdit) {
                    saveManual(bitmap, mFace.getSmudgeData(), mFace.getDataHistoryIndex(), scale);
                } else {
                    if (mIsManual) {
                        if (mSaveHistoryData != null) {
                            ArrayList<FaceLift.SmudgeData> listCopy = new ArrayList<>();
                            for (FaceLift.SmudgeData data : mFace.getSmudgeData()) {
                                listCopy.add(data);
                            }
                            mSaveHistoryData.add(new FaceLift.SaveHistoryData(mLastAutoProgress, mFace.getDataHistoryIndex(), listCopy));
                        }
                    }
                    processFaceLiftFromHistory(bitmap, scale);
                }
                // While mIsSaving is set, onDraw skips the display matrix, the white backdrop, the
                // brush circle and the minimap. Only the warped bitmap is drawn into the output
                // canvas. A copy of the output stands in for the working bitmap, so the output
                // keeps its own resolution.
                Bitmap preview = mBitmap;
                Bitmap source = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                bitmap.eraseColor(Color.TRANSPARENT);
                mBitmap = source;
                draw(canvas);
                mBitmap = preview;
                source.recycle();
                mIsSaving = false;

                // Rebuilds the on-screen mesh at working size by replaying the strokes at scale 1,
                // since the save replaced it with the output-size mesh.
                if (mIsFromBeautyEdit) {
                    mFace.initVetex(mBitmap, mArraySize);
                    mFace.reset(mIsManual, false);
                    saveManual(mBitmap, mFace.getSmudgeData(), mFace.getDataHistoryIndex(), 1);
                }

                // Emits the caller's bitmap, which now holds the warped image.
                emitter.onSuccess(bitmap);
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Forgets the recorded strokes and leaves the mesh history as it is.
     */
    public void clearHistory() {
        if (mFace != null)
            mFace.clearHistory();
    }

    /**
     * Replays the save segments over the output-size mesh. For each segment, if there is a base
     * snapshot and a known face, the auto level is applied and made the new base; then the
     * segment's strokes are replayed, and the result is taken as the base for the next segment.
     */
    private void processFaceLiftFromHistory(Bitmap bitmap, float scale) {
        if (bitmap == null || bitmap.isRecycled()) return;
        if (mSaveHistoryData == null) return;
        for (FaceLift.SaveHistoryData data : mSaveHistoryData) {
            if (data == null) continue;
            if (mLastMatrix != null && mSelectRect != null && mCurrentFace != null) {
                // The face box and cheek points are scaled to the output; the returned list is the
                // same history and is stored back.
                mFace.setFaceHistory(mFace.processFaceResizing(bitmap, data.getProgress(), mSelectRect, mCurrentFace, scale, mLeftBalance, mRightBalance));
                float[] arr = new float[mArrayCount * 2];
                if (mFace.getMatrixAfterMove() != null) {
                    System.arraycopy(mFace.getMatrixAfterMove(), 0, arr, 0, arr.length);
                    mFace.setMatrixOriginal(arr);
                    mFace.setMatrixAfterMove(arr);
                    mFace.setMatrixBeforeMove(arr);
                    mFace.addHistoryElement(arr);
                    mFace.addCurrentIndex();
                }
                // Clearing the snapshot stops a second auto pass until the end of this segment
                // sets a new one.
                mLastMatrix = null;
            }
            if (data.getData() != null) {
                saveManual(bitmap, data.getData(), data.getManualHistoryIndex(), scale);
            }
            if (mFace != null && mFace.getFaceHistory() != null) {
                mLastMatrix = new float[mArrayCount * 2];
                if (mFace.getMatrixAfterMove() != null) {
                    System.arraycopy(mFace.getMatrixAfterMove(), 0, mLastMatrix, 0, mLastMatrix.length);
                    // clearBitmap resets the history and the zoom; the snapshot then replaces the
                    // grid as original, before and after mesh, and resetFaceHistory restores the
                    // empty level slots.
                    clearBitmap();
                    mFace.setMatrixOriginal(mLastMatrix);
                    mFace.setMatrixBeforeMove(mLastMatrix);
                    mFace.setMatrixAfterMove(mLastMatrix);
                    mFace.resetFaceHistory();
                    mFace.getFaceHistory().set(0, mLastMatrix);
                }
            }
        }
        // In auto mode the level chosen now is applied last, on top of every segment.
        if (!mIsManual) {
            if (mCurrentFace != null && mSelectRect != null) {
                mFace.processFaceResizing(bitmap, mProgress, mSelectRect, mCurrentFace, scale, mLeftBalance, mRightBalance);
            }
        }
    }

    /**
     * Replays the first index strokes from the before mesh, each chaining on the last and pushed
     * to history, with position, size and gaps multiplied by scale and the angle unchanged.
     * Strokes past index are skipped, and an empty list or an index of 0 does nothing. A stroke at
     * (200, 300) with gap (40, 0) replayed at scale 3.73 acts at (746, 1119) with gap (149.2, 0).
     */
    private void saveManual(Bitmap bitmap, ArrayList<FaceLift.SmudgeData> data, int index, float scale) {
        if (data == null || data.size() == 0) return;
        if (index == 0) return;
        for (int i = 0; i < index; i++) {
            FaceLift.SmudgeData mData = data.get(i);
            if (mData == null) continue;
            mFace.setMatrixAfterMove(mFace.smudgeManual(mFace.getMatrixBeforeMove(), mData.getArrayCount(), bitmap.getWidth(), bitmap.getHeight(), mData.getSize() * scale,
                    mData.getX() * scale, mData.getY() * scale, mData.getXGap() * scale, mData.getYGap() * scale, mData.getAngles(), scale));
            mFace.setMatrixBeforeMove(mFace.getMatrixAfterMove());
            float[] arr = new float[mArrayCount * 2];
            if (mFace.getMatrixAfterMove() != null) {
                System.arraycopy(mFace.getMatrixAfterMove(), 0, arr, 0, arr.length);
                mFace.addHistoryElement(arr);
                mFace.addCurrentIndex();
            }
        }
    }

    /**
     * Switches the screen between the untouched bitmap and the edit; saveBitmap returns null while
     * it is on.
     */
    public void showOriginalBitmap(boolean status) {
        mIsShowOriginal = status;
        invalidate();
    }

    /**
     * Removes the touch listener first, then recycles the working bitmap and drops every other
     * reference; with mBitmap null, a later setData can load again.
     */
    public void destory() {
        setOnTouchListener(null);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mFace != null) {
            mFace.destory();
            mFace = null;
        }
        if (mCrop != null) {
            mCrop.release();
            mCrop = null;
        }
        if (mSaveHistoryData != null) {
            for (FaceLift.SaveHistoryData data : mSaveHistoryData) {
                if (data != null && data.getData() != null)
                    data.getData().clear();
            }
            mSaveHistoryData.clear();
            mSaveHistoryData = null;
        }
        mCircle = null;
        clearHistory();
        mBefore = null;
        mGap = null;
        mTouch = null;
        mCenterPoint = null;
        mCircleSizePoint = null;
        mLayoutPoint = null;
        if (mFaces != null) {
            mFaces.clear();
            mFaces = null;
        }
        mSelectRect = null;
        mAlertDialog = null;
        mCurrentFace = null;
        mFacePaint = null;
        mBeautyBitPaint = null;
        mAnim = null;
        mCallback = null;
        pb_beauty = null;
        mAttacher = null;
        mLastMatrix = null;
    }

    /**
     * Mesh model: a 21 by 21 grid of vertices stored as interleaved x, y floats, three working
     * meshes, the history of mesh snapshots with its current index, and the manual strokes with
     * their own index. The smudge methods never write into their input array but return a new one,
     * so meshes stored in history keep their values.
     */
    public static class FaceLift {
        /**
         * 20 cells each way give 21 × 21 = 441 vertices, so a mesh is 882 floats.
         */
        private final int MESH_WIDTH = 20, MESH_HEIGHT = 20, COUNT = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);
        /**
         * AfterMove is the latest result, BeforeMove the mesh the next warp starts from, and
         * Original the base that auto levels and history resets start from.
         */
        private float[] mMatrixAfterMove, mMatrixBeforeMove, mMatrixOriginal;
        private ArrayList<float[]> mFaceHistory;
        private int mMaxWidth, mMaxHeight;
        private float mFaceResizeSize;
        /**
         * Index into mFaceHistory of the mesh being shown; in auto mode it equals the level.
         */
        private int mCurrentIndex;
        private Context mContext;
        /**
         * Recorded manual strokes; mDataHistoryIndex counts how many are active and moves with
         * undo and redo.
         */
        private ArrayList<SmudgeData> mDataHistory;
        private int mDataHistoryIndex;
        /**
         * Number of empty level slots appended after the base mesh.
         */
        private int mArraySize;

        public FaceLift(Context context) {
            this.mContext = context;
            mDataHistory = new ArrayList<>();
        }

        /**
         * Drops the meshes, the history and the strokes; mFaceHistory is null afterwards.
         */
        public void destory() {
            mMatrixAfterMove = null;
            mMatrixBeforeMove = null;
            mMatrixOriginal = null;
            for (float[] item : mFaceHistory) {
                item = null;
            }
            mFaceHistory.clear();
            mFaceHistory = null;

            for (SmudgeData data : mDataHistory) {
                data = null;
            }
            mDataHistory.clear();
            mContext = null;
        }

        /**
         * Lays an evenly spaced grid over the bitmap using integer division: height 1440 and row 7
         * give 1440 × 7 / 20 = 504, and width 1081 and column 1 give 54. Edge vertices sit exactly
         * on 0 or the bitmap size, which is how the smudge methods recognise and pin them.
         * mMatrixAfterMove is not set until reset.
         */
        public void initVetex(Bitmap bitmap, int arraySize) {
            if (bitmap != null && !bitmap.isRecycled()) {
                mMaxWidth = bitmap.getWidth();
                mMaxHeight = bitmap.getHeight();
            } else {
                mMaxWidth = 0;
                mMaxHeight = 0;
            }
            mArraySize = arraySize;
            mMatrixBeforeMove = new float[COUNT * 2];
            mMatrixOriginal = new float[COUNT * 2];
            mFaceHistory = new ArrayList<>();
            float x, y;
            int index = 0;
            for (int j = 0; j <= MESH_HEIGHT; j++) {
                y = mMaxHeight * j / MESH_HEIGHT;
                for (int i = 0; i <= MESH_WIDTH; i++) {
                    x = mMaxWidth * i / MESH_WIDTH;
                    setXY(mMatrixBeforeMove, index, x, y);
                    setXY(mMatrixOriginal, index, x, y);
                    ++index;
                }
            }
            resetFaceHistory();
        }

        /**
         * Stores a copy of the original mesh followed by mArraySize nulls, so 100 gives 101
         * entries.
         */
        public void resetFaceHistory() {
            if (mFaceHistory != null) {
                mFaceHistory.clear();
                float[] vertsCopy = new float[COUNT * 2];
                if (mMatrixOriginal != null) {
                    System.arraycopy(mMatrixOriginal, 0, vertsCopy, 0, vertsCopy.length);
                    mFaceHistory.add(vertsCopy);
                }

                for (int index = 1; index <= mArraySize; index++) {
                    mFaceHistory.add(index, null);
                }
            }
        }

        private void setXY(float[] array, int index, float x, float y) {
            if (array == null) return;
            array[index * 2 + 0] = x;
            array[index * 2 + 1] = y;
        }

        /**
         * Variant with fixed balance: sets the current index to the level, computes that level by
         * repeating the left cheek, right cheek and jaw passes level times from the before mesh,
         * and caches a copy in that slot. A filled slot is returned as it is, and the before mesh
         * goes back to the original afterwards.
         */
        public float[] processFaceResizing(Bitmap bitmap, int position, RectF rect, int width,
                                           int height, float scale) {
            mCurrentIndex = position;
            // The warp radius is half the face box height, truncated to whole pixels.
            mFaceResizeSize = (int) (rect.height() / 2.0f);
            int maxWidth = bitmap.getWidth();
            int maxHeight = bitmap.getHeight();
            float leftCheekPointX = rect.right - (width / 4);
            float leftCheekPointY = rect.bottom - (height / 6);
            float rightCheekPointX = rect.left + (width / 4);
            float rightCheekPointY = rect.bottom - (height / 6);
            float jawPointX = rect.left + (width / 2);
            float jawPointY = rect.bottom;

            if (mFaceHistory.get(mCurrentIndex) == null) {
                for (int i = 0; i < mCurrentIndex; i++) {
                    mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, leftCheekPointX, leftCheekPointY, scale, 1, 1, true);
                    mMatrixBeforeMove = mMatrixAfterMove;
                    mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, rightCheekPointX, rightCheekPointY, scale, 1, 1, false);
                    mMatrixBeforeMove = mMatrixAfterMove;
                    mMatrixAfterMove = smudgeJaw(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, jawPointX, jawPointY, scale);
                    mMatrixBeforeMove = mMatrixAfterMove;
                }
                mMatrixBeforeMove = mMatrixOriginal;
                float[] vertsCopy = new float[COUNT * 2];
                if (mMatrixAfterMove != null) {
                    System.arraycopy(mMatrixAfterMove, 0, vertsCopy, 0, vertsCopy.length);
                    mFaceHistory.set(mCurrentIndex, vertsCopy);
                }
            } else {
                if (mFaceHistory.get(mCurrentIndex) != null) {
                    return mFaceHistory.get(mCurrentIndex);
                }
            }

            return mMatrixAfterMove;
        }

        /**
         * Variant with balance, used by the view. With fewer than 100 history entries the level is
         * computed into mMatrixAfterMove only, and the history and index stay as they were;
         * otherwise the level is cached in its slot and made current. It always returns the
         * history list itself. Level 3 means nine passes: three rounds of left cheek, right cheek
         * and jaw.
         */
        public ArrayList<float[]> processFaceResizing(Bitmap bitmap, int position, RectF rect, Face face, float scale, float left, float right) {
            // The radius is half the box height, truncated and then scaled to the output: height
            // 500 at scale 3.73 gives 250 × 3.73 = 932.5.
            mFaceResizeSize = (int) (rect.height() / 2.0f) * scale;
            int maxWidth = bitmap.getWidth();
            int maxHeight = bitmap.getHeight();
            // The cheek points sit a quarter of the face width in from each side and a sixth of
            // its height above the bottom, and the jaw point is bottom centre. A box with left
            // 100, right 500 and bottom 600, face width 400 and height 500, at scale 1, gives
            // cheeks (400, 516.7) and (200, 516.7) and jaw (300, 600).
            float leftCheekPointX = (rect.right - (face.getWidth() / 4.0f)) * scale;
            float leftCheekPointY = (rect.bottom - (face.getHeight() / 6.0f)) * scale;
            float rightCheekPointX = (rect.left + (face.getWidth() / 4.0f)) * scale;
            float rightCheekPointY = (rect.bottom - (face.getHeight() / 6.0f)) * scale;
            float jawPointX = (rect.left + (face.getWidth() / 2.0f)) * scale;
            float jawPointY = rect.bottom * scale;

            if (mFaceHistory.size() < 100) {
                for (int i = 0; i < position; i++) {
                    mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, leftCheekPointX, leftCheekPointY, scale, left, right, true);
                    mMatrixBeforeMove = mMatrixAfterMove;
                    mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, rightCheekPointX, rightCheekPointY, scale, left, right, false);
                    mMatrixBeforeMove = mMatrixAfterMove;
                    mMatrixAfterMove = smudgeJaw(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, jawPointX, jawPointY, scale);
                    mMatrixBeforeMove = mMatrixAfterMove;

                }
                // The next computation starts again from the original mesh.
                mMatrixBeforeMove = mMatrixOriginal;
            } else {
                mCurrentIndex = position;
                if (mFaceHistory.get(mCurrentIndex) == null) {
                    for (int i = 0; i < mCurrentIndex; i++) {
                        mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, leftCheekPointX, leftCheekPointY, scale, left, right, true);
                        mMatrixBeforeMove = mMatrixAfterMove;
                        mMatrixAfterMove = smudgeCheek(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, rightCheekPointX, rightCheekPointY, scale, left, right, false);
                        mMatrixBeforeMove = mMatrixAfterMove;
                        mMatrixAfterMove = smudgeJaw(mMatrixBeforeMove, COUNT, maxWidth, maxHeight, mFaceResizeSize, jawPointX, jawPointY, scale);
                        mMatrixBeforeMove = mMatrixAfterMove;
                    }
                    mMatrixBeforeMove = mMatrixOriginal;
                    float[] vertsCopy = new float[COUNT * 2];
                    if (mMatrixAfterMove != null) {
                        System.arraycopy(mMatrixAfterMove, 0, vertsCopy, 0, vertsCopy.length);
                        mFaceHistory.set(mCurrentIndex, vertsCopy);
                    }
                }
            }

            return mFaceHistory;
        }

        /**
         * Moves interior vertices within size of (x, y) sideways and copies the rest unchanged.
         * Strength runs from 1 at the point to 0 at the radius and is bent by -0.15
         * sin(2π·strength): 0.25 becomes 0.10, 0.75 becomes 0.90 and 1 stays 1. The shift is
         * dpToPx(0.05 × that × scale × balance); true moves left using right and false moves right
         * using left, so both cheeks are pushed toward the face centre.
         */
        public float[] smudgeCheek(float[] originVerts, int arrayCount, int maxWidth, int maxHeight,
                                   float size, float x, float y, float scale, float left, float right, boolean isRightCheek) {
            float[] verts = new float[arrayCount * 2];
            DisplayHelper dp = DisplayHelper.getInstance(mContext);
            int i = 0;
            while (i < verts.length) {
                int j = i + 0;
                int k = i + 1;
                float originVertx = originVerts[j];
                float originVerty = originVerts[k];
                // A vertex on any image edge stays where it is, so the border never moves.
                if (originVertx != 0 && originVerty != 0 && originVertx != maxWidth && originVerty != maxHeight) {
                    float distx = Math.abs(x - originVertx);
                    float disty = Math.abs(y - originVerty);
                    float pointDist = (float) Math.sqrt((distx * distx) + (disty * disty));
                    float strength = (size - pointDist) / size;
                    float adjustedStrength = -0.15f * (float) Math.sin(2.0f * strength * Math.PI);
                    if (pointDist < size) {
                        if (isRightCheek) {
                            verts[j] = originVertx - dp.dpToPx(0.05f * (strength + adjustedStrength) * scale * right);
                            verts[k] = originVerty;
                        } else {
                            verts[j] = originVertx + dp.dpToPx(0.05f * (strength + adjustedStrength) * scale * left);
                            verts[k] = originVerty;
                        }
                    } else {
                        verts[j] = originVertx;
                        verts[k] = originVerty;
                    }
                } else {
                    verts[j] = originVertx;
                    verts[k] = originVerty;
                }

                i += 2;
            }
            return verts;
        }

        /**
         * Uses the same falloff as smudgeCheek but moves vertices only upward, by dpToPx(0.06 ×
         * strength × scale), which lifts the chin line.
         */
        public float[] smudgeJaw(float[] originVerts, int arrayCount, int maxWidth, int maxHeight, float size, float x, float y, float scale) {
            float[] verts = new float[arrayCount * 2];
            int i = 0;
            while (i < verts.length) {
                int j = i + 0;
                int k = i + 1;
                float originVertx = originVerts[j];
                float originVerty = originVerts[k];
                if (originVertx != 0 && originVerty != 0 && originVertx != maxWidth && originVerty != maxHeight) {
                    float distx = Math.abs(x - originVertx);
                    float disty = Math.abs(y - originVerty);
                    float pointDist = (float) Math.sqrt((distx * distx) + (disty * disty));
                    float strength = (size - pointDist) / size;
                    float adjustedStrength = -0.15f * (float) Math.sin(2.0f * strength * Math.PI);
                    if (pointDist < size) {
                        verts[j] = originVertx;
                        verts[k] = originVerty - DisplayHelper.getInstance(mContext).dpToPx(0.06f * (strength + adjustedStrength) * scale);
                    } else {
                        verts[j] = originVertx;
                        verts[k] = originVerty;
                    }
                } else {
                    verts[j] = originVertx;
                    verts[k] = originVerty;
                }

                i += 2;
            }
            return verts;
        }

        /**
         * Pushes vertices inside a reduced radius along the drag. The radius becomes size / 1.5,
         * and each gap is capped at 400 × scale / √radius, then divided by 75. Size 150 at scale 1
         * gives radius 100 and a cap of 40, so a 60 px drag counts as 40 and 40 / 75 ≈ 0.533. At
         * the touch point a drag to the right shifts x by dpToPx(0.533 × 1 × 0.3 × 20) =
         * dpToPx(3.2); y uses minus the cosine, so drags upward move vertices up.
         */
        public float[] smudgeManual(float[] originVerts, int arrayCount, int maxWidth, int maxHeight,
                                    float size, float x, float y, double xGap, double yGap, double angle, float scale) {
            float[] verts = new float[arrayCount * 2];
            size = (float) (size / 1.5);
            double gridLimit = 400.0F * scale;
            double gapLimitX = xGap > gridLimit / Math.sqrt(size) ? gridLimit / Math.sqrt(size) : xGap;
            double gapLimitY = yGap > gridLimit / Math.sqrt(size) ? gridLimit / Math.sqrt(size) : yGap;
            double distBarX = gapLimitX / 75.0f;
            double distBarY = gapLimitY / 75.0f;
            int i = 0;
            while (i < verts.length) {
                int j = i + 0;
                int k = i + 1;
                float originVertx = originVerts[j];
                float originVerty = originVerts[k];
                if (originVertx != 0 && originVerty != 0 && originVertx != maxWidth && originVerty != maxHeight) {
                    float distx = Math.abs(x - originVertx);
                    float disty = Math.abs(y - originVerty);
                    float pointDist = (float) Math.sqrt((distx * distx) + (disty * disty));
                    float strength = (size - pointDist) / size;
                    float adjustedStrength = -0.15f * (float) Math.sin(2.0f * strength * Math.PI);
                    float dragAngles = (float) Math.sin(Math.toRadians(angle));
                    float dragAngley = (float) Math.cos(Math.toRadians(angle));
                    if (pointDist < size) {
                        verts[j] = originVertx + DisplayHelper.getInstance(mContext).dpToPx((float) (distBarX * dragAngles * 0.3 * ((Math.sqrt(size) / 0.5) * (strength + adjustedStrength))));
                        verts[k] = originVerty + DisplayHelper.getInstance(mContext).dpToPx((float) ((Math.sqrt(size) / 0.5) * (strength + adjustedStrength) * (-dragAngley * distBarY * 0.3)));
                    } else {
                        verts[j] = originVertx;
                        verts[k] = originVerty;
                    }
                } else {
                    verts[j] = originVertx;
                    verts[k] = originVerty;
                }
                i += 2;
            }
            return verts;
        }

        /**
         * Resets the history and also clears the recorded strokes.
         */
        public void reset(boolean isManual) {
            reset(isManual, true);
        }

        /**
         * In manual mode the history keeps only a copy of the original mesh; in auto mode it also
         * gets the empty level slots. All three working meshes share the original array, which no
         * shown method writes into afterwards. A reInit of false keeps the strokes that saveBitmap
         * replays.
         */
        public void reset(boolean isManual, boolean reInit) {
            if (mFaceHistory != null && isManual) {
                mFaceHistory.clear();
                float[] vertsCopy = new float[COUNT * 2];
                if (mMatrixOriginal != null) {
                    System.arraycopy(mMatrixOriginal, 0, vertsCopy, 0, vertsCopy.length);
                    mFaceHistory.add(vertsCopy);
                }
            } else {
                resetFaceHistory();
            }
            if (reInit) {
                clearHistory();
            }
            mMatrixAfterMove = mMatrixBeforeMove = mMatrixOriginal;
            mCurrentIndex = 0;

        }

        public int getMeshHeight() {
            return MESH_HEIGHT;
        }

        public int getMeshWidth() {
            return MESH_WIDTH;
        }

        public void clearHistory() {
            if (mDataHistory != null)
                mDataHistory.clear();
            mDataHistoryIndex = 0;
        }

        /**
         * Moves both indices back together, because each manual step adds one history entry and
         * one stroke; 0 is the lowest index.
         */
        private void undo() {
            if (mCurrentIndex != 0) {
                --mCurrentIndex;
                --mDataHistoryIndex;
            }
        }

        /**
         * Both indices move forward unless the history index is already at the last entry.
         */
        private void redo() {
            if (mCurrentIndex != (mFaceHistory.size() - 1)) {
                ++mCurrentIndex;
                ++mDataHistoryIndex;
            }
        }

        private void removeHistoryElement(int position) {
            if (mFaceHistory != null)
                mFaceHistory.remove(position);
        }

        private void addHistoryElement(float[] element) {
            if (mFaceHistory != null)
                mFaceHistory.add(element);
        }

        private void addCurrentIndex() {
            ++mCurrentIndex;
        }

        public ArrayList<float[]> getFaceHistory() {
            return mFaceHistory;
        }

        private int getCurrentIndex() {
            return mCurrentIndex;
        }

        private float[] getMatrixAfterMove() {
            return mMatrixAfterMove;
        }

        private void setMatrixAfterMove(float[] vertex) {
            mMatrixAfterMove = vertex;
        }

        private float[] getMatrixBeforeMove() {
            return mMatrixBeforeMove;
        }

        private void setMatrixBeforeMove(float[] vertex) {
            mMatrixBeforeMove = vertex;
        }

        public void setMatrixOriginal(float[] vertex) {
            mMatrixOriginal = vertex;
        }

        public float[] getMatrixOriginal() {
            return mMatrixOriginal;
        }

        private float getFaceResizeSize() {
            return mFaceResizeSize;
        }

        private void setFaceResizeSize(float faceSize) {
            mFaceResizeSize = faceSize;
        }

        public void setFaceHistory(ArrayList<float[]> faceHistory) {
            mFaceHistory = faceHistory;
        }

        private ArrayList<SmudgeData> getSmudgeData() {
            return mDataHistory;
        }

        private int getDataHistoryIndex() {
            return mDataHistoryIndex;
        }

        private void addDataHistoryIndex() {
            ++mDataHistoryIndex;
        }

        /**
         * Inserts at the active-stroke index and then advances it, so strokes left beyond it by
         * undo shift back and stay inactive.
         */
        private void addDataHistory(SmudgeData data) {
            if (mDataHistory != null)
                mDataHistory.add(mDataHistoryIndex, data);
            ++mDataHistoryIndex;
        }

        /**
         * Starts an empty stroke list at index 0; the old list is only dropped, not cleared.
         */
        public void createNewHistory() {
            mDataHistory = new ArrayList<SmudgeData>();
            mDataHistoryIndex = 0;
        }

        /**
         * One save segment: the auto level in force before a run of manual strokes, how many of
         * those strokes were active, and the strokes themselves.
         */
        private static class SaveHistoryData {
            private int mAutoProgress;
            private int mManualHistoryIndex;
            private ArrayList<SmudgeData> mManualHistoryData;

            SaveHistoryData(int progress, int index, ArrayList<SmudgeData> data) {
                mAutoProgress = progress;
                mManualHistoryIndex = index;
                mManualHistoryData = data;
            }

            public int getProgress() {
                return mAutoProgress;
            }

            public int getManualHistoryIndex() {
                return mManualHistoryIndex;
            }

            public ArrayList<SmudgeData> getData() {
                return mManualHistoryData;
            }
        }

        /**
         * One committed drag in working-bitmap pixels: brush radius, touch-down point, absolute
         * gaps and angle in degrees, which saveManual replays with scaling.
         */
        private static class SmudgeData {
            private int mArrayCount;
            private float mSize;
            private float mX, mY;
            private double mXGap, mYGap;
            private double mAngles;

            SmudgeData(int arrayCount, float size, float x, float y, double xGap, double yGap, double angles) {
                mArrayCount = arrayCount;
                mSize = size;
                mX = x;
                mY = y;
                mXGap = xGap;
                mYGap = yGap;
                mAngles = angles;
            }

            private int getArrayCount() {
                return mArrayCount;
            }

            public float getSize() {
                return mSize;
            }

            public float getX() {
                return mX;
            }

            public float getY() {
                return mY;
            }

            private double getXGap() {
                return mXGap;
            }

            private double getYGap() {
                return mYGap;
            }

            private double getAngles() {
                return mAngles;
            }
        }
    }

    /**
     * Undo is offered once the history index has moved past the base entry.
     */
    public boolean isUndo() {
        if (mFace != null) {
            return (mFace.getFaceHistory().size() > 0 && mFace.getCurrentIndex() != 0);
        } else {
            return false;
        }
    }

    public boolean isRedo() {
        if (mFace != null) {
            // Redo is possible whenever the index is below the last entry and, in manual mode,
            // the next entry holds a mesh. In auto mode that includes levels that were never
            // computed and are still null.
            return mFace.getFaceHistory().size() - 1 != mFace.getCurrentIndex()
                    && (!mIsManual || mFace.getFaceHistory().get(mFace.getCurrentIndex() + 1) != null);
        } else {
            return false;
        }
    }

    /**
     * When true, manual-mode touches go to the attacher for pan and zoom instead of smudging.
     */
    public void setMoving(boolean moving) {
        mIsMoving = moving;
    }

    /**
     * Carries only a message for the Crashlytics log.
     */
    private static class FaceLiftHistoryNullException extends Exception {
        FaceLiftHistoryNullException(String msg) {
            super(msg);
        }
    }
}
