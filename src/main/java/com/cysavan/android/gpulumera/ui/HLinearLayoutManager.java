/*
 * Extends a linear layout manager so that a smooth scroll to an item ends with that item centred
 * and takes a controllable time. smoothScrollToPosition estimates the pixel distance from the
 * first child's width. It hands that distance and the stored duration to an inner
 * LinearSmoothScroller, which spreads the time over the distance and centres the target. A jump
 * through scrollToPositionWithOffset instead notifies an optional listener straight after the
 * jump.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class HLinearLayoutManager extends LinearLayoutManager {
    
    private Context mContext;
    /**
     * Time in milliseconds given to each smooth scroller; it becomes the whole scroll time once
     * the estimated distance reaches 10000 pixels.
     */
    private final int mDuration;
    private OnScrollEndListener mOnScrollEndListener;
    
    public HLinearLayoutManager( Context context, int duration ) {
        super( context );
        mContext = context;
        mDuration = duration;
    }
    
    public HLinearLayoutManager( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int duration ) {
        super( context, attrs, defStyleAttr, defStyleRes );
        mContext = context;
        mDuration = duration;
    }
    
    public HLinearLayoutManager( Context context, int orientation, boolean reverseLayout, int duration ) {
        super( context, orientation, reverseLayout );
        mContext = context;
        mDuration = duration;
    }
    
    @Override
    public void smoothScrollToPosition( RecyclerView recyclerView, RecyclerView.State state, int position ) {
        int scroll = 0;
    
        View c = recyclerView.getChildAt( 0 ); // item view
        if ( c != null ) {
            int v = c.getWidth();
            // The item two places after the first visible one is the reference that the distance
            // is measured from.
            int target = findFirstVisibleItemPosition() + 2;
            // The distance is the number of whole item widths between the reference and the
            // target. For example, width 200, first visible 3 and position 8 give target 5, so
            // scroll = |200 × (5 − 8)| = 600.
            scroll = Math.abs( v * ( target - position ) );
            // When the target is the reference itself, the absolute vertical offset of the first
            // child becomes the distance instead.
            if ( scroll == 0 )
                scroll = (int) Math.abs( c.getY() );
        }
    
        CenterSmoothScroller centerSmoothScroller = new CenterSmoothScroller( recyclerView.getContext(), scroll, mDuration );
        centerSmoothScroller.setTargetPosition( position );
        startSmoothScroll( centerSmoothScroller );
    }
    
    @Override
    public void scrollToPositionWithOffset( int position, int offset ) {
        super.scrollToPositionWithOffset( position, offset );
        // Fires synchronously right after the jump; smoothScrollToPosition never calls the
        // listener.
        if ( mOnScrollEndListener != null )
            mOnScrollEndListener.onScrollEndListener();
    }
    
    private class CenterSmoothScroller extends LinearSmoothScroller {
        
        private final float distanceInPixels;
        private final float duration;
        private static final int TARGET_SEEK_SCROLL_DISTANCE_PX = 10000;
        
        public CenterSmoothScroller( Context context, int pixel, int duration ) {
            super( context );
            distanceInPixels = pixel;
            float millisecondsPerPixel = calculateSpeedPerPixel( context.getResources().getDisplayMetrics() );
            // The product is truncated to whole milliseconds before it is kept as a float.
            float time = (int) (Math.abs( pixel ) * millisecondsPerPixel);
            // short scrolls take at least 100 ms, long ones use the given duration
            if ( pixel < TARGET_SEEK_SCROLL_DISTANCE_PX ) {
                if ( time < 100 )
                    time = 100F;
            }
            else
                time = duration;
            
            this.duration = time;
        }
    
        @Override
        public PointF computeScrollVectorForPosition( int targetPosition ) {
            return HLinearLayoutManager.this.computeScrollVectorForPosition( targetPosition );
        }
        
        @Override
        protected int calculateTimeForScrolling( int pixel ) {
            // Splits the total time evenly across the chunks the scroller asks about; a distance
            // of 0 falls back to the default per-pixel speed.
            if ( distanceInPixels == 0 )
                return super.calculateTimeForScrolling( pixel );
            // For example, a distance of 600 and a 300 pixel chunk give proportion 0.5, so the
            // chunk gets half of the stored time.
            float proportion = pixel / distanceInPixels;
            return (int) (duration * proportion);
        }
        
        @Override
        public int calculateDtToFit( int viewStart, int viewEnd, int boxStart, int boxEnd, int type ) {
            // Returns the box centre minus the view centre so the target lands centred: box 0–1000
            // and view 100–300 give 500 − 200 = 300.
            return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2);
        }
    }
    
    public interface OnScrollEndListener {
        void onScrollEndListener();
    }
    
    public void setOnScrollEndListener( OnScrollEndListener onScrollEndListener ) {
        mOnScrollEndListener = onScrollEndListener;
    }
}
