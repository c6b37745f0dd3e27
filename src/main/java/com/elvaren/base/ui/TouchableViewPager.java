/*
 * A ViewPager whose touch input can be switched off and which lets callers watch raw touches and
 * scroll progress. dispatchTouchEvent swallows every event while blocked or disabled, so neither
 * the listener nor paging sees it. Otherwise the touch listener sees each event before normal
 * dispatch.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TouchableViewPager extends ViewPager {

    public interface OnPagerScrollListener {
        void onPageScrolled2(int position, float positionOffset, int offset);
    }

    private OnTouchCustomListener touchListener;
    private OnPagerScrollListener pagerScrollListener;

    public void setOnPagerScrollListener(OnPagerScrollListener listener) {
        this.pagerScrollListener = listener;
    }

    public TouchableViewPager(Context activity, AttributeSet atti) {
        super(activity, atti);
    }

    /**
     * Toggled by setBlock; unlike setEnabled, it leaves the view's enabled state unchanged.
     */
    private boolean blocked = false;

    public void setBlock(boolean block) {
        blocked = block;
    }

    public void setOnTouchCustomListener(OnTouchCustomListener listener) {
        this.touchListener = listener;
    }

    public interface OnTouchCustomListener {
        void onTouch(MotionEvent event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the event as consumed, so the child pages get no touches either.
        if (blocked) {
            // Return true to ignore the event
            return true;
        } else if (!isEnabled()) {
            return true;
        }

        if (touchListener != null) {
            touchListener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }


    /**
     * Forwards scroll progress after the superclass has updated, passing the page index, the
     * offset fraction in [0, 1) and the pixel offset unchanged.
     */
    @Override
    protected void onPageScrolled(int currentPosition, float positionOffset, int offsetPixels) {
        super.onPageScrolled(currentPosition, positionOffset, offsetPixels);
        if (pagerScrollListener != null) {
            pagerScrollListener.onPageScrolled2(currentPosition, positionOffset, offsetPixels);
        }
    }
}
