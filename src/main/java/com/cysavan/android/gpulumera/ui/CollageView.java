/*
 * Draws a collage preview over an image. Each cell of a DetectResult is a rectangle given as
 * fractions of the collage box, and the selected cell is painted in a highlight colour.
 * setCollague stores the cells and the collage's width-to-height scale, and sizes the box from the
 * bitmap height minus padding. onDraw centres that box in the view and scales each fraction to
 * pixels. It then shades the bands of the view that lie outside the selected cell's aspect ratio.
 * Edit mode suppresses all drawing, and visibility hides only the cells, so the shading still
 * appears.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.cysavan.android.gpulumera.e.DetectResult;

import java.util.ArrayList;

public class CollageView extends AppCompatImageView {

    /**
     * Cell rectangles as 0..1 fractions of the collage box; setCollague replaces the whole list
     * with the DetectResult's own list.
     */
    private ArrayList<RectF> mIRect = new ArrayList<>();
    /**
     * mRealWidth/mRealHeight are the collage box in pixels, and mWidth/mHeight are refreshed from
     * the measured size on every draw.
     */
    private int mRealWidth, mRealHeight, mWidth, mHeight, mSelPosition = 0, mPadding, mSmallPadding;
    /**
     * Collage width divided by height, which turns a cell's fractional width into a comparable
     * real width.
     */
    private float mTotalRatio;
    private boolean mIsVisible, mIsEditMode;
    /**
     * Stored and returned by its accessors only; drawing never reads it.
     */
    private long INTERVAL;
    private Rect mRect = new Rect();
    /**
     * Alpha 0x90 keeps the highlighted cell translucent over the image.
     */
    private int mSelColor = 0x9057C0BB;

    private Paint mRectPaint, mPaddingPaint;

    public CollageView(Context context) {
        super(context);
        init(context);
    }

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CollageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        // Skips setup in the layout editor preview; onDraw returns early there too, so the unset
        // paints are never used.
        if(isInEditMode()) return;
        // The 10dp padding is removed from both ends of the bitmap height. The 1dp inset on each
        // cell side leaves a 2dp gap between neighbouring cells.
        mPadding = (int)getDip(10);
        mSmallPadding = (int)getDip(1);

        mRectPaint = new Paint();
        // The colour is overwritten for every cell in onDraw.
        mRectPaint.setColor(Color.parseColor("#FFFFFF"));
        mRectPaint.setStyle(Paint.Style.FILL);

        mPaddingPaint = new Paint();
        mPaddingPaint.setColor(Color.parseColor("#aaf9f9f9"));
        mPaddingPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(isInEditMode()) return;
        mWidth = this.getMeasuredWidth();
        mHeight = this.getMeasuredHeight();
        // Returning on zero width skips the shading, whose width-to-height ratio depends on a
        // measured size.
        if(mWidth == 0) return;

        if(mIsEditMode) return;

        if(mIsVisible) {
            int mCenteredWidth = mRealWidth, mCenteredHeight = mRealHeight;
            // Centres the box, for example a 1080px-wide view and a 900px collage give an x offset
            // of 90.
            int mCenterX = (mWidth-mCenteredWidth) / 2;
            int mCenterY = (mHeight-mCenteredHeight) / 2;
            canvas.save();
            canvas.translate(mCenterX, mCenterY);

            int mBottom = 0;

            for(int i = 0; i< mIRect.size(); i++) {
                // Each fraction is scaled and truncated to whole pixels before the inset. For
                // example, left 0.5 of 900 gives 450 plus 1dp.
                float left = (int)(mIRect.get(i).left *  mCenteredWidth) + mSmallPadding;
                float top = (int) (mIRect.get(i).top * mCenteredHeight) + mSmallPadding;
                float right = (int)(mIRect.get(i).right * mCenteredWidth) - mSmallPadding;
                float bottom = (int)(mIRect.get(i).bottom *  mCenteredHeight) - mSmallPadding;

                if(i == mSelPosition) mRectPaint.setColor(mSelColor);
                else mRectPaint.setColor(Color.parseColor("#90FFFFFF"));
                canvas.drawRect(left, top, right, bottom, mRectPaint);

                if (mBottom < bottom) {
                    mBottom = (int)bottom;
                }
            }

            // Restoring drops the translation, so the shading below is drawn in view coordinates.
            canvas.restore();
        }

        // Shade the area outside the selected cell's aspect ratio
        float mRatio = (float)mWidth / mHeight;
        // Shading needs a selected cell that exists, so an empty list or a position past the end
        // draws no bands.
        if(mIRect != null && mSelPosition < mIRect.size()) {
            RectF mSelectedRect = mIRect.get(mSelPosition);
            // The 100 factors cancel, so this is cell width times mTotalRatio over cell height.
            // For example, width 0.5, height 1 and a total ratio of 2 give 1.0.
            float nRatio =  ((mSelectedRect.width() * (100.0f * mTotalRatio)) / (mSelectedRect.height() * 100.0f));

            // The 0.001 tolerance avoids slivers when the ratios are nearly equal. A cell wider
            // than the view shades top and bottom: 1000x1000 with nRatio 2 leaves 500px visible
            // and two 250px bands.
            if(nRatio > mRatio + 0.001f) {
                int mVerticalPadding = (int)((float)(mHeight - ((float)mWidth / nRatio)) / 2);
                mRect.set(0, 0, mWidth, mVerticalPadding);
                canvas.drawRect(mRect, mPaddingPaint);
                mRect.set(0, mHeight - mVerticalPadding, mWidth, mHeight);
                canvas.drawRect(mRect, mPaddingPaint);
            } else if(nRatio < mRatio - 0.001f) {
                int mHorizontalPadding = (int)((float)(mWidth - ((float)mHeight * nRatio)) / 2);
                mRect.set(0, 0, mHorizontalPadding, mHeight);
                canvas.drawRect(mRect, mPaddingPaint);
                mRect.set(mWidth - mHorizontalPadding, 0, mWidth, mHeight);
                canvas.drawRect(mRect, mPaddingPaint);
            }
        }
    }

    public float getmTotalRatio() {
        return mTotalRatio;
    }

    public ArrayList<RectF> getmIRect() {
        return mIRect;
    }

    public int getmRealWidth() {
        return mRealWidth;
    }

    public int getmRealHeight() {
        return mRealHeight;
    }

    public int getmWidth() {
        return mWidth;
    }

    public int getmHeight() {
        return mHeight;
    }

    public int getSelPosition() {
        return mSelPosition;
    }

    public void setSelPosition(int selPosition) {
        // Unlike the other setters this does not call invalidate, so the highlight moves on the
        // next redraw.
        this.mSelPosition = selPosition;
    }

    public long getINTERVAL() {
        return INTERVAL;
    }

    public void setINTERVAL(long INTERVAL) {
        this.INTERVAL = INTERVAL;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setVisible(boolean mIsVisible) {
        this.mIsVisible = mIsVisible;
        invalidate();
    }

    public void setEditMode(boolean mIsEditMode) {
        this.mIsEditMode = mIsEditMode;
        invalidate();
    }

    public void setCollague(DetectResult detectResult, int bitmapRawHeight) {
        // A null result is ignored, and the previous collage stays shown.
        if(detectResult == null) return;

        mIRect = detectResult.rects;
        mTotalRatio = detectResult.scale;
        // For example, a 1000px bitmap with 30px padding (10dp at density 3) gives a height of
        // 940. A scale of 0.75 then gives a width of 705.
        mRealHeight = bitmapRawHeight - mPadding*2;
        mRealWidth = (int)(detectResult.scale * mRealHeight);
        invalidate();
    }

    public void setSelColor(int selColor) {
        mSelColor = selColor;
        invalidate();
    }

    /**
     * Converts dp to pixels with the display metrics of this view's resources.
     */
    public float getDip(float val) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, r.getDisplayMetrics());
        return px;
    }
}
