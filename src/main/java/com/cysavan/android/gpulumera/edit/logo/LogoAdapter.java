/*
 * Gives the stamp list from LogoDateStamp one extra row at the front, so there is always at least
 * one row, even with no stamps. Binding draws each row's drawable, or the "none" image, scaled and
 * padded, and marks it activated when its stamp index equals selectedIndex. A tap reads the
 * holder's current position, moves the selection when selectable is set and then calls the
 * listener. Any change to the scale, the padding or the selection rebinds every row.
 */
package com.cysavan.android.gpulumera.edit.logo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.ui.StampBuilder;

import java.util.ArrayList;

/**
 * The watermark picker list: position 0 is "no stamp", position n shows stamp n - 1 of
 * LogoDateStamp. A tap reports the position; when the list is selectable the tapped row is also
 * marked as the selected one.
 */
public class LogoAdapter extends RecyclerView.Adapter<LogoAdapter.LogoHolder> {

	public interface LogoListener {
		void onLogoSelected(int position);
	}

	private final Context context;
	private final LogoDateStamp logoDateStamp;
	private LogoListener listener;
	private boolean selectable;
	/**
	 * Applied to both the width and the height of each image.
	 */
	private float scale = 1f;
	/**
	 * Applied to all four sides of each row.
	 */
	private int itemPadding;
	/** Selected stamp index; -1 is the "no stamp" row. */
	private int selectedIndex = -1;

	public LogoAdapter(Context context, LogoDateStamp logoDateStamp) {
		this.context = context;
		this.logoDateStamp = logoDateStamp;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setScale(float scale) {
		this.scale = scale;
		notifyDataSetChanged();
	}

	/** @param index the stamp index, -1 for "no stamp" */
	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
		notifyDataSetChanged();
	}

	public void setItemPadding(int padding) {
		this.itemPadding = padding;
		notifyDataSetChanged();
	}

	public void setLogoListener(LogoListener listener) {
		this.listener = listener;
	}

	/** The row at {@code position}: its stamp index and drawable. */
	LogoData getItem(int position) {
		// Row 0 always stands for "no stamp", whatever the stamp list holds.
		if (position == 0) {
			return new LogoData(-1, null);
		}
		ArrayList<StampBuilder.StampDrawable> stamps = logoDateStamp.getStampItems();
		// With 3 stamps, position 3 gives stamps.get(2), while position 4 gives index 3 with a
		// null drawable instead of throwing.
		StampBuilder.StampDrawable stamp = stamps != null && stamps.size() >= position ? stamps.get(position - 1) : null;
		return new LogoData(position - 1, stamp);
	}

	@Override
	public int getItemCount() {
		ArrayList<StampBuilder.StampDrawable> stamps = logoDateStamp.getStampItems();
		// One row more than there are stamps; a null stamp list gives just the "no stamp" row.
		return 1 + (stamps != null ? stamps.size() : 0);
	}

	@Override
	public LogoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new LogoHolder(LayoutInflater.from(context).inflate(R.layout.item_logo, parent, false));
	}

	@Override
	public void onBindViewHolder(LogoHolder holder, int position) {
		LogoData data = getItem(position);
		holder.itemView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
		if (data.drawable != null) {
			holder.image.setImageDrawable(data.drawable);
		} else {
			// Shown for row 0 and for any stamp that is missing.
			holder.image.setImageResource(R.drawable.setting_logo_none);
		}
		holder.image.setScaleX(scale);
		holder.image.setScaleY(scale);
		// selectedIndex -1 matches row 0, so "no stamp" is highlighted by default.
		holder.itemView.setActivated(selectable && data.index == selectedIndex);
		holder.itemView.setOnClickListener(v -> {
			// Read when the tap happens, not at bind time, since rows can move after binding;
			// NO_POSITION means the row is no longer in the adapter.
			int pos = holder.getAdapterPosition();
			if (pos == RecyclerView.NO_POSITION) {
				return;
			}
			if (selectable) {
				// Rebinds every row to move the highlight before the listener is called.
				setSelectedIndex(pos - 1);
			}
			if (listener != null) {
				// Reports the adapter position, not the stamp index; the caller subtracts 1.
				listener.onLogoSelected(pos);
			}
		});
	}

	static class LogoHolder extends RecyclerView.ViewHolder {
		final ImageView image;

		LogoHolder(View itemView) {
			super(itemView);
			image = itemView.findViewById(R.id.iv_logo);
		}
	}
}
