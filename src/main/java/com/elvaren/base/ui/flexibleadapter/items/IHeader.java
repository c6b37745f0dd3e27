package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * An item that heads a section of ISectionable items.
 */
public interface IHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {
}
