package com.cysavan.android.gpulumera.home.item;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.b_2;
import eu.davidea.flexibleadapter.c.f;
import eu.davidea.flexibleadapter.c.g;

import java.util.List;

/**
 * Each item's parent in the adapter is a SectionItem. Items count as equal when their ids are
 * equal, whatever their section or subclass.
 */
public abstract class BaseHomeItem<VH extends eu.davidea.a.b> extends eu.davidea.flexibleadapter.c.c {
    protected final String id;
    protected String title;
    protected String subtitle;
    protected int imageRes;

    public BaseHomeItem(SectionItem sectionItem, String id) {
        super(sectionItem);
        this.id = id;
    }

    protected abstract int getLayoutId();

    protected abstract VH newViewHolder(View view, b_2<f> adapter);

    protected abstract void onBindItem(b_2<f> adapter, VH holder, int position, List<Object> payloads);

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
    public g e() {
        // This cast and setSection's cast assume the parent is always a SectionItem; any other
        // header type throws ClassCastException.
        return getSection();
    }

    @Override
    public void a(g parent) {
        setSection((SectionItem) parent);
    }

    public SectionItem getSection() {
        return (SectionItem) super.e();
    }

    public void setSection(SectionItem sectionItem) {
        super.a(sectionItem);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BaseHomeItem) {
            BaseHomeItem other = (BaseHomeItem) o;
            // Throws NullPointerException if this item's id is null. hashCode is not overridden to
            // match this equals.
            return this.id.equals(other.id);
        }
        return false;
    }

    @Override
    public int d() {
        return getLayoutId();
    }

    @Override
    public RecyclerView.ViewHolder d(View view, b_2 adapter) {
        return newItemViewHolder(view, adapter);
    }

    public eu.davidea.a.b newItemViewHolder(View view, b_2<f> adapter) {
        return newViewHolder(view, adapter);
    }

    @Override
    public void a(b_2 adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindItem(adapter, (eu.davidea.a.b) holder, position, payloads);
    }

    public void bindItem(b_2<f> adapter, eu.davidea.a.b holder, int position, List<Object> payloads) {
        // This is an unchecked cast, so it relies on the adapter passing the holder created by
        // this item's newViewHolder.
        onBindItem(adapter, (VH) holder, position, payloads);
    }
}
