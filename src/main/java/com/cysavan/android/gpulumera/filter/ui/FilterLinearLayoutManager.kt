/*
 * A LinearLayoutManager whose scrollSmoothlyTo reuses one FitScroller, which puts the target row's
 * center on the list's center. Every scroll step takes a fixed time, whatever its length.
 */
package com.cysavan.android.gpulumera.filter.ui

import android.content.Context
import android.graphics.PointF
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.DisplayMetrics

class FilterLinearLayoutManager: LinearLayoutManager {
    private var smoothScroller:FitScroller? = null
    constructor(context: Context?, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout) {
        // With a null context no scroller is made, and scrollSmoothlyTo then does nothing.
        context?.let { smoothScroller = FitScroller(it) }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        context?.let { smoothScroller = FitScroller(it) }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e:Exception) {
        }
    }

    fun scrollSmoothlyTo(position: Int) {
        smoothScroller?.apply {
            // Mode 0 selects the centering branch of calculateDtToFit.
            setScrollMode(0)
            targetPosition = position
            startSmoothScroll(this)
        }
    }

    private inner class FitScroller(context: Context): LinearSmoothScroller(context) {
        /**
         * -1 snaps to the start, 1 snaps to the end, and any other value centers; the
         * snapPreference argument is ignored.
         */
        private var scrollMode = -1
        fun setScrollMode(mode:Int) { scrollMode = mode }
        override fun computeScrollVectorForPosition(targetPosition: Int): PointF?  =
                this@FilterLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int,snapPreference: Int): Int {
            return when(scrollMode) {
                -1 -> super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, SNAP_TO_START)
                1 -> super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, SNAP_TO_END)
                else -> {
                    // The result is the distance that moves the view's center onto the box's
                    // center. Example: a box of 0..1000 and a view of 100..200 give 500 - 150 =
                    // 350.
                    val bCenter = boxStart + (boxEnd - boxStart) / 2
                    val vCenter = viewStart + (viewEnd - viewStart) / 2
                    var dCenter = bCenter - vCenter
                    dCenter
                }
            }
        }
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float =
                displayMetrics?.let { 150f / it.densityDpi } ?: super.calculateSpeedPerPixel(displayMetrics)
        /**
         * Each scroll chunk takes 100 ms regardless of dx.
         */
        override fun calculateTimeForScrolling(dx: Int): Int = 100
    }
}
