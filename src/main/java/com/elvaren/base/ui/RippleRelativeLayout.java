/*
 * Sends each touch to its RippleEffect before normal RelativeLayout handling. It paints the ripple
 * after the children so it lies over them.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that answers a click with a ripple over its children.
 */
public class RippleRelativeLayout extends RelativeLayout {
    private final RippleEffect ripple = new RippleEffect(this);

    public RippleRelativeLayout(Context context) {
        super(context);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickRippleListener(RippleClickListener listener) {
        // Also makes the layout clickable, so it receives the gesture through to the release.
        ripple.setListener(listener);
    }

    public void setRippleColor(int color) {
        ripple.setColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ripple.onTouch(event);
        // The ripple sees the event first; super's result keeps ordinary press handling.
        return super.onTouchEvent(event);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after dispatchDraw so the circle covers the child views.
        ripple.draw(canvas);
    }
}
