/*
 * Lets the user place two adjustable eye markers over a photo and renders an eye-enlarging effect
 * at those spots through the native JPBeauty processor. setData copies or scales the bitmap, then
 * runs face detection on an IO thread and seeds both markers from the detected eye landmarks. If
 * detection cannot run or finds no eyes, the markers start at default screen positions. The touch
 * listener drags, rotates and scales the selected marker, or forwards gestures to the
 * PhotoViewAttacher zoom while mIsMoving is set. processBulgeEye previews the effect into
 * mBitmapAfter, and saveBitmap records the marker state in mDataHistory and replays every recorded
 * step on a full-size bitmap.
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
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.relinker.ReLinker;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyActivity;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.EditOptions;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.gpulumera.edit.beauty.FaceDetectorWrapper;
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.cysavan.android.jni.JPBeauty;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.Log2;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Single;

import java.util.ArrayList;

/**
 * Owns the working bitmap, the optional processed preview, the two marker objects and the zoom
 * attacher; onDraw picks which bitmap to show from the flag fields below.
 */
public class BulgeEyeView extends AppCompatImageView implements ReshapeFragment.ReshapeView {
    private Activity mActivity;
    private Bitmap mBitmap;
    private int[] mResizeSize;
    private Point mLayoutPoint;         // 전체 레이아웃
    private int mWidth;
    private int mHeight;
    /**
     * Counts completed saveBitmap calls; processBulgeEyeFromHistory replays history only while
     * this is nonzero.
     */
    private int mDataCurrentIndex;
    /**
     * Public and non-final, read by EyeManualImg to bound each marker's cumulative scale to
     * 0.5–2.0 in both setInitScale and setController.
     */
    public float MAX_SCALE_SIZE = 2.0f;
    public float MIN_SCALE_SIZE = 0.5f;

    // draw image flag
    private boolean mIsDetected;        // 눈 검출 완료 여부
    private boolean mIsAreaMoving;      // 눈 영역 기본이동 완료 여부
    private boolean mIsHiding;          // 눈 영역 숨김 여부
    private boolean mIsShowOriginal;    // 원본보기 여부
    private boolean mIsProcessing;      // 처리중인지 아닌지
    private boolean mIsAreaMoved;       // 눈 영역 이동 완료 여부
    private boolean mIsModified;        // 적용된 눈 정보가 있는가?
    private boolean mIsMoving;          // 이미지 이동 모드 여부
    private boolean mIsSaving;          // 저장중인가

    private EyeManualImg mSelectedImg;  // 선택된 눈 이미지
    /**
     * Index 0 is loaded with direction true and the right-eye landmark, index 1 with direction
     * false and the left-eye landmark; getSelectedImg checks index 1 first.
     */
    private EyeManualImg[] mImg;        // 눈 이미지

    /**
     * Per-eye strength multipliers set by setBalance; at least one of the two is always exactly 1.
     */
    private float mRightBalance;        // 왼쪽/오른쪽 밸런스 값 저장
    private float mLeftBalance;

    // Point
    private PointF mCenterPoint;        // 사진을 가운데 둘 때의 좌상단 좌표
    private PointF mLeftEye;            // 왼쪽 눈의 현재 위치값
    private PointF mRightEye;           // 오른쪽 눈의 현재 위치값
    private RectF mViewRect;            // Touch Range

    // Paint
    private Paint mEyePaint;

    private float mLastPointX;
    private float mLastPointY;

    private SparseArray<Face> mFaces;
    private JPBeauty beautyProcess;
    private Face mCurrentFace;

    private CandyDialog mAlertDialog;
    private Bitmap mBitmapAfter;
    private ProgressBar pb_beauty;
    /**
     * Divides and multiplies landmark positions and eye coordinates; at 1 it leaves them
     * unchanged.
     */
    private float mScale = 1f;
    private int mProgress;

    /**
     * One entry per save, holding both marker positions, sizes, level and balances; replayed in
     * order on the full-size bitmap.
     */
    private ArrayList<EyeData> mDataHistory;

    private int mDisplayWidth;
    private int mDisplayHeight;
    private int mRegionPadding;

    private MinimapView mCrop;
    private boolean mInController;

    private PhotoViewAttacher mAttacher;

    private BeautyCallback mCallback;

    /**
     * Programmatic constructor: mActivity is set before setData, so the minimap, the activity
     * check and face detection all receive the activity.
     */
    public BulgeEyeView(Activity activity, Bitmap bit, int[] resizeSize, ProgressBar pb_pro, BeautyCallback callback) {
        super(activity);
        mActivity = activity;
        mLayoutPoint = new Point(resizeSize[0], resizeSize[1]);
        setData(bit, resizeSize, pb_pro, callback);
        init();
    }

    /**
     * XML constructors leave mActivity null, so setActivity must run before setData for the
     * dialog, minimap and face detection to get an activity.
     */
    public BulgeEyeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutPoint = new Point();
        init();
    }

    public BulgeEyeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutPoint = new Point();
        init();
    }

    private void init() {
        initBooleanVariables();
        initPaint();
        mDataHistory = new ArrayList<EyeData>();
        // Native library loading is asynchronous; on failure the processor is released and nulled,
        // and every later use checks beautyProcess for null and skips the effect.
        beautyProcess = new JPBeauty(getContext(), new ReLinker.LoadListener() {
            @Override
            public void success() {

            }

            @Override
            public void failure(Throwable t) {
                // Posts an empty EditOptionsItem on the event bus and logs the failure before
                // dropping the processor.
                EventBus.getInstance().post(new EditOptions.EditOptionsItem());
                Crashlytics.logException(t);
                beautyProcess.release();
                beautyProcess = null;
            }
        });
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
        if (mActivity != null) {
            initDialog();
        }
    }

    /**
     * Only the first successful call takes effect, because a set mBitmap returns early. A null or
     * recycled source is ignored and leaves the view without data.
     */
    public void setData(Bitmap bit, int[] resizeSize, ProgressBar pb_pro, BeautyCallback callback) {

        if (mBitmap != null) {
            return;
        }

        if (bit == null || bit.isRecycled())
            return;

        mCallback = callback;
        pb_beauty = pb_pro;
        mResizeSize = resizeSize;
        // Same size: a mutable ARGB_8888 copy is made, so the caller's bitmap is never drawn or
        // recycled here.
        if (bit.getWidth() == resizeSize[0] && bit.getHeight() == resizeSize[1]) {
            mBitmap = bit.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            // An odd target width is rounded up to even, e.g. 1081 becomes 1082; height is used as
            // given.
            mBitmap = Bitmap.createScaledBitmap(bit,
                    mResizeSize[0] % 2 == 1 ? mResizeSize[0] + 1 : mResizeSize[0],
                    mResizeSize[1], true);
        }

        setSize(mResizeSize[0], mResizeSize[1]);
        mImg = new EyeManualImg[2];

        for (int i = 0; i < mImg.length; i++) {
            mImg[i] = new EyeManualImg();
        }
        mAttacher = new PhotoViewAttacher(this);

        setImageBitmap(mBitmap);
        setOnTouchListener(mOnTouchListener);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsAreaMoving = true;
            }
        });

        // The minimap is constructed from mActivity, so it sees null when setActivity has not been
        // called yet.
        mCrop = new MinimapView(mActivity, mResizeSize[0], CameraAppState.screenSize.x);
        mRightBalance = 1f;
        mLeftBalance = 1f;

        initDisplay();

        // When the activity reports face detection unavailable, size and failure callbacks fire at
        // once and both markers fall back to default positions, but only if a callback is set.
        if (mActivity != null && mActivity instanceof CandyActivity) {

            if(!((CandyActivity)mActivity).checkFaceDetection(false, true)) {
                if(mCallback != null) {
                    mCallback.onFaceDetectUnavailable();
                    mCallback.onImageSizeReady(mBitmap.getWidth(), mBitmap.getHeight());
                    failedGetFace();
                }
            } else {
                // Detection runs on the IO scheduler and the result is handled on the main thread;
                // the progress bar is shown on subscribe and hidden in onNext.
                Observable.create(new ObservableOnSubscribe<SparseArray<Face>>() {

                    @Override
                    public void subscribe(ObservableEmitter<SparseArray<Face>> e) throws Exception {
                        // A missing or recycled bitmap returns without emitting, so onNext never
                        // runs and the progress bar stays visible.
                        if (mBitmap == null || mBitmap.isRecycled()) {
                            Log2.Logger2.e("FaceDetector : bitmap is null or recycled");
                            return;
                        }
                        FaceDetector detector;
                        FaceDetectorWrapper mGoogleDetector;
                        SparseArray<Face> re = new SparseArray<>();

                        // Any detector exception is logged and the empty SparseArray is emitted,
                        // which onNext treats as a failed detection.
                        try {
                            detector = new FaceDetector.Builder(mActivity)
                                    .setTrackingEnabled(true)
                                    .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                                    .build();

                            mGoogleDetector = new FaceDetectorWrapper(detector);
                            Frame frame = new Frame.Builder().setBitmap(mBitmap).build();
                            re = mGoogleDetector.detect(frame);
                            mGoogleDetector.release();
                        } catch (Exception err) {
                            Crashlytics.logException(err);
                        }

                        e.onNext(re);
                        e.onComplete();
                    }
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<Face>>() {
                            @Override
                            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                                if (pb_beauty != null) {
                                    pb_beauty.setVisibility(VISIBLE);
                                }
                            }

                            @Override
                            public void onNext(SparseArray<Face> faceSparseArray) {
                                mFaces = faceSparseArray;
                                if (mFaces == null || mFaces.size() <= 0) {
                                    Log2.Logger2.e("Face detect failed");
                                    failedGetFace();
                                } else {
                                    // We will get only one face.
                                    Log2.Logger2.e("Success. Face size : " + mFaces.size());
                                    // Only the first face is used; each landmark position is
                                    // multiplied by mScale before being stored.
                                    mCurrentFace = mFaces.valueAt(0);
                                    for (Landmark landmark : mCurrentFace.getLandmarks()) {
                                        switch (landmark.getType()) {
                                            case Landmark.LEFT_EYE:
                                                mLeftEye = new PointF(landmark.getPosition().x * mScale, landmark.getPosition().y * mScale);
                                                break;
                                            case Landmark.RIGHT_EYE:
                                                mRightEye = new PointF(landmark.getPosition().x * mScale, landmark.getPosition().y * mScale);
                                                break;
                                        }
                                    }

                                    // if both are finded. change the flag;
                                    mIsDetected = (mLeftEye != null) && (mRightEye != null);
                                    // The right eye goes to mImg[0] and the left eye to mImg[1];
                                    // load adds the attacher's display-rect offset to turn bitmap
                                    // coordinates into view coordinates.
                                    if (mIsDetected && mImg != null) {
                                        if (mImg[0] != null && mRightEye != null)
                                            mImg[0].load(true, mRightEye, mScale);
                                        if (mImg[1] != null && mLeftEye != null)
                                            mImg[1].load(false, mLeftEye, mScale);
                                        mIsAreaMoved = true;
                                    } else {
                                        Log2.Logger2.e("Face detected. But Eye elements can't detect");
                                        failedGetFace();
                                    }
                                }
                                if (pb_beauty != null) {
                                    pb_beauty.setVisibility(GONE);
                                }

                                if (mCallback != null) {
                                    mCallback.onImageSizeReady(mBitmap.getWidth(), mBitmap.getHeight());
                                }

                                invalidate();
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        }
    }

    /**
     * Progress p moves strength toward one eye: p=30 gives right 0.7 clamped to 1 and left 1.3;
     * p=-20 gives right 1.2 and left 0.8 clamped to 1.
     */
    public void setBalance(int seek_bar_progress) {
        mIsModified = true;
        mRightBalance = 1.0f - ((float) seek_bar_progress / 100);
        mLeftBalance = 1.0f + ((float) seek_bar_progress / 100);
        if (mLeftBalance < 1) mLeftBalance = 1;
        if (mRightBalance < 1) mRightBalance = 1;
    }

    public void setSize(int width, int height) {
        this.mLayoutPoint.set(width, height);
        initSize();
    }

    private void initBooleanVariables() {
        mIsProcessing = false;
        mIsShowOriginal = false;
    }

    private void initDialog() {
        mAlertDialog = new CandyDialog(mActivity);
        mAlertDialog.setDialogType(CustomDialog.AlertType.CUSTOM);
        mAlertDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
    }

    /**
     * Integer division centres the bitmap in the layout, e.g. layout 1080 and bitmap 801 gives
     * 540-400=140. Requires mBitmap to be set, which setData does before calling setSize.
     */
    private void initSize() {
        if (mLayoutPoint != null) {
            mCenterPoint = new PointF(mLayoutPoint.x / 2 - mBitmap.getWidth() / 2, mLayoutPoint.y / 2 - mBitmap.getHeight() / 2);
        }
    }

    private void initPaint() {
        mEyePaint = new Paint();
        mEyePaint.setAntiAlias(true);
        mEyePaint.setFilterBitmap(true);
        mEyePaint.setColor(Color.WHITE);
        mEyePaint.setStrokeWidth(4);
        mEyePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Handles the gestures in order: hide or original mode ignores touches, move mode goes to the
     * zoom attacher, otherwise a touch selects a marker and then rotates, scales or drags it.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mIsHiding) return false;
            if (mIsShowOriginal) return false;
            if (mViewRect == null) {
                mViewRect = new RectF(0, 0, mWidth, mHeight);
            }

            // In move mode every event goes to PhotoViewAttacher, so panning and zooming never
            // alter the markers.
            if (mIsMoving) {
                mAttacher.onTouch(v, event);
                return true;
            }

            float x = event.getX();
            float y = event.getY();

            float diffX;
            float diffY;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mImg == null)
                        return false;
                    // Must run before the null check below, so touching empty space still discards
                    // the preview result.
                    mSelectedImg = getSelectedImg(x, y);

                    // Any touch-down invalidates the processed preview; the result bitmap is
                    // recycled and the callback told so the effect must be reapplied.
                    if(mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
                        mBitmapAfter.recycle();
                        mBitmapAfter = null;
                        mCallback.onResultCleared();
                    }

                    if (mSelectedImg == null)
                        return false;
                    mLastPointY = y;
                    mLastPointX = x;

                    // A touch on either marker's rotate handle, not just the selected one,
                    // switches the gesture into rotate/scale mode.
                    for (int i = 0; i < mImg.length; i++) {
                        if (mImg[i] != null) {
                            if (mImg[i].isInController(x, y)) {
                                mInController = true;
                            }
                        }
                    }

                    // The magnifying minimap is attached only for drags, not for handle gestures.
                    if (mCrop != null && !mInController) {
                        setCropView(mBitmap, x, y);
                        mCrop.attachTo(BulgeEyeView.this);
                        // Just for drawing
                        mCrop.setTouchPoint(event.getX(), event.getY());
                    }

                    break;
                // Lifting clears mIsModified, so onDraw shows the markers again after a processed
                // preview hid them.
                case MotionEvent.ACTION_UP:
                    if (mCrop != null && mSelectedImg != null && !mInController)
                        mCrop.detachFrom(BulgeEyeView.this);

                    mIsAreaMoving = false;
                    mIsModified = false;
                    mIsAreaMoved = true;

                    mInController = false;
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mSelectedImg == null) return false;

                    // The delta is taken from the previous event, so the marker follows the finger
                    // incrementally.
                    diffX = event.getX() - mLastPointX;
                    diffY = event.getY() - mLastPointY;

                    // Rotate/scale uses mLastPointX/Y as the previous angle in rotation(), so
                    // those must be updated only after setController.
                    if (mInController) {
                        mSelectedImg.setController(event);
                        // 마지막 좌표 갱신
                        mLastPointX = x;
                        mLastPointY = y;
                    } else {
                        mInController = false;
                        // A drag step that would push the marker past the view margin is dropped
                        // whole, but the last point still advances, so the marker does not jump
                        // later.
                        if (!mSelectedImg.isAreaOutOfRange(diffX, diffY)) {
                            mSelectedImg.setMove(diffX, diffY);
                            invalidate();
                        }

                        // 마지막 좌표 갱신
                        mLastPointX = x;
                        mLastPointY = y;
                    }

                    if (mCrop != null) {
                        // Just for drawing
                        mCrop.setTouchPoint(event.getX(), event.getY());
                        setCropView(mBitmap, x, y);
                    }
                    invalidate();
                    break;
            }
            return true;
        }
    };

    /**
     * Passes the source bitmap, selected marker, focus point and current zoom to the minimap so it
     * can draw a magnified view around the finger.
     */
    private void setCropView(Bitmap bitmap, float x, float y) {
        if (mCrop == null || mSelectedImg == null || mAttacher == null) return;

        mCrop.setBitmap(bitmap);
        mCrop.setManualAreaBitmap(mSelectedImg);
        mCrop.setFocusPoint(x, y);
        mCrop.setScale(mAttacher.getScale());
        mCrop.setPhotoAttacher(mAttacher);
        mCrop.setViewSize(getWidth(), getHeight());
    }


    /**
     * Draws the bitmap through the attacher's display matrix, then resets the canvas so markers
     * and minimap are drawn in plain view coordinates.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode())
            return;
        if (mLayoutPoint == null || mCenterPoint == null) return;
        if (mBitmap == null || mBitmap.isRecycled()) return;

        canvas.save();

        Matrix m = null;

        if (mAttacher != null) {
            m = new Matrix();
            mAttacher.getDisplayMatrix(m);
        }

        if (mAttacher == null || m == null)  {
            canvas.restore();
            return;
        }

        // Draw the image
        if (!mIsSaving) {
            // During saving the zoom matrix is skipped, so the bitmap is drawn at its own pixel
            // scale.
            canvas.setMatrix(m);
        }

        // Original mode draws the untouched bitmap and returns before markers or the minimap are
        // drawn.
        if (mIsShowOriginal) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
            return;
        }

        // The processed preview replaces the source when it exists and is not recycled.
        if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
            canvas.drawBitmap(mBitmapAfter, 0, 0, null);
        } else {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }

        // Restoring and saving again drops the display matrix, because marker matrices are already
        // in view coordinates.
        canvas.restore();
        canvas.save();
        // draw circle
        if (!mIsSaving && !mIsMoving) {
            // Markers show unless processing, area-moved and modified are all in their hiding
            // states; for example after a processed result (modified true, moved true) they stay
            // hidden until the next touch-up.
            if ((mImg != null && !mIsProcessing && !mIsAreaMoved) || mIsAreaMoving || !mIsModified) {
                // 눈 이미지 그리기
                for (int i = 0; i < mImg.length; i++) {
                    mImg[i].draw(canvas);
                }
                if (mSelectedImg != null) mSelectedImg.drawRect(canvas);
            }

            if (mCrop != null)
                mCrop.draw(canvas);
        }

        canvas.restore();
    }

    public void setAreaMoved(boolean b) {
        mIsAreaMoved = b;
        invalidate();
    }

    public void setHideStatus(boolean hide) {
        mIsHiding = hide;
    }

    /**
     * Applies the effect to each marker in turn on a single-thread scheduler, feeding each pass's
     * output into the next, and stores the final bitmap as the preview.
     */
    public void processBulgeEye(final double progress) {
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) throws Exception {

                mProgress = (int) progress;
                // Works on a copy, so the source mBitmap stays unprocessed and history can be
                // replayed from the original.
                Bitmap result = mBitmap.copy(Bitmap.Config.ARGB_8888, mBitmap.isMutable());
                mIsModified = true;

                // Pass 0 uses mRightBalance with mImg[0] and pass 1 uses mLeftBalance with
                // mImg[1].
                for (int i = 0; i < 2; i++) {
                    float balance = 1f;
                    if (i == 0) balance = mRightBalance;
                    else if (i == 1) balance = mLeftBalance;

                    // 이미지 프로세스
                    if (beautyProcess == null) continue;
                    if (result == null || result.isRecycled()) continue;
                    beautyProcess.storeBitmap(result, false);
                    beautyProcess.initBulgeEye();
                    if (mImg != null && mImg[i].getEyeCoords() != null) {
                        // Strength is progress/800 times balance, e.g. 80 with balance 1.3 gives
                        // 0.13; the radius is the marker's on-screen width divided by zoom to
                        // express it in bitmap pixels.
                        beautyProcess.computeBulgeEye(
                                (int) mImg[i].getEyeCoords().x,
                                (int) mImg[i].getEyeCoords().y,
                                ((progress / 800) * balance),
                                (int) (mImg[i].getEyeSize() / mAttacher.getScale()));
                        result = beautyProcess.getBitmap();
                    }
                    beautyProcess.releaseBulgeEye();
                }

                // A plain Object is emitted when no bitmap resulted, which onNext turns into a
                // null preview.
                e.onNext(result != null ? result : new Object());
                e.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.single())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        if (pb_beauty != null) {
                            pb_beauty.setVisibility(VISIBLE);
                        }

                        mIsProcessing = true;
                    }

                    @Override
                    public void onNext(Object object) {
                        // The old preview is recycled only when it is a different object from the
                        // new result.
                        if (mBitmapAfter != null && mBitmapAfter != object && !mBitmapAfter.isRecycled()) {
                            mBitmapAfter.recycle();
                            BaseUtil.clearCache();
                        }
                        mBitmapAfter = object instanceof Bitmap ? (Bitmap) object : null;

                        if (mCallback != null) {
                            mCallback.onProcessed(0, 0, 0, 0);
                        }

                        if (pb_beauty != null) {
                            pb_beauty.setVisibility(GONE);
                        }

                        mIsProcessing = false;
                        invalidate();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    public void setProcessingFlag(boolean b) {
        mIsProcessing = b;
    }

    private void failedGetFace() {
        mCurrentFace = null;
        if (mAlertDialog != null)
            mAlertDialog.show();
        if (mCallback != null)
            mCallback.onFaceDetectFailed();
        if (mImg != null) {
            mImg[0].load(true, null, mScale);
            mImg[1].load(false, null, mScale);
        }
    }

    /**
     * Returns null instead of a Single in original mode. Once subscribed, it recycles both working
     * bitmaps, so the view cannot show or preview the photo after a successful save.
     */
    public Single<Bitmap> saveBitmap(final Bitmap bitmap) {
        // 원본 보기에서는 저장 안함
        if (mIsShowOriginal) return null;
        return Single.create(emitter -> {
            Bitmap re;

            // On invalid input the error is emitted and the progress bar hidden before any state
            // changes.
            if (mDataHistory == null || bitmap == null || bitmap.isRecycled() || mImg[0] == null || mImg[1] == null
                    || mBitmap == null || mBitmap.isRecycled()) {
                emitter.onError(new Exception("Save error : " + mDataHistory + " / "
                        + mImg[0] + " / " + mImg[1] + " / " + mBitmap + " / " + mBitmapAfter));

                if (pb_beauty != null) {
                    pb_beauty.setVisibility(GONE);
                }

                return;
            }

            // 히스토리에 추가
            mDataHistory.add(new EyeData(mImg[0],
                    mImg[1],
                    mProgress,
                    mLeftBalance,
                    mRightBalance));
            // The save counter must rise before replay, since processBulgeEyeFromHistory skips all
            // work when it is zero.
            mDataCurrentIndex++;
            // Resetting zoom to 1 changes the attacher scale read by later getEyeCoords and
            // EyeData calls.
            mAttacher.setScale(1);

            mIsSaving = true;
            mEyePaint = null;
            // Ratio from working to full-size pixels, e.g. 4000/1000 = 4, which scales every
            // recorded position and size.
            float diff = (float) bitmap.getWidth() / (float) mBitmap.getWidth();

            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
                mBitmapAfter.recycle();
            }

            re = processBulgeEyeFromHistory(bitmap, diff);
            BaseUtil.clearCache();
            mIsSaving = false;

            emitter.onSuccess(re);
        });
    }


    /**
     * Replays every history entry on the given bitmap, two passes each, chaining results through
     * beautyProcess. Example with diff 4: an entry at (300,200) with size 50 is applied at
     * (1200,800) with size 200.
     */
    private Bitmap processBulgeEyeFromHistory(Bitmap bm, float diff) {
        Bitmap bitmap = bm;
        Bitmap re;
        EyeData data;
        if (mDataCurrentIndex != 0) {
            re = bitmap;
            for (int j = 0; j < mDataHistory.size(); j++) {
                data = mDataHistory.get(j);
                // Level was stored from mProgress, so 80 becomes strength 0.1 before the balance
                // factor.
                float progress = data.getLevel() / 800;
                float balance;
                float size;
                int x;
                int y;
                for (int i = 0; i < 2; i++) {
                    if (beautyProcess == null) continue;
                    if (re == null || re.isRecycled()) continue;
                    beautyProcess.storeBitmap(re, false);
                    beautyProcess.initBulgeEye();

                    if (i == 0) {
                        balance = data.getLeftBalance();
                        x = (int) data.getRightCoords().x;
                        y = (int) data.getRightCoords().y;
                        size = data.getRightSize();
                    } else {
                        balance = data.getRightBalance();
                        x = (int) data.getLeftCoords().x;
                        y = (int) data.getLeftCoords().y;
                        size = data.getLeftSize();
                    }

                    // Both the size and the coordinates are scaled by diff. The size was already
                    // divided by the zoom at the time it was recorded, matching processBulgeEye.
                    beautyProcess.computeBulgeEye((int) (x * diff), (int) (y * diff),
                            (progress * balance),
                            (int) (size * diff));
                    // Each pass replaces re with the processor's output, so later passes and
                    // entries build on earlier ones.
                    re = beautyProcess.getBitmap();
                    beautyProcess.releaseBulgeEye();
                }
            }
        } else {
            re = bitmap;
        }

        return re;
    }

    public void showOriginalBitmap(boolean showOriginalBitmap) {
        mIsShowOriginal = showOriginalBitmap;
        invalidate();
    }

    /**
     * Frees the preview, marker bitmaps, history, native processor and minimap, and nulls most
     * references; setData, processing and touch handling are not usable afterwards.
     */
    public void destory() {

        // Clear all variables
        if (mBitmapAfter != null && !mBitmapAfter.isRecycled()) {
            mBitmapAfter.recycle();
            mBitmapAfter = null;
        }

        if (mImg != null) {
            for (EyeManualImg e : mImg) {
                if (e != null) {
                    e.unload();
                }
            }
            mImg = null;
        }

        if (mSelectedImg != null) {
            mSelectedImg.unload();
            mSelectedImg = null;
        }

        if (mDataHistory != null) {
            for (EyeData e : mDataHistory) {
                e = null;
            }
            mDataHistory.clear();
            mDataHistory = null;
        }

        if (beautyProcess != null) {
            beautyProcess.release();
            beautyProcess = null;
        }

        mAttacher = null;

        mViewRect = null;

        mResizeSize = null;
        mCenterPoint = null;
        mLeftEye = null;
        mRightEye = null;
        mLayoutPoint = null;

        if (mFaces != null) {
            mFaces.clear();
            mFaces = null;
        }
        mAlertDialog = null;
        mCurrentFace = null;
        mEyePaint = null;
        mCallback = null;
        pb_beauty = null;
        if (mCrop != null) {
            mCrop.release();
            mCrop = null;
        }
        mAttacher = null;
    }

    private void initDisplay()
    {
        mRegionPadding = DisplayHelper.getInstance(getContext()).dpToPx(5);
        // Display size follows orientation, e.g. screen 1080x1920 gives width 1080 and height 1920
        // in portrait, and the reverse in landscape.
        mDisplayWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(CameraAppState.screenSize.x, CameraAppState.screenSize.y) : Math.min(CameraAppState.screenSize.x,CameraAppState.screenSize.y);
        mDisplayHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(CameraAppState.screenSize.x, CameraAppState.screenSize.y) : Math.max(CameraAppState.screenSize.x,CameraAppState.screenSize.y);

        // Uses the view's current size, which is zero if this runs before the first layout pass.
        setLayoutSize(getWidth(), getHeight());
    }

    public void setLayoutSize(int w, int h) {
        mWidth = w;
        mHeight = h;
        mViewRect = new RectF(0, 0, mWidth, mHeight);
        invalidate();
    }

    /**
     * Checks from the last marker to the first, so when the hit areas overlap, mImg[1] wins.
     */
    public EyeManualImg getSelectedImg(float x, float y) {
        for( int i = mImg.length-1 ; i >= 0 ; i -- ) {
            EyeManualImg img = mImg[i];

            if(img.containsPoint(x,y))
                return img;
        }
        return null;
    }

    /**
     * Snapshot of both markers at save time, in bitmap coordinates, so replay does not depend on
     * later marker moves.
     */
    private class EyeData {
        private PointF mLeft;
        private PointF mRight;
        private float mLeftSize;
        private float mRightSize;
        private float mLevel;
        private float mLeftBalance;
        private float mRightBalance;

        /**
         * The caller passes mImg[0] as left and mImg[1] as right. Sizes are divided by the current
         * zoom, matching the radius used in processBulgeEye.
         */
        EyeData(EyeManualImg left, EyeManualImg right, float level, float mLeftBalance, float mRightBalance) {
            this.mLeft = new PointF(left.getEyeCoords().x, left.getEyeCoords().y);
            this.mRight = new PointF(right.getEyeCoords().x, right.getEyeCoords().y);
            this.mLeftSize = left.getEyeSize() / mAttacher.getScale();
            this.mRightSize = right.getEyeSize() / mAttacher.getScale();
            this.mLevel = level;
            this.mLeftBalance = mLeftBalance;
            this.mRightBalance = mRightBalance;
        }

        PointF getLeftCoords() {
            return this.mLeft;
        }

        PointF getRightCoords() {
            return this.mRight;
        }

        float getLeftSize() {
            return mLeftSize;
        }

        float getRightSize() {
            return mRightSize;
        }

        float getLevel() {
            return mLevel;
        }

        float getLeftBalance() {
            return mLeftBalance;
        }

        float getRightBalance() {
            return mRightBalance;
        }
    }

    /**
     * One draggable, rotatable, scalable overlay whose transform lives in mAreaMatrix; draw
     * refreshes the mapped corners and bounds that hit tests and size queries read.
     */
    public class EyeManualImg implements MinimapView.ManualArea {
        private final float SCREEN_MARGIN = 7.0f; // 버튼 화면밖 탈출 허용 범위
        private final int BUTTON_PADDING = DisplayHelper.getInstance(getContext()).dpToPx(7); // 버튼 클릭 영역 추가
        private final int MARGIN_SELECT_AREA = DisplayHelper.getInstance(getContext()).dpToPx(25);

        private PointF mEyePoint;

        private int mWidth;
        private int mHeight;

        private float mMinX;
        private float mMinY;
        private float mControllerWidth;
        private float mControllerHeight;

        private float mScaleSize;
        private float mScale;

        private Bitmap mAreaBitmap;
        private Bitmap mControllerBitmap;
        private Matrix mAreaMatrix;
        private float[] mOriginPoints;
        private float[] mPoints;
        private RectF mOriginContentRect;
        private RectF mContentRect;

        private float[] mLastPoints;

        private Paint mBorderPaint;
        private Paint mPaint;

        /**
         * Only paints and the eye point are created here; matrix, point arrays and bitmaps stay
         * null until load.
         */
        private EyeManualImg() {
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setStrokeWidth(4);
            mBorderPaint.setStyle(Paint.Style.STROKE);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);

            mEyePoint = new PointF();
        }

        /**
         * Decodes the marker and handle images, sizes the marker to the display and positions it
         * at the given eye or a default spot. It reuses the existing matrix, so each call adds to
         * its current transform.
         */
        public void load(boolean direction, PointF start, float scale) {
            if (mAreaBitmap != null && !mAreaBitmap.isRecycled()) {
                mAreaBitmap.recycle();
                mAreaBitmap = null;
            }
            mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_eye_manual);
            mWidth = mAreaBitmap.getWidth();
            mHeight = mAreaBitmap.getHeight();

            if (mControllerBitmap != null && !mControllerBitmap.isRecycled()) {
                mControllerBitmap.recycle();
                mControllerBitmap = null;
            }
            mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sticker_rotate);
            mControllerWidth = mControllerBitmap.getWidth();
            mControllerHeight = mControllerBitmap.getHeight();

            float x, y;

            // A null start or either coordinate equal to zero falls back to the default position,
            // e.g. a 1080-wide screen puts x at 432 for direction true and 864 otherwise.
            if (start == null || start.x == 0 || start.y == 0) {
                // default position: 2/5 or 4/5 of screen width, vertical center below the status bar
                x = direction ? CameraAppState.screenSize.x / 5 * 2 : CameraAppState.screenSize.x / 5 * 4;
                y = (CameraAppState.screenSize.y - CameraAppState.statusBarHeight) / 2;
            } else {
                x = start.x + mAttacher.getDisplayRect().left;
                y = start.y + mAttacher.getDisplayRect().top;
            }

            mScale = scale;
            // Ratio of the larger display side to the larger marker side, times 0.2, e.g. display
            // 1920 and marker 400 gives 0.96; setPos and setPos_auto use it only for bounds and
            // offset.
            double imgScale = (float) Math.max(mDisplayWidth, mDisplayHeight) / Math.max(mWidth, mHeight);
            imgScale *= 0.2;
            mScaleSize = 0.5f;

            float w = mWidth;
            float h = mHeight;

            // Five points: four corners clockwise from the top-left, then the centre at indices 8
            // and 9.
            if (mOriginPoints == null) {
                mOriginPoints = new float[]{
                        0f, 0f,
                        w, 0f,
                        w, h,
                        0f, h,
                        w / 2, h / 2
                };
            }
            if (mOriginContentRect == null) {
                mOriginContentRect = new RectF(0f, 0f, w, h);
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

            // Marker size as a fraction of the display, e.g. marker 400 wide on 1080 gives 0.37,
            // which triggers neither branch.
            float wRatio = (float) mWidth / mDisplayWidth;
            float hRatio = (float) mHeight / mDisplayHeight;

            // With both ratios below 0.25, 0.25 divided by the larger ratio is above 1, so the cap
            // always gives 1.0.
            if (wRatio < 0.25f && hRatio < 0.25f) {
                if (wRatio < hRatio)
                    wRatio = hRatio;
                float rateResult = 0.25f / wRatio;
                rateResult = Math.min(rateResult, 1.0f);
                setInitScale(rateResult);
            } else if (wRatio >= 0.5f || hRatio >= 0.5f) {
                // For large markers, e.g. wRatio 0.6 gives 0.5; a ratio above 0.6 gives less than
                // 0.5, which setInitScale rejects, leaving the marker unscaled.
                float rateResult = wRatio >= 0.5f ? 0.3f / wRatio : 0.3f / hRatio;
                rateResult = Math.min(rateResult, 1.0f);
                setInitScale(rateResult);
            }

            // Only a null start uses setPos; a start point, even at a zero coordinate, goes to
            // setPos_auto.
            if (start == null) {
                setPos(x, y, (float) imgScale, (float) imgScale);
            } else {
                setPos_auto(x, y, (float) imgScale, (float) imgScale);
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
         * 영역 위치 설정
         *
         * @param x      x 좌표
         * @param y      y 좌표
         * @param width  가로 배율
         * @param height 세로 배율
         */
        private boolean setPos(float x, float y, float width, float height) {
            // Half-extents scaled by width/height. If the marker would be off screen by more than
            // SCREEN_MARGIN, the method returns false without translating.
            float length = (mWidth / 2) * width;
            float height_r = (mHeight / 2) * height;

            if (x - length > mDisplayWidth - SCREEN_MARGIN) {
                return false;
            } else if (x + length < SCREEN_MARGIN) {
                return false;
            } else if (y - height_r > mDisplayHeight - SCREEN_MARGIN) {
                return false;
            } else if (y + height_r < SCREEN_MARGIN) {
                return false;
            }

            mMinX = x - length;
            mMinY = y - height_r;
            // Moves the marker so its top-left is at mMinX, mMinY, which centres it at x, y only
            // for the scaled size.
            mAreaMatrix.postTranslate(mMinX, mMinY);
            return true;
        }

        /**
         * Same bounds test as setPos, but the translation centres the unscaled bitmap on x, y.
         */
        private boolean setPos_auto(float x, float y, float width, float height) {
            float w = (mWidth / 2) * width;
            float h = (mHeight / 2) * height;

            if (x - w > mDisplayWidth - SCREEN_MARGIN) {
                return false;
            } else if (x + w < SCREEN_MARGIN) {
                return false;
            } else if (y - h > mDisplayHeight - SCREEN_MARGIN) {
                return false;
            } else if (y + h < SCREEN_MARGIN) {
                return false;
            }

            mMinX = x - w;
            mMinY = y - h;

            mAreaMatrix.postTranslate(x - mAreaBitmap.getWidth() / 2, y - mAreaBitmap.getHeight() / 2);
            return true;
        }

        /**
         * Scales outside 0.5–2.0 are ignored. The pivot is the last mapped centre, which is still
         * zero before the first draw.
         */
        private void setInitScale(float scale) {
            if (scale < MIN_SCALE_SIZE || scale > MAX_SCALE_SIZE)
                return;
            mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
            mScaleSize = scale;
        }

        /**
         * 컨트롤러 회전 변환
         *
         * @param e - 이벤트
         */
        private void setController(MotionEvent e) {
            // Rotates about the marker centre by the angle the finger swept since the last event,
            // damped by 1.7.
            mAreaMatrix.postRotate(rotation(e), mPoints[8], mPoints[9]);

            // Scale 계산
            float temp_length = caculateLength(mPoints[4] + MARGIN_SELECT_AREA, mPoints[5] + MARGIN_SELECT_AREA);
            // Compares the finger's distance from the centre with that of the bottom-right corner
            // pushed out by the select margin.
            float temp_length2 = caculateLength(e.getX(), e.getY());

            if (Math.sqrt((temp_length - temp_length2) * (temp_length - temp_length2)) > 0) {
                // E.g. corner distance 100 and finger distance 200 give 2/1.7 ≈ 1.18; skipped if
                // the cumulative scale would leave 0.5–2.0.
                float scale = temp_length2 / temp_length;
                scale = scale / 1.7f;

                // 조건 1 : 사이즈의 1/2 ~ 2 까지만 작동.
                if ((mScaleSize * scale) < MIN_SCALE_SIZE || (mScaleSize * scale) > MAX_SCALE_SIZE)
                    return;

                // 조건 2 : 이미지가 일정 사이즈 이상 커지면 안됨.

                float[] ff = new float[10];

                // The scale is trial-applied to a copy, and rejected if the top-left or
                // bottom-right corner plus margin would leave the view.
                Matrix tmp = new Matrix(mAreaMatrix);
                tmp.postScale(scale, scale, mPoints[8], mPoints[9]);
                tmp.mapPoints(ff, mOriginPoints);

                // 좌측 끝 좌표가 음수
                if (ff[0] - MARGIN_SELECT_AREA < 0.0f || ff[1] - MARGIN_SELECT_AREA < 0.0f) {
                    return;
                }

                // 우측 끝 좌표가 화면 넘음
                if (ff[4] + MARGIN_SELECT_AREA > getWidth()) {
                    return;
                }

                // 하단 끝 좌표가 화면 넘음
                if (ff[5] + MARGIN_SELECT_AREA > getHeight()) {
                    return;
                }

                mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                // mScaleSize tracks the product of all accepted scales so the 0.5–2.0 limit holds
                // cumulatively.
                mScaleSize = (mScaleSize * scale);
            }
        }

        /**
         * 컨트롤러 회전 각도
         *
         * @param e - 이벤트
         * @return - 돌린 각도
         */
        private float rotation(MotionEvent e) {
            float degree = calculateDegree(mLastPointX, mLastPointY);
            float degree_2 = calculateDegree(e.getX(), e.getY());

            // Difference of atan2 angles around the centre, in degrees, divided by 1.7. For
            // example, going from 10° to 27° gives 10°.
            return (degree_2 - degree) / 1.7f;
        }

        /**
         * 각도 계산
         *
         * @param x - 터치 x 좌표
         * @param y - 터치 y 좌표
         * @return - 터치 지점의 각도
         */
        private float calculateDegree(float x, float y) {
            // Uses the centre mapped during the last draw, not the live matrix.
            return (float) Math.toDegrees(Math.atan2(y - mPoints[9], x - mPoints[8]));
        }

        /**
         * 지정한 만큼 이동 했을 때 영역을 벗어나는지 여부
         *
         * @param diffX - x 방향 이동 거리
         * @param diffY - y 방향 이동 거리
         * @return yes or no
         */
        private boolean isAreaOutOfRange(float diffX, float diffY) {

            // Tests the move on a copied matrix; only the mapped top-left and bottom-right corners
            // are checked against the view, with MARGIN_SELECT_AREA kept free.
            float[] ff = new float[10];

            Matrix tmp = new Matrix(mAreaMatrix);
            tmp.postTranslate(diffX, diffY);
            tmp.mapPoints(ff, mOriginPoints);

            // 좌측 끝 좌표가 음수
            if (ff[0] - MARGIN_SELECT_AREA < 0.0f || ff[1] - MARGIN_SELECT_AREA < 0.0f) {
                return true;
            }

            // 우측 끝 좌표가 화면 넘음
            if (ff[4] + MARGIN_SELECT_AREA > getWidth()) {
                return true;
            }

            // 하단 끝 좌표가 화면 넘음
            return ff[5] + MARGIN_SELECT_AREA > getHeight();

        }

        /**
         * x, y 만큼 이동
         *
         * @param x - x 좌표값
         * @param y - y 좌표값
         */
        public void setMove(float x, float y) {
            mAreaMatrix.postTranslate(x, y);
        }

        /**
         * 컨트롤러 클릭 여부
         *
         * @param x - 터치 x 좌표
         * @param y - 터치 y 좌표
         * @return - 움직이는 영역이면 true
         */
        private boolean isInController(float x, float y) {
            if (mContentRect == null) return false;

            // Hit box centred on the bottom-right of the bounds, padded by BUTTON_PADDING, and
            // extended right and down by mRegionPadding.
            RectF controller = new RectF(
                    mContentRect.right - mControllerWidth / 2 - BUTTON_PADDING,
                    mContentRect.bottom - mControllerHeight / 2 - BUTTON_PADDING,
                    mContentRect.right + mControllerWidth / 2 + BUTTON_PADDING + mRegionPadding,
                    mContentRect.bottom + mControllerHeight / 2 + BUTTON_PADDING + mRegionPadding
            );

            return controller.contains(x, y);
        }

        /**
         * 스티커의 영역 내에 있는지 판별
         *
         * @param x x 좌표
         * @param y y 좌표
         * @return 판별 결과
         */
        private boolean containsPoint(float x, float y) {

            // 이동 가능한 영역 (return 값)
            RectF re = new RectF(mContentRect);

            // 여백 주기
            re.left -= MARGIN_SELECT_AREA;
            // mContentRect may already be enlarged by drawRect for the selected marker, so the
            // margin is added on top of that.
            re.right += MARGIN_SELECT_AREA;
            re.top -= MARGIN_SELECT_AREA;
            re.bottom += MARGIN_SELECT_AREA;

            // 여백을 더한 부분에 터치 지점이 포함된다면 선택 가능함.
            return re.contains(x, y);
        }

        /**
         * 특정 좌표와 중심점간의 거리 계산
         *
         * @param x - 터치한 x 좌표
         * @param y - 터치한 y 좌표
         * @return - 거리
         */
        private float caculateLength(float x, float y) {
            float diffx = x - mPoints[8];
            float diffy = y - mPoints[9];

            return (float) Math.sqrt(diffx * diffx + diffy * diffy);
        }

        /**
         * 미니맵에 그리기
         *
         * @param canvas - 그릴 캔버스
         */
        public void drawOnMinimap(Canvas canvas, Paint paint) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled()) return;
            if (mAreaMatrix == null || mPaint == null) return;

            canvas.save();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            // Uses the caller's paint and the marker's own matrix, so the minimap sees the marker
            // at its view position.
            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, paint);
            canvas.restore();
        }

        public void draw(Canvas canvas) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled()) return;
            if (mAreaMatrix == null || mPaint == null) return;

            canvas.save();

            // 변환된 좌표 갱신
            mAreaMatrix.mapPoints(mPoints, mOriginPoints);
            // Hit tests, eye coordinates and eye size all read these refreshed values, so they
            // reflect the state of the last draw.
            mAreaMatrix.mapRect(mContentRect, mOriginContentRect);

            // 스티커 그리기
            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);
            canvas.restore();
        }

        public void drawRect(Canvas canvas) {
            if (mControllerBitmap == null || mControllerBitmap.isRecycled()) return;
            if (mAreaMatrix == null) return;

            // Enlarges the shared bounds in place; the next draw() recomputes them from the
            // matrix, so the growth does not build up across frames.
            mContentRect.left -= MARGIN_SELECT_AREA;
            mContentRect.top -= MARGIN_SELECT_AREA;
            mContentRect.right += MARGIN_SELECT_AREA;
            mContentRect.bottom += MARGIN_SELECT_AREA;
            canvas.drawRect(mContentRect, mBorderPaint);

            // The rotate handle is centred on the bottom-right corner of the enlarged frame.
            canvas.drawBitmap(mControllerBitmap,
                    mContentRect.right - mControllerWidth / 2,
                    mContentRect.bottom - mControllerHeight / 2,
                    null);
        }

        private PointF getEyeCoords() {
            if (mEyePoint != null && mContentRect != null) {
                // Maps the bounds centre from view to bitmap pixels: with zoom 2, display left 100
                // and centre x 500, x is 250-50 = 200, then divided by mScale.
                mEyePoint.set(
                        (((mContentRect.centerX() / mAttacher.getScale()) - (mAttacher.getDisplayRect().left / mAttacher.getScale())) / mScale),
                        (((mContentRect.centerY() / mAttacher.getScale()) - (mAttacher.getDisplayRect().top / mAttacher.getScale())) / mScale));
            }

            return mEyePoint;
        }

        private int getEyeSize() {
            if (mContentRect != null) {
                // Horizontal distance between the top-left and top-right corners, e.g. a 200-wide
                // image at scale 0.5 gives 100; rotation shortens it.
                return (int) Math.abs(mPoints[2] - mPoints[0]);
            } else {
                return 0;
            }
        }

        public Bitmap getBitmap() {
            return mAreaBitmap;
        }
    }

    /**
     * While moving, touches drive the zoom attacher and onDraw hides the markers and minimap.
     */
    public void setMoving(boolean moving) {
        mIsMoving = moving;
        invalidate();
    }
}
