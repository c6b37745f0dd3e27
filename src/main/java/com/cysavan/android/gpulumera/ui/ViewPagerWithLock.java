/*
 * A ViewPager whose swiping can be switched off. setSwipeLock makes touch handling and touch
 * interception report false without reaching the pager. setSwipeUnLock restores normal paging,
 * which is also the state after construction.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerWithLock extends ViewPager {
    private boolean mIsEnabled;

    public ViewPagerWithLock(Context context) {
        super(context);
        mIsEnabled = true;
    }

    public ViewPagerWithLock(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any IllegalArgumentException from the pager's own handling is swallowed and the event is
        // reported as unhandled.
        try {
            return mIsEnabled && super.onTouchEvent(event);
        }
        catch (IllegalArgumentException except) {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return mIsEnabled && super.onInterceptTouchEvent(event);
        }
        catch (IllegalArgumentException except) {
            return false;
        }
    }

    public void setSwipeLock() {
        mIsEnabled = false;
    }

    public void setSwipeUnLock() {
        mIsEnabled = true;
    }
}
