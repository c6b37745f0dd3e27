/*
 * Base screen for the beauty edit tools. It takes a bitmap through the setImage methods, then in
 * findViews binds the shared controls (bottom bar, seek bars, reset, original, move and
 * undo/redo), sizes them from CameraAppState, and works out a display size that fits the image
 * above the bottom bar. It also builds the slide animations that hide and reveal the side buttons
 * and the animators that move the bottom bar in and out. Once the view is laid out, it checks that
 * both its own bitmap and CameraAppState.lastBitmap are still usable, and removes itself and
 * reports failure if not. Subclasses supply releaseResources and setExiting, which run during
 * teardown and exit.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.ErrorListener;
import com.cysavan.android.gpulumera.edit.FragmentEditImage;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.ViewRecycler;

public abstract class JPBeautyFragment extends CandyFragment implements BeautyCallback {

	/**
	 * Found in findViews by the tag "frag_edit" in the activity's fragment manager; stays null if
	 * no such fragment exists, and notifyEditImage then does nothing.
	 */
	protected FragmentEditImage editFragment;

	protected ImageView undoImage;
	protected ImageView redoImage;
	protected TextView amountText;
	protected Button moveButton;
	protected Button resetButton;
	protected ScaleTextView toggleText;
	protected Button originalButton;
	protected ConstraintLayout undoLayout;
	protected ConstraintLayout redoLayout;
	protected ConstraintLayout undoRedoLayout;

	protected ProgressBar progressBar;

	protected SeekBar valueSeekBar;
	protected StartPointSeekBar balanceSeekBar;
	protected ViewGroup bottomLayout;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	protected DisplayHelper layoutHelper;
	/**
	 * Set only through setImageFlagged; nothing in this class reads it.
	 */
	protected boolean fromRestore;
	/**
	 * Played by showButtons. Its listener makes the side controls invisible while it runs and
	 * visible again when it ends.
	 */
	protected Animation hideAnimation;
	/**
	 * Played by hideButtons. Its listener leaves the side controls invisible when it ends.
	 */
	protected Animation showAnimation;
	protected ErrorListener failureListener;

	protected int thumbDrawableRes;
	protected int progressDrawableRes;
	protected int undoDrawableRes;
	protected int redoDrawableRes;
	protected int okDrawableRes;
	protected int extraDrawableRes;

	/**
	 * Display size as {width, height}, recomputed on every findViews call from the bitmap or,
	 * failing that, the screen size.
	 */
	protected int[] imageSize;
	protected Bitmap bitmap;
	/**
	 * When false, the undo/redo layout is left out of the slide animations.
	 */
	protected boolean undoRedoEnabled;
	protected boolean backAllowed;
	/**
	 * True while either slide animation runs; showButtons(true) and hideButtons(true) skip
	 * starting a new slide while it is set.
	 */
	protected boolean animating;
	/**
	 * Gates both slide directions and is what isEdited reports.
	 */
	protected boolean slideEnabled;
	protected boolean moveActive;
	/**
	 * onClickView ignores every click while this or exiting is true.
	 */
	protected boolean clickLocked;
	/**
	 * Set true when the exit animation starts and false when it ends; it also stops onBackPressed
	 * from starting a second removal.
	 */
	protected boolean exiting;
	/**
	 * Set when setImageTagged gets a non-null item; findViews then shows the progress bar instead
	 * of applying layout sizes.
	 */
	protected boolean loading;

	/**
	 * Class simple name, cached on the first postEditEvent call.
	 */
	protected String simpleName;

	private Animator enterAnimator;
	private Animator exitAnimator;
	private CandyDialog dialog;
	/**
	 * Stored by setEnterRotation and applied only when enterAnim runs.
	 */
	private float pendingRotation;
	private int pendingDuration;
	/**
	 * 0.8 for sideways angles and 1 otherwise, set by rotateViews.
	 */
	private float orientationScale;
	private FragmentEditImage.OnToggleListener toggleListener;
	/**
	 * Runs when the user confirms the reset dialog; may be null, in which case confirming only
	 * closes the dialog.
	 */
	private Runnable resetAction;

	protected void applyLayoutSizes(View view) {
		// Posting delays the image check until after the view is laid out, so a bitmap recycled in
		// the meantime is still caught.
		view.post(this::onPostSave);

		int padding = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);
		layoutHelper.getDimension(R.dimen.seekbar_thumb_offset);
		int seekbarPadding = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);

		// With no known screen size the seek bars get width 0. Otherwise they take 70% of the
		// screen width, e.g. 1080 px gives 756.
		int seekbarWidth = 0;
		if (CameraAppState.screenSize != null) {
			seekbarWidth = (int) (CameraAppState.screenSize.x * 0.7f);
		}

		if (valueSeekBar != null) {
			ViewGroup.LayoutParams params = valueSeekBar.getLayoutParams();
			params.width = seekbarWidth;
			valueSeekBar.setLayoutParams(params);
			valueSeekBar.setPadding(seekbarPadding, padding, seekbarPadding, padding);
		}

		if (balanceSeekBar != null) {
			ViewGroup.LayoutParams params = balanceSeekBar.getLayoutParams();
			params.width = seekbarWidth;
			balanceSeekBar.setLayoutParams(params);
			// The balance bar gets double top padding; its side padding goes through setLRPadding
			// instead of the view padding.
			balanceSeekBar.setPadding(0, padding * 2, 0, padding);
			balanceSeekBar.setLRPadding(seekbarPadding);
		}

		if (this.bottomLayout != null) {
			ViewGroup.LayoutParams params = this.bottomLayout.getLayoutParams();
			params.height = CameraAppState.bottomBarHeight;
			this.bottomLayout.setLayoutParams(params);
			// Raised above its siblings so the image area cannot draw over the bar.
			this.bottomLayout.bringToFront();
		}
	}

	/**
	 * Missing or recycled bitmaps, either this fragment's or the shared last bitmap, remove the
	 * fragment and then tell the failure listener.
	 */
	private void onPostSave() {
		if (!hasValidImage()) {
			detachFragment();
			if (failureListener != null) {
				failureListener.onFailed();
			}
		}
	}

	protected abstract void releaseResources();

	protected void rotateButtons(float angle, int duration, float alpha) {
		// Before onCreateView there are no buttons to rotate, so the call does nothing.
		if (getView() == null) return;
		try {
			// Each control is rotated on its own ViewPropertyAnimator; a null control is skipped.
			if (toggleText != null)
				toggleText.animate().setDuration(duration).rotation(angle);
			if (this.moveButton != null)
				this.moveButton.animate().setDuration(duration).rotation(angle);
			if (this.originalButton != null)
				this.originalButton.animate().setDuration(duration).rotation(angle);
			if (this.resetButton != null)
				this.resetButton.animate().setDuration(duration).rotation(angle);
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log2.Logger2.e("");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log2.Logger2.e("");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log2.Logger2.e("");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log2.Logger2.e("");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log2.Logger2.e("");
	}

	@Override
	public void onDestroy() {
		Log2.Logger2.e("");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log2.Logger2.e("");
		// Subclass cleanup runs first, while the views and animators it may touch still exist.
		// After that, references are dropped and the view tree is recycled before the superclass
		// call.
		releaseResources();

		this.enterAnimator = null;
		this.exitAnimator = null;
		this.hideAnimation = null;
		this.showAnimation = null;
		this.dialog = null;
		this.resetAction = null;

		ViewRecycler.recycle(root);
		BaseUtil.release();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Log2.Logger2.e("");
		super.onDetach();
	}

	/**
	 * Nothing rotates here; enterAnim applies these values when the fragment enters.
	 */
	public void setEnterRotation(float rotation, int duration) {
		this.pendingRotation = rotation;
		this.pendingDuration = duration;
	}

	public void rotateViews(float angle, int duration) {
		// Only exact multiples of a quarter turn count as sideways. For example, -90 or 270 gives
		// 0.8, while 180 or 45 gives 1.
		if (Math.abs(angle) == 90 || Math.abs(angle) == 270) {
			orientationScale = 0.8f;
		} else {
			orientationScale = 1f;
		}
		rotateButtons(angle, duration, orientationScale);
	}

	@Override
	protected void findViews(View root) {
		if (getActivity() == null) {
			Log2.Logger2.e("start get acitivity is null");
		}

		if (imageSize != null) {
			Log2.Logger2.e("width : " + imageSize[0] + " height : " + imageSize[1]);
		}
		// The same validity check as onPostSave, but posted here whether or not the view is still
		// loading.
		root.post(this::onSelectedAgain);

		layoutHelper = DisplayHelper.getInstance(getContext());

		// Only the thumb and progress drawables are applied in this class; the others stay in
		// fields for subclasses.
		thumbDrawableRes = R.drawable.draw_thumb_effect;
		progressDrawableRes = R.drawable.progress_effect_horizon;
		undoDrawableRes = R.drawable.edit_btn_undo_sel;
		redoDrawableRes = R.drawable.edit_btn_redo_sel;
		okDrawableRes = R.drawable.btn_ic_ok;

		try {
			bottomLayout = (ViewGroup) root.findViewById(R.id.layout_bottom);
			// An empty listener makes the bar clickable, so taps on it are consumed instead of
			// reaching the views underneath.
			bottomLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// do not do anything
				}
			});
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		originalButton = root.findViewById(R.id.btn_original);
		undoLayout = root.findViewById(R.id.btn_undo);
		redoLayout = root.findViewById(R.id.btn_redo);
		undoRedoLayout = root.findViewById(R.id.layout_undo_redo);
		toggleText = root.findViewById(R.id.btn_toggle);

		undoImage = root.findViewById(R.id.iv_undo);
		redoImage = root.findViewById(R.id.iv_redo);

		moveButton = root.findViewById(R.id.btn_move);
		progressBar = root.findViewById(R.id.pb_beauty);
		amountText = root.findViewById(R.id.tv_amount);
		if (amountText != null) {
			layoutHelper.applyTextStyle(FontHelper.getTypeface(getContext())
					, R.dimen.fragment_edit_beauty_tv_comment_text_size
					, amountText);
		}

		try {
				// If the view under sb_value is not a SeekBar, the cast fails, valueSeekBar stays
				// as it was, and the seek bar setup below is skipped.
				valueSeekBar = root.findViewById(R.id.sb_value);
		} catch(ClassCastException e) {
			e.printStackTrace();
		}

		resetButton = root.findViewById(R.id.btn_reset);

		if (bottomLayout != null) {
			bottomLayout.getLayoutParams().height = CameraAppState.bottomBarHeight;
			bottomLayout.setAlpha(1f);
		} else {
			// If the bottom layout was not a ViewGroup, the same view is looked up again only to
			// reset its alpha.
			root.findViewById(R.id.layout_bottom).setAlpha(1f);
		}

		if (resetButton != null) {
			resetButton.setOnClickListener(this);
			resetButton.setBackgroundResource(R.drawable.draw_icon_reset);
			layoutHelper.scaleView(resetButton);
		}

		if (valueSeekBar != null) {
			valueSeekBar.setThumb(ContextCompat.getDrawable(getContext(), thumbDrawableRes));
			valueSeekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), progressDrawableRes));
		}

        balanceSeekBar = (StartPointSeekBar) root.findViewById(R.id.sb_balance);
        if (balanceSeekBar != null) {
        	// Starts the balance bar at 0.
        	balanceSeekBar.setValue(0);
        }

		// fit the image size into the screen area above the bottom bar
		imageSize = new int[2];
		// Example: a 1080x1920 screen with a 240 px bottom bar gives maxHeight 1680.
		int maxHeight = CameraAppState.screenSize.y - CameraAppState.bottomBarHeight;
		int maxWidth = CameraAppState.screenSize.x;
		if (bitmap != null && !bitmap.isRecycled()) {
			// The bitmap is scaled, up or down, to exactly the available height. With 1680
			// available, a 3000x4000 bitmap has ratio about 2.381 and becomes 1260x1680.
			if (bitmap.getHeight() != maxHeight) {
				float wRatio = (float) bitmap.getHeight() / (float) maxHeight;
				imageSize[0] = (int) ((float) bitmap.getWidth() / wRatio);
				imageSize[1] = (int) ((float) bitmap.getHeight() / wRatio);
			} else {
				imageSize[0] = bitmap.getWidth();
				imageSize[1] = bitmap.getHeight();
			}
		} else {
			// Without a usable bitmap the full screen size is the starting point, and the clamps
			// below still apply.
			imageSize[0] = CameraAppState.screenSize.x;
			imageSize[1] = CameraAppState.screenSize.y;
		}

		// Width clamp, keeping the aspect ratio: in the example, 1260 is wider than 1080, so both
		// sides are divided by about 1.167, giving 1080x1440.
		if (imageSize[0] > maxWidth) {
			float wRatio = (float) imageSize[0] / (float) maxWidth;
			imageSize[0] = (int) ((float) imageSize[0] / wRatio);
			imageSize[1] = (int) ((float) imageSize[1] / wRatio);
		}
		// Second height clamp, now also leaving room for the soft keys. It multiplies by a ratio
		// below 1, so it only ever shrinks.
		maxHeight = CameraAppState.screenSize.y - CameraAppState.bottomBarHeight - CameraAppState.softKeyHeight;
		if (imageSize != null && imageSize[1] > maxHeight) {
			float wRatio = (float) (maxHeight) / (float) imageSize[1];
			imageSize[0] = (int) ((float) imageSize[0] * wRatio);
			imageSize[1] = (int) ((float) imageSize[1] * wRatio);
		}

		hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_top_beauty);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (resetButton != null) {
					resetButton.setVisibility(View.INVISIBLE);
				}

				if (originalButton != null) {
					originalButton.setVisibility(View.INVISIBLE);
				}

				// Undo/redo is touched only when enabled, so a disabled layout keeps whatever
				// visibility it had.
				if (undoRedoEnabled && undoRedoLayout != null) {
					undoRedoLayout.setVisibility(View.INVISIBLE);
				}
				animating = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (resetButton != null) {
					resetButton.setVisibility(View.VISIBLE);
				}

				if (originalButton != null) {
					originalButton.setVisibility(View.VISIBLE);
				}

				if (undoRedoEnabled && undoRedoLayout != null) {
					undoRedoLayout.setVisibility(View.VISIBLE);
				}

				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_top_beauty);
		showAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animating = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (resetButton != null) {
					resetButton.setVisibility(View.INVISIBLE);
				}

				if (originalButton != null) {
					originalButton.setVisibility(View.INVISIBLE);
				}

				// Unlike the other listener, this one hides the undo/redo layout whether or not
				// undo/redo is enabled.
				if (undoRedoLayout != null) {
					undoRedoLayout.setVisibility(View.INVISIBLE);
				}

				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
			editFragment = (FragmentEditImage) getActivity().getSupportFragmentManager().findFragmentByTag("frag_edit");
		}

		// On large screens the move, original and reset buttons all get the same square size and
		// top/right margins from dimension resources.
		if (layoutHelper.isLargeScreen()) {
			int functionalButtonWrapperSize = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_btn_move_size);
			int functionalButtonWrapperMarginTop = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_functional_button_margin_tb);
			int functionalButtonWrapperMarginRight = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_functional_button_margin_lr);
			
			if (moveButton != null) {
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) moveButton.getLayoutParams();
				layoutParams.width = functionalButtonWrapperSize;
				layoutParams.height = functionalButtonWrapperSize;
				layoutParams.topMargin = functionalButtonWrapperMarginTop;
				layoutParams.rightMargin = functionalButtonWrapperMarginRight;
				moveButton.setLayoutParams(layoutParams);
			}

			if (originalButton != null) {
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) originalButton.getLayoutParams();
				layoutParams.width = functionalButtonWrapperSize;
				layoutParams.height = functionalButtonWrapperSize;
				layoutParams.topMargin = functionalButtonWrapperMarginTop;
				layoutParams.rightMargin = functionalButtonWrapperMarginRight;
				originalButton.setLayoutParams(layoutParams);
			}

			if (resetButton != null) {
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) resetButton.getLayoutParams();
				layoutParams.width = functionalButtonWrapperSize;
				layoutParams.height = functionalButtonWrapperSize;
				layoutParams.topMargin = functionalButtonWrapperMarginTop;
				layoutParams.rightMargin = functionalButtonWrapperMarginRight;
				resetButton.setLayoutParams(layoutParams);
			}


			if (undoRedoLayout != null) {
				int recentUndoRedoWrapperWidth = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_recent_undo_redo_wrapper_layout_width);
				int recentUndoRedoWrapperHeight = (int) layoutHelper.getDimension(R.dimen.original_button_width);
				int recentUndoRedoWrapperMarginRight = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_recent_undo_redo_wrapper_layout_margin_right);

				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) undoRedoLayout.getLayoutParams();
				layoutParams.width = recentUndoRedoWrapperWidth;
				layoutParams.height = recentUndoRedoWrapperHeight;
				layoutParams.topMargin = recentUndoRedoWrapperMarginRight;
				undoRedoLayout.setLayoutParams(layoutParams);
			}
		}

		if (originalButton != null) {
			layoutHelper.scaleView(originalButton);
		}

		if (moveButton != null) {
			layoutHelper.scaleView(moveButton);
		}

		// While still loading, layout sizing and the posted onPostSave check are skipped here, and
		// only the progress bar is shown.
		if (!loading) {
			applyLayoutSizes(root);
		} else {

			if (this.progressBar != null) {
				this.progressBar.setVisibility(View.VISIBLE);
			}

		}

		// Both animators move the bottom bar vertically between the CameraAppState.skinLevel
		// offset and its resting place over 300 ms. The enter animator moves it in; the exit
		// animator moves it back out.
		enterAnimator = ObjectAnimator.ofFloat(bottomLayout, View.TRANSLATION_Y, CameraAppState.skinLevel, 0);
		enterAnimator.setDuration(300);

		exitAnimator = ObjectAnimator.ofFloat(bottomLayout, View.TRANSLATION_Y, 0, CameraAppState.skinLevel);
		exitAnimator.setDuration(300);

		// preference
		prefs = getContext().getSharedPreferences(CameraAppState.prefsName, Context.MODE_PRIVATE);
		// One editor is kept for the fragment's lifetime; changes need commit or apply to be
		// saved.
		prefsEditor = prefs.edit();
	}

	private void onSelectedAgain() {
		if (!hasValidImage()) {
			detachFragment();
			if (failureListener != null) {
				failureListener.onFailed();
			}
		}
	}

	public void setResetAction(Runnable r) {
		this.resetAction = r;
	}

	/**
	 * Builds and shows a confirmation dialog. The positive button runs the task and then closes
	 * the dialog; the negative button only closes it. Both clear the dialog field.
	 */
	private void showResetDialog(final Runnable task) {
		final String title = getString(R.string.beauty_reset_title);
		// Each period opens a grey font tag and each comma closes one. So "a.b,c" renders as a,
		// then b in grey, then c.
		String message = getString(R.string.coll_reset).replace(".", "<font color='#454545'>").replace(",", "</font>");

		CandyDialog dialog = new CandyDialog(getActivity(), title, Html.fromHtml(message),
				new CustomDialog.OnDialogResultListener() {
					@Override
					public void onResultPositive(CustomDialog dialog) {
						if (task != null) {
							task.run();
						}
						dialog.dismiss();
						JPBeautyFragment.this.dialog = null;
					}

					@Override
					public void onResultNegative(CustomDialog dialog) {
						dialog.dismiss();
						JPBeautyFragment.this.dialog = null;
					}

				}) {

			@Override
			protected void onInitLayout() {
				super.onInitLayout();
				// Collapses the dialog's soft-key spacer and instead sizes the dialog body to the
				// bottom bar plus soft key height, so it sits over the bottom bar.
				View view = findViewById(R.id.dummy_softkey);
				if (view != null) {
					view.getLayoutParams().height = 0;
				}
				if (ly_dialog != null) {
					ly_dialog.getLayoutParams().height = CameraAppState.bottomBarHeight + CameraAppState.softKeyHeight;
				}
			}

			@Override
			protected int getChideLayoutRes() {
				return R.layout.custom_dialog_candy_edit;
			}
		};
		dialog.setDialogType(CustomDialog.AlertType.CUSTOM);
		dialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
		dialog.show();
	}

	@Override
	protected void onClickView(View v) {
		// Checked before the superclass handler, so a locked or exiting fragment also skips any
		// handling in the superclass.
		if (clickLocked || exiting) {
			return;
		}
		super.onClickView(v);
		switch (v.getId()) {
			case R.id.btn_reset:
				showResetDialog(resetAction);
				break;
			// Tapping the guide overlay acts like pressing back.
			case R.id.ly_guide:
				onBackPressed();
				break;
		}
	}

	public void setFailureListener(ErrorListener listener) {
		this.failureListener = listener;
	}

	/**
	 * Entry point of the chain setImageFlagged, then setImageTagged, then setImage; each level
	 * adds one piece of state before passing the bitmap on.
	 */
	public void setImageFlagged(Bitmap bitmap, boolean touchable, boolean fromRestore, String item) {
		this.fromRestore = fromRestore;
		this.setImageTagged(bitmap, touchable, item);
	}

	public void setImageTagged(Bitmap bitmap, boolean touchable, String item) {
		// Any non-null item marks the fragment as loading, whatever its contents.
		if (item != null) {
			this.loading = true;
		}
		this.setImage(bitmap, touchable);
	}

	public void setImage(Bitmap bitmap, boolean touchable) {
		// With a null bitmap the fragment removes itself only when the host is not a JPActivity.
		// The field is assigned in every case, so a null here makes hasValidImage return false.
		if (bitmap == null) {
			if (getActivity() != null && getActivity() instanceof JPActivity) {
				((JPActivity)getActivity()).isBackBlocked();
			} else {
				detachFragment();
			}
		}
		this.bitmap = bitmap;
	}

	protected void hideButtons(boolean force) {
		// Without force, the animating flag is cleared first, so a new slide starts even in the
		// middle of one. With force, a running slide blocks it.
		if (!force) {
			animating = false;
		}
		if (!animating && slideEnabled && showAnimation != null) {
			if (this.resetButton != null) {
				this.resetButton.clearAnimation();
				this.resetButton.startAnimation(showAnimation);
			}

			if (this.originalButton != null) {
				this.originalButton.clearAnimation();
				this.originalButton.startAnimation(showAnimation);
			}

			if (this.undoRedoLayout != null && undoRedoEnabled) {
				this.undoRedoLayout.clearAnimation();
				this.undoRedoLayout.startAnimation(showAnimation);
			}
		}
	}

	protected void showButtons(boolean checkHidden) {
		// With checkHidden, nothing happens if any side control is already visible or a slide is
		// running. This stops the reveal from restarting while the controls are already showing.
		if (checkHidden) {
			if (originalButton != null && originalButton.getVisibility() == View.VISIBLE) {
				return;
			}

			if (undoRedoLayout != null && undoRedoEnabled && undoRedoLayout.getVisibility() == View.VISIBLE) {
				return;
			}

			if (resetButton != null && resetButton.getVisibility() == View.VISIBLE) {
				return;
			}

			if (animating) {
				return;
			}
		}

		if (this.originalButton != null) {
			this.originalButton.clearAnimation();
			// hideAnimation is the one whose listener leaves these controls visible at the end.
			this.originalButton.startAnimation(hideAnimation);
		}

		if (this.undoRedoLayout != null && undoRedoEnabled) {
			this.undoRedoLayout.clearAnimation();
			this.undoRedoLayout.startAnimation(hideAnimation);
		}

		if (resetButton != null) {
			resetButton.clearAnimation();
			resetButton.startAnimation(hideAnimation);
		}
	}

	protected void notifyEditImage(boolean active) {
		if (editFragment != null) {
			editFragment.setBodyMode(active);
		}
	}

	protected void setUndoRedoEnabled(boolean enabled) {
		this.undoRedoEnabled = enabled;
	}

	public boolean isBackAllowed() {
		return backAllowed;
	}

	@Override
	public boolean onBackPressed() {
		// When back is allowed and no exit is running, the fragment removes itself. The method
		// returns false both then and when back is not allowed.
		if (isBackAllowed()) {
			if (isBackAllowed()) {
				if (!exiting) {
					remove();
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	protected void toggleMove() {
		// Turning move mode off reveals the side buttons only if slideEnabled. Turning it on calls
		// hideButtons, which checks slideEnabled itself.
		if (moveActive) {
			moveActive = false;
			if (moveButton != null) {
				moveButton.setBackgroundResource(R.drawable.edit_btn_move);
			}
			if (slideEnabled) {
				showButtons(false);
			}
		} else {
			moveActive = true;
			if (moveButton != null) {
				moveButton.setBackgroundResource(R.drawable.edit_btn_move_sel);
			}
			hideButtons(false);
		}

		// The listener gets the new state after the button drawable has been swapped.
		if (toggleListener != null) {
			toggleListener.onChanged(moveActive);
		}
	}

	public boolean isClickLocked() {
		return clickLocked;
	}

	/** True once the user has started changing the image in this tool. */
	public boolean isEdited() {
		// Reports the same flag that gates the button slide animations.
		return slideEnabled;
	}

	public void setToggleListener(FragmentEditImage.OnToggleListener toggleListener) {
		this.toggleListener = toggleListener;
	}

	protected void postEditEvent(int index, int value) {
		// The class name of the concrete subclass is computed once and reused as the source name
		// in every event.
		if (simpleName == null) {
			simpleName = this.getClass().getSimpleName();
		}
		// Posts an EffectItem with this fragment's name and the given index and value on the
		// default EventBus.
		EventBus.getDefault().post(new FragmentEditImage.EffectItem(simpleName, index, value));
	}

	@Override
	public void onSizeChanged(int w, int h) {
	}

	@Override
	public void onRegionChanged(int l, int t, int r, int b) {
	}


	protected abstract void setExiting(boolean s);

	@Override
	public void detachFragment() {
		// Called by the image validity checks and by setImage, so every failure path ends in
		// remove().
		remove();
	}

	@Override
	public void onRenderDone() {
	}

	@Override
	protected void enterAnim() {
		// Applies the rotation stored by setEnterRotation before the bottom bar starts sliding in.
		rotateViews(this.pendingRotation, this.pendingDuration);

		if (enterAnimator != null) {
			enterAnimator.start();
		}
	}

	@Override
	protected void exitAnim(final AnimatorListenerAdapter animatorListener) {
		if (exitAnimator != null) {
			// A new listener is added on each call. The animator is nulled in onDestroyView, so
			// after teardown nothing runs.
			exitAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Flags are cleared before removal so the fragment is not left locked if the
					// transaction throws.
					exiting = false;
					setExiting(false);

					try {
						// A nested fragment is removed through its parent's child manager,
						// otherwise through the activity's manager. commitNow removes it at once
						// instead of queueing the transaction.
						if (getParentFragment() != null) {
							getParentFragment().getChildFragmentManager().beginTransaction()
									.remove(getCurrentFragment()).commitNow();
						} else if (getActivity() != null) {
							getActivity().getSupportFragmentManager()
									.beginTransaction().remove(getCurrentFragment()).commitNow();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onAnimationStart(Animator animator) {
					// Raised at the start so clicks and repeated back presses are ignored for the
					// whole slide-out.
					exiting = true;
					setExiting(true);
				}
			});
			exitAnimator.start();
		}
	}

	protected boolean hasValidImage(){
		// Requires both this fragment's bitmap and the shared CameraAppState.lastBitmap to be
		// non-null and not recycled.
		return bitmap != null && !bitmap.isRecycled() && CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled();
	}

	@Override
	public void onStop2() {
	}

	@Override
	public void onRelease() {
	}
}
