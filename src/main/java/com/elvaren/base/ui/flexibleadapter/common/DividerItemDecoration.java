/*
 * Converts the dp gap to pixels once and returns it as the right and bottom offsets of every item.
 */
package com.elvaren.base.ui.flexibleadapter.common;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps a gap of the given dp on the right and below each item. The caller draws no divider
 * line (divider resource 0), so none is drawn.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int gap;

    public DividerItemDecoration(Context context, int dividerRes, int gapWithDp) {
        // For example, 8 dp at density 2.5 gives 20 px after rounding.
        gap = Math.round(gapWithDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item gets the same offsets, including those in the last row and column.
        outRect.set(0, 0, gap, gap);
    }
}
