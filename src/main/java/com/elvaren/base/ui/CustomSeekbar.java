/*
 * Draws a seek bar as two filled rectangles and a thumb drawable. A range rectangle runs from the
 * screen position of value 0 to the thumb, and a background rectangle runs from the thumb to the
 * right edge, inset by half the thumb width. updateRangeRects recomputes both whenever the value,
 * the size or the thumb changes, and onDraw only paints their current state. Their height is
 * trackHeight, which setThumb sets, but only onSizeChanged writes their top and bottom. So
 * setThumb has to run before the view is sized, or the track has zero height.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.Log2;

public class CustomSeekbar extends StartPointSeekBar {

    protected float edgeOffset;      // value edge offset
    protected float thumbHalfWidth;
    protected float trackHeight;
    protected RectF backgroundRect, rangeRect;
    protected Paint backgroundPaint, rangePaint;
    protected Drawable thumb;

    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the superclass constructor, so any overridden method reached before this
        // point sees null paints and rectangles; the null checks in the setters and in
        // updateRangeRects absorb those calls.
        initPaints();
    }

    public CustomSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    protected void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(DEFAULT_BACKGROUND_COLOR);

        rangePaint = new Paint();
        rangePaint.setAntiAlias(true);
        rangePaint.setColor(DEFAULT_RANGE_COLOR);

        backgroundRect = new RectF();
        rangeRect = new RectF();
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        // Recolours only the background track paint; the view's own background is not changed.
        if (backgroundPaint != null)
            backgroundPaint.setColor(color);
    }

    public void setRangeColor(@ColorInt int color) {
        if (rangePaint != null)
            rangePaint.setColor(color);
    }

    /**
     * The thumb drawable
     *
     * @param thumb
     */
    @Override
    public void setThumb(Drawable thumb) {
        // A null drawable is ignored, keeping the previous thumb and its sizes.
        if (thumb == null)
            return;

        this.thumb = thumb;
        thumbHalfWidth = 0.5f * this.thumb.getIntrinsicWidth();
        edgeOffset = thumbHalfWidth;

        trackHeight = DisplayHelper.getInstance(getContext()).scaleDpToPx(1);
        updateLayoutHeight();
        updateRangeRects();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Centres a band trackHeight tall: with a height of 100 and a trackHeight of 3, top is
        // 48.5 and bottom is 51.5.
        rangeRect.top = backgroundRect.top = (getHeight() - trackHeight) * 0.5f;
        rangeRect.bottom = backgroundRect.bottom = (getHeight() + trackHeight) * 0.5f;

        updateRangeRects();
    }

    @Override
    protected void setNormalizedValue(double value) {
        super.setNormalizedValue(value);
        updateRangeRects();
    }

    @Override
    public void setValue(double value, boolean notify) {
        super.setValue(value, notify);
        updateRangeRects();
    }

    /**
     * Set the size of the range text
     *
     * @param size
     */
    public void setFontSize(float size) {
        if (rangePaint != null)
            rangePaint.setTextSize(size);
    }

    /**
     * Update layout height
     */
    public void updateLayoutHeight() {
        ViewGroup.LayoutParams oLayoutParams = getLayoutParams();
        if (oLayoutParams != null && thumb != null) {
            // Leaves room for the thumb plus one line of text: a 48 px thumb with 40 px text gives
            // 88.
            oLayoutParams.height = (int) (thumb.getIntrinsicHeight() + rangePaint.getTextSize());
            setLayoutParams(oLayoutParams);
        }
    }


    /**
     * Update the range rects.
     */
    public void updateRangeRects() {

        final float normalisedPosition = normalizedToScreen(getNormalizedThumbValue());

        if (backgroundRect != null) {
            backgroundRect.left = normalisedPosition;
            backgroundRect.right = getWidth() - edgeOffset;

            // A thumb past the right inset collapses the background to zero width at the inset
            // instead of inverting it.
            if (backgroundRect.right - backgroundRect.left < 0)
                backgroundRect.left = backgroundRect.right;
        }

        if (rangeRect != null) {
            // The range is measured from value 0, not from the minimum.
            rangeRect.left = normalizedToScreen(valueToNormalized(0));

            rangeRect.right = normalisedPosition;
            // A thumb left of zero collapses the range to zero width at the thumb, so only the
            // positive side is filled: zero at 150 and the thumb at 90 give 90 to 90.
            if (rangeRect.right - rangeRect.left < 0)
                rangeRect.left = rangeRect.right;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        try {
            canvas.drawRect(backgroundRect, backgroundPaint);
            canvas.drawRect(rangeRect, rangePaint);

            drawTicks(canvas);

            drawThumb(normalizedToScreen(getNormalizedThumbValue()), canvas);
        } catch (Exception e) {
            Log2.d("CustomSeekbar", "Exception e : " + e.toString());
            e.printStackTrace();
        }

    }

    @Override
    public Drawable getThumb() {
        return thumb;
    }

    protected void drawThumb(float screenCoord, Canvas canvas) {
        // Spans the centre minus half the width to the centre plus the remaining half, so a 41 px
        // thumb at x 100 gets 79 to 120 and stays 41 wide; the top is pinned to 0.
        thumb.setBounds((int) (screenCoord - thumbHalfWidth), 0, (int) (screenCoord + thumb.getIntrinsicWidth() - thumbHalfWidth), thumb.getIntrinsicHeight());

        thumb.draw(canvas);
    }

    protected void drawTicks(Canvas canvas) {
    }

    /**
     * @param intColor : Color "#ff0000"
     */
    public void setUpdateColor(int intColor) {

        if (thumb != null) {
            // SRC_ATOP keeps the thumb's alpha shape while replacing its colour.
            thumb.setColorFilter(intColor, PorterDuff.Mode.SRC_ATOP);
        }

        if (rangeRect != null) {
            rangePaint.setColor(intColor);
        }

        invalidate();
    }

    public void setThumbColorFilter(int intColor) {
        if (thumb != null) {
            thumb.setColorFilter(intColor, PorterDuff.Mode.SRC_ATOP);
        }
        invalidate();
    }

}
