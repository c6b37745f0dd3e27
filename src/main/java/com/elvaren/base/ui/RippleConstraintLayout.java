/*
 * Sends every touch event to its RippleEffect before normal ConstraintLayout handling. It draws
 * the ripple circle after the children, so the circle appears over them.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.support.constraint.ConstraintLayout;

/**
 * A ConstraintLayout that answers a click with a ripple over its children.
 */
public class RippleConstraintLayout extends ConstraintLayout {
    private final RippleEffect ripple = new RippleEffect(this);

    public RippleConstraintLayout(Context context) {
        super(context);
    }

    public RippleConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickRippleListener(RippleClickListener listener) {
        // The effect also makes the layout clickable, so the layout keeps receiving the gesture
        // through to the release.
        ripple.setListener(listener);
    }

    public void setRippleColor(int color) {
        ripple.setColor(color);
    }

    /** With delay click on, the listener is called when the ripple has finished. */
    public void setRippleDelayClick(boolean delayClick) {
        ripple.setDelayClick(delayClick);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ripple.onTouch(event);
        // The ripple sees each event first; returning super's result keeps normal press and click
        // behaviour.
        return super.onTouchEvent(event);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after dispatchDraw so the circle covers the children rather than sitting under
        // them.
        ripple.draw(canvas);
    }
}
