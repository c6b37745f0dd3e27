/*
 * A header row for a group of home items, built by HomeRepository from the section XML. Its fields
 * are fixed at construction. Binding copies the title, subtitle and more label into a
 * SectionViewHolder and uses the clickable flag to show or hide that label. Two headers are equal
 * when their ids match.
 */
package com.cysavan.android.gpulumera.home.item;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.util.FontHelper;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractHeaderItem;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

public class SectionItem extends AbstractHeaderItem {
    private final String id;
    private final String title;
    private final String subtitle;
    private final String more;
    private final boolean clickable;

    @Override
    public int getLayoutRes() {
        return R.layout.home_section;
    }

    public SectionItem(String id, String title, String subtitle, String more, boolean clickable) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.more = more;
        this.clickable = clickable;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return createSectionViewHolder(view, adapter);
    }

    public SectionViewHolder createSectionViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new SectionViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The holder must be a SectionViewHolder made by createSectionViewHolder; any other type
        // throws ClassCastException.
        bindSectionView(adapter, (SectionViewHolder) holder, position, payloads);
    }

    public void bindSectionView(FlexibleAdapter<IFlexible> adapter, SectionViewHolder holder, int position, List<Object> payloads) {
        holder.setTitle(title);
        holder.setSubtitle(subtitle);
        // A null more text becomes an empty string, while a null title or subtitle is passed
        // straight to its TextView, which shows it as empty.
        holder.setMore(more);
        holder.setMoreVisible(clickable);
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SectionItem) {
            SectionItem other = (SectionItem) o;
            // Equality uses the id alone, so headers with different titles but the same id are
            // equal.
            return this.id.equals(other.id);
        }
        return false;
    }

    public class SectionViewHolder extends FlexibleViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private TextView moreView;

        public SectionViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            super(view, adapter);

            titleView = view.findViewById(R.id.tv_title);
            subtitleView = view.findViewById(R.id.tv_sub_title);
            // The subtitle and more label use the FontHelper typeface; the title keeps the
            // layout's font.
            subtitleView.setTypeface(FontHelper.getTypeface(view.getContext()));
            moreView = view.findViewById(R.id.tv_more);
            moreView.setTypeface(FontHelper.getTypeface(view.getContext()));
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }

        public void setSubtitle(String subtitle) {
            subtitleView.setText(subtitle);
        }

        public void setMore(String more) {
            moreView.setText(more == null ? "" : more);
        }

        /**
         * Both branches make the row itself non-clickable, so the flag only decides whether the
         * more label is shown; GONE also removes the label's space.
         */
        public void setMoreVisible(boolean visible) {
            if (visible) {
                moreView.setVisibility(View.VISIBLE);
                itemView.setClickable(false);
            } else {
                moreView.setVisibility(View.GONE);
                itemView.setClickable(false);
            }
        }
    }
}
