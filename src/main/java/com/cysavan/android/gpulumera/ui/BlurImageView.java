/*
 * Keeps two preview bitmaps of the same size, mOriginal untouched and mEdited changed, plus a spot
 * list and a count mApplied of the spots in effect. Lifting a finger adds a spot and applies it
 * directly to mEdited; undo, redo and reset only move the count, and replay rebuilds mEdited from
 * mOriginal. Every spot goes through the native mBeauty, and if its library fails to load mBeauty
 * becomes null and each spot does nothing. saveBitmap repeats the applied spots on a larger
 * bitmap, and destory drops the bitmaps, listeners and magnifier.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.EditOptions;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;
import com.cysavan.android.gpulumera.edit.beauty.MinimapView;
import com.cysavan.android.jni.JPBeauty;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.EventBus;
import com.getkeepsafe.relinker.ReLinker;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import io.reactivex.Single;

import java.util.ArrayList;

/**
 * The blemish brush: each tap covers a round spot with the skin around it (JPBeauty.removeBlemish)
 * at the brush size. Spots are kept in preview pixels for undo/redo (the preview is rebuilt from
 * the original with the first spots) and are replayed, scaled, on the full-size image when saved.
 * Moving mode pans and zooms instead; a magnifier shows the spot under the finger.
 */
public class BlurImageView extends AppCompatImageView {

    public interface OnProcessingListener {
        void onProcessing(boolean processing);
    }

    private Bitmap mOriginal;
    private Bitmap mEdited;
    /**
     * Each entry is {x, y, radius} in preview-bitmap pixels; entries at index mApplied and above
     * are the undone ones, kept for redo.
     */
    private final ArrayList<float[]> mSpots = new ArrayList<>();
    /**
     * Always between 0 and mSpots.size(); isCanUndo and isCanRedo read these two bounds.
     */
    private int mApplied;
    private JPBeauty mBeauty;
    private PhotoViewAttacher mAttacher;
    private MinimapView mCrop;
    private BeautyCallback mCallback;
    private OnProcessingListener mOnProcessingListener;
    private ProgressBar pb_beauty;
    private int mBubbleSize;
    private boolean mIsShowCircle, mIsTouchDown, mIsMoving, mIsHiding, mIsShowOriginal;
    private final PointF mTouch = new PointF();
    private final PointF mPoint = new PointF();
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BlurImageView(Context context) {
        super(context);
        init();
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setStrokeWidth(4);
        mBeauty = new JPBeauty(getContext(), new ReLinker.LoadListener() {
            @Override
            public void success() {
            }

            @Override
            public void failure(Throwable t) {
                // On a failed native load an empty EditOptionsItem is posted on the event bus and
                // the error is logged before mBeauty is cleared.
                EventBus.getInstance().post(new EditOptions.EditOptionsItem());
                Crashlytics.logException(t);
                mBeauty = null;
            }
        });
    }

    /** Takes a preview copy of bitmap at size[0] x size[1]; a null or recycled bitmap is ignored. */
    public void setData(Bitmap bitmap, int[] size, ProgressBar progressBar, BeautyCallback callback,
                        OnProcessingListener listener) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        mCallback = callback;
        mOnProcessingListener = listener;
        pb_beauty = progressBar;
        // size is the preview size; a bitmap already at that size is copied, because scaling to
        // the same size can return the source itself, which would share pixels with the caller.
        mOriginal = bitmap.getWidth() == size[0] && bitmap.getHeight() == size[1]
                ? bitmap.copy(Bitmap.Config.ARGB_8888, true)
                : Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
        mEdited = mOriginal.copy(Bitmap.Config.ARGB_8888, true);
        mSpots.clear();
        mApplied = 0;
        mBubbleSize = DisplayHelper.getInstance(getContext()).toPixel(20);
        mAttacher = new PhotoViewAttacher(this);
        setImageBitmap(mOriginal);
        mCrop = new MinimapView(getContext(), size[0], CameraAppState.screenSize.x);
        setOnTouchListener(mOnTouchListener);
        if (mCallback != null) {
            mCallback.onSizeChanged(mOriginal.getWidth(), mOriginal.getHeight());
        }
    }

    private final OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches are swallowed with no effect while hidden, while the original is shown, or
            // before setData has run.
            if (mIsHiding || mIsShowOriginal || mEdited == null) {
                return true;
            }
            if (mIsMoving) {
                mAttacher.onTouch(v, event);
                return true;
            }
            mTouch.set(event.getX(), event.getY());
            // Maps view coordinates to preview-bitmap pixels by subtracting the displayed image's
            // top-left corner and dividing by the zoom; for example, display left 100, scale 2 and
            // touch x 300 give x 100.
            mPoint.set((event.getX() - mAttacher.getDisplayRect().left) / mAttacher.getScale(),
                    (event.getY() - mAttacher.getDisplayRect().top) / mAttacher.getScale());
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    mIsTouchDown = true;
                    mCrop.setBitmap(mEdited);
                    mCrop.setPoint(mPoint);
                    mCrop.setScale(mAttacher.getScale());
                    // The magnifier gets the brush radius in bitmap pixels, so at zoom 2 a 60 px
                    // circle covers 30 bitmap pixels.
                    mCrop.setBubbleSize(mBubbleSize / mAttacher.getScale());
                    mCrop.setViewSize(getWidth(), getHeight());
                    mCrop.setTouchPoint(event.getX(), event.getY());
                    mCrop.show(BlurImageView.this);
                    break;
                case MotionEvent.ACTION_UP:
                    mIsTouchDown = false;
                    mCrop.hide(BlurImageView.this);
                    // a new spot drops the undone ones
                    while (mSpots.size() > mApplied) {
                        mSpots.remove(mSpots.size() - 1);
                    }
                    // The radius is stored in bitmap pixels at the current zoom, so the spot
                    // covers what the circle on screen covered; only the point where the finger
                    // lifts becomes a spot, and a drag only moves the magnifier.
                    float[] spot = {mPoint.x, mPoint.y, mBubbleSize / mAttacher.getScale()};
                    mSpots.add(spot);
                    mApplied++;
                    // Applying just the new spot to the current copy gives the same bitmap replay
                    // would, because replay also applies spots in list order.
                    mEdited = applySpot(mEdited, spot, 1f);
                    if (mCallback != null) {
                        mCallback.onRenderDone();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture hides the magnifier and adds no spot.
                    mIsTouchDown = false;
                    mCrop.hide(BlurImageView.this);
                    break;
                default:
                    break;
            }
            invalidate();
            return true;
        }
    };

    /** Covers one spot (x, y, radius in preview pixels, times scale) on bitmap. */
    private Bitmap applySpot(Bitmap bitmap, float[] spot, float scale) {
        // The centre is scaled and truncated; a centre outside the bitmap, such as a tap on the
        // margin around the image, returns the bitmap unchanged.
        int x = (int) (spot[0] * scale);
        int y = (int) (spot[1] * scale);
        if (mBeauty == null || x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
            return bitmap;
        }
        // The radius is at least 1 px, the colour at the centre pixel is passed along, and a null
        // result keeps the input bitmap.
        Bitmap result = mBeauty.removeBlemish(bitmap, x, y, Math.max(1, (int) (spot[2] * scale)), bitmap.getPixel(x, y));
        return result != null ? result : bitmap;
    }

    /** Rebuilds the preview from the original with the first mApplied spots. */
    private void replay() {
        if (mOriginal == null) {
            return;
        }
        if (mOnProcessingListener != null) {
            mOnProcessingListener.onProcessing(true);
        }
        // Starts from a fresh copy of the original so undone spots leave no trace; every applied
        // spot is done again, so the work grows with mApplied.
        Bitmap edited = mOriginal.copy(Bitmap.Config.ARGB_8888, true);
        for (int i = 0; i < mApplied; i++) {
            edited = applySpot(edited, mSpots.get(i), 1f);
        }
        mEdited = edited;
        if (mOnProcessingListener != null) {
            mOnProcessingListener.onProcessing(false);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without an attacher there is no display matrix to draw with, so nothing is drawn before
        // setData.
        if (mEdited == null || mEdited.isRecycled() || mAttacher == null) {
            return;
        }
        Matrix matrix = new Matrix();
        // The bitmap is drawn through the attacher's display matrix so it follows pan and zoom.
        mAttacher.getDisplayMatrix(matrix);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawBitmap(mIsShowOriginal ? mOriginal : mEdited, 0, 0, null);
        canvas.restore();
        if (mIsShowOriginal) {
            return;
        }
        if (mIsShowCircle) {
            // The size preview circle sits at the view centre and wins over the finger circle;
            // both use mBubbleSize in screen pixels, so they keep their size at any zoom.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mBubbleSize, mCirclePaint);
        } else if (mIsTouchDown) {
            canvas.drawCircle(mTouch.x, mTouch.y, mBubbleSize, mCirclePaint);
        }
        if (mCrop != null) {
            mCrop.draw(canvas);
        }
    }

    public boolean isCanUndo() {
        return mApplied > 0;
    }

    public boolean isCanRedo() {
        return mApplied < mSpots.size();
    }

    public void undo() {
        if (isCanUndo()) {
            mApplied--;
            replay();
        }
    }

    public void redo() {
        if (isCanRedo()) {
            mApplied++;
            replay();
        }
    }

    /** Drops every spot. */
    public void reset() {
        mSpots.clear();
        mApplied = 0;
        replay();
    }

    /** The spots replayed on the full-size bitmap, which is changed and emitted; null while the original shows. */
    public Single<Bitmap> saveBitmap(Bitmap bitmap) {
        if (mIsShowOriginal) {
            // Callers get null instead of a Single while the original is shown.
            return null;
        }
        return Single.create(e -> {
            if (bitmap == null || bitmap.isRecycled() || mOriginal == null) {
                e.onError(new Exception("Save error : " + bitmap + " / " + mOriginal));
                if (pb_beauty != null) {
                    pb_beauty.setVisibility(GONE);
                }
                return;
            }
            // Spots are scaled by the width ratio only, and the same factor is used for y: a 1000
            // px wide preview and a 4000 px full image give scale 4, so spot (100, 50, r 10)
            // becomes (400, 200, r 40).
            float scale = bitmap.getWidth() / (float) mOriginal.getWidth();
            Bitmap result = bitmap;
            for (int i = 0; i < mApplied; i++) {
                result = applySpot(result, mSpots.get(i), scale);
            }
            e.onSuccess(result);
        });
    }

    /** Brush size in dp (shown as a circle while the size slider is held). */
    public void setBubbleSize(int size) {
        // Only spots added later use the new size; stored spots keep their own radius.
        mBubbleSize = DisplayHelper.getInstance(getContext()).toPixel(size);
        invalidate();
    }

    public void setShowCircle(boolean show) {
        mIsShowCircle = show;
        invalidate();
    }

    public void setMoving(boolean moving) {
        mIsMoving = moving;
    }

    public void setHideStatus(boolean hide) {
        mIsHiding = hide;
    }

    public void showOriginalBitmap(boolean show) {
        mIsShowOriginal = show;
        invalidate();
    }

    public void destory() {
        setOnTouchListener(null);
        if (mCrop != null) {
            mCrop.release();
            mCrop = null;
        }
        if (mBeauty != null) {
            mBeauty.releaseBlemish();
        }
        mOriginal = null;
        mEdited = null;
        mSpots.clear();
        mAttacher = null;
        mCallback = null;
        pb_beauty = null;
    }
}
