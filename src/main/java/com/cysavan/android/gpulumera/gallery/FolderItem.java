/*
 * Binds an ad row in the album grid. bindViewHolder hides the row's video layout and shows a
 * spinner, then asks AdManager for the "place_album_line" ad view and moves it into the row's ad
 * container, hiding the spinner once it is attached. When no ad view comes back, the
 * FolderAdListener given through setAdapter is told the row's position. Items are equal when their
 * itemId matches, and the layout inflated is the one passed to the constructor.
 */
package com.cysavan.android.gpulumera.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

public class FolderItem extends AbstractFlexibleItem<FlexibleViewHolder> implements ISectionable<FlexibleViewHolder, AlbumHeaderItem> {
	public int itemId = 0;
	public AlbumHeaderItem header;
	private int index;
	private String title;
	private FolderAdListener adapter;
	/**
	 * Stays -1 with the one-argument constructor, yet createViewHolder inflates this id, so a
	 * displayed item needs the two-argument constructor.
	 */
	private int layoutResId = -1;

	public FolderItem(int id) {
		itemId = id;
	}
	public FolderItem(int id, int layoutResId) {
		this(id);
		this.layoutResId = layoutResId;
	}

	/**
	 * Only itemId is compared, so two items with the same id count as the same row whatever their
	 * layout.
	 */
	@Override public boolean equals(Object o) {
		if (o instanceof FolderItem) {
			FolderItem inItem = (FolderItem) o;
			return this.itemId == inItem.itemId;
		}
		return false;
	}

	public AlbumHeaderItem getHeader() {
		return header;
	}

	public void setHeader(AlbumHeaderItem headerItem) {
		this.header = headerItem;
	}

	@Override
	public int getLayoutRes() {
		return layoutResId;
	}

	public FolderItemViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
		return new FolderItemViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setAdapter(FolderAdListener adapter) {
		this.adapter = adapter;
	}


	static final class FolderItemViewHolder extends FlexibleViewHolder {
		public FolderItemViewHolder(View itemView, FlexibleAdapter adapter) {
			super(itemView, adapter);
			// The row spans the full screen width with a fixed aspect; for example, a width of
			// 1080 gives (int)(1080 × 0.6722222) = 725 px high.
			itemView.setLayoutParams(new ViewGroup.LayoutParams(CameraAppState.screenSize.x, (int)(CameraAppState.screenSize.x * 0.6722222f)));
			itemView.setPadding(0, 0, 0, DisplayHelper.getInstance(itemView.getContext()).dpToPx(1));
		}
	}

	public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
		// The spinner stays visible until an ad view is actually attached below.
		holder.itemView.findViewById(R.id.ly_video).setVisibility(View.GONE);
		holder.itemView.findViewById(R.id.pb_native_ad).setVisibility(View.VISIBLE);

		ViewGroup adContainer = (ViewGroup) holder.itemView.findViewById(R.id.ad_container);
		if (adContainer != null) {
			// Empties the reused container so that a previous bind's ad does not remain next to
			// this one.
			adContainer.removeAllViews();
			final View ad = AdManager.getInstance().getAdView(holder.itemView.getContext(), "place_album_line");
			if (ad != null) {
				TextView tv = (TextView) ad.findViewById(R.id.tv_text);
				// Hides the ad's text view when it has no text, so it takes no space.
				if (tv != null && (tv.getText() == null || tv.getText().length() <= 0)) {
					tv.setVisibility(View.GONE);
				}
				if (adContainer.indexOfChild(ad) == -1) {
					try {
						ViewParent parent = ad.getParent();
						// A view can have only one parent, so the ad is detached from any other
						// container first; otherwise addView throws IllegalStateException.
						if (parent != null && parent instanceof ViewGroup) {
							ViewGroup viewGroup = (ViewGroup) parent;
							viewGroup.removeView(ad);
						}
						((ViewGroup) adContainer).addView(ad);
						// Reached only if attaching succeeded; after an exception the spinner
						// stays shown.
						holder.itemView.findViewById(R.id.pb_native_ad).setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// With no ad available, the listener gets the holder's current adapter position.
				if (this.adapter != null) {
					this.adapter.onAdFailed(holder.getAdapterPosition());
				}
			}
		}
	}

	public boolean isEnabled() {
		return true;
	}

	/** An ad row is never a page of the album's detail pager. */
	public boolean isHeader() {
		return true;
	}

	/**
	 * Told the adapter position of a row whose ad could not be obtained.
	 */
	public interface FolderAdListener {
		void onAdFailed(int pos);
	}
}
