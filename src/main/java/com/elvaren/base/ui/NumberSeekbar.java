/*
 * Extends CustomSeekbar to print the current value as text that follows the thumb, with an
 * optional prefix, suffix and replacement string for zero. updateRangeRects rebuilds the string
 * and its measurements whenever the rectangles change, and onDraw draws it after the bar. When
 * magnetic, every normalized value is snapped to a whole value. When a peek drawable is set, one
 * is drawn at each whole value as a tick.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Seekbar that draws its current value as text.
 */
public class NumberSeekbar extends CustomSeekbar {

    private boolean magnetic = false;
    private float textWidth;
    private Rect textBounds = new Rect();
    private String valueText;
    private String zeroText = null, prefixText = null, suffixText = null;
    private float textBaseline;
    private Drawable peekDrawable = null;
    private float textY;

    public NumberSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initPaints() {
        super.initPaints();
        // Default text size of 40 px, applied when the CustomSeekbar constructor calls initPaints.
        if (rangePaint != null)
            rangePaint.setTextSize(40);
    }

    /**
     * Set the size of the range text
     *
     * @param size
     */
    @Override
    public void setFontSize(float size) {
        if (rangePaint != null)
            rangePaint.setTextSize(size);
    }

    /**
     * 폰트 타입 설정
     *
     * @param typeface
     */
    public void setTypeface(Typeface typeface) {
        if (rangePaint != null)
            rangePaint.setTypeface(typeface);
    }

    /**
     * When magnetic, the value is truncated toward zero and converted back: an input that maps to
     * 37.8 lands on 37, and one that maps to -3.6 lands on -3.
     */
    @Override
    protected void setNormalizedValue(double value) {
        // 소수점 이하 잘라서 normalizedValue 만듦
        if (magnetic)
            super.setNormalizedValue(valueToNormalized((int) normalizedToValue(value)));
        else
            super.setNormalizedValue(value);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A disabled bar returns false before any touch handling runs.
        if (!isEnabled()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Set the seekbar to be magnetic (means easy pickup on discreet values)
     *
     * @param magnetic
     */
    public void setMagnetic(boolean magnetic) {
        this.magnetic = magnetic;
    }

    public void setZero(String zero) {
        zeroText = zero;
    }

    public void setPrefix(String prefix) {
        prefixText = prefix;
    }

    public void setSuffix(String suffix) {
        suffixText = suffix;
    }

    public void setPeekDrawable(Drawable peekDrawable) {
        this.peekDrawable = peekDrawable;
    }

    public Drawable getPeekDrawable() {
        return peekDrawable;
    }

    /**
     * Update the range rects and the value text.
     */
    @Override
    public void updateRangeRects() {
        super.updateRangeRects();

        // zeroText replaces the label only at 0; otherwise the label is the prefix, the progress
        // and the suffix, so "+", 5 and "%" give "+5%".
        if (getProgress() == 0 && zeroText != null) {
            valueText = zeroText;
        } else {
            valueText = (prefixText == null ? "" : prefixText) + getProgress() + (suffixText == null ? "" : suffixText);
        }

        rangePaint.getTextBounds(valueText, 0, valueText.length(), textBounds);

        textWidth = rangePaint.measureText(valueText);
        // Half the text size, added to the text bounds height in onDraw to place the baseline.
        textBaseline = rangePaint.getTextSize() / 2f;
        // Puts the thumb top half its width above the track centre, which centres a square thumb
        // on the track.
        textY = rangeRect.top + rangeRect.height() / 2f - thumbHalfWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        try {
            // Left edge of the text, half its width left of the thumb centre, so the label is
            // centred over the thumb.
            final float textCenterX = normalizedToScreen(getNormalizedThumbValue()) - textWidth / 2f;
            // Measured from the view top: a bounds height of 28 and a text size of 40 give a
            // baseline at 48.
            final float textY = textBounds.height() + textBaseline;

            canvas.drawText(valueText, textCenterX, textY, rangePaint);
        } catch (Exception e) {

        }
    }

    @Override
    protected void drawThumb(float screenCoord, Canvas canvas) {

        // Uses the textY field set in updateRangeRects, not the local variable of the same name in
        // onDraw.
        thumb.setBounds((int) (screenCoord - thumbHalfWidth), (int) textY, (int) (screenCoord + thumb.getIntrinsicWidth() - thumbHalfWidth), (int) (thumb.getIntrinsicHeight() + textY));
        thumb.draw(canvas);
    }

    @Override
    protected void drawTicks(Canvas canvas) {
        if (peekDrawable != null) {
            // One tick per whole value from the truncated minimum to the truncated maximum, both
            // included.
            for (int x = (int) getAbsoluteMinValue(); x <= (int) getAbsoluteMaxValue(); x++) {
                drawPeek(canvas, normalizedToScreen(valueToNormalized(x)));
            }
        }
    }

    private void drawPeek(Canvas canvas, float screenCord) {
        // Centred on screenCord horizontally and on the view's middle vertically.
        peekDrawable.setBounds((int) (screenCord - (peekDrawable.getIntrinsicWidth() / 2)), (int) ((getHeight() - peekDrawable.getIntrinsicHeight()) * 0.5f),
                (int) (screenCord + peekDrawable.getIntrinsicWidth() - (peekDrawable.getIntrinsicWidth() / 2)), (int) ((getHeight() + peekDrawable.getIntrinsicHeight()) * 0.5f));
        peekDrawable.draw(canvas);
    }

}
