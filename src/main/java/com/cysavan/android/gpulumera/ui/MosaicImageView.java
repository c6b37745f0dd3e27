/*
 * Lets the user paint pixelated mosaic patches onto a photo by touch, with pan and zoom from
 * PhotoViewAttacher and undo and redo. setData scales the input to the working size and starts
 * LoadData, which builds a block mosaic of the whole image and a transparent overlay bitmap, then
 * enables touch. Each finished stroke is stamped into the overlay by drawMosaic and recorded in a
 * history list, whose cursor mCurrentIndex undo and redo move, and DrawBlur then rebuilds the
 * overlay. onDraw paints the working bitmap and overlay under the zoom matrix, and saveBitmap
 * replays the history onto a full-resolution bitmap.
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
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.base.util.BaseAsyncTask;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.Log2.Logger2;

import io.reactivex.Single;

import java.util.ArrayList;

public class MosaicImageView extends AppCompatImageView {

    private float MINI_BITMAP_SCALE = 0.7f;

    private Context mContext;
    /**
     * While set, onDraw skips the zoom matrix and the touch handler ignores every event.
     */
    private boolean mIsSaving;
    private ProgressBar pb_beauty;
    private Paint mEraserPaint;
    /**
     * Working copy of the input at the resize size; drawn beneath the overlay and handed to the
     * minimap as its source.
     */
    private Bitmap mBitmap;
    /**
     * Transparent overlay of resizeSize pixels holding mosaic only where strokes were stamped;
     * mBitmapCanvas draws into it and both are recreated by LoadData and DrawBlur.
     */
    private Bitmap mBaseBitmap;
    /**
     * Set while DrawBlur or saveBitmap runs; touches, undo, redo and new saves are refused
     * meanwhile so the history cannot change under a redraw.
     */
    private boolean mIsProcessing;
    /**
     * Whole-image mosaic at the working size; drawMosaic copies it into the overlay through each
     * stroke's mask.
     */
    private Bitmap mMosaicImage;
    private int[] mResizeSize;
    private Point mLayoutPoint;
    /**
     * Stroke history in working-bitmap pixels; entries at or after mCurrentIndex are undone
     * strokes that redo can bring back until a new stroke truncates them.
     */
    private ArrayList<BlurData> mCoordArray;
    /**
     * Top-left corner of the attacher's display rect in view pixels, refreshed on each onDraw and
     * subtracted from touches to map them into bitmap space.
     */
    private PointF mEmptyPoint;
    /**
     * Current touch mapped into working-bitmap pixels, the space all strokes are recorded in.
     */
    private PointF mOrigPt;
    /**
     * Current touch in view pixels, where the bubble outline is drawn.
     */
    private PointF mCurrentPoint;
    /**
     * Number of history entries in effect; undo, redo and the touch handler keep it between 0 and
     * the list size.
     */
    private int mCurrentIndex;
    /**
     * When set, touches pan and zoom the image instead of painting.
     */
    private boolean mIsMoving;
    private boolean mIsBlockHistory;
    private boolean mIsTouchDown;
    private Paint mBubblePaint;
    private boolean mIsHiding;
    private MinimapView mCrop;
    private BeautyCallback mCallback;
    private BlurImageView.OnProcessingListener mOnProcessingListener;
    private PorterDuffXfermode mPorterMode;
    private Canvas mBitmapCanvas;
    private PhotoViewAttacher mAttacher;
    private boolean mIsShowMiniMap;
    private boolean mIsShowOriginal;
    /**
     * Bubble radius in view pixels; divided by the zoom scale it becomes a stroke radius in bitmap
     * pixels.
     */
    private int mBubbleSize;

    public MosaicImageView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public MosaicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public MosaicImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    /**
     * Runs from every constructor. LoadData later replaces the view's touch listener, so touches
     * reach the attacher only through mOnTouchListener while moving mode is on.
     */
    private void initView() {
        initPaint();

        mOrigPt = new PointF();

        mAttacher = new PhotoViewAttacher(this);
        mEmptyPoint = new PointF();
        mCoordArray = new ArrayList<>();
    }

    /**
     * Expects resizeSize to hold width then height and CameraAppState.screenSize to be set.
     * Replaces the working bitmap, sizes the bubble, builds the soft-edged stroke paint and starts
     * LoadData, which also clears any earlier history.
     */
    public void setData(Bitmap bitmap, final int[] resizeSize, ProgressBar pb_beauty,
                        BeautyCallback callback, BlurImageView.OnProcessingListener listener) {
        if(bitmap == null || bitmap.isRecycled()) {
            return;
        }

        mResizeSize = resizeSize;
        mLayoutPoint = new Point(resizeSize[0], resizeSize[1]);
        mCurrentPoint = new PointF();
        mCallback = callback;
        mCrop = new MinimapView(mContext, resizeSize[0], CameraAppState.screenSize.x);
        this.pb_beauty = pb_beauty;

        if(mContext != null) {
            mBubbleSize = DisplayHelper.getInstance(mContext).toPixel(12);
        }

        if (bitmap != null) {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }

            // An input already at the working size is copied as mutable ARGB_8888; otherwise it is
            // scaled and an odd width is raised by one, e.g. 721 becomes 722, so mBitmap can be
            // one pixel wider than the overlay.
            if (bitmap.getWidth() == resizeSize[0] && bitmap.getHeight() == resizeSize[1]) {
                mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                mBitmap = Bitmap.createScaledBitmap(bitmap, resizeSize[0] % 2 == 1 ? resizeSize[0] + 1 : resizeSize[0], resizeSize[1], true);
            }
            setImageBitmap(mBitmap);
        } else {
            Logger2.e("Error : original bitmap is null");
        }

        mEraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEraserPaint.setFlags(0);
        mEraserPaint.setColor(Color.WHITE);
        // The blur mask softens the rim of each stamped circle, so the mosaic fades into the photo
        // rather than ending at a hard edge.
        mEraserPaint.setMaskFilter(new BlurMaskFilter(DisplayHelper.getInstance(mContext).toPixel(10), BlurMaskFilter.Blur.NORMAL));
        mEraserPaint.setAntiAlias(true);

        mOnProcessingListener = listener;

        new LoadData().execute(mBitmap);
    }

    /**
     * Outline-only translucent paint for the bubble that marks the brush position and size, shared
     * with the minimap.
     */
    private void initPaint() {
        mBubblePaint = new Paint();
        mBubblePaint.setColor(Color.parseColor("#30ffffff"));
        mBubblePaint.setAlpha(150);
        mBubblePaint.setStyle(Paint.Style.STROKE);
        mBubblePaint.setStrokeWidth(4);
    }

    /**
     * The bitmap and overlay are drawn under the attacher's matrix so they follow pan and zoom;
     * after the restore, the bubble and minimap are drawn in plain view coordinates.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(canvas == null || isInEditMode() || mLayoutPoint == null) {
            return;
        }

        if(mBitmap == null || mBitmap.isRecycled()) {
            Logger2.e("Bitmap is null or recycled");
            return;
        }

        canvas.save();

        Matrix matrix = null;
        if (mAttacher != null) {
            matrix = new Matrix();
            mAttacher.getDisplayMatrix(matrix);
        }

        if (mAttacher != null && matrix != null) {

            if (!mIsSaving) {
                canvas.setMatrix(matrix);
            }

            // Recorded here for the touch handler, which needs the current image offset before
            // dividing by the scale.
            if(mEmptyPoint != null) {
                mEmptyPoint.set(mAttacher.getDisplayRect().left, mAttacher.getDisplayRect().top);
            }

            // Original mode shows only the unedited working bitmap, with no overlay.
            if(mIsShowOriginal) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
                return;
            }
        } else {
            canvas.restore();
            return;
        }

        if(!mIsSaving && mAttacher != null && matrix != null) {
            canvas.setMatrix(matrix);
        }

        if (mBitmap != null && !mBitmap.isRecycled()) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }

        // The overlay goes on top, so mosaic appears only where strokes were stamped.
        if(mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
            canvas.drawBitmap(mBaseBitmap, 0, 0, null);
        }

        canvas.restore();
        canvas.save();

        // mCurrentPoint is in view pixels, which matches the restored, untransformed canvas.
        if(mIsTouchDown) {
            // draw circle
            canvas.drawCircle(mCurrentPoint.x, mCurrentPoint.y, mBubbleSize, mBubblePaint);

            if(mCrop != null && mIsShowMiniMap) {
                mCrop.draw(canvas);
            }
        }

        canvas.restore();
    }

    public void setHideStatus(boolean hide) {
        mIsHiding = hide;
    }

    /**
     * Gives the minimap the bitmap, the bitmap-space touch point, the zoom, a bubble radius
     * converted to bitmap pixels and the overlay, so it can show the area under the finger.
     */
    private void setCropView(Bitmap bitmap, float x, float y) {
        if(mCrop == null) {
            return;
        }
        mCrop.setBitmap(bitmap);

        PointF point = new PointF(x, y);

        mCrop.setPoint(point);
        mCrop.setScale(mAttacher.getScale());
        mCrop.setBubbleSize(mBubbleSize / mAttacher.getScale());
        mCrop.setPosition(x, y);
        mCrop.setViewSize(getWidth(), getHeight());

        mCrop.setMaskPaint(mBubblePaint);
        mCrop.setBaseBitmap(mBaseBitmap);
    }

    /**
     * Installed by LoadData once the mosaic exists and again after saveBitmap; each event returns
     * true so the view consumes it.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Hidden, original, processing and saving states all swallow touches without drawing
            // or changing history.
            if(mIsHiding) {
                return true;
            }

            if(mIsShowOriginal) {
                return true;
            }

            if(mIsProcessing) {
                return true;
            }

            if(mIsSaving) {
                return true;
            }

            // touch state (move, touch down, touch up)
            if(mCurrentPoint != null) {
                mCurrentPoint.x = event.getX();
                mCurrentPoint.y = event.getY();
            }

            // Maps the touch into bitmap pixels: touch x 500, display-rect left 100 and scale 2
            // give bitmap x (500 - 100) / 2 = 200.
            if(mOrigPt != null && mEmptyPoint != null) {
                mOrigPt.x = (mCurrentPoint.x - mEmptyPoint.x) / mAttacher.getScale();
                mOrigPt.y = (mCurrentPoint.y - mEmptyPoint.y) / mAttacher.getScale();
            }

            // move state
            if(mIsMoving) {
                if(mAttacher != null) {
                    mAttacher.onTouch(v, event);
                }
                return true;
            } else {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // This case has no break, so a touch-down also runs the move steps, truncating
                    // undone history at the very start of a stroke.
                    case MotionEvent.ACTION_DOWN:
                        // touch down (crop)
                        if (mCrop != null) {
                            setCropView(mBitmap, mOrigPt.x, mOrigPt.y);
                            mIsShowMiniMap = true;
                            mCrop.show(MosaicImageView.this);
                            mCrop.setTouchPoint(event.getX(), event.getY());
                        }

                    case MotionEvent.ACTION_MOVE:
                        // mCurrentIndex가 0이고 실제 모자이크를 만들면 coordArray에는 하나의 객체가 있는것 이므로, size와 currentIndex가 동일하지 않기 때문에 오류 가능성이 존재한다. 따라서 예외처리.
                        // blur coord 를 작업하다가 undo 를 하고
                        // 새로운 좌표를 생성하면,
                        // coordArray 에 남아있는 좌표 중, 삭제한 좌표 이후로 삭제해줘야한다.
                        if (mCurrentIndex != mCoordArray.size()) {
                            // Removes indices from the end down to mCurrentIndex: with 5 entries
                            // and index 3, entries 4 and 3 go, leaving 3 so the new stroke is
                            // inserted right after them.
                            for (int i = mCoordArray.size() - 1; i > mCurrentIndex - 1; i--) {
                                mCoordArray.remove(i);
                            }
                        }

                        if (mBitmap != null && !mBitmap.isRecycled()) {
                            if(mOrigPt != null) {
                                if(mCrop != null) {
                                    mCrop.setTouchPoint(event.getX(), event.getY());
                                    setCropView(mBitmap, mOrigPt.x, mOrigPt.y);
                                }
                            }
                        }

                        // Only the bubble and minimap follow the finger during a drag; the mosaic
                        // itself is stamped once, on release.
                        mIsTouchDown = true;
                        invalidate();
                        break;
                    // A stroke is one stamp at the release point with radius mBubbleSize divided
                    // by zoom, e.g. 36 view pixels at scale 2 give 18 bitmap pixels; a cancel is
                    // treated the same as a release.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // touch up
                        // 모자이크 하는 부분
                        drawMosaic(mOrigPt.x, mOrigPt.y, mBubbleSize / mAttacher.getScale());

                        // set invisible crop
                        if (mCrop != null) {
                            mCrop.hide(MosaicImageView.this);
                        }

                        if (mCoordArray != null && mOrigPt != null && mAttacher != null) {
                            // mCurrentIndex 자리에 객체를 새로 생성한다.
                            mCoordArray.add(mCurrentIndex, new BlurData(mBubbleSize / mAttacher.getScale(), new PointF(mOrigPt.x, mOrigPt.y)));
                        }

                        // The cursor moves past the new entry, so it equals the list size again
                        // and isRedo reports false.
                        mCurrentIndex++;

                        if (mCallback != null) {
                            mCallback.onHistoryChanged();
                        }

                        mIsTouchDown = false;
                        mIsShowMiniMap = false;
                        invalidate();
                        break;
                }
                return true;
            }
        }
    };

    /**
     * Clears every stroke and rebuilds the mosaic and overlay from mBitmap; LoadData's
     * onPreExecute repeats the clearing and detaches touch until it finishes.
     */
    public void reset() {
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }

        if (mMosaicImage != null && !mMosaicImage.isRecycled()) {
            mMosaicImage.recycle();
            mMosaicImage = null;
        }

        if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
            mBaseBitmap.recycle();
            mBaseBitmap = null;
        }

        if (mCoordArray != null) {
            mCoordArray.clear();
        }

        mCurrentIndex = 0;
        invalidate();

        new LoadData().execute(mBitmap);

    }

    /**
     * Shows or hides the bubble at the view centre, reusing the touch-down flag that onDraw
     * checks; the minimap stays off because mIsShowMiniMap is not set here.
     */
    public void showCircle(boolean show) {
        mIsTouchDown = show;

        if(mCurrentPoint != null) {
            mCurrentPoint.set(getWidth()/2, getHeight()/2);
        }
        invalidate();
    }

    /**
     * One recorded stroke: its radius and centre in working-bitmap pixels, replayed as-is by
     * DrawBlur and scaled up by saveBitmap.
     */
    private class BlurData {
        private float mSize;
        private PointF mCoords;

        public BlurData(float size, PointF coord) {
            mSize = size;
            mCoords = coord;
        }

        public float getSize() {
            return mSize;
        }

        public PointF getCoords() {
            return mCoords;
        }
    }

    /**
     * Rebuilds the overlay after undo or redo by discarding it and re-stamping only the first
     * mCurrentIndex strokes; the processing flag set beforehand keeps touches and further undo or
     * redo out until it ends.
     */
    private class DrawBlur extends BaseAsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (pb_beauty != null) {
                pb_beauty.setVisibility(VISIBLE);
            }

            mIsProcessing = true;

            if (mOnProcessingListener != null) {
                mOnProcessingListener.onProcessing(mIsProcessing);
            }

            mIsBlockHistory = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mBaseBitmap == null || mBaseBitmap.isRecycled()) {
                return null;
            }

            if (mCoordArray == null) {
                return null;
            }

            // A fresh transparent bitmap is needed because stamps only ever add coverage; an
            // undone stroke disappears only by redrawing from empty.
            mBaseBitmap.recycle();
            mBaseBitmap = null;
            mBitmapCanvas = null;

            mBaseBitmap = Bitmap.createBitmap(mResizeSize[0], mResizeSize[1], Bitmap.Config.ARGB_8888);
            mBitmapCanvas = new Canvas(mBaseBitmap);

            // Strokes are replayed in recording order, reusing drawMosaic exactly as the touch
            // handler did.
            for (int i = 0; i < mCurrentIndex; i++) {
                drawMosaic(mCoordArray.get(i).getCoords().x, mCoordArray.get(i).getCoords().y, mCoordArray.get(i).getSize());
            }

            return null;
        }

     @Override
        protected void onPostExecute(Void aVoid) {

            // When this runs off the main thread, the UI work is posted through the Activity
            // context, since the progress bar, listener and invalidate must run on the main
            // thread.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                if (mContext != null) {
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pb_beauty != null) {
                                    pb_beauty.setVisibility(INVISIBLE);
                                }

                                if (mCallback != null) {
                                    mCallback.onHistoryChanged();
                                }

                                mIsBlockHistory = false;
                                mIsProcessing = false;

                                if (mOnProcessingListener != null) {
                                    mOnProcessingListener.onProcessing(mIsProcessing);
                                }

                                invalidate();
                            }
                        });
                    } else {
                        Logger2.e("Error : Context is not activity");
                    }
                } else {
                    Logger2.e("Error : Context is null");
                }
            } else {
                // Same steps as the posted runnable, run directly because this is already the main
                // thread.
                if (pb_beauty != null) {
                    pb_beauty.setVisibility(INVISIBLE);
                }

                if (mCallback != null) {
                    mCallback.onHistoryChanged();
                }

                mIsBlockHistory = false;
                mIsProcessing = false;

                if (mOnProcessingListener != null) {
                    mOnProcessingListener.onProcessing(mIsProcessing);
                }

                invalidate();
            }
        }
    }

    /**
     * Starts a fresh editing session from the given bitmap: onPreExecute drops the overlay, mosaic
     * and history and detaches touch, doInBackground builds the new overlay and mosaic, and
     * onPostExecute re-enables touch and reports the working size.
     */
    private class LoadData extends BaseAsyncTask<Bitmap, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (pb_beauty != null) {
                pb_beauty.setVisibility(VISIBLE);
            }

            if (mBaseBitmap != null) {
                mBaseBitmap.recycle();
                mBaseBitmap = null;
            }

            if (mBitmapCanvas != null) {
                mBitmapCanvas = null;
            }

            if (mPorterMode != null) {
                mPorterMode = null;
            }

            if (mMosaicImage != null) {
                mMosaicImage.recycle();
                mMosaicImage = null;
            }

            if (mCoordArray != null) {
                mCoordArray.clear();
            }
            mCurrentIndex = 0;

            // Touch stays off until the new mosaic and overlay exist, so no stroke is stamped onto
            // a missing overlay.
            setOnTouchListener(null);
        }

        @Override
        protected Void doInBackground(Bitmap... params) {
            if (params[0] != null) {
                // The overlay starts fully transparent, so nothing is pixelated until a stroke is
                // stamped.
                mBaseBitmap = Bitmap.createBitmap(mResizeSize[0], mResizeSize[1], Bitmap.Config.ARGB_8888);
                mBitmapCanvas = new Canvas(mBaseBitmap);

                // shrink and scale back up with nearest neighbour to get the mosaic blocks
                mMosaicImage = Bitmap.createScaledBitmap(params[0], (int) (params[0].getWidth() / 30.0f), (int) (params[0].getHeight() / 30.0f), false);
                // Dividing by 30 sets the block size: a 1080-wide image shrinks to 36 columns, and
                // nearest-neighbour scaling back to 1080 turns each into a 30-pixel block.
                ImageNativeLibrary library = new ImageNativeLibrary(mMosaicImage);
                if(!mMosaicImage.isRecycled()) {
                    // The small bitmap is recycled once handed to the library; takeBitmap then
                    // supplies the enlarged mosaic at the working size.
                    mMosaicImage.recycle();
                }
                library.scaleBitmap(mResizeSize[0], mResizeSize[1], ImageNativeLibrary.ScaleType.NearestNeighbour);
                mMosaicImage = library.takeBitmap();
            }

            // Parks the bitmap-space point at the image centre until the first touch updates it.
            if(mOrigPt != null) {
                mOrigPt.x = mResizeSize[0] / 2;
                mOrigPt.y = mResizeSize[1] / 2;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                if (mContext != null) {
                    if (mContext instanceof Activity) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pb_beauty.setVisibility(INVISIBLE);

                                // Touch is enabled only now, after the mosaic and overlay are
                                // ready.
                                setOnTouchListener(mOnTouchListener);

                                mCallback.onSizeChanged(mResizeSize[0], mResizeSize[1]);

                                BaseUtil.trimMemory();
                            }
                        });
                    } else {
                        Logger2.e("Error : Context is not activity");
                    }
                } else {
                    Logger2.e("Error : Context is null");
                }
            } else {
                if (pb_beauty != null) {
                    pb_beauty.setVisibility(INVISIBLE);
                }

                if (mOnTouchListener != null) {
                    setOnTouchListener(mOnTouchListener);
                }

                if(mCallback != null && mResizeSize != null) {
                    mCallback.onSizeChanged(mResizeSize[0], mResizeSize[1]);
                }

                BaseUtil.trimMemory();
            }
        }
    }

    /**
     * Stamps one soft circle into the overlay: the blurred white circle adds coverage, then the
     * whole mosaic is drawn with SRC_IN, which keeps mosaic only where the overlay already has
     * alpha, so earlier stamps survive and uncovered areas stay transparent. The value passed as
     * diameter is given to drawCircle as its radius.
     */
    private void drawMosaic(float x, float y, float diameter) {
        if (mBitmapCanvas == null || mMosaicImage == null || mMosaicImage.isRecycled() || mEraserPaint == null) {
            return;
        }

        mBitmapCanvas.drawARGB(0, 0, 0, 0);
        mBitmapCanvas.drawCircle(x, y, diameter, mEraserPaint);

        // keep only the mosaic pixels inside the drawn circle
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (mMosaicImage != null) {
            mBitmapCanvas.drawBitmap(mMosaicImage, 0, 0, mEraserPaint);
        }
        // The paint is shared, so its transfer mode is cleared for the next circle to blend
        // normally.
        mEraserPaint.setXfermode(null);
    }

    /**
     * Takes the size in dp and converts it to pixels; strokes already recorded keep their own
     * radius.
     */
    public void setBubbleSize(int size) {
        if(mContext != null) {
            mBubbleSize = DisplayHelper.getInstance(mContext).toPixel(size);
        }
        invalidate();
    }

    /**
     * Steps the cursor back one stroke without removing it from the list, so redo can restore it,
     * then rebuilds the overlay.
     */
    public void undo() {
        // The index does not move while a redraw is running.
        if(mCurrentIndex != 0 && !mIsProcessing) {
            mCurrentIndex--;

            drawBlur();
        } else {
            return;
        }
    }

    /**
     * Re-enables the next undone stroke; possible only until a new stroke truncates the list.
     */
    public void redo() {
        if(mCurrentIndex != mCoordArray.size() && !mIsProcessing) {
            mCurrentIndex++;

            drawBlur();
        } else {
            return;
        }

    }

    /**
     * Guards again on the processing flag so two rebuilds never share the overlay.
     */
    private void drawBlur() {
        if(!mIsProcessing) {
            new DrawBlur().execute();
        }
    }


    /**
     * Applies the recorded strokes to inputBitmap, which must be mutable and share the working
     * bitmap's aspect ratio, and emits that same bitmap; returns null instead of a Single while a
     * redraw runs. The work happens on subscription, and it recycles the preview bitmaps, so
     * onDraw no longer shows the image afterwards.
     */
    public Single<Bitmap> saveBitmap(final Bitmap inputBitmap) {
        if(mIsProcessing) {
            return null;
        }

        return Single.create(e -> {
            if (inputBitmap == null || inputBitmap.isRecycled() ||
                    mBitmap == null || mBitmap.isRecycled() ||
                    mAttacher == null ||
                    mBaseBitmap == null || mBaseBitmap.isRecycled()) {
                e.onError(new Exception("Save error : " + inputBitmap + " / " + mBitmap + " / " + mAttacher + " / " + mBaseBitmap));
                if (pb_beauty != null) {
                    pb_beauty.setVisibility(GONE);
                }
                return;
            }

            mIsProcessing = true;

            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Zoom is reset to 1 before the save proceeds.
            mAttacher.setScale(1.0f);

            mIsSaving = true;

            // Converts working-bitmap units to output pixels, e.g. a 4000-wide output over a
            // 1000-wide working bitmap gives 4; heights use the same width-based ratio.
            float resizeRatio = (float)inputBitmap.getWidth() / mBitmap.getWidth();

            if (mMosaicImage != null && !mMosaicImage.isRecycled()) {
                mMosaicImage.recycle();
            }

            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }

            if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
                mBaseBitmap.recycle();
            }

            BaseUtil.trimMemory();

            // Dividing by the ratio keeps the preview's block count: 4000 / 30 / 4 gives 33
            // columns, as 1000 / 30 does, so each output block is about 120 pixels wide.
            mMosaicImage = Bitmap.createScaledBitmap(inputBitmap, (int) (inputBitmap.getWidth() / 30.0f / resizeRatio), (int) (inputBitmap.getHeight() / 30.0f / resizeRatio), false);

            Canvas canvas = new Canvas(inputBitmap);

            ImageNativeLibrary library = new ImageNativeLibrary(mMosaicImage);
            if (!mMosaicImage.isRecycled()) {
                mMosaicImage.recycle();
            }
            library.scaleBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), ImageNativeLibrary.ScaleType.NearestNeighbour);
            mMosaicImage = library.takeBitmap();

            // replay the recorded strokes at full resolution
            int saved = canvas.saveLayer(0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), mEraserPaint, Canvas.ALL_SAVE_FLAG);
            // The circles go into a separate transparent layer, so the SRC_IN draw below keeps
            // mosaic only inside them; restoreToCount then composites that layer onto the photo.
            for (int i = 0; i < mCurrentIndex; i++) {
                canvas.drawCircle(mCoordArray.get(i).getCoords().x * resizeRatio,
                        mCoordArray.get(i).getCoords().y * resizeRatio,
                        mCoordArray.get(i).getSize() * resizeRatio,
                        mEraserPaint);
            }

            mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(mMosaicImage, 0, 0, mEraserPaint);

            mEraserPaint.setXfermode(null);
            canvas.restoreToCount(saved);

            // Saving and processing flags and the real touch listener are restored before the
            // result is emitted.
            mIsSaving = false;

            setOnTouchListener(mOnTouchListener);

            mIsProcessing = false;

            // The full-resolution mosaic is only needed for this save and is released at once.
            if (mMosaicImage != null) {
                if (!mMosaicImage.isRecycled()) {
                    mMosaicImage.recycle();
                }
                mMosaicImage = null;
            }

            e.onSuccess(inputBitmap);
        });
    }

    /**
     * While set, onDraw shows only the unedited bitmap and the touch handler ignores events.
     */
    public void showOriginalBitmap(boolean flag) {
        mIsShowOriginal = flag;
        invalidate();
    }

    /**
     * Recycles every bitmap and drops the attacher, touch listener, minimap, history, points and
     * paints; isUndo and isRedo then return false.
     */
    public void destory() {
        if (mBitmap != null  && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
            mBaseBitmap.recycle();
            mBaseBitmap = null;
        }

        if (mMosaicImage != null && !mMosaicImage.isRecycled()) {
            mMosaicImage.recycle();
            mMosaicImage = null;
        }

        mAttacher = null;
        mOnTouchListener = null;

        pb_beauty = null;

        if (mCoordArray != null) {
            mCoordArray.clear();
            mCoordArray = null;
        }

        if (mCrop != null) {
            mCrop.release();
            mCrop = null;
        }

        mOrigPt = null;
        mEmptyPoint = null;
        mCurrentPoint = null;
        mLayoutPoint = null;
        mEraserPaint = null;
        mBubblePaint = null;
        mBitmapCanvas = null;
        mPorterMode = null;
        mCallback = null;
        mResizeSize = null;
    }

    /**
     * True when at least one stroke is currently in effect.
     */
    public boolean isUndo() {
        if(mCoordArray == null) {
            return false;
        }
        return mCoordArray.size() > 0 && mCurrentIndex != 0;
    }

    /**
     * True when undone strokes remain past the cursor.
     */
    public boolean isRedo() {
        if(mCoordArray == null) {
            return false;
        }
        return mCoordArray.size() == mCurrentIndex ? false : true;
    }

    /**
     * Switches touch between pan and zoom and painting.
     */
    public void setMoving(boolean move) {
        mIsMoving = move;
    }
}
