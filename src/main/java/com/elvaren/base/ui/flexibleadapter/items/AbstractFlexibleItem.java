/*
 * Supplies defaults for IFlexible: enabled and selectable flags, the layout resource as view type,
 * and a holder factory. The factory inflates the layout against parent without attaching it, then
 * passes the view to createViewHolder(View, adapter). A subclass overrides one factory or the
 * other; if it overrides neither, building a holder throws. Unbinding does nothing by default.
 */
package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;

/**
 * Base of the adapter's items: enabled and selectable, with the layout as view type. A subclass
 * makes its holder either from the inflater or from the inflated view.
 */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {

    protected boolean enabled = true;
    protected boolean selectable = true;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public int getItemViewType() {
        // Because the layout is the view type, two item classes with the same layout share holders
        // in the adapter.
        return getLayoutRes();
    }

    @Override
    public VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the view itself; parent still
        // provides the layout params.
        return createViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public VH createViewHolder(View view, FlexibleAdapter adapter) {
        // Reached only when a subclass overrides neither factory.
        throw new IllegalStateException(getClass().getSimpleName() + " makes no view holder");
    }

    @Override
    public void unbindViewHolder(FlexibleAdapter adapter, VH holder, int position) {
    }
}
