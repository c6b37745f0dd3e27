/*
 * Headers start unselectable, so toggleSelection skips them until setSelectable(true) is called.
 */
package com.elvaren.base.ui.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * Base of the section headers; a header is not selectable unless it says so.
 */
public abstract class AbstractHeaderItem<VH extends RecyclerView.ViewHolder> extends AbstractFlexibleItem<VH> implements IHeader<VH> {

    public AbstractHeaderItem() {
        selectable = false;
    }
}
