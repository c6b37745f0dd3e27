/*
 * Passes each touch event to its own PressScaler with the default scales, then lets RelativeLayout
 * handle it normally.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A clickable RelativeLayout that scales up while pressed.
 */
public class ScaleRelativeLayout extends RelativeLayout {
    private final PressScaler scaler = new PressScaler();

    public ScaleRelativeLayout(Context context) {
        super(context);
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scaler runs before super, whatever super returns.
        scaler.onTouch(this, event);
        return super.onTouchEvent(event);
    }
}
