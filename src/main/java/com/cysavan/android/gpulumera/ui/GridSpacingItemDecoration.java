/*
 * Computes per-item offsets for a grid so that columns get equal gaps. It splits the spacing
 * between neighbouring items by column index, with an optional outer edge and a column shift for
 * leading headers.
 */
package com.cysavan.android.gpulumera.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private boolean includeEdge;
    private int headerCount = 0;

    public GridSpacingItemDecoration(int spanCount, int spacing, int headerCount, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        // Stored as an offset added to every adapter position; with spanCount 3 and one header,
        // positions shift by 2, so adapter position 1 lands in column 0.
        this.headerCount = headerCount * (spanCount - 1);
    }

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view) + headerCount; // item position
        int column = position % spanCount; // item column

        if (includeEdge) {
            // Integer math. With spanCount 3 and spacing 30, columns 0, 1 and 2 get left/right of
            // 30/10, 20/20 and 10/30, so every gap, edges included, is 30.
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            // With the same numbers, columns get 0/20, 10/10 and 20/0, so inner gaps stay 30 and
            // the outer edges are 0.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
            // Only rows after the first get a top gap, so the first row sits flush with the top.
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }
}
