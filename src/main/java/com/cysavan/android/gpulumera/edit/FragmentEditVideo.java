/*
 * Runs the bottom action bar of an edit screen: it inflates its layout once and keeps it in
 * rootView, so later onCreateView calls re-bind and re-size that same view tree instead of
 * inflating again. Bar heights and the ad icon width come from CameraAppState. Clicks go by view
 * id: share and delete go to the base-class flow, cancel goes to a CandyActivity host, and GIF
 * saving goes to an ActivityAlbum host. Seek bar moves are passed on as int values to an optional
 * StartPointListener. The ad icon's frame animation starts in onViewCreated, after bindViews has
 * set ivAdPresent, and stops in onDetach.
 */
package com.cysavan.android.gpulumera.edit;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.base.CandyActivity;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.elvaren.android.ad.AdInfo;
import com.elvaren.base.ui2.AnalyticsTracker;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.Log2.Logger2;

public class FragmentEditVideo extends EditFragment {

	private ConstraintLayout layoutBottomOx;

	private ScaleImageView btnEditCancel;

	private ConstraintLayout layoutBottom;

	private StartPointSeekBar sbVolume;
	private TextView tvVolume;

	private ScaleConstraintLayout layoutAdPresent;
	private ImageView ivAdPresent;

	private ScaleImageView btnSaveGif;

	/**
	 * Receives each seek bar value truncated to int; while null, seek bar changes are dropped.
	 */
	private StartPointListener startPointListener;

	public interface StartPointListener {
		void onStartPointChanged(int startPoint);
	}

	/**
	 * Cached view tree, returned again by onCreateView so the views keep their state between view
	 * recreations.
	 */
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupDefaults();
	}

	public void setStartPointListener(StartPointListener listener) {
		startPointListener = listener;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Reuse path: the cached tree still needs bindViews to reinstall listeners and
		// applyLayoutSizes to reapply sizes from CameraAppState.
		if (rootView != null) {
			bindViews(rootView);
			applyLayoutSizes();
			return rootView;
		}

		// attachToRoot is false because the returned view is added to the container by the
		// fragment host, not by this call.
		rootView = inflater.inflate(R.layout.fragment_edit_video, container, false);


		bindViews(rootView);
		applyLayoutSizes();

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if(ivAdPresent != null) {
			// The ad animation is picked by the CameraAppState.isKoreanLocale flag; any new branch
			// needs a matching drawable.
			if(CameraAppState.isKoreanLocale) {
				ivAdPresent.setBackgroundResource(R.drawable.ad1_animation_kr);
			} else {
				ivAdPresent.setBackgroundResource(R.drawable.ad1_animation_eng);
			}
		}

		// Fade-in over 300 ms: clearAnimation drops any view animation still running, and alpha
		// restarts from 0 so a reused tree fades in too.
		if (rootView != null) {
			rootView.clearAnimation();
			rootView.setAlpha(0);
			rootView.animate().alpha(1).setDuration(300L).start();
		}
		// The cast throws if the background is not an AnimationDrawable; the exception is printed
		// and the icon just stays still.
		try {
			if(ivAdPresent != null) {
				AnimationDrawable aniAdPresent = (AnimationDrawable) ivAdPresent.getBackground();
				// The isRunning check keeps a reused, still-running animation from being
				// restarted.
				if(aniAdPresent != null && !aniAdPresent.isRunning()) {
					aniAdPresent.start();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupDefaults() {
	}

	private void bindViews(View rootView) {
		if (rootView == null) {
			return;
		}

		layoutBottomOx = (ConstraintLayout) rootView.findViewById(R.id.layout_bottom_ox);
		btnEditCancel = (ScaleImageView) rootView.findViewById(R.id.btn_edit_cancel);
		layoutBottom = (ConstraintLayout) rootView.findViewById(R.id.layout_bottom);

		sbVolume = (StartPointSeekBar) rootView.findViewById(R.id.sb_volume);
		tvVolume = (TextView) rootView.findViewById(R.id.tv_volume);

		layoutAdPresent = (ScaleConstraintLayout) rootView.findViewById(R.id.layout_iconAdPresent);
		ivAdPresent = (ImageView) rootView.findViewById(R.id.iv_iconAdPresent);

		// sideView and contentView are fields of the parent class, bound here to the delete and
		// share buttons.
		sideView = (ScaleImageView) rootView.findViewById(R.id.btn_delete);
		contentView = (ScaleImageView) rootView.findViewById(R.id.btn_share);
		btnSaveGif = (ScaleImageView) rootView.findViewById(R.id.btn_save_gif);

		// This fragment is the click listener for these buttons; onClickView below picks the
		// action by view id.
		btnEditCancel.setOnClickListener(this);
		sideView.setOnClickListener(this);
		contentView.setOnClickListener(this);
		btnSaveGif.setOnClickListener(this);
		layoutAdPresent.setOnClickListener(this);

		sbVolume.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
			@Override
			public void onProgressChanged(StartPointSeekBar seekBar, double value) {
				if (startPointListener != null) {
					// The cast truncates toward zero, so 12.7 becomes 12 and -3.6 becomes -3.
					startPointListener.onStartPointChanged((int) value);
				}
			}

			@Override
			public void onStopTrackingTouch(StartPointSeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(StartPointSeekBar seekBar) {

			}
		});

		layoutAdPresent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getActivity() == null) {
					return;
				}

				try {
					// An empty ad id is logged as "Unknown"; any exception from the tracker or the
					// id lookup is only logged, so the ad is still shown.
					AnalyticsTracker.getInstance(getActivity()).logEvent("AdBox_Click", "AdBox", "Click", "Gallery_detail", "Video",
							(AdInfo.getInstance().getAdId().isEmpty() ? "Unknown" : AdInfo.getInstance().getAdId()));
				} catch (Exception e) {
					Logger2.e("sendFirebaseAnalytics error");
				}

				AdManager.getInstance().showAd("place_home_ad");
			}
		});
	}

	private void applyLayoutSizes() {
		DisplayHelper helper = DisplayHelper.from(getActivity());

		if(layoutBottomOx != null) {
			layoutBottomOx.getLayoutParams().height = CameraAppState.bottomOxHeight;
		}

		if (layoutBottom != null) {
			layoutBottom.getLayoutParams().height = CameraAppState.bottomLayoutHeight;
		}

		if(layoutAdPresent != null) {
			// One fifth of the screen width, e.g. 1080 px wide gives 216 px.
			layoutAdPresent.getLayoutParams().width = CameraAppState.screenSize.x / 5;
		}

		try {

			// Centers each button's drawable in a square of zoomScale, using the delete drawable's
			// height for all three buttons, e.g. zoomScale 150 and height 60 give 75 - 30 = 45 px
			// of padding on each side. A failure here leaves the default padding.
			int defaultPadding = (int) (CameraAppState.zoomScale / 2.f)
					- (ContextCompat.getDrawable(getActivity(), R.drawable.edit_btn_delete)).getIntrinsicHeight() / 2;


			sideView.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
			contentView.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
			btnSaveGif.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
		} catch(Exception e) {
			e.printStackTrace();
		}

		// The ad icon is sized as a square from a dimension resource.
		int imgSize = (int)helper.getDimen(R.dimen.fragment_edit_ad_size);
		DisplayHelper.setSize(imgSize, imgSize, ivAdPresent);
	}

	/**
	 * Detaches this fragment and always returns false.
	 */
	public boolean closeFragment() {
        detachFragment();
        return false;
    }

	@Override
	protected void onClickView(View v) {
		super.onClickView(v);

		switch (v.getId()) {
			case R.id.btn_share:
				onCloseRequested();
				break;

			case R.id.btn_delete:
				showExitDialog();
				break;

			case R.id.btn_edit_cancel:
				// instanceof is false for null, so each branch casts only when the host activity
				// is of the expected type; other hosts ignore the click.
				if(getActivity() != null && getActivity() instanceof CandyActivity) {
					((CandyActivity) getActivity()).onEditCancel();
				}
				break;

			case R.id.btn_save_gif:
				if(getActivity() != null && getActivity() instanceof ActivityAlbum) {
					((ActivityAlbum) getActivity()).saveGif();
				}
				break;
		}
	}

	/**
	 * Rotates only the share, delete and GIF buttons to rot degrees over dur ms; the cancel button
	 * and ad icon keep their angle.
	 */
	public void rotateButtons(float rot, int dur) {
		if (contentView != null) {
			contentView.animate().setDuration(dur).rotation(rot);
		}
		if (sideView != null) {
			sideView.animate().setDuration(dur).rotation(rot);
		}
		if(btnSaveGif != null) {
			btnSaveGif.animate().setDuration(dur).rotation(rot);
		}
	}

	@Override
	protected void onExitConfirmed() {
		super.onExitConfirmed();
		// Runs after the base exit handling, then tells an album host that the edit was confirmed.
		if(getActivity() != null && getActivity() instanceof ActivityAlbum) {
			((ActivityAlbum) getActivity()).onEditConfirmed();
		}
	}

	@Override
	protected void onClosed() {
		super.onClosed();
		if(getActivity() != null && getActivity() instanceof ActivityAlbum) {
			((ActivityAlbum) getActivity()).onEditClosed();
		}
	}

	@Override
	public void onDetach() {
		// The animation is stopped before super.onDetach so it does not keep cycling frames for a
		// view that is no longer attached.
		try {
			if(ivAdPresent != null) {
				AnimationDrawable aniAdPresent = (AnimationDrawable) ivAdPresent.getBackground();
				if(aniAdPresent != null && aniAdPresent.isRunning()) {
					aniAdPresent.stop();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		super.onDetach();
	}
}
