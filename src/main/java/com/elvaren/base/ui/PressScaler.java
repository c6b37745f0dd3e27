/*
 * Holds a default and a target scale and applies them to the view passed with each touch event.
 * Because the scales are per-instance state, each view keeps its own scaler.
 */
package com.elvaren.base.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * The press-to-scale touch rule the Scale* views share: the view grows to the target scale while
 * pressed and returns to its default scale when released or when the finger leaves it.
 */
class PressScaler {
    float defaultScale = 1.0f;
    float targetScale = 1.1f;

    void onTouch(View view, MotionEvent event) {
        // A disabled view ignores touches and keeps whatever scale it has.
        if (!view.isEnabled()) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The pivot is set to the centre on every press, from the current size, so the
                // view grows evenly around its middle.
                view.setPivotX(view.getWidth() / 2f);
                view.setPivotY(view.getHeight() / 2f);
                setScale(view, targetScale);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging outside the bounds drops back to the default scale. The view does not
                // grow again if the finger returns.
                if (event.getX() < 0 || event.getY() < 0 || event.getX() > view.getWidth() || event.getY() > view.getHeight()) {
                    setScale(view, defaultScale);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScale(view, defaultScale);
                break;
        }
    }

    private static void setScale(View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
