/*
 * Reports each scroll offset change to an optional listener. When bounce is on, it widens the
 * horizontal overscroll allowance to a fixed, density-scaled distance. After the children are
 * drawn, it paints a grey right-pointing triangle at the visible right edge while content remains
 * further right. The three setters act independently: only setShowArrow redraws at once, and
 * listener and bounce changes take effect on the next scroll.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The editor's horizontal menu lists: reports every scroll to an OnCustomScrollListener, can
 * bounce past its ends, and shows a small arrow at the right edge while more items lie to the
 * right (setShowArrow turns the arrow off).
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    public interface OnCustomScrollListener {
        void onCustomScroll(int scrollX, int scrollY, int oldX, int oldY);
    }

    private static final int BOUNCE_DP = 40;

    /**
     * Null until set, and scroll changes are then simply not reported.
     */
    private OnCustomScrollListener listener;
    private boolean showArrow = true;
    /**
     * Off by default, so overScrollBy passes the framework's own maxOverScrollX through unchanged.
     */
    private boolean bounce;
    private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomHorizontalScrollView(Context context) {
        super(context);
        arrowPaint.setColor(Color.GRAY);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrowPaint.setColor(Color.GRAY);
    }

    public void setOnCustomScrollListener(OnCustomScrollListener listener) {
        this.listener = listener;
    }

    public void setShowArrow(boolean show) {
        showArrow = show;
        invalidate();
    }

    public void setEnableBounceOverScroll(boolean enable) {
        bounce = enable;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The super call comes first so the framework's scroll bookkeeping is finished before the
        // listener hears the new offsets.
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onCustomScroll(l, t, oldl, oldt);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // the list springs back from the overshoot when the finger lifts
        int overshoot = bounce ? (int) (BOUNCE_DP * getResources().getDisplayMetrics().density) : maxOverScrollX;
        // With bounce on, a screen of density 2.0 gets 40 * 2.0 = 80 px of overshoot. Only the
        // horizontal limit changes; maxOverScrollY is passed on as given.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                overshoot, maxOverScrollY, isTouchEvent);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // canScrollHorizontally(1) turns false once the last pixel of content is visible, so the
        // arrow disappears at the right end.
        if (showArrow && canScrollHorizontally(1)) {
            float size = 8 * getResources().getDisplayMetrics().density;
            // The canvas here is in scrolled content space, so getScrollX is added to pin the
            // arrow to the visible right edge. With density 2 the size is 16 px and the tip sits 8
            // px inside that edge.
            float x = getScrollX() + getWidth() - size;
            float y = getHeight() / 2f;
            Path arrow = new Path();
            arrow.moveTo(x - size / 2, y - size);
            arrow.lineTo(x + size / 2, y);
            arrow.lineTo(x - size / 2, y + size);
            arrow.close();
            canvas.drawPath(arrow, arrowPaint);
        }
    }
}
