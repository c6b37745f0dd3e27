/*
 * onDraw draws two stroked circles: a faint full track, then a coloured arc whose sweep is
 * progress out of MAX. setProgress clamps the value and invalidates, so the next draw shows it.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to 100.
 */
public class ArcProgress extends View {
    private static final int MAX = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int progress = 0;

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 4 dp in pixels, for example 12 px at density 3.
        float stroke = getResources().getDisplayMetrics().density * 4;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x55ffffff);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(0xff77cdc9);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped; for example, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets the oval by half the stroke, because the stroke is centred on the path and would
        // otherwise be clipped at the view edges.
        float half = trackPaint.getStrokeWidth() / 2;
        arcRect.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawArc(arcRect, 0, 360, false, trackPaint);
        // Starts at -90 degrees, the top; for example, progress 25 sweeps 90 degrees clockwise.
        canvas.drawArc(arcRect, -90, 360f * progress / MAX, false, progressPaint);
    }
}
