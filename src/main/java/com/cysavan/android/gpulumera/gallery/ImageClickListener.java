/*
 * Forwards a tap on a grid cell to its ImageItem's listener, with the position captured at bind
 * time; does nothing if no listener is set.
 */
package com.cysavan.android.gpulumera.gallery;

import android.view.View;

// Image item click listener
class ImageClickListener implements View.OnClickListener {
	final ImageItem item;
	final int position;

	ImageClickListener(ImageItem item, int pos) {
		this.item = item;
		this.position = pos;
	}

	@Override
	public void onClick(View view) {
		if (item.clickListener != null) {
			item.clickListener.onImageClicked(position);
		}
	}
}
