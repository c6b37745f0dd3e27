/*
 * A home list row that shows the shared ad view for the place_home_feed slot. On each bind the
 * view is fetched from AdManager and pulled out of whatever parent holds it. An empty text label
 * is hidden, the view is placed into the holder's ad frame, and the frame is made visible. Errors
 * while moving the view are printed and swallowed, so a failed move leaves the row without the ad
 * instead of crashing the list.
 */
package com.cysavan.android.gpulumera.home.item;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ad.AdManager;

import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

public class AdFlexItem extends BaseHomeItem<AdFlexItem.AdViewHolder> {

    public AdFlexItem(SectionItem sectionItem, String id) {
        super(sectionItem, id);
    }

    @Override
    protected AdViewHolder newViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        // Routed through createAdViewHolder so subclasses can supply their own holder.
        return createAdViewHolder(view, adapter);
    }

    protected AdViewHolder createAdViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new AdViewHolder(view, adapter);
    }

    @Override
    protected void onBindItem(FlexibleAdapter<IFlexible> adapter, AdViewHolder holder, int position, List<Object> payloads) {
        bindAdView(adapter, holder, position, payloads);
    }

    protected void bindAdView(FlexibleAdapter<IFlexible> adapter, final AdViewHolder holder, int position, List<Object> payloads) {
        // A null view means no ad is available. The row is then left untouched, keeping whatever
        // its container already shows.
        View view = AdManager.getInstance().getAdView(holder.itemView.getContext(), "place_home_feed");

        if (view != null) {
            // The ad view may still be attached elsewhere; detach it before reuse.
            try {
                ViewParent parent = view.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView tvText = view.findViewById(R.id.tv_text);

            // A label with no text is hidden so it takes no space in the ad layout.
            if (tvText != null && (tvText.getText() == null
                    || tvText.getText().length() <= 0)) {
                tvText.setVisibility(View.GONE);
            }

            // Adding is skipped when the view is already a child of this container, so rebinding
            // the same holder does not add it twice; a missing frame_ad container also skips the
            // step.
            if (holder.adContainer != null && holder.adContainer.indexOfChild(view) == -1) {
                try {
                    ViewParent parent = view.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(view);
                    }
                    holder.adContainer.addView(view);
                    holder.adContainer.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_item_ad;
    }

    public class AdViewHolder extends FlexibleViewHolder {
        /**
         * Null if the layout lacks frame_ad; bindAdView checks for that before using it.
         */
        private FrameLayout adContainer;

        public AdViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            super(view, adapter);

            adContainer = view.findViewById(R.id.frame_ad);
        }
    }
}
