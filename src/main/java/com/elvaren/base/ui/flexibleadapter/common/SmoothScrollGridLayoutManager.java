/*
 * Replaces the default smooth scroll with a LinearSmoothScroller aimed at the position and started
 * through this layout manager.
 */
package com.elvaren.base.ui.flexibleadapter.common;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * A GridLayoutManager whose smoothScrollToPosition scrolls smoothly to the item.
 */
public class SmoothScrollGridLayoutManager extends GridLayoutManager {

    public SmoothScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is made per call; starting it stops any smooth scroll already running.
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext());
        // The target is an adapter position; the scroller scrolls until that item is laid out and
        // then settles it into view.
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
