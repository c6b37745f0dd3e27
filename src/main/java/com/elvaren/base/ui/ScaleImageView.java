/*
 * Forwards touches to a PressScaler whose two scales can be set. The view grows to the target
 * while pressed and returns to the default afterwards.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An image button that scales up while pressed.
 */
public class ScaleImageView extends AppCompatImageView {
    private final PressScaler scaler = new PressScaler();

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultScale(float scale) {
        scaler.defaultScale = scale;
        // Applied straight away as well, so the resting size matches the default before any touch.
        setScaleX(scale);
        setScaleY(scale);
    }

    public void setTargetScale(float scale) {
        // Takes effect from the next press.
        scaler.targetScale = scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouch(this, event);
        return super.onTouchEvent(event);
    }
}
