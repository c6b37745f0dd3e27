/*
 * Shows a photo that can be panned and zoomed, with a movable, resizable guide circle drawn over
 * it, and applies a native bulge warp at the circle when processBulgeBreast is called. Each warp
 * is first kept as a pending preview in bitmapLastModified. It becomes a BreastData entry in
 * mDataHistory only when the next touch down, undo, redo or save commits it, and bitmapAfter holds
 * the committed result. Undo and redo move mDataCurrentIndex and rebuild bitmapAfter on a
 * background thread, replaying history onto the untouched resizedBitmp. saveBitmap replays the
 * same entries onto a full-size bitmap, scaling each point and radius by the size ratio. setData
 * must run before drawing, touch handling or editing, since it creates the bitmaps, the AreaImg
 * overlay and the PhotoViewAttacher.
 */
package com.cysavan.android.gpulumera.ui;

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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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
import com.google.android.gms.vision.face.Face;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.EditOptions;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.jni.JPBeauty;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.Log2;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.CompletableObserver;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Single;

import java.util.ArrayList;

public class BulgeBreastView extends AppCompatImageView {

    /**
     * Set when a warp is shown in bitmapLastModified but not yet added to mDataHistory; cleared
     * once that change is committed or reset.
     */
    boolean isNeedSaveHistory;
    BeautyCallback mCallback;
    ProgressBar pb_beauty;
    RectF mViewRect;
    PhotoViewAttacher mAttacher;
    /**
     * Index of the last applied entry in mDataHistory, or -1 when none is applied; entries above
     * it are redo steps, dropped when a new warp starts.
     */
    int mDataCurrentIndex = -1;
    ArrayList<BreastData> mDataHistory;
    /**
     * Entry for the pending warp, inserted into the history when it is committed.
     */
    BreastData mLastData;
    AreaImg mImg;
    int mHeight;
    int mWidth;
    /**
     * bitmapAfter is the result of all applied entries; bitmapLastModified previews a pending warp
     * and is drawn in its place while present.
     */
    Bitmap bitmapAfter, bitmapLastModified;
    /**
     * mInController marks a gesture that began on the resize handle; mIsMoving sends touches to
     * pan and zoom and hides the overlay.
     */
    boolean mInController, mIsHiding, mIsShowOriginal, mIsMoving;
    /**
     * Last touch position; move steps are measured from it.
     */
    float mLastPointX, mLastPointY;
    private Point mLayoutPoint;

    /**
     * Unedited preview-size copy of the input; undo and redo replay history onto it, and setData
     * ignores later calls once it is set.
     */
    private Bitmap resizedBitmp;
    private JPBeauty beautyProcess;
    private PointF mCenterPoint;
    private SparseArray<Face> mFaces;
    private Paint mPaint;
    private CandyDialog mAlertDialog;
    private float mRightBalance, mLeftBalance;
    private int mRegionPadding;
    private int mDisplayWidth, mDisplayHeight;
    private Activity mActivity;
    private Bitmap resultBitmap;
    /**
     * Divisor handed to AreaImg.load and used by getCoords; it is 1.0 as declared and not
     * reassigned in this class.
     */
    private float mScale = 1.0f;
    /**
     * Bounds on the circle's scale factor; setController and setInitScale refuse values outside
     * them.
     */
    public float MAX_SCALE_SIZE = 0.8f, MIN_SCALE_SIZE = 0.3f;
    /**
     * True while saveBitmap renders, so onDraw skips the zoom matrix and the overlay.
     */
    private boolean mIsSaving;

    /**
     * The image is set up through setData before init, so mDataHistory and the native processor
     * are created after it; the dialog is built only by setActivity.
     */
    public BulgeBreastView(Activity activity, Bitmap bitmap, int[] size, ProgressBar pb, BeautyCallback callback) {
        super(activity);
        mActivity = activity;
        mLayoutPoint = new Point(size[0], size[1]);
        setData(bitmap, size, pb, callback);
        init();
    }

    public BulgeBreastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutPoint = new Point();
        init();
    }

    public BulgeBreastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLayoutPoint = new Point();
        init();
    }

    private void init() {
        initBooleanVariables();
        initPaint();

        // The native library loads through ReLinker; on failure the processor is released and set
        // to null, and each later use checks for null, so warps then leave the bitmap unchanged.
        beautyProcess = new JPBeauty(getContext(), new ReLinker.LoadListener() {

            @Override
            public void success() {

            }

            @Override
            public void failure(Throwable t) {
                EventBus.getInstance().post(new EditOptions.EditOptionsItem());
                Crashlytics.logException(t);
                beautyProcess.release();
                beautyProcess = null;
            }
        });

        mDataHistory = new ArrayList<>();
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
        // The face-detect-failed dialog needs an activity, so a null one leaves it unbuilt.
        if (mActivity != null) {
            initDialog();
        }
    }

    /**
     * Returns at once if an image is already set or the bitmap is null or recycled, so only the
     * first valid call takes effect; when the input already matches size a mutable copy is used,
     * otherwise it is scaled.
     */
    public void setData(Bitmap bitmap, int[] size, ProgressBar pb_beauty, BeautyCallback callback) {
        if (resizedBitmp != null) {
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        mCallback = callback;
        this.pb_beauty = pb_beauty;

        if (bitmap.getWidth() == size[0] && bitmap.getHeight() == size[1]) {
            resizedBitmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            // the scaled width is kept even
            resizedBitmp = Bitmap.createScaledBitmap(bitmap, size[0] % 2 == 1 ? size[0] + 1 : size[0], size[1], true);

        }

        // bitmapAfter starts as a separate unedited copy, giving the first warp a source distinct
        // from resizedBitmp.
        bitmapAfter = resizedBitmp.copy(Bitmap.Config.ARGB_8888, resizedBitmp.isMutable());

        // setSize reads resizedBitmp through initSize, so it must come after the copy above.
        setSize(size[0], size[1]);

        mImg = new AreaImg();
        mAttacher = new PhotoViewAttacher(this);
        setImageBitmap(resizedBitmp);
        setOnTouchListener(mOnTouchListener);
        mRightBalance = 1f;
        mLeftBalance = 1f;

        // Fills mDisplayWidth and mDisplayHeight, which mImg.load needs for sizing and bounds
        // checks.
        initDisplay();

        if (mCallback != null) {
            mCallback.onSizeChanged(resizedBitmp.getWidth(), resizedBitmp.getHeight());
        }

        // A null centre places the circle at its default left position without reading the
        // attacher's display rect.
        mImg.load(true, null, mScale);
    }

    private OnTouchListener mOnTouchListener = new TouchHandler(this);

    /**
     * progress is read as a percent and both balances are kept at 1 or more: 20 gives left 1.2 and
     * right 0.8 raised to 1; -20 gives right 1.2 and left 0.8 raised to 1.
     */
    public void setBalance(int progress) {
        float right = (float)progress / 100f;
        mRightBalance = 1 - right;
        mLeftBalance = 1 + right;

        if (mLeftBalance < 1f)
            mLeftBalance = 1f;

        if (mRightBalance < 1f)
            mRightBalance = 1f;
    }

    public void setSize(int w, int h) {
        mLayoutPoint.set(w, h);
        initSize();
    }

    private void initBooleanVariables() {
        mIsShowOriginal = false;
    }

    private void initDialog() {
        mAlertDialog = new CandyDialog(mActivity);
        mAlertDialog.setDialogType(CustomDialog.AlertType.CUSTOM);
        mAlertDialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
    }

    /**
     * mCenterPoint is the integer offset that centres the bitmap in the layout, and onDraw draws
     * nothing while it is null; a 1080x1920 layout and 1000x1500 bitmap give (40, 210).
     */
    private void initSize() {

        if (mLayoutPoint != null) {
            mCenterPoint = new PointF(mLayoutPoint.x / 2 - resizedBitmp.getWidth() / 2,
                    mLayoutPoint.y / 2 - resizedBitmp.getHeight() / 2);
        }
    }

    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(4f);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Draws in two passes: the chosen bitmap through the PhotoViewAttacher display matrix, then
     * the circle and its handle in view pixels, since their positions are screen coordinates.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            return;
        }
        if (mLayoutPoint == null || mCenterPoint == null) {
            return;
        }
        if (resizedBitmp == null || resizedBitmp.isRecycled()) {
            return;
        }

        canvas.save();

        Matrix matrix = null;

        if (mAttacher != null) {
            matrix = new Matrix();
            mAttacher.getDisplayMatrix(matrix);
        }

        if (mAttacher != null && matrix != null) {

            // While saving, the zoom was reset to 1 and the matrix is left off.
            if (!mIsSaving) {
                canvas.setMatrix(matrix);
            }

            if (mIsShowOriginal) {
                canvas.drawBitmap(resizedBitmp, 0, 0, null);
                return;
            } else {
                // Order of choice: pending preview, then committed result, then the unedited
                // bitmap when the others are missing or recycled.
                if (bitmapLastModified == null || bitmapLastModified.isRecycled()) {
                    if (bitmapAfter == null || bitmapAfter.isRecycled()) {
                        canvas.drawBitmap(resizedBitmp, 0, 0, null);
                    } else {
                        canvas.drawBitmap(bitmapAfter, 0, 0, null);
                    }
                } else {
                    canvas.drawBitmap(bitmapLastModified, 0, 0, null);
                }
            }


            // Restoring drops the zoom matrix so the overlay is drawn in view pixels.
            canvas.restore();
            canvas.save();

            // The overlay is hidden while saving and while the user pans or zooms.
            if (!mIsSaving && !mIsMoving) {
                if (mImg != null) {
                    mImg.draw(canvas);
                    mImg.drawRect(canvas);
                }
            }
        } else {
            canvas.restore();

            return;
        }

        canvas.restore();
    }

    public void setAreaMoved(boolean pressed) {
        // pressed is not read; the call only schedules a redraw.
        invalidate();
    }

    public void setHideStatus(boolean hide) {
        // While true the touch handler returns false for every event.
        mIsHiding = hide;
    }

    /**
     * The entry uses the circle centre in preview-bitmap pixels, the level times 2.5, and 70% of
     * the circle's on-screen width divided by the zoom; level 40 with a 200 px circle at zoom 2
     * gives level 100 and size 70.
     */
    public void processBulgeBreast(float level) {
        final BreastData data = new BreastData(new PointF(mImg.getCoords().x, mImg.getCoords().y), level * 2.5f,
                (mImg.getSize() * 0.7f) / mAttacher.getScale());
        // drop the redo entries past the current position
        for (int i = mDataHistory.size() - 1; i > mDataCurrentIndex; i--) {
            Log2.Logger2.e("Robin removeIndex : " + i);
            // Five entries with index 2 lose entries 4 and 3, so a new warp replaces any redo
            // steps.
            mDataHistory.remove(i);
        }
        // The warp always starts from the committed bitmap, so repeated calls before a commit
        // replace the pending preview rather than stacking.
        final Bitmap source = bitmapAfter;
        Observable.create((ObservableOnSubscribe<Object>) e -> {
            Paint paint = new Paint();
            PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
            paint.setXfermode(xfermode);

            // Starts as an unwarped copy, which is what is shown when the native processor is
            // unavailable.
            Bitmap result = source.copy(Bitmap.Config.ARGB_8888, source.isMutable());
            if (beautyProcess != null) {

                if (source != null && !source.isRecycled()) {
                    beautyProcess.storeBitmap(source, false);
                    beautyProcess.initBulgeEye();
                    // The native step takes level divided by 800, so 100 becomes 0.125;
                    // coordinates and size are truncated to whole pixels.
                    beautyProcess.computeBulgeEye((int) data.getPoint().x, (int) data.getPoint().y,
                            data.getLevel() / 800f, (int) data.getSize());

                    result = beautyProcess.getBitmap();
                    beautyProcess.releaseBulgeEye();
                }
            }

            // RxJava does not accept null items, so a placeholder object stands for a missing
            // result and makes onNext clear the preview.
            e.onNext(result != null ? result : new Object());
            e.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                // A visible progress bar also makes the touch handler drop events until the result
                // arrives.
                if (pb_beauty != null)
                    pb_beauty.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNext(Object value) {
                // The change stays pending; it joins mDataHistory only when the next touch down,
                // undo, redo or save commits it.
                mLastData = data;
                bitmapLastModified = value instanceof Bitmap ? (Bitmap) value : null;
                if (mCallback != null) {
                    mCallback.onRegionChanged(0, 0, 0, 0);
                }
                if (pb_beauty != null)
                    pb_beauty.setVisibility(View.GONE);

                isNeedSaveHistory = true;
                invalidate();
            }

            @Override
            public void onError(Throwable e) {
                Log2.Logger2.e("Robin : " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });

    }

    /**
     * Returns null while the original is shown, otherwise a Single that renders the full-size
     * result when subscribed; it recycles the preview bitmaps, so onDraw returns early afterwards.
     */
    public Single<Bitmap> saveBitmap(Bitmap existingBitmap) {
        if (mIsShowOriginal) {
            return null;
        }

        return Single.create(e -> {
            if (mDataHistory != null && CameraAppState.lastBitmap != null &&
                    !CameraAppState.lastBitmap.isRecycled() && mImg != null &&
                    resizedBitmp != null && !resizedBitmp.isRecycled() &&
                    bitmapAfter != null && !bitmapAfter.isRecycled()) {
                // Commits the pending warp so it is replayed with the others.
                if (isNeedSaveHistory) {
                    mDataCurrentIndex++;
                    mDataHistory.add(mDataCurrentIndex, mLastData);
                    isNeedSaveHistory = false;
                }
                mAttacher.setScale(1.0f);
                mIsSaving = true;
                mPaint = null;

                // ratio from the preview bitmap to the full-size bitmap
                float scale = (float) CameraAppState.lastBitmap.getWidth() / resizedBitmp.getWidth();

                // The preview bitmaps are freed before the full-size copies are made.
                if (resizedBitmp != null && !resizedBitmp.isRecycled()) {
                    resizedBitmp.recycle();
                }

                if (bitmapAfter != null && !bitmapAfter.isRecycled()) {
                    bitmapAfter.recycle();
                }

                BaseUtil.freeMemory();

                resultBitmap = existingBitmap.copy(Bitmap.Config.ARGB_8888, existingBitmap.isMutable());
                // A 4000 px wide full bitmap over a 1000 px preview gives scale 4, so an entry at
                // (250, 300) with size 70 is applied at (1000, 1200) with size 280.
                resultBitmap = processBulgeBreastFromHistory(resultBitmap, scale);

                mIsSaving = false;
                e.onSuccess(resultBitmap);
            } else {
                // Reached when the history, the overlay, a preview bitmap or the full-size
                // CameraAppState.lastBitmap is missing or recycled.
                e.onError(new Exception("Save error : " + mDataHistory + " / " + mImg + " / " + resizedBitmp + " / " + bitmapAfter));

                if (pb_beauty != null) {
                    pb_beauty.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Replays entries 0 through mDataCurrentIndex in order, each warp taking the previous result
     * as input, with points and sizes multiplied by scale; at index -1 the loop does nothing and a
     * plain copy of bitmap is returned.
     */
    private Bitmap processBulgeBreastFromHistory(Bitmap bitmap, float scale) {

        int max = mDataCurrentIndex + 1;

        if (max < 0) {
            return bitmap;
        }

        // The replay works on its own copy; bitmapAfter is left for the caller to replace.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, bitmap.isMutable());

        if (result != null && !result.isRecycled()) {
            BreastData findData;
            if (mDataHistory != null && mDataHistory.size() > 0) {
                for (int i = 0; i < max; i++) {
                    findData = mDataHistory.get(i);
                    // 변형이 있으면
                    if (findData != null) {
                        if (beautyProcess != null) {
                            // storeBitmap, initBulgeEye, computeBulgeEye and getBitmap run in this
                            // order for each entry; the processor is released once after the loop.
                            beautyProcess.storeBitmap(result, false);
                            beautyProcess.initBulgeEye();
                            if (findData.getPoint() != null) {
                                beautyProcess.computeBulgeEye((int) (findData.getPoint().x * scale),
                                        (int) (findData.getPoint().y * scale),
                                        findData.getLevel() / 800f, (int) (findData.getSize() * scale));
                            }
                            result = beautyProcess.getBitmap();
                        }
                    }
                }
            }

            if (beautyProcess != null) {
                beautyProcess.releaseBulgeEye();
            }
        }

        return result;
    }

    /**
     * One recorded warp: centre in preview-bitmap pixels, level already times 2.5, and radius in
     * preview pixels.
     */
    class BreastData {
        private PointF point;
        private float level, size;

        public BreastData(PointF point, float level, float size) {
            this.point = point;
            this.level = level;
            this.size = size;
        }

        public float getLevel() {
            return level;
        }

        public float getSize() {
            return size;
        }

        public PointF getPoint() {
            return point;
        }
    }

    public void showOriginalBitmap(boolean show) {
        // While true onDraw shows resizedBitmp, touches are ignored and saveBitmap returns null.
        mIsShowOriginal = show;
        invalidate();
    }

    /**
     * Frees the bitmaps, overlay, history and native processor and drops references, so the view
     * must not be edited afterwards.
     */
    public void destory() {
        Log2.Logger2.e("Robin destroy");

        // bitmapAfter is kept when it is the same object as resultBitmap, leaving the saved result
        // usable.
        if (bitmapAfter != null && bitmapAfter != resultBitmap && !bitmapAfter.isRecycled()) {
            bitmapAfter.recycle();
            bitmapAfter = null;
        }

        if (bitmapLastModified != null && !bitmapLastModified.isRecycled()) {
            bitmapLastModified.recycle();
            bitmapLastModified = null;
        }

        if (resizedBitmp != null && !resizedBitmp.isRecycled()) {
            resizedBitmp.recycle();
            resizedBitmp = null;
        }

        if (mImg != null) {
            mImg.unload();
            mImg = null;
        }

        if (mDataHistory != null) {
            for (BreastData data : mDataHistory) {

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
        mCenterPoint = null;
        mLayoutPoint = null;
        if (mFaces != null) {
            mFaces.clear();
            mFaces = null;
        }

        mAlertDialog = null;
        mPaint = null;
        mCallback = null;
        pb_beauty = null;

        mAttacher = null;
    }

    /**
     * Width and height follow the orientation: a 1080x1920 screen gives 1080x1920 in portrait and
     * 1920x1080 in landscape.
     */
    private void initDisplay() {
        DisplayHelper dh = DisplayHelper.getInstance(getContext());
        // Extra right and bottom margin on the resize handle's hit box.
        mRegionPadding = dh.dpToPixel(5);

        mDisplayWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                Math.max(CameraAppState.screenSize.x, CameraAppState.screenSize.y) : Math.min(CameraAppState.screenSize.x, CameraAppState.screenSize.y);

        mDisplayHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                Math.min(CameraAppState.screenSize.x, CameraAppState.screenSize.y) : Math.max(CameraAppState.screenSize.x, CameraAppState.screenSize.y);


        setLayoutSize(getWidth(), getHeight());
    }

    public void setLayoutSize(int width, int height) {
        mWidth = width;
        mHeight = height;

        mViewRect = new RectF(0, 0, mWidth, mHeight);
        invalidate();
    }

    /**
     * Guide circle overlay: mAreaMatrix maps the guide bitmap into view pixels, and draw refreshes
     * mPoints and mContentRect from it, which hit tests, resizing and getCoords read; a handle
     * near the bottom-right corner resizes it.
     */
    public class AreaImg {
        private Paint mPaint;
        private Paint mBorderPaint;
        private Matrix mAreaMatrix;
        private Bitmap mAreaBitmap;
        private Bitmap mControllerBitmap;
        /**
         * Ten floats: top-left, top-right, bottom-right and bottom-left corners, then the centre;
         * mOriginPoints in guide pixels, mPoints in view pixels as of the last draw.
         */
        private float[] mOriginPoints, mPoints, mLastPoints;
        private RectF mOriginContentRect;
        private RectF mContentRect;
        /**
         * Current circle scale; starts at 0.5 and setController keeps it within MIN_SCALE_SIZE and
         * MAX_SCALE_SIZE.
         */
        private float mScaleSize;
        private float mControllerHeight;
        private float mControllerWidth;
        private float mMinX, mMinY;
        private int mWidth, mHeight;
        private float mScale;
        /**
         * Pixels of overlap with the display that setPos requires on each axis.
         */
        private final float SCREEN_MARGIN = 7f;
        private final int BUTTON_PADDING = DisplayHelper.getInstance(getContext()).dpToPixel(7);
        private PointF mPoint;

        private AreaImg() {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);

            mPoint = new PointF();

            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setFilterBitmap(true);

            mBorderPaint.setColor(Color.WHITE);
            mBorderPaint.setStrokeWidth(4f);
        }

        /**
         * Decodes the guide and handle bitmaps, recycling earlier ones. A centre with both
         * coordinates non-zero is offset by the display rect; otherwise x is two fifths or four
         * fifths of the screen width (432 or 864 for 1080) and y is half the height above
         * heightOffset.
         */
        public void load(boolean isLeft, PointF center, float scale) {
            if (mAreaBitmap != null && !mAreaBitmap.isRecycled()) {
                mAreaBitmap.recycle();
                mAreaBitmap = null;
            }

            mAreaBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.edit_guide_circle);
            mWidth = mAreaBitmap.getWidth();
            mHeight = mAreaBitmap.getHeight();

            if (mControllerBitmap != null && !mControllerBitmap.isRecycled()) {
                mControllerBitmap.recycle();
                mControllerBitmap = null;
            }

            mControllerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sticker_rotate);
            mControllerWidth = mControllerBitmap.getWidth();
            mControllerHeight = mControllerBitmap.getHeight();

            float cx, cy;
            if (center != null && (center.x != 0 && center.y != 0)) {
                cx = center.x + mAttacher.getDisplayRect().left;
                cy = center.y + mAttacher.getDisplayRect().top;
            } else {
                cx = isLeft ? (CameraAppState.screenSize.x / 5 * 2) : CameraAppState.screenSize.x / 5 * 4;
                cy = (CameraAppState.screenSize.y - CameraAppState.heightOffset) / 2;
            }

            mScale = scale;

            // Larger display side over larger guide side, times 0.2: 1920 over 300 gives 1.28;
            // only setPos uses it.
            float initSize = (float) Math.max(mDisplayWidth, mDisplayHeight) / Math.max(mWidth, mHeight) * 0.2f;

            mScaleSize = 0.5f;
            final float areaWidth = mWidth;
            final float areaHeight = mHeight;

            // These arrays are allocated once and kept across reloads.
            if (mOriginPoints == null) {
                mOriginPoints = new float[]{
                        0f, 0f,
                        areaWidth, 0f,
                        areaWidth, areaHeight,
                        0f, areaHeight,
                        areaWidth / 2f, areaHeight / 2f
                };
            }

            if (mOriginContentRect == null) {
                mOriginContentRect = new RectF(0f, 0f, areaWidth, areaHeight);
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

            // The guide-to-display ratios choose a start scale; a guide 60% of the display width
            // gives 0.3 / 0.6 = 0.5.
            float widthRatio = (float)mWidth / mDisplayWidth;
            float heightRatio = (float)mHeight / mDisplayHeight;

            if (widthRatio < 0.25f && heightRatio < 0.25f) {
                float currentRatio = widthRatio < heightRatio ? heightRatio : widthRatio;
                currentRatio = Math.min(0.25f / currentRatio, 1f);

                setInitScale(currentRatio);
            } else if (widthRatio >= 0.5f || heightRatio >= 0.5f) {
                if (widthRatio >= 0.5f) {
                    setInitScale(Math.min(0.3f / widthRatio, 1f));
                } else {
                    setInitScale(Math.min(0.3f / heightRatio, 1f));
                }
            }

            setPos(cx, cy, initSize, initSize);
        }

        /**
         * Afterwards draw and drawRect do nothing and isInController returns false until load runs
         * again.
         */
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
         * Returns false and leaves the matrix as it is when the scaled circle would not overlap
         * the display by SCREEN_MARGIN; centre x 432, width 300 and scale 1.28 give half width 192
         * and left edge 240.
         */
        private boolean setPos(float cx, float cy, float scaleWidth, float scaleHeight) {

            final float vw = (mWidth / 2) * scaleWidth;
            final float vh = (mHeight / 2) * scaleHeight;
            final float minX = cx - vw;

            if (minX > (mDisplayWidth - SCREEN_MARGIN) || (cx + vw) < SCREEN_MARGIN) {
                return false;
            }

            final float minY = cy - vh;
            if (minY > (mDisplayHeight - SCREEN_MARGIN) || (cy + vh) < SCREEN_MARGIN) {
                return false;
            }

            mMinX = minX;
            mMinY = minY;

            mAreaMatrix.postTranslate(mMinX, mMinY);

            return true;
        }

        /**
         * Scales about the centre from the last draw; out-of-range values are ignored.
         */
        private void setInitScale(float scale) {
            if (scale >= MIN_SCALE_SIZE && scale <= MAX_SCALE_SIZE) {
                mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                mScaleSize = scale;
            }
        }

        /**
         * Resizes by the finger's distance from the centre over the top-left corner's distance. A
         * corner 100 px away and finger 120 px away give 1.2, so mScaleSize goes from 0.5 to 0.6.
         * The step is refused if it leaves the range or the circle would cross a view edge.
         */
        final void setController(MotionEvent event) {
            float angle = caculateLength(mPoints[0], mPoints[1]);
            float angle1 = caculateLength(event.getX(), event.getY());
            // This is the absolute difference, so any change in distance counts.
            final double diff = Math.sqrt((angle - angle1) * (angle - angle1));
            if (diff > 0) {
                float scale = angle1 / angle;
                float scaleTemp = mScaleSize * scale;
                if (scaleTemp < MIN_SCALE_SIZE || scaleTemp > MAX_SCALE_SIZE) {
                    return;
                }

                float points[] = new float[10];
                Matrix tempMatrix = new Matrix(mAreaMatrix);
                tempMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                tempMatrix.mapPoints(points, mOriginPoints);

                if (points[0] < 0f || points[1] < 0f ||
                        points[4] > getWidth() || points[5] > getHeight()) {
                    return;
                }

                mAreaMatrix.postScale(scale, scale, mPoints[8], mPoints[9]);
                mScaleSize = scaleTemp;

            }
        }

        /**
         * Degrees swept around the centre since the last touch point, divided by 1.7.
         */
        private float rotation(MotionEvent event) {
            float cangle1 = calculateDegree(mLastPointX, mLastPointY);
            float cangle2 = calculateDegree(event.getX(), event.getY());
            final float angle = (cangle2 - cangle1) / 1.7f;

            return angle;
        }

        private float calculateDegree(float x, float y) {
            double delta_x = x - mPoints[8];
            double delta_y = y - mPoints[9];
            // atan2 gives the direction from the centre, from -180 to 180 degrees after
            // conversion.
            double length = Math.atan2(delta_y, delta_x);
            return (float) Math.toDegrees(length);
        }

        /**
         * True when moving by (x, y) would put the top-left corner above or left of the view or
         * the bottom-right corner past its right or bottom edge.
         */
        final boolean isAreaOutOfRange(final float x, float y) {

            final float[] points = new float[10];
            final Matrix nowM = new Matrix(mAreaMatrix);
            nowM.postTranslate(x, y);
            nowM.mapPoints(points, mOriginPoints);


            if (points[0] < 0f || points[1] < 0f ||
                    points[4] > BulgeBreastView.this.getWidth() ||
                    points[5] > BulgeBreastView.this.getHeight()) {
                return true;
            }
            return false;
        }

        public void setMove(final float x, final float y) {
            mAreaMatrix.postTranslate(x, y);
        }

        /**
         * The hit box around the mapped bottom-right corner spans the handle size plus
         * BUTTON_PADDING on each side, and mRegionPadding more right and below; sin(-mScaleSize)
         * moves its centre under a pixel, about -0.48 at 0.5.
         */
        final boolean isInController(final float x, float y) {
            if (mContentRect == null) {
                return false;
            }

            float sp_center_x = mPoints[4] + (float) Math.sin(-mScaleSize);
            float sp_center_y = mPoints[5] + (float) Math.sin(-mScaleSize);

            RectF rf = new RectF(sp_center_x - mControllerWidth - BUTTON_PADDING, sp_center_y - mControllerHeight - BUTTON_PADDING,
                    sp_center_x + mControllerWidth + BUTTON_PADDING + mRegionPadding, sp_center_y + mControllerHeight + BUTTON_PADDING + mRegionPadding);

            return rf.contains(x, y);
        }

        /**
         * Distance from the centre as of the last draw.
         */
        private float caculateLength(float x, float y) {
            final float dx = x - mPoints[8];
            final float dy = y - mPoints[9];
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        public void draw(Canvas canvas) {
            if (mAreaBitmap == null || mAreaBitmap.isRecycled() || mAreaMatrix == null || mPaint == null)
                return;

            canvas.save();
            // Refreshing here means touch handling and getCoords see the circle as last drawn.
            mAreaMatrix.mapPoints(mPoints, mOriginPoints);
            mAreaMatrix.mapRect(mContentRect, mOriginContentRect);
            canvas.drawBitmap(mAreaBitmap, mAreaMatrix, mPaint);
            canvas.restore();
        }

        public void drawRect(Canvas canvas) {
            if (mControllerBitmap == null || mControllerBitmap.isRecycled() ||
                    mAreaMatrix == null) {
                return;
            }

            // The handle sits inward from the bottom-right corner by half of width minus width
            // over root two; a 200 px circle gives diff 58 and a shift of 29 px on each axis.
            float w = (float) mPoints[2] - mPoints[0];

            double diagnal = Math.pow(w, 2.0);
            double tmp = Math.sqrt(diagnal / 2);
            int diff = (int) (w - tmp);

            canvas.drawBitmap(mControllerBitmap, mPoints[4] - diff / 2 - mControllerWidth / 2.0f, mPoints[5] - diff / 2 - mControllerHeight / 2.0f, mBorderPaint);
        }

        public Bitmap getBitmap() {
            return mAreaBitmap;
        }

        private PointF getCoords() {
            if (mPoint != null && mContentRect != null) {
                // Removes the zoom and the display rect offset, then divides by mScale: centre x
                // 600, rect left 100 and zoom 2 give 250; the same PointF is reused on each call.
                mPoint.set((((mContentRect.centerX() / mAttacher.getScale())
                        - (mAttacher.getDisplayRect().left / mAttacher.getScale())) / mScale),
                        (((mContentRect.centerY() / mAttacher.getScale())
                                - (mAttacher.getDisplayRect().top / mAttacher.getScale())) / mScale));
            }
            return mPoint;
        }

        /**
         * Circle width on screen from the top corners of the last draw; 0 before the first draw or
         * after unload.
         */
        private int getSize() {
            if (mContentRect != null) {
                return (int) Math.abs(mPoints[2] - mPoints[0]);
            }

            return 0;
        }
    }

    public boolean isUndo() {
        if (mDataHistory != null) {
            // A pending warp in bitmapLastModified is not counted here.
            return mDataHistory.size() > 0 && mDataCurrentIndex != -1;
        }

        return false;
    }

    public boolean isRedo() {
        if (mDataHistory != null) {
            // True when entries exist above mDataCurrentIndex.
            return (mDataHistory.size() > 0 && mDataHistory.size() > mDataCurrentIndex + 1);
        }

        return false;
    }

    /**
     * RxJava calls onSubscribe on the calling thread before the background work starts, so a
     * pending warp is committed first and this step then removes it; from index 2, entries 0 and 1
     * are replayed onto resizedBitmp, and from index 0 an unwarped copy results.
     */
    public void undo() {
        final Bitmap[] rebuilt = new Bitmap[1];
        Completable.create(e -> {
            if (mDataCurrentIndex >= 0) {
                mDataCurrentIndex--;
                rebuilt[0] = processBulgeBreastFromHistory(resizedBitmp, 1.0f);
            }
            e.onComplete();
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {
                        if (pb_beauty != null)
                            pb_beauty.setVisibility(View.VISIBLE);

                        // commit a pending change to the history first
                        if (bitmapLastModified != null && !bitmapLastModified.isRecycled()) {
                            mDataCurrentIndex++;
                            mDataHistory.add(mDataCurrentIndex, mLastData);
                            isNeedSaveHistory = false;
                            bitmapLastModified.recycle();
                            bitmapLastModified = null;
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (pb_beauty != null)
                            pb_beauty.setVisibility(View.GONE);

                        if (rebuilt[0] != null) {
                            // The rebuilt bitmap replaces bitmapAfter; the old one is recycled
                            // unless it is the same object.
                            if (bitmapAfter != null && bitmapAfter != rebuilt[0] && !bitmapAfter.isRecycled()) {
                                bitmapAfter.recycle();
                            }
                            bitmapAfter = rebuilt[0];
                        }

                        if (mCallback != null) {
                            mCallback.onRenderDone();
                        }

                        invalidate();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (pb_beauty != null)
                            pb_beauty.setVisibility(View.GONE);

                        e.printStackTrace();
                        Log2.Logger2.e("Robin error : " + e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Moves forward one entry when a later one exists and rebuilds bitmapAfter from resizedBitmp;
     * a pending warp is committed first in onSubscribe, as in undo.
     */
    public void redo() {
        final Bitmap[] rebuilt = new Bitmap[1];
        Completable.create(e -> {
            if (mDataHistory.size() > mDataCurrentIndex + 1) {
                mDataCurrentIndex++;
                rebuilt[0] = processBulgeBreastFromHistory(resizedBitmp, 1.0f);
            }
            e.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                if (pb_beauty != null)
                    pb_beauty.setVisibility(View.VISIBLE);

                if (bitmapLastModified != null && !bitmapLastModified.isRecycled()) {
                    mDataCurrentIndex++;
                    mDataHistory.add(mDataCurrentIndex, mLastData);
                    isNeedSaveHistory = false;
                    bitmapLastModified.recycle();
                    bitmapLastModified = null;
                }
            }

            @Override
            public void onComplete() {
                if (pb_beauty != null)
                    pb_beauty.setVisibility(View.GONE);

                if (rebuilt[0] != null) {
                    // Same swap as in undo.
                    if (bitmapAfter != null && bitmapAfter != rebuilt[0] && !bitmapAfter.isRecycled()) {
                        bitmapAfter.recycle();
                    }
                    bitmapAfter = rebuilt[0];
                }

                if (mCallback != null) {
                    mCallback.onRenderDone();
                }

                invalidate();
            }

            @Override
            public void onError(Throwable e) {
                if (pb_beauty != null)
                    pb_beauty.setVisibility(View.GONE);

                e.printStackTrace();
                Log2.Logger2.e("Robin error : " + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Back to the unedited image: a fresh copy as bitmapAfter, empty history at index -1, no
     * pending preview.
     */
    public void reset() {

        if (bitmapAfter != null && !bitmapAfter.isRecycled()) {
            bitmapAfter.recycle();
            bitmapAfter = null;
        }
        bitmapAfter = resizedBitmp.copy(Bitmap.Config.ARGB_8888, resizedBitmp.isMutable());

        mDataHistory.clear();
        isNeedSaveHistory = false;
        mLastData = null;
        mDataCurrentIndex = -1;

        if (bitmapLastModified != null && !bitmapLastModified.isRecycled()) {
            bitmapLastModified.recycle();
            bitmapLastModified = null;
        }

        invalidate();
    }

    public void setMoving(boolean isMoving) {
        // While true, touches go to PhotoViewAttacher and the overlay is not drawn.
        mIsMoving = isMoving;
        invalidate();
    }
}
