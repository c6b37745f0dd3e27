/*
 * Keeps three bitmaps: the preview-sized original, the committed result of all applied stretches,
 * and a transient preview that initSpring rebuilds from the committed image on each slider change.
 * setData must come first. setPosition or setMoving then turn handle screen positions into rows of
 * the shown image, and initSpring stretches those rows. Afterwards, afterMove commits the preview,
 * or processSpring(false) or reset drops it. The history list plus the applied count form an undo
 * stack: undo and redo rebuild the committed image by replaying the first applied entries on the
 * original, and saveBitmap replays the same entries on the full-size image.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.beauty.BeautyCallback;

import io.reactivex.Single;

import java.util.ArrayList;

/**
 * The "longer legs" view: the rows between two handle lines (top and bottom range) are stretched
 * taller with the slider while the rest of the image keeps its size. The image is drawn centred
 * in the view, shrunk to fit when the stretch makes it taller than the view. Each committed
 * stretch (afterMove) is kept for undo/redo as (top row, bottom row, extra rows) of the preview,
 * and saveBitmap replays them on the full-size image.
 * <p>
 * Handle positions come in screen pixels (the fragment's handle margins); viewTop is the view's
 * screen top, and handleHalf half a handle's height.
 */
public class SpringImageView extends AppCompatImageView {

    public interface OnTopPositionChangeListener {
        void onPositionChanged(int position);
    }

    /** A stretch of up to half the range's height at full slider. */
    private static final float MAX_STRETCH = 0.5f;

    private Bitmap mOriginal;
    /** The image with the committed stretches, and the one with the slider's stretch on it. */
    private Bitmap mCommitted, mPreview;
    /**
     * Each entry is {top row, bottom row, extra rows}, measured on the committed image the stretch
     * was made on. Entries at or past mApplied are redo steps.
     */
    private final ArrayList<int[]> mHistory = new ArrayList<>();
    /**
     * Number of history entries baked into the committed image; 0 means the committed image is the
     * original.
     */
    private int mApplied;
    /**
     * Rows added by the current uncommitted preview; reset to 0 whenever the preview is dropped.
     */
    private int mPendingExtra;

    private int mViewTop;
    private int mHandleHalf;
    private int mMaxHeight;
    /**
     * Rows of the shown bitmap, kept by setRange as 0 <= top <= bottom <= bitmap height.
     */
    private int mTopRow, mBottomRow;
    /**
     * -1 means no position was stored, and reset then calls no listener.
     */
    private int mLastTopPosition = -1;
    private boolean mIsMoving, mIsShowRange, mIsHiding, mIsShowOriginal;
    private float mRangeAlpha;
    private View mTopBar;
    private BeautyCallback mCallback;
    private ProgressBar pb_beauty;
    private final Paint mRangePaint = new Paint();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public SpringImageView(Context context) {
        super(context);
    }

    public SpringImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param handleHalf half a handle's height
     * @param size       preview size (width, height)
     * @param viewTop    the view's top on screen
     * @param maxHeight  tallest the stretched preview may get (0: no limit)
     */
    public void setData(Bitmap bitmap, int handleHalf, int[] size, int viewTop, int maxHeight,
                        ProgressBar progressBar, BeautyCallback callback) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        mHandleHalf = handleHalf;
        mViewTop = viewTop;
        mMaxHeight = maxHeight;
        pb_beauty = progressBar;
        mCallback = callback;
        // Scaled to the caller's preview size. All rows, history entries and the height cap are in
        // this bitmap's rows, and replay scales them to other heights relative to its height.
        mOriginal = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
        mCommitted = mOriginal;
        mPreview = null;
        // A new image drops all undo steps and any pending stretch.
        mHistory.clear();
        mApplied = 0;
        mPendingExtra = 0;
        mRangePaint.setColor(0x4057C0BB);
        if (mCallback != null) {
            mCallback.onSizeChanged(mOriginal.getWidth(), mOriginal.getHeight());
        }
        invalidate();
    }

    /** The top handle bar (its height stands in for handleHalf when none was given). */
    public void setTopBar(View topBar) {
        mTopBar = topBar;
    }

    /** The range from the two handles' top margins (screen pixels). */
    public void setPosition(int top, int bottom, int handleHalf) {
        // A positive handleHalf wins. Otherwise half the top bar's height is used, or the given
        // non-positive value when no bar is set. For example, a top margin of 300 with handleHalf
        // 20 puts the top centre at 320.
        mHandleHalf = handleHalf > 0 || mTopBar == null ? handleHalf : mTopBar.getHeight() / 2;
        setRange(top + mHandleHalf, bottom + mHandleHalf);
    }

    /** While a handle is dragged: the range from the handles' centres (screen pixels). */
    public void setMoving(boolean moving, int topCenter, int bottomCenter, boolean slideEnabled) {
        mIsMoving = moving;
        setRange(topCenter, bottomCenter);
    }

    private void setRange(int topCenter, int bottomCenter) {
        Bitmap shown = shownBitmap();
        if (shown == null) {
            return;
        }
        float scale = drawScale(shown);
        float offset = getInitBitmapCoords();
        // Screen pixels become rows. For example, viewTop 100, offset 50, scale 0.5 and a centre
        // at 350 give (350 - 100 - 50) / 0.5 = 400. The bottom row is clamped at the top row, so
        // the band is never negative.
        mTopRow = clamp((int) ((topCenter - mViewTop - offset) / scale), 0, shown.getHeight());
        mBottomRow = clamp((int) ((bottomCenter - mViewTop - offset) / scale), mTopRow, shown.getHeight());
        invalidate();
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /** stretching: a slider stretch is under way; showRange: the range band is drawn. */
    public void processSpring(boolean stretching, boolean showRange) {
        if (!stretching) {
            mPreview = null;
            mPendingExtra = 0;
        }
        mIsShowRange = showRange;
        invalidate();
    }

    /** Stretches the range by progress percent of the maximum; the image isn't committed yet. */
    public void initSpring(int progress) {
        if (mCommitted == null || mCommitted.isRecycled()) {
            throw new IllegalStateException("no image");
        }
        int band = mBottomRow - mTopRow;
        // With a band of 200 rows and progress 60, extra is 200 * 0.5 * 60 / 100 = 60 rows;
        // progress 100 gives 100 rows.
        int extra = (int) (band * MAX_STRETCH * progress / 100f);
        if (mMaxHeight > 0) {
            // Caps committed height plus extra at mMaxHeight, so an image already at or above the
            // cap gets no extra rows.
            extra = Math.max(0, Math.min(extra, mMaxHeight - mCommitted.getHeight()));
        }
        mPendingExtra = extra;
        // Rebuilt from the committed image on every call, so successive slider values replace each
        // other rather than add up.
        mPreview = stretch(mCommitted, mTopRow, mBottomRow, extra);
        if (mCallback != null) {
            float scale = drawScale(mPreview);
            // the grown image sits higher in the view: that shift moves the handles with it
            int offset = (int) ((getHeight() - mCommitted.getHeight() * drawScale(mCommitted)) / 2 - getInitBitmapCoords());
            // getInitBitmapCoords already sees the new preview here, so offset is the committed
            // image's centred top minus the preview's. The region itself is the top row and grown
            // band height in view pixels at the preview's scale.
            mCallback.onRegionChanged((int) (mTopRow * scale), (int) ((mBottomRow - mTopRow + extra) * scale), offset, extra);
        }
        invalidate();
    }

    /** Commits the slider's stretch (one undo step). */
    public void afterMove() {
        if (mPreview == null || mPendingExtra <= 0) {
            return;
        }
        // Committing after an undo discards the redo entries beyond mApplied, so the history stays
        // a linear stack.
        while (mHistory.size() > mApplied) {
            mHistory.remove(mHistory.size() - 1);
        }
        mHistory.add(new int[]{mTopRow, mBottomRow, mPendingExtra});
        mApplied++;
        mCommitted = mPreview;
        // The band is now extra rows taller, so the bottom row moves down by that amount while the
        // top stays. For example, rows 100..300 with 60 extra become 100..360.
        mBottomRow += mPendingExtra;
        mPreview = null;
        mPendingExtra = 0;
        if (mCallback != null) {
            mCallback.onRenderDone();
        }
        invalidate();
    }

    /** Starts a new stretch on the committed image; reports the last top handle position. */
    public void reset(OnTopPositionChangeListener listener) {
        // The committed image and history are untouched; only the preview is dropped.
        mPreview = null;
        mPendingExtra = 0;
        if (listener != null && mLastTopPosition >= 0) {
            listener.onPositionChanged(mLastTopPosition);
        }
        invalidate();
    }

    public void setLastTopPosition(int position) {
        mLastTopPosition = position;
    }

    /** Where the image starts in the view (its top margin when centred). */
    public int getInitBitmapCoords() {
        Bitmap shown = shownBitmap();
        if (shown == null) {
            return 0;
        }
        // A 1200-row bitmap in a 1000 px view is shrunk to fit and starts at 0. An 800-row one in
        // the same view starts at (1000 - 800) / 2 = 100.
        return (int) ((getHeight() - shown.getHeight() * drawScale(shown)) / 2);
    }

    private Bitmap shownBitmap() {
        return mPreview != null ? mPreview : mCommitted;
    }

    private float drawScale(Bitmap bitmap) {
        // Returns 1 while the view has no height yet or the bitmap fits, so images are only ever
        // shrunk, never enlarged.
        if (getHeight() <= 0 || bitmap.getHeight() <= getHeight()) {
            return 1f;
        }
        return getHeight() / (float) bitmap.getHeight();
    }

    /** bitmap with rows [top, bottom) drawn extra rows taller. */
    private static Bitmap stretch(Bitmap bitmap, int top, int bottom, int extra) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The parts above and below the band are copied one to one; only the band is scaled
        // vertically. For top 100, bottom 300, extra 60 and h 1000, rows 300..1000 land at
        // 360..1060.
        Bitmap result = Bitmap.createBitmap(w, h + extra, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, new Rect(0, 0, w, top), new Rect(0, 0, w, top), paint);
        canvas.drawBitmap(bitmap, new Rect(0, top, w, bottom), new Rect(0, top, w, bottom + extra), paint);
        canvas.drawBitmap(bitmap, new Rect(0, bottom, w, h), new Rect(0, bottom + extra, w, h + extra), paint);
        return result;
    }

    /** The committed stretches from the first to the given count, replayed on bitmap (scaled by its height). */
    private Bitmap replay(Bitmap bitmap, int count) {
        // Maps the original's rows onto the given bitmap; a 3000-row full image against a 1000-row
        // original gives scale 3.
        float scale = bitmap.getHeight() / (float) mOriginal.getHeight();
        Bitmap result = bitmap;
        // Each entry was recorded on an image as tall as the original plus the earlier extras, so
        // the scale is recomputed after every step. With a 1000-row original, a first 60-row
        // stretch and a 3000-row input, the next entry is scaled by 3180 / 1060 = 3.
        for (int i = 0; i < count; i++) {
            int[] s = mHistory.get(i);
            result = stretch(result, (int) (s[0] * scale), (int) (s[1] * scale), (int) (s[2] * scale));
            // later stretches are measured on the grown image
            scale = result.getHeight() / (float) (mOriginal.getHeight() + sumExtra(i + 1));
        }
        return result;
    }

    private int sumExtra(int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += mHistory.get(i)[2];
        }
        return sum;
    }

    public boolean isUndo() {
        return mApplied > 0;
    }

    public boolean isRedo() {
        return mApplied < mHistory.size();
    }

    public void undo() {
        if (isUndo()) {
            mApplied--;
            // The undone entry's rows restore the range to where it was before that stretch. The
            // image is rebuilt from the original rather than shrunk back.
            int[] undone = mHistory.get(mApplied);
            mTopRow = undone[0];
            mBottomRow = undone[1];
            mCommitted = replay(mOriginal, mApplied);
            mPreview = null;
            invalidate();
        }
    }

    public void redo() {
        if (isRedo()) {
            int[] redone = mHistory.get(mApplied);
            mTopRow = redone[0];
            // The bottom row goes to its post-commit value, bottom plus extra, the same place
            // afterMove left it.
            mBottomRow = redone[1] + redone[2];
            mApplied++;
            mCommitted = replay(mOriginal, mApplied);
            mPreview = null;
            invalidate();
        }
    }

    public void startFadeInAnimation() {
        fadeRange(1f);
    }

    public void startFadeOutAnimation() {
        fadeRange(0f);
    }

    private void fadeRange(float to) {
        // Starts from the current alpha, so a fade begun mid-way through another continues from
        // the level already reached.
        ValueAnimator fade = ValueAnimator.ofFloat(mRangeAlpha, to).setDuration(200);
        fade.addUpdateListener(a -> {
            mRangeAlpha = (float) a.getAnimatedValue();
            invalidate();
        });
        fade.start();
    }

    /** The committed stretches on the full-size image (CameraAppState.lastBitmap). */
    public Single<Bitmap> saveBitmap() {
        if (mIsShowOriginal) {
            // Returns null rather than a Single while the original is shown, so callers must check
            // before subscribing.
            return null;
        }
        // Nothing runs until subscription; the replay then happens on whatever thread subscribes.
        return Single.create(e -> {
            Bitmap full = CameraAppState.lastBitmap;
            if (full == null || full.isRecycled() || mOriginal == null) {
                e.onError(new Exception("Save error : " + full + " / " + mOriginal));
                // On failure the progress bar given to setData is hidden here as well.
                if (pb_beauty != null) {
                    pb_beauty.setVisibility(GONE);
                }
                return;
            }
            e.onSuccess(replay(full, mApplied));
        });
    }

    public void showOriginalBitmap(boolean show) {
        mIsShowOriginal = show;
        invalidate();
    }

    public void setHideStatus(boolean hide) {
        mIsHiding = hide;
    }

    public void destory() {
        // After this, setData is needed before the view can draw or stretch again; initSpring
        // throws until then.
        mOriginal = null;
        mCommitted = null;
        mPreview = null;
        mHistory.clear();
        mApplied = 0;
        mCallback = null;
        pb_beauty = null;
        mTopBar = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Showing the original bypasses the committed stretches and also skips the range band
        // below.
        Bitmap shown = mIsShowOriginal ? mOriginal : shownBitmap();
        if (shown == null || shown.isRecycled() || mIsHiding) {
            return;
        }
        float scale = drawScale(shown);
        float w = shown.getWidth() * scale;
        float h = shown.getHeight() * scale;
        RectF dst = new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(shown, null, dst, mBitmapPaint);
        if (!mIsShowOriginal && (mIsShowRange || mIsMoving) && mRangeAlpha > 0) {
            // While a preview is shown, the band reaches down to the stretched bottom so it covers
            // the grown rows. The alpha runs from 0 to 0x40 with mRangeAlpha.
            int bottom = mBottomRow + (mPreview != null ? mPendingExtra : 0);
            mRangePaint.setAlpha((int) (0x40 * mRangeAlpha));
            canvas.drawRect(dst.left, dst.top + mTopRow * scale, dst.right, dst.top + bottom * scale, mRangePaint);
        }
    }
}
