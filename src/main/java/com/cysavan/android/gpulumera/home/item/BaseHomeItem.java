/*
 * Common base for home list rows that sit under a SectionItem header in a FlexibleAdapter. The
 * adapter's untyped createViewHolder and bindViewHolder callbacks are forwarded to the typed
 * abstract hooks newViewHolder and onBindItem. Each subclass therefore only supplies a layout, a
 * holder type and its binding. Title, subtitle and image resource are plain fields that are set
 * after construction and read by subclasses at bind time.
 */
package com.cysavan.android.gpulumera.home.item;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

public abstract class BaseHomeItem<VH extends FlexibleViewHolder> extends AbstractFlexibleItem implements ISectionable {
    /**
     * The sole basis of equals, so two items with the same id count as the same row, even across
     * subclasses.
     */
    protected final String id;
    private SectionItem section;
    protected String title;
    protected String subtitle;
    /**
     * A drawable resource id; it stays 0 until setImageRes is called.
     */
    protected int imageRes;

    public BaseHomeItem(SectionItem sectionItem, String id) {
        this.section = sectionItem;
        this.id = id;
    }

    protected abstract int getLayoutId();

    protected abstract VH newViewHolder(View view, FlexibleAdapter<IFlexible> adapter);

    protected abstract void onBindItem(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads);

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public String getId() {
        return id;
    }

    @Override
    public IHeader getHeader() {
        return getSection();
    }

    /**
     * The header must be a SectionItem; any other IHeader throws ClassCastException.
     */
    @Override
    public void setHeader(IHeader parent) {
        setSection((SectionItem) parent);
    }

    public SectionItem getSection() {
        return section;
    }

    public void setSection(SectionItem sectionItem) {
        section = sectionItem;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BaseHomeItem) {
            BaseHomeItem other = (BaseHomeItem) o;
            return this.id.equals(other.id);
        }
        return false;
    }

    @Override
    public int getLayoutRes() {
        return getLayoutId();
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return newItemViewHolder(view, adapter);
    }

    public FlexibleViewHolder newItemViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return newViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindItem(adapter, (FlexibleViewHolder) holder, position, payloads);
    }

    /**
     * The unchecked cast assumes the holder came from this item's newViewHolder. A holder of
     * another type fails with ClassCastException once the subclass hook receives it.
     */
    public void bindItem(FlexibleAdapter<IFlexible> adapter, FlexibleViewHolder holder, int position, List<Object> payloads) {
        onBindItem(adapter, (VH) holder, position, payloads);
    }
}
