/*
 * Records the press point on ACTION_DOWN. On an ACTION_UP inside the view, it animates a radius
 * from 0 to the farthest-corner distance and invalidates the host each frame. The host's draw pass
 * then calls draw() to paint the circle. The listener is called either when the animation starts
 * or when it ends, depending on delayClick. longClick is recomputed on every accepted release.
 */
package com.elvaren.base.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The ripple click the Ripple* views share: a released press spreads a circle of the ripple
 * colour from the touch point and calls the RippleClickListener, at once or, with delay click on,
 * when the ripple has finished.
 */
class RippleEffect {
    private static final int DURATION = 300;

    private final View view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RippleClickListener listener;
    private boolean delayClick = false;
    private boolean longClick = false;
    private long downTime;
    /**
     * The press point and the current radius; a radius of 0 means nothing is drawn.
     */
    private float x, y, radius;
    private ValueAnimator animator;

    RippleEffect(View view) {
        this.view = view;
        paint.setColor(0x33000000);
    }

    void setListener(RippleClickListener listener) {
        this.listener = listener;
        // Making the host clickable means it consumes ACTION_DOWN, so it receives the rest of the
        // gesture.
        view.setClickable(true);
    }

    void setColor(int color) {
        paint.setColor(color);
    }

    void setDelayClick(boolean delayClick) {
        this.delayClick = delayClick;
    }

    boolean isLongClick() {
        return longClick;
    }

    void onTouch(MotionEvent event) {
        if (!view.isEnabled()) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                x = event.getX();
                y = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A release outside the bounds starts no ripple and no click. ACTION_MOVE is
                // ignored, so the circle always grows from the down point.
                if (event.getX() >= 0 && event.getY() >= 0 && event.getX() <= view.getWidth() && event.getY() <= view.getHeight()) {
                    // A hold of at least the system long-press timeout counts as long; for
                    // example, with a 500 ms timeout, a 600 ms hold is long.
                    longClick = event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout();
                    start();
                }
                break;
        }
    }

    private void start() {
        // Cancelling a running ripple fires its onAnimationEnd. That resets the radius and, with
        // delay click on, reports the earlier click before the new ripple starts.
        if (animator != null) {
            animator.cancel();
        }
        // The radius reaches the farthest corner so the circle covers the whole view; for example,
        // a tap at (10, 10) on a 100x50 view gives hypot(90, 40) ≈ 98.5.
        float maxRadius = (float) Math.hypot(Math.max(x, view.getWidth() - x), Math.max(y, view.getHeight() - y));
        animator = ValueAnimator.ofFloat(0f, maxRadius);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                view.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Resetting to 0 hides the circle once the animation ends.
                radius = 0;
                view.invalidate();
                if (delayClick) {
                    click();
                }
            }
        });
        animator.start();
        // Without delay click, the listener runs straight after start, while the ripple is still
        // growing.
        if (!delayClick) {
            click();
        }
    }

    private void click() {
        if (listener != null) {
            listener.onClickRipple(view);
        }
    }

    void draw(Canvas canvas) {
        // Skipped at radius 0, so nothing is painted between ripples.
        if (radius > 0) {
            canvas.drawCircle(x, y, radius, paint);
        }
    }
}
