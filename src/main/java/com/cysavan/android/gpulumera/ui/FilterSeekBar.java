/*
 * Draws a seek bar as two flat horizontal bars: a grey track across the full width and a coloured
 * fill from the zero value to the thumb. Changes of value, size or normalized value recompute the
 * fill through calcRect. onMeasure fixes the track and the fill's vertical span through setRect.
 * setPush switches the bar thickness between two dimension resources.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.ui.StartPointSeekBar;

public class FilterSeekBar extends StartPointSeekBar {

    /**
     * When true, onDraw uses mHeight as the bar thickness; otherwise it uses mSelectedHeight.
     */
    private boolean mIsPush = true;

    /**
     * Full track rectangle; mRectSel is the fill, with its top and bottom from setRect and its
     * left and right from calcRect.
     */
    private RectF mRect;
    private RectF mRectSel;
    private Paint mBackgroundPaint;
    private Paint mValuePaint;

    private float mSelectedHeight;
    private float mHeight;

    public FilterSeekBar(Context context) {
        super(context);
        init(context);
    }

    public FilterSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // With no context the paints stay null and onDraw draws nothing.
        if(context == null) return;

        // If a dimension lookup fails, the heights may stay 0 and the bars are then drawn with no
        // thickness.
        try {
            mSelectedHeight = context.getResources().getDimension(R.dimen.di_seekbar_height);
            mHeight = context.getResources().getDimension(R.dimen.di_seekbar_height_sel);
        } catch(Exception e) {
            e.printStackTrace();
        }
        mBackgroundPaint  = new Paint();
        mBackgroundPaint.setColor(0xFFE7E9E8);

        mValuePaint = new Paint();

        mRect = new RectF();
        mRectSel = new RectF();
    }

    public void setRect(int width, int height) {
        if(mRect != null) mRect.set(0, 0, width, height);
        if(mRectSel != null) {
            mRectSel.top = 0;
            mRectSel.bottom = height;
        }
    }

    @Override
    protected float normalizedToScreen(double normalized) {
        // Maps 0..1 onto 0..width-2 pixels; on a 402 px view, 0.5 gives 200.
        return (float) (normalized * (getWidth() - 2));
    }

    @Override
    public void setValue(double value) {
        super.setValue(value);

        calcRect();
        // Notifies the listener on every call, including programmatic ones, and passes the raw
        // value rather than the normalized one.
        if(listener != null) listener.onProgressChanged(this, value);

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calcRect();
    }

    @Override
    protected void setNormalizedValue(double normalizedValue) {
        super.setNormalizedValue(normalizedValue);

        calcRect();
    }

    private void calcRect() {
        // The fill runs from the screen position of value 0 to the thumb. For example, if 0
        // normalizes to 0.5 on a 402 px view, left is 200. A thumb at 0.75 gives right 300, a 100
        // px fill. A thumb at 0.25 gives right 100, so left is pulled to 100 and the fill is
        // empty.
        final float screenThumbValue = normalizedToScreen(getNormalizedThumbValue());

        if(mRectSel != null) {
            mRectSel.left = normalizedToScreen(valueToNormalized(0));
            mRectSel.right = screenThumbValue;

            if(mRectSel.right - mRectSel.left < 0) {
                mRectSel.left = mRectSel.right;
            }
        }
    }

    public void setPaintColor(int color) {
        if(mValuePaint != null) mValuePaint.setColor(color);
    }

    /**
     * Sets the alpha of both paints, not the view's own alpha, and does not redraw by itself.
     */
    public void setAlpha(int alpha) {
        if(mValuePaint != null) mValuePaint.setAlpha(alpha);
        if(mBackgroundPaint != null) mBackgroundPaint.setAlpha(alpha);
    }

    public void setPush(boolean isPush) {
        mIsPush = isPush;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mRect == null || mRectSel == null || mBackgroundPaint == null || mValuePaint == null) {
            return;
        }

        if(mIsPush) {
            // Both bars are centred on the view's vertical middle, so their thickness can be
            // smaller than the view height.
            canvas.drawRect(mRect.left, mRect.centerY() - (mHeight / 2), mRect.right, mRect.centerY() + (mHeight / 2), mBackgroundPaint);
            canvas.drawRect(mRectSel.left, mRectSel.centerY() - (mHeight / 2), mRectSel.right, mRectSel.centerY() + (mHeight / 2), mValuePaint);
        } else {
            canvas.drawRect(mRect.left, mRect.centerY() - (mSelectedHeight / 2), mRect.right, mRect.centerY() + (mSelectedHeight / 2), mBackgroundPaint);
            canvas.drawRect(mRectSel.left, mRectSel.centerY() - (mSelectedHeight / 2), mRectSel.right, mRectSel.centerY() + (mSelectedHeight / 2), mValuePaint);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the offered sizes whatever the spec mode, with no minimum of its own, so the track
        // spans the full measured width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setRect(width, height);

        setMeasuredDimension(width, height);
    }
}
