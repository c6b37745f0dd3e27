/*
 * Keeps the checked state in CompoundButton and a separate slider position from 0 to 1 that onDraw
 * reads. setChecked slides the position toward the new end over 150 ms, but only when the state
 * really changes and the view is attached. Otherwise, and always in setCheckedNotAnimation, the
 * position jumps straight there. onDraw takes the drawable path when both frame and slider exist
 * and otherwise paints its own track and knob. onMeasure sizes to the frame, or to 44 by 24 dp
 * without one.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch whose slider slides over a frame. Without drawables it draws a rounded track
 * (grey off, teal on) and a white round slider; setDrawableResIds gives it the frame, the track
 * ("state"), an overlay mask and the slider as drawables instead.
 */
public class SwitchButton extends CompoundButton {
    private static final int ANIM_MS = 150;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * All four are null until setDrawableResIds. Frame and slider together select the drawable
     * path, while state and mask are each optional.
     */
    private Drawable frame, state, mask, slider;
    /** Slider position: 0 off (left) to 1 on (right). */
    private float position;
    private ValueAnimator animator;

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableResIds(int frameRes, int stateRes, int maskRes, int sliderRes) {
        frame = ContextCompat.getDrawable(getContext(), frameRes);
        state = ContextCompat.getDrawable(getContext(), stateRes);
        mask = ContextCompat.getDrawable(getContext(), maskRes);
        slider = ContextCompat.getDrawable(getContext(), sliderRes);
        requestLayout();
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        // Must be read before super.setChecked, which changes isChecked.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // Covers constructor-time and rebind calls: an unchanged or detached switch gets no
        // animation.
        if (!changed || !isAttachedToWindow()) {
            setPosition(checked ? 1f : 0f);
            return;
        }
        if (animator != null) {
            // Cancelling first stops an earlier slide from writing positions after this one
            // starts. The new slide begins from wherever position currently stands.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(position, checked ? 1f : 0f).setDuration(ANIM_MS);
        animator.addUpdateListener(a -> setPosition((float) a.getAnimatedValue()));
        animator.start();
    }

    /** Sets the state with the slider put straight at its end (a rebind shows no slide). */
    public void setCheckedNotAnimation(boolean checked) {
        if (animator != null) {
            animator.cancel();
        }
        super.setChecked(checked);
        setPosition(checked ? 1f : 0f);
    }

    private void setPosition(float position) {
        this.position = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int w = frame != null ? frame.getIntrinsicWidth() : (int) (44 * density);
        int h = frame != null ? frame.getIntrinsicHeight() : (int) (24 * density);
        // resolveSize keeps the wanted size unless the parent's spec is exact or its at-most limit
        // is smaller.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (frame != null && slider != null) {
            // The slider is as wide as its drawable, or as wide as the view is tall when it has no
            // intrinsic width, but never wider than the view.
            int sw = Math.min(slider.getIntrinsicWidth() > 0 ? slider.getIntrinsicWidth() : h, w);
            int x = (int) ((w - sw) * position);
            if (state != null) {
                // the track slides with the slider; the frame hides what leaves it
                int shift = (int) ((w - sw) * (position - 1));
                // At position 1 the track spans 0 to 2w - sw; at position 0 it is shifted left by
                // w - sw. For w 100 and sw 40, the bounds are -60..100 at 0 and 0..160 at 1, and
                // the clip keeps only 0..100.
                state.setBounds(shift, 0, shift + 2 * w - sw, h);
                canvas.save();
                canvas.clipRect(0, 0, w, h);
                state.draw(canvas);
                canvas.restore();
            }
            if (mask != null) {
                mask.setBounds(0, 0, w, h);
                mask.draw(canvas);
            }
            frame.setBounds(0, 0, w, h);
            frame.draw(canvas);
            // The slider gets the view's drawable state, so pressed or checked variants of it
            // apply.
            slider.setState(getDrawableState());
            slider.setBounds(x, 0, x + sw, h);
            slider.draw(canvas);
            return;
        }
        float r = h / 2f;
        paint.setColor(blend(0xFFBDBDBD, 0xFF26A69A, position));
        canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
        paint.setColor(Color.WHITE);
        // The knob's centre travels from r to w - r, and its radius is 80 percent of half the
        // height.
        canvas.drawCircle(r + (w - 2 * r) * position, r, r * 0.8f, paint);
    }

    /**
     * Mixes each channel linearly and drops alpha, so the result is opaque. At t 0.5 it lies
     * halfway between the grey and the teal.
     */
    private static int blend(int from, int to, float t) {
        return Color.rgb((int) (Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }
}
