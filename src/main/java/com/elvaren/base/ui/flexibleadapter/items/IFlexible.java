/*
 * Defines what the adapter calls for every row. It reads the view type during layout and calls the
 * inflater-based factory to make a holder. It then calls bindViewHolder on each bind and
 * unbindViewHolder when a row is recycled.
 */
package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * An item of a FlexibleAdapter: it names its layout (which is also its view type), makes its
 * view holder and binds it.
 */
public interface IFlexible<VH extends RecyclerView.ViewHolder> {

    boolean isEnabled();

    boolean isSelectable();

    void setSelectable(boolean selectable);

    int getLayoutRes();

    /**
     * The adapter matches this value back to items, so items with equal types must accept the same
     * holder.
     */
    int getItemViewType();

    VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    VH createViewHolder(View view, FlexibleAdapter adapter);

    /**
     * Payloads are empty for a full bind.
     */
    void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);

    void unbindViewHolder(FlexibleAdapter adapter, VH holder, int position);
}
