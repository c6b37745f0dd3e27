/*
 * Feeds a fixed list of mode fragments to a pager and tells each page which position is current
 * and whether it is enabled.
 */
package com.cysavan.android.gpulumera.camera;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class CameraPagerAdapter extends FragmentStatePagerAdapter {
	private List<CameraModeFragment> pages;
	private int currentPosition = 0;
	private boolean enabled = false;

	public CameraPagerAdapter(FragmentManager supportFragmentManager, @NonNull List<CameraModeFragment> pages) {
		super(supportFragmentManager);
		this.pages = pages;
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the list's own instance, first stamping its index and the current checked state.
		final CameraModeFragment fragment = pages.get(position);
		fragment.setIndex(position);
		fragment.setChecked(currentPosition, enabled);
		return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
		final CameraModeFragment f = (CameraModeFragment)object;
		if (f != null) {
			f.setChecked(currentPosition, enabled);
		}
		// The base result is POSITION_UNCHANGED, so pages are not rebuilt; setChecked above
		// refreshes them instead.
		return super.getItemPosition(object);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	public void updatePageState(int position, boolean enabled) {
		// Stored first so later getItem calls use it, then pushed to every page, shown or not.
		this.enabled = enabled;
		this.currentPosition = position;
		for (CameraModeFragment f : pages) {
			f.setChecked(currentPosition, enabled);
		}
	}

	public int getCurrentPosition() {
		return currentPosition;
	}
}
