/*
 * Keeps the adapter it was made for in mAdapter for subclasses; the sticky-header flag has no
 * effect here. Its click handlers do nothing, and the holder never registers itself as a listener,
 * so they run only if a subclass registers them.
 */
package com.elvaren.base.ui.flexibleadapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;

/**
 * View holder of a FlexibleAdapter item. The adapter takes no item click listeners, so clicks are
 * left to the subclasses that register for them. Sticky headers are not drawn by this adapter, so
 * a holder made for one behaves as any other.
 */
public class FlexibleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        this.mAdapter = adapter;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
