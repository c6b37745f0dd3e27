/*
 * Measures and sizes the seek bar with width and height swapped, and turns the canvas before
 * drawing. It replaces touch handling with its own mapping from touch height to progress.
 * setProgressAndThumb re-runs onSizeChanged so the thumb follows the new value at once.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A seek bar standing upright: drawn turned by -90 degrees, so the minimum is at the bottom and
 * the maximum at the top, and a touch's height sets the progress.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass lays its track along its width, so it receives the height as that width.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measured with swapped specs, so its result is swapped back here.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(android.graphics.Canvas canvas) {
        canvas.rotate(-90);
        // Rotating by -90 degrees moves the drawing above the view; translating by -height brings
        // it back, with the start of the track at the bottom.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Left and right padding border the track along the rotated length, so they are
                // subtracted from the height. For height 500, padding 25 each and max 100, a touch
                // at y 250 gives (500 - 25 - 250) / 450 * 100 = 50.
                int span = getHeight() - getPaddingLeft() - getPaddingRight();
                float fromBottom = getHeight() - getPaddingLeft() - event.getY();
                int progress = span <= 0 ? 0 : Math.round(getMax() * fromBottom / span);
                setProgressAndThumb(Math.max(0, Math.min(getMax(), progress)));
                break;
            default:
                break;
        }
        // Returns true for every event while enabled, so the whole gesture stays with this view.
        return true;
    }

    /** Sets the progress and moves the thumb to it at once. */
    public void setProgressAndThumb(int progress) {
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
