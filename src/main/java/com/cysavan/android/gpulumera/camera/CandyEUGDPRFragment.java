/*
 * Specialises the consent fragment with this app's title string, and newInstance hands the
 * agree-button click listener to the base class before returning the fragment.
 */
package com.cysavan.android.gpulumera.camera;

import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.eugdpr.EUGDPRFragment;

public class CandyEUGDPRFragment extends EUGDPRFragment {
	public static final String TAG = CandyEUGDPRFragment.class.getSimpleName();

	public static CandyEUGDPRFragment newInstance(View.OnClickListener agreeListener) {
		final CandyEUGDPRFragment f = new CandyEUGDPRFragment();
		f.setAgreeListener(agreeListener);
		return f;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.eu_title);
	}

	@Override
	protected void setupContent() {

	}
}
