/*
 * Wires a RippleEffect into an image view. Touches go to the effect before normal handling, and
 * the circle is painted in onDraw on top of the image.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An image that answers a click with a ripple.
 */
public class RippleImageView extends AppCompatImageView {
    private final RippleEffect ripple = new RippleEffect(this);

    public RippleImageView(Context context) {
        super(context);
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickRippleListener(RippleClickListener listener) {
        // Setting a listener also makes the view clickable, so the whole gesture arrives.
        ripple.setListener(listener);
    }

    public void setRippleColor(int color) {
        ripple.setColor(color);
    }

    /** Whether the last click was held past the long-press time. */
    public boolean isLongClick() {
        // Reflects the most recent release inside the view; false before any.
        return ripple.isLongClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ripple.onTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Painted after super.onDraw so the circle covers the image.
        ripple.draw(canvas);
    }
}
