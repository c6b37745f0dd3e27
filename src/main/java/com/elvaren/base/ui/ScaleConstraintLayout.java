/*
 * Feeds each touch event to its own PressScaler, with the default scales 1.0 and 1.1, then lets
 * ConstraintLayout handle it normally.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.support.constraint.ConstraintLayout;

/**
 * A clickable ConstraintLayout that scales up while pressed.
 */
public class ScaleConstraintLayout extends ConstraintLayout {
    private final PressScaler scaler = new PressScaler();

    public ScaleConstraintLayout(Context context) {
        super(context);
    }

    public ScaleConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scaler runs first, so the scale changes whatever super does with the event.
        scaler.onTouch(this, event);
        return super.onTouchEvent(event);
    }
}
