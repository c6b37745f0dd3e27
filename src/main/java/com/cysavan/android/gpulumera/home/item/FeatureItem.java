/*
 * A home list row for one feature, showing a title, a subtitle in the app font and an image with
 * rounded corners. HomeRepository creates it for items in SECTION_FEATURE and fills the title,
 * subtitle and image resource before it is bound. Binding pushes those fields into the holder,
 * which loads the image with Glide.
 */
package com.cysavan.android.gpulumera.home.item;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.util.GlideApp;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.FontHelper;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

public class FeatureItem extends BaseHomeItem<FeatureItem.FeatureViewHolder> {
    public FeatureItem(SectionItem sectionItem, String id) {
        super(sectionItem, id);
    }

    @Override
    protected FeatureViewHolder newViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return createFeatureViewHolder(view, adapter);
    }

    protected FeatureViewHolder createFeatureViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new FeatureViewHolder(view, adapter);
    }

    @Override
    protected void onBindItem(FlexibleAdapter<IFlexible> adapter, FeatureViewHolder holder, int position, List<Object> payloads) {
        bindFeatureView(adapter, holder, position, payloads);
    }

    protected void bindFeatureView(FlexibleAdapter<IFlexible> adapter, FeatureViewHolder holder, int position, List<Object> payloads) {
        // A null title or subtitle leaves the view's current text unchanged rather than clearing
        // it.
        holder.setTitle(title);
        holder.setSubtitle(subtitle);
        // The id may be -1 or 0 when the XML named no drawable or an unknown one; it is passed to
        // Glide as is.
        holder.loadImage(imageRes);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_item_feature;
    }

    /**
     * Only forwards to the base implementation through forwardHolderCallback; no per-item cleanup
     * happens here.
     */
    @Override
    public void unbindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position) {
        forwardHolderCallback(adapter, (FlexibleViewHolder) holder, position);
    }

    public void forwardHolderCallback(FlexibleAdapter<IFlexible> adapter, FlexibleViewHolder holder, int position) {
        super.unbindViewHolder(adapter, holder, position);
    }

    class FeatureViewHolder extends FlexibleViewHolder {
        private ImageView icon;
        private TextView titleView;
        private TextView subtitleView;
        private int cornerRadius;

        FeatureViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            super(view, adapter);

            icon = view.findViewById(R.id.iv_image);
            titleView = view.findViewById(R.id.tv_title);
            subtitleView = view.findViewById(R.id.tv_sub_title);
            // Only the subtitle gets the FontHelper typeface; the title keeps the layout's font.
            subtitleView.setTypeface(FontHelper.getTypeface(view.getContext()));
            // A corner radius of 8 dp, converted to pixels once per holder and reused for every
            // image the holder loads.
            cornerRadius = (int) DisplayHelper.getInstance(view.getContext()).dpToPx(8);
        }

        public void setTitle(String title) {
            if (title != null) {
                titleView.setText(title);
            }
        }

        public void setSubtitle(String subtitle) {
            if (subtitle != null) {
                subtitleView.setText(subtitle);
            }
        }

        /**
         * Skips the memory cache and keeps only the transformed result on disk. The ObjectKey
         * signature ties each cached entry to the resource id, so different drawables never share
         * an entry.
         */
        public void loadImage(int res) {
            GlideApp.with(itemView)
                    .load(res)
                    .apply(new RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .transform(new RoundedCorners(cornerRadius))
                            .signature(new ObjectKey(res)))
                    .into(icon);
        }
    }
}
