/*
 * Draws a collage layout as an icon in place of the image drawable. setCollague saves the current
 * drawable and clears it, and passing null puts it back. onDraw fits a frame of the collage's
 * aspect ratio into a square of the icon size, then draws each cell, given as fractions of the
 * frame, inset by a small gap over an offset shadow of the whole frame.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.cysavan.android.gpulumera.e.DetectResult;

/**
 * The camera's collage/ratio button: with a collage it draws that collage's cells (fractions of
 * the frame, frame width = scale x height) as a small icon, filled teal when selected and white
 * otherwise, optionally over a soft shadow; without one it shows its image (the ratio icon).
 */
public class CollagueIconView extends AppCompatImageView {

    private DetectResult collage;
    private int iconSize;
    private boolean selected;
    private boolean shadow = true;
    private Drawable image;
    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CollagueIconView(Context context) {
        super(context);
        shadowPaint.setColor(0x40000000);
    }

    public CollagueIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadowPaint.setColor(0x40000000);
    }

    /**
     * Shows the collage as an icon of the given size (px), with the given left and right margins;
     * null goes back to the image.
     */
    public void setCollague(DetectResult collage, int size, int leftMargin, int rightMargin) {
        this.collage = collage;
        iconSize = size;
        // Margins change only when a collage is set and the layout params carry margins; clearing
        // the collage leaves the margins as they are.
        if (collage != null && getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            params.leftMargin = leftMargin;
            params.rightMargin = rightMargin;
            setLayoutParams(params);
        }
        if (collage != null) {
            // Only a non-null drawable is saved, so setting a second collage after the first does
            // not lose the original image.
            if (getDrawable() != null) {
                image = getDrawable();
            }
            setImageDrawable(null);
        } else if (image != null) {
            setImageDrawable(image);
        }
        invalidate();
    }

    public void setSelect(boolean select) {
        selected = select;
        invalidate();
    }

    public void enableShadow(boolean enable) {
        shadow = enable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (collage == null || collage.rects == null) {
            super.onDraw(canvas);
            return;
        }
        // An iconSize of 0 or less fills the smaller side of the view, and a larger iconSize is
        // capped to that side.
        float size = iconSize > 0 ? Math.min(iconSize, Math.min(getWidth(), getHeight())) : Math.min(getWidth(), getHeight());
        float ratio = collage.scale > 0 ? collage.scale : 1f;
        // A frame wider than tall takes the full width, any other the full height: size 40 with
        // scale 2 gives 40 wide by 20 tall, and scale 0.5 gives 20 wide by 40 tall.
        float h = ratio > 1 ? size / ratio : size;
        float w = h * ratio;
        float left = (getWidth() - w) / 2f;
        float top = (getHeight() - h) / 2f;
        // The gap is 1/40 of the size but at least 1 px; the shadow is the frame shifted one gap
        // right and down, and each cell is inset by one gap per side, so neighbouring cells sit
        // two gaps apart.
        float gap = Math.max(1f, size / 40f);
        if (shadow) {
            canvas.drawRect(left + gap, top + gap, left + w + gap, top + h + gap, shadowPaint);
        }
        cellPaint.setColor(selected ? 0xFF57C0BB : Color.WHITE);
        for (RectF cell : collage.rects) {
            canvas.drawRect(left + cell.left * w + gap, top + cell.top * h + gap,
                    left + cell.right * w - gap, top + cell.bottom * h - gap, cellPaint);
        }
    }
}
