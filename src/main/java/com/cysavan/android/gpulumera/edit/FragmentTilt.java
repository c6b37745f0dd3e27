/*
 * Hosts the photo-tilt editor: a TiltView that renders the adjusted bitmap, a signed-value seek
 * bar, a 3-line guide overlay, three mode buttons (straighten, horizontal, vertical) and a
 * press-and-hold button that shows the unedited image. applyLayoutSizes wires every view and then
 * selects straighten mode. After that, seek bar drags go to the TiltView for the current mode, and
 * onPostSave refreshes that mode's label and the thumb text. The int field mode, stored as a
 * TiltView.Mode ordinal, is the state that onClickView, onPostSave and the seek listener share.
 * apply hands the edited bitmap out as a Single while the progress bar marks a save as running.
 */
package com.cysavan.android.gpulumera.edit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.ui.GuideOverlayView;
import com.cysavan.android.gpulumera.ui.TiltView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.ViewRecycler;
import com.elvaren.base.util.Log2.Logger;

import io.reactivex.Single;

public class FragmentTilt extends JPBeautyFragment {
	/**
	 * Holds a TiltView.Mode ordinal rather than the enum, because TiltView.setMode and setData
	 * take an int; it starts at STRAIGHTEN.
	 */
	private int mode = TiltView.Mode.STRAIGHTEN.ordinal();

	private StartPointSeekBar seekBar;
	private ProgressBar progressBar2;
	private ImageView straightenButton, horizontalButton, verticalButton;
	private TextView straightenText, horizontalText, verticalText;

	private TiltView tiltView;
	private Animation fadeOutAnimation;
	private GuideOverlayView guideOverlay;

    public static FragmentTilt newInstance(){
	    FragmentTilt instance = new FragmentTilt();
	    return instance;
	}

	@Override
	protected void init() {
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.layout_tilt;
	}

	@Override
	protected void applyLayoutSizes(View v) {
		tiltView = (TiltView) root.findViewById(R.id.layout_tilt_view);

		// setLayerType exists only from HONEYCOMB onward, so only API levels from HONEYCOMB up to
		// but not including JELLY_BEAN_MR2 switch the tilt view to a software layer; newer levels
		// keep the default layer.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			} else {
				tiltView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

		ConstraintLayout clBottom = (ConstraintLayout) root.findViewById(R.id.layout_bottom);
		ViewGroup.LayoutParams params = clBottom.getLayoutParams();
		int bottomheight = CameraAppState.bottomLayoutHeight;

		params.height = bottomheight;
		clBottom.setLayoutParams(params);
		clBottom.setBackgroundColor(Color.WHITE);

		fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		// When the fade ends, the overlay is set to GONE so it stops drawing; the seek bar's
		// start-tracking handler cancels a running fade so this hide does not fire mid-drag.
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				guideOverlay.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		guideOverlay = (GuideOverlayView) root.findViewById(R.id.layout_guide);
		guideOverlay.setGuidelines(3);

		if (bitmap != null) {
			guideOverlay.setImageSize(bitmap.getWidth(), bitmap.getHeight());
		}

		guideOverlay.setGuideLineWidth((int) DisplayHelper.getInstance(getContext()).dpToPx(1.0f));

		double gw = imageSize[0];
		double gh = imageSize[1];
		// The overlay is the image size divided by 1.3 and centred by constraining all four sides
		// to the parent; for example, an image size of 1300x975 gives a 1000x750 overlay.
		ConstraintLayout.LayoutParams gparams = new ConstraintLayout.LayoutParams((int) (gw / 1.3), (int) (gh / 1.3));
		gparams.topToTop = ConstraintSet.PARENT_ID;
		gparams.bottomToBottom = ConstraintSet.PARENT_ID;
		gparams.leftToLeft = ConstraintSet.PARENT_ID;
		gparams.rightToRight = ConstraintSet.PARENT_ID;
		guideOverlay.setLayoutParams(gparams);

		originalButton.setOnTouchListener(touchListener);

		seekBar = (StartPointSeekBar) root.findViewById(R.id.sb_value);
		seekBar.setTextInfo(FontHelper.getTypeface(getContext()), layoutHelper.getDimen(R.dimen.fragment_edit_beauty_tilt_btn_value_font_size), Color.WHITE);
		seekBar.setValue(0.0);
		seekBar.setThumb(ResourcesCompat.getDrawable(getResources(), R.drawable.draw_thumb_zoom_effect, null));

		if (CameraAppState.screenSize != null) {
			ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) seekBar.getLayoutParams();
			// The seek bar is 60% of the screen width, for example 648 px on a 1080 px screen; if
			// screenSize is null, the layout's own width is kept.
			params2.width = (int) (CameraAppState.screenSize.x * 0.6f);
		}

		seekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {

			@Override
			public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
				// Each handler returns early while exiting or clickLocked is set, so neither the
				// image nor the overlay changes then.
				if (exiting) return;
				if (clickLocked) return;

				// The double progress is truncated to int before it reaches the tilt view, and
				// onPostSave then rewrites the active label from the bar's value.
				tiltView.setProgress((int) progress);
				onPostSave();
			}

			@Override
			public void onStartTrackingTouch(StartPointSeekBar seekBar) {
				if (exiting) return;
				if (clickLocked) return;

				// A fade still running from the previous release is stopped and detached, so the
				// overlay stays visible for the whole new drag.
				if (!fadeOutAnimation.hasEnded()) {
					fadeOutAnimation.reset();
					guideOverlay.clearAnimation();
				}

				slideEnabled = true;
				guideOverlay.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(StartPointSeekBar seekBar) {
				if (exiting) return;
				if (clickLocked) return;

				guideOverlay.startAnimation(fadeOutAnimation);
			}
		});

		progressBar2 = (ProgressBar) root.findViewById(R.id.pb_beauty);

		ConstraintLayout layout_straighten = (ConstraintLayout) root.findViewById(R.id.layout_straighten);
		ConstraintLayout layout_horizontal = (ConstraintLayout) root.findViewById(R.id.layout_horizontal);
		ConstraintLayout layout_vertical = (ConstraintLayout) root.findViewById(R.id.layout_vertical);

		straightenButton = (ImageView) layout_straighten.findViewById(R.id.btn_straighten);
		straightenButton.setOnClickListener(this);
		horizontalButton = (ImageView) layout_horizontal.findViewById(R.id.btn_horizontal);
		horizontalButton.setOnClickListener(this);
		verticalButton = (ImageView) layout_vertical.findViewById(R.id.btn_vertical);
		verticalButton.setOnClickListener(this);

		straightenText = (TextView) layout_straighten.findViewById(R.id.tv_straighten);
		horizontalText = (TextView) layout_horizontal.findViewById(R.id.tv_horizontal);
		verticalText = (TextView) layout_vertical.findViewById(R.id.tv_vertical);
		layoutHelper.applyTextStyle(FontHelper.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tilt_btn_value_font_size, new TextView[]{straightenText, verticalText, horizontalText});

		// This runs after the progress bar is found, because setData receives progressBar2 along
		// with the bitmap, image size and starting mode.
		tiltView.setData(bitmap, imageSize, progressBar2, mode);

		if (moveButton != null) {
			moveButton.setVisibility(View.GONE);
		}

		// Setting a listener, even an empty one, makes the root clickable, so it takes taps that
		// land on empty areas of the layout.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		// This must come after the seek bar, overlay, animation and buttons are assigned, because
		// onClickView uses all of them; it puts straighten mode and its stored value on screen.
		onClickView(straightenButton);
		layoutHelper.adjustView(originalButton);
		backAllowed = true;
		Logger.e("end");
	}

	@Override
	protected void setExiting(boolean exiting) {
		// Only forwards the flag to the tilt view's hide status; the exiting flag that the
		// handlers check is not assigned here.
		if (tiltView != null) {
			tiltView.setHideStatus(exiting);
		}
	}

	/**
	 * Returns null without starting work if the progress bar is already visible, which keeps a
	 * second save from starting. When the tilt view returns a Single, the bar stays visible and
	 * this method does not hide it; when it returns null, the bar is hidden again and null is
	 * returned.
	 */
	public Single<Bitmap> apply(Bitmap saveBitmap) {
		if (progressBar2 != null) {
			if (progressBar2.getVisibility() == View.VISIBLE) return null;
			progressBar2.setVisibility(View.VISIBLE);
		}

		Single<Bitmap> s = tiltView.saveBitmap(saveBitmap);
		if (s == null) {
			if (progressBar2 != null) {
				progressBar2.setVisibility(View.GONE);
			}
		} else {
			return s;
		}
		return null;
	}

	@Override
	protected void onClickView(View view) {
		if (clickLocked) return;
		if (exiting) return;

		super.onClickView(view);

		// A visible overlay that is not already fading starts fading when the user switches modes.
		if (guideOverlay.getVisibility() == View.VISIBLE && fadeOutAnimation.hasEnded()) {
			guideOverlay.startAnimation(fadeOutAnimation);
		}

		// Each case keeps its own stored progress in the tilt view, so the seek bar jumps to that
		// mode's value. The chosen button is shown at full alpha and the other two at 0.4; unknown
		// ids change nothing.
		switch (view.getId()) {
			case R.id.btn_straighten:
				mode = TiltView.Mode.STRAIGHTEN.ordinal();
				tiltView.setMode(mode);
				seekBar.setValue(tiltView.getStraightenProgress());
				onPostSave();
				horizontalButton.setAlpha(0.4f);
				verticalButton.setAlpha(0.4f);
				straightenButton.setAlpha(1.0f);
				break;
			case R.id.btn_horizontal:
				mode = TiltView.Mode.HORIZONTAL.ordinal();
				tiltView.setMode(mode);
				seekBar.setValue(tiltView.getHorizontalProgress());
				onPostSave();
				horizontalButton.setAlpha(1.0f);
				verticalButton.setAlpha(0.4f);
				straightenButton.setAlpha(0.4f);
				break;
			case R.id.btn_vertical:
				mode = TiltView.Mode.VERTICAL.ordinal();
				tiltView.setMode(mode);
				seekBar.setValue(tiltView.getVerticalProgress());
				onPostSave();
				horizontalButton.setAlpha(0.4f);
				verticalButton.setAlpha(1.0f);
				straightenButton.setAlpha(0.4f);
				break;
		}
	}

	/**
	 * Formats the seek bar value with its sign: a negative value keeps its own minus, and any
	 * other value gets "+". When the value formats as "+0", the active mode's label is cleared but
	 * the thumb still shows "+0". Only the active mode's label is rewritten, so the other labels
	 * keep their last values, dimmed to 0.4. A mode that is neither VERTICAL nor HORIZONTAL falls
	 * through to the straighten branch.
	 */
	private void onPostSave() {
		String text = "";

		if (seekBar.getProgress() < 0) {
			text = "" + seekBar.getProgress();
		} else {
			text = "+" + seekBar.getProgress();
		}

		if (mode == TiltView.Mode.VERTICAL.ordinal()) {
			if (!text.equals("+0"))
				verticalText.setText(text);
			else
				verticalText.setText("");

			verticalText.setAlpha(1.0f);
			horizontalText.setAlpha(0.4f);
			straightenText.setAlpha(0.4f);
		} else if (mode == TiltView.Mode.HORIZONTAL.ordinal()) {
			if (!text.equals("+0"))
				horizontalText.setText(text);
			else
				horizontalText.setText("");

			verticalText.setAlpha(0.4f);
			horizontalText.setAlpha(1.0f);
			straightenText.setAlpha(0.4f);
		} else {
			if (!text.equals("+0"))
				straightenText.setText(text);
			else
				straightenText.setText("");

			verticalText.setAlpha(0.4f);
			horizontalText.setAlpha(0.4f);
			straightenText.setAlpha(1.0f);
		}

		seekBar.setThumbString(text);
	}

	@Override
	protected void releaseResources() {
		if (root != null) {
			// Recycles the view tree and drops the touch listener before the shared cleanup; after
			// this, the fragment's views should not be used.
			ViewRecycler.recycle(root);
		}

		touchListener = null;

		BaseUtil.cleanUp();
	}

	/**
	 * While the original button is held down, the tilt view shows the unedited bitmap, and it
	 * returns to the edited one on release or cancel. ACTION_MASK strips the pointer index so that
	 * only the action is compared. The listener returns true, consuming the event, except while
	 * exiting.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (exiting) return false;

			if (v.getId() == R.id.btn_original) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
						tiltView.showOriginalBitmap(true);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						originalButton.setBackgroundResource(R.drawable.edit_btn_original);
						tiltView.showOriginalBitmap(false);
						break;
				}
			}

			return true;
		}
	};
}
