/*
 * Hosts the face-lift editing screen around a FaceLiftView and switches between two control
 * layouts. One is an auto layout with an amount slider and a balance slider. The other is a manual
 * layout with the amount slider, a move button and undo/redo. applyLayoutSizes finds the views,
 * sizes them and hands the image to the FaceLiftView, but leaves the sliders disabled unless
 * restoring. onSizeChanged later attaches the slider and touch listeners and enables back
 * navigation. Inherited flags (clickLocked, exiting, undoRedoEnabled, slideEnabled, backAllowed)
 * are shared by every listener to decide whether input is acted on.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.cysavan.android.gpulumera.ui.FaceLiftView;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.ViewRecycler;
import com.elvaren.base.util.Log2.Logger;

import io.reactivex.Single;

public class FragmentFaceLift extends JPBeautyFragment {

	private FaceLiftView faceLiftView;
	private TextView tvBalance;
	private TextView tvBalanceLeft;
	private TextView tvBalanceRight;

	public static FragmentFaceLift newInstance() {
		return new FragmentFaceLift();
	}

	@Override
	protected void init() {

	}

	@Override
	protected int getLayoutRes() {
		return R.layout.layout_facelift;
	}

	@Override
	protected void applyLayoutSizes(View view) {
		super.applyLayoutSizes(view);

		// Layout lookups must run before anything that reads faceLiftView, tvBalance or the hint
		// views, because the rest of this method and the listeners dereference them.
		faceLiftView = root.findViewById(R.id.layout_beauty);
		faceLiftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Makes the view clickable.
			}
		});

		ConstraintLayout bottomLayout = root.findViewById(R.id.layout_bottom);
		ViewGroup.LayoutParams lp = bottomLayout.getLayoutParams();
		// The bottom bar height comes from shared camera state rather than the layout XML, so it
		// matches other screens measured at runtime.
		lp.height = CameraAppState.bottomLayoutHeight;
		bottomLayout.setLayoutParams(lp);

		undoRedoLayout.bringToFront();

		tvBalance = root.findViewById(R.id.tv_balance);
		tvBalanceLeft = root.findViewById(R.id.tv_balance_left);
		tvBalanceRight = root.findViewById(R.id.tv_balance_right);

		if (amountText != null) {
			amountText.setText(getString(R.string.edit_face_lift_touch_area));
		}

		if (moveButton != null) {
			moveButton.setVisibility(View.GONE);
			moveButton.setOnClickListener(this);
		}

		// Measuring with UNSPECIFIED gives the slider its natural height without a parent
		// constraint, which is then copied to the balance slider so both bars line up.
		valueSeekBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		valueSeekBar.setProgress(0);

		ConstraintLayout.LayoutParams params  = (ConstraintLayout.LayoutParams) balanceSeekBar.getLayoutParams();
		params.height = valueSeekBar.getMeasuredHeight();
		
		root.findViewById(R.id.btn_toggle).setOnClickListener(this);
		progressBar = root.findViewById(R.id.pb_beauty);
		if (balanceSeekBar != null) {
			balanceSeekBar.setValue(0);
		}
		// The reset action clears the view, zeroes the balance slider and shows buttons again. The
		// amount slider is zeroed only when undo/redo is off, so a manual-mode value survives a
		// reset.
		setResetAction(new Runnable() {
			@Override
			public void run() {
				if (faceLiftView != null) {
					faceLiftView.reset();
				}
				if (valueSeekBar != null && !undoRedoEnabled) {
					valueSeekBar.setProgress(0);
				}
				if (balanceSeekBar != null) {
					balanceSeekBar.setValue(0);
				}

				hideButtons(false);

				BaseUtil.release();
			}
		});

		if (faceLiftView != null) {
			faceLiftView.setActivity(getActivity());

			// If the fragment was given no bitmap, the last bitmap kept in CameraAppState is used
			// instead; both paths pass the amount slider's max so the view can scale progress to
			// its own range.
			Bitmap tempBitmap = null;
			if (bitmap != null) {
				tempBitmap = bitmap;
				faceLiftView.setData(tempBitmap, imageSize, valueSeekBar.getMax(), progressBar, fromRestore, this);
			} else {
				tempBitmap = CameraAppState.lastBitmap;
				faceLiftView.setData(tempBitmap, imageSize, valueSeekBar.getMax(), progressBar, fromRestore, this);
			}
		}

		// When restoring, this overwrites the touch-area hint set a few lines above, so the
		// liquify label wins.
		if (fromRestore && amountText != null) {
			try {
				amountText.setText(getString(R.string.liquify));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// fontSet
		layoutHelper.applyTextSize(FontHelper.getFont(getContext()), R.dimen.fragment_edit_beauty_facelift_toggle_tv_text_size, new TextView[]{toggleText});
		layoutHelper.applyTextSize(FontHelper.getFont(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{amountText, tvBalance});
		layoutHelper.applyTextSize(FontHelper.getFont(getContext()), R.dimen.fragment_edit_beauty_tv_hint_text_size, new TextView[]{tvBalanceLeft, tvBalanceRight});

		// update layout size
		int toggleBtnPadding = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_facelift_toggle_btn_padding_lr);
		int toggleTvHeight = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_facelift_toggle_tv_size);
		int tvCommentMarginBottom = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);
		int tvHintMarginTop = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_margin_top);
		int tvHintPadding = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);

		// apply
		DisplayHelper.setViewSize(toggleTvHeight, toggleText);
		// Only left and right padding change; top and bottom are read back so the layout's
		// vertical padding is kept.
		toggleText.setPadding(toggleBtnPadding, toggleText.getPaddingTop(), toggleBtnPadding, toggleText.getPaddingBottom());
		ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) toggleText.getLayoutParams();
		params1.rightMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_facelift_toggle_btn_margin_right);
		toggleText.setLayoutParams(params1);

		ViewGroup.MarginLayoutParams paramsC = (ViewGroup.MarginLayoutParams) amountText.getLayoutParams();
		paramsC.bottomMargin = tvCommentMarginBottom;
		amountText.setLayoutParams(paramsC);

		ViewGroup.MarginLayoutParams paramsCb = (ViewGroup.MarginLayoutParams) tvBalance.getLayoutParams();
		paramsCb.bottomMargin = tvCommentMarginBottom;
		tvBalance.setLayoutParams(paramsCb);

		ViewGroup.MarginLayoutParams paramsH = (ViewGroup.MarginLayoutParams) tvBalanceLeft.getLayoutParams();
		paramsH.topMargin = tvHintMarginTop;
		tvBalanceLeft.setLayoutParams(paramsH);
		// Hint padding goes on the outer edge of each hint: the left hint gets left padding, the
		// right hint gets right padding, pushing both away from the screen sides.
		tvBalanceLeft.setPadding(tvHintPadding, tvBalanceLeft.getPaddingTop(), tvBalanceLeft.getPaddingRight(), tvBalanceLeft.getPaddingBottom());

		ViewGroup.MarginLayoutParams paramsHb = (ViewGroup.MarginLayoutParams) tvBalanceRight.getLayoutParams();
		paramsHb.topMargin = tvHintMarginTop;
		tvBalanceRight.setLayoutParams(paramsHb);
		tvBalanceRight.setPadding(tvBalanceRight.getPaddingLeft(), tvBalanceRight.getPaddingTop(), tvHintPadding, tvBalanceRight.getPaddingBottom());

		// A restore posts the liquify guide at once. Otherwise both sliders stay disabled until
		// onSizeChanged wires their listeners, so no progress reaches the view before it has a
		// size.
		if (fromRestore) {
			simpleName = getClass().getSimpleName() + "Liquify";
			postEditEvent(R.raw.guide_liquify, R.string.guide_liquift);
		} else {
			valueSeekBar.setEnabled(false);
			balanceSeekBar.setEnabled(false);
		}

		Logger.e("end");
	}

	@Override
	protected void setExiting(boolean exiting) {
		// Passes the exiting state to the view so it can hide itself while the fragment leaves.
		if (faceLiftView != null) {
			faceLiftView.setHideStatus(exiting);
		}
	}

	/**
	 * Handles undo, redo and the hold-to-compare original button. Masking with ACTION_MASK strips
	 * the pointer index so multi-touch downs and ups still match. Once not exiting, it returns
	 * true for every event, consuming the whole gesture.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View p_v, MotionEvent event) {
			if (exiting) return false;

			switch (p_v.getId()) {
				case R.id.btn_redo:
					if (!clickLocked) {
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_DOWN:
								// On press, the pressed drawable is shown only when the view
								// reports an undo or redo step is available. The action itself
								// runs on release and onRenderDone then refreshes both icons.
								if (faceLiftView.isRedo()) {
									redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
								}
								break;
							case MotionEvent.ACTION_UP:
								faceLiftView.redo();
								onRenderDone();
								break;
						}
					}
					break;
				case R.id.btn_undo:
					if (!clickLocked) {
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_DOWN:
								if (faceLiftView.isUndo()) {
									undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
								}
								break;
							case MotionEvent.ACTION_UP:
								faceLiftView.undo();
								onRenderDone();
								break;
						}
					}
					break;
				case R.id.btn_original:
					// While the original is held, clickLocked blocks undo/redo, the seek bars and
					// onClickView. It is cleared on ACTION_UP or ACTION_CANCEL.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							clickLocked = true;
							originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
							faceLiftView.showOriginalBitmap(true);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							clickLocked = false;
							originalButton.setBackgroundResource(R.drawable.edit_btn_original);
							faceLiftView.showOriginalBitmap(false);
							break;
					}

					// Runs for every event reaching this case, including moves, so listeners are
					// told the current lock state throughout the hold.
					notifyEditImage(clickLocked);
					break;
			}
			return true;
		}
	};

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onClickView(View p_v) {
		// Clicks are ignored while the original is held or the fragment is exiting, before the
		// base class sees them.
		if (clickLocked) {
			return;
		}
		if (exiting) {
			return;
		}
		super.onClickView(p_v);

		switch (p_v.getId()) {
			case R.id.btn_toggle:
				if (faceLiftView == null) {
					return;
				}
				// backAllowed becomes true only in onSizeChanged, so the mode toggle does nothing
				// until the view has been laid out.
				if (!backAllowed) {
					return;
				}

				// Each '.' in the string opens a grey font span and each ',' closes it, so
				// Html.fromHtml renders the text between them in grey.
				String text = getString(R.string.beauty_reset).replace(".", "<font color='#454545'>").replace(",", "</font>");

				CandyDialog dialog = new CandyDialog(getActivity(), Html.fromHtml(text), new CustomDialog.OnDialogResultListener() {
					@Override
					public void onResultPositive(CustomDialog p_dialog) {
						// Both dialog buttons call updateToggleState and dismiss. They differ only
						// in whether the switch is animated: positive passes true, negative passes
						// false.
						updateToggleState(true);
						p_dialog.dismiss();
					}

					@Override
					public void onResultNegative(CustomDialog p_dialog) {
						updateToggleState(false);
						p_dialog.dismiss();
					}
				})
				{
					@Override
					protected int getChideLayoutRes() {
						return R.layout.custom_dialog_candy_edit;
					}

					@Override
					protected void onInitLayout() {
						super.onInitLayout();
						View dummySoft = findViewById(R.id.dummy_softkey);
						if (dummySoft != null) {
							// The dialog's softkey spacer is collapsed and its body is made as
							// tall as the bottom bar plus the softkey area, so it covers exactly
							// that region.
							dummySoft.getLayoutParams().height=0;
						}
						if (ly_dialog != null) {
							ly_dialog.getLayoutParams().height= CameraAppState.bottomLayoutHeight + CameraAppState.softKeyHeight;
						}
					}
				};
				dialog.setDialogType(CustomDialog.AlertType.CUSTOM);
				dialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
				dialog.show();



				break;

			// toggleMove flips the inherited moveActive flag, which is then pushed to the view so
			// dragging moves the image instead of editing.
			case R.id.btn_move:
				if (faceLiftView == null) {
					return;
				}
				toggleMove();
				faceLiftView.setMoving(moveActive);
				break;

			default:
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returning true consumes the back press. It is blocked until onSizeChanged runs. If move
		// mode is active, the first press only leaves move mode.
		if (!backAllowed) {
			return true;
		}
		if (moveActive) {
			toggleMove();
			faceLiftView.setMoving(false);
			return true;
		}
		return super.onBackPressed();
	}

	/**
	 * The view's status picks the layout. When it is true, the view goes to AUTO: balance controls
	 * show, move and undo/redo hide, the amount resets to 0, and the amount slider is re-anchored
	 * above tv_balance. Otherwise the view goes to MANUAL: undo/redo is enabled, the amount starts
	 * at 30 and the balance views are hidden.
	 */
	private void updateToggleState(boolean usingAnimation) {
		if (faceLiftView == null) return;
		if (getActivity() == null) return;
		if (faceLiftView.getStatus()) {

			if(toggleText != null) {
				toggleText.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_liquify, null), null, null);
				toggleText.setText(getString(R.string.beauty_manual_mode));
			}

			faceLiftView.setImageSelectStatus(FaceLiftView.TOGGLE.AUTO, usingAnimation);
			if (tvBalanceRight != null) {
				tvBalanceRight.setVisibility(View.VISIBLE);
			}
			if (tvBalanceLeft != null) {
				tvBalanceLeft.setVisibility(View.VISIBLE);
			}
			if (balanceSeekBar != null) {
				balanceSeekBar.setVisibility(View.VISIBLE);
			}
			if (tvBalance != null) {
				tvBalance.setVisibility(View.VISIBLE);
			}
			if (amountText != null) {
				amountText.setText(getString(R.string.edit_face_lift_touch_area));
			}
			if (moveButton != null) {
				moveButton.setVisibility(View.GONE);
			}
			if (undoRedoLayout != null) {
				undoRedoLayout.setVisibility(View.GONE);
			}

			if (valueSeekBar != null) {
				valueSeekBar.setProgress(0);

				ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
				// Both parent anchors must be cleared before setting bottomToTop, otherwise the
				// old centring constraints would still pull the slider to the middle.
				params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
				params.topToTop = ConstraintLayout.LayoutParams.UNSET;
				params.bottomToTop = R.id.tv_balance;
				valueSeekBar.setLayoutParams(params);
			}
			undoRedoEnabled = false;
		} else {
			if (toggleText != null) {
				toggleText.setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_auto, null), null, null);
				toggleText.setText(R.string.beauty_auto_mode);
			}
			if (moveButton != null) {
				moveButton.setVisibility(View.VISIBLE);
			}
			if (amountText != null) {
				amountText.setGravity(Gravity.CENTER);
				amountText.setText(getString(R.string.liquify));
			}
			undoRedoEnabled = true;
			faceLiftView.setImageSelectStatus(FaceLiftView.TOGGLE.MANUAL, usingAnimation);
			if (valueSeekBar != null) {
				valueSeekBar.setProgress(30);
			}
			hideBalanceViews();
		}

		// Runs after either branch so the edit buttons are visible whichever mode was chosen.
		hideButtons(false);
	}

	/**
	 * Returns null without saving when the progress bar is already visible, so a second call
	 * during a save is dropped. Otherwise it shows the bar and returns the view's save Single. If
	 * the view returns null, the bar is hidden again and null is returned.
	 */
	public Single<Bitmap> apply(Bitmap originBitmap) {
		if (progressBar != null) {
			if (progressBar.getVisibility() == View.VISIBLE) {
				return null;

			}
			progressBar.setVisibility(View.VISIBLE);
		}

		Single<Bitmap> sourceResult = faceLiftView.saveBitmap(originBitmap);
		if (sourceResult != null)
			return sourceResult;

		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}

		return null;
	}

	public boolean isLiquify() {
		return fromRestore;
	}

	@Override
	public void onRenderDone() {
		// Sliding is re-enabled and each icon switches to its "_on" drawable only when the view
		// still has an undo or redo step. For example, after undoing the only edit, undo turns off
		// and redo turns on.
		slideEnabled = true;

		showButtons(true);

		if (faceLiftView.isUndo()) {
			undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
		} else {
			undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
		}
		if (faceLiftView.isRedo()) {
			redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
		} else {
			redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
		}
	}

	@Override
	public void onStop2() {
		// Puts the screen into the manual layout without the toggle. Both sliders get 25dp side
		// margins, converted with the current density (25dp at density 2.0 gives 50px, truncated
		// by the int cast).
		toggleText.setVisibility(View.GONE);
		
		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)valueSeekBar.getLayoutParams();
		params.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), params.topMargin, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()),params.bottomMargin);
		ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams)balanceSeekBar.getLayoutParams();
		params2.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()), params2.topMargin, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics()),params2.bottomMargin);

		// The current progress is pushed to the view before the slider is forced to 30, so the
		// view first sees the old value and then 30.
		faceLiftView.setProgress(valueSeekBar.getProgress());

		moveButton.setVisibility(View.VISIBLE);

		amountText.setGravity(Gravity.CENTER);
		undoRedoEnabled = true;

		hideBalanceViews();

		valueSeekBar.setProgress(30);
		faceLiftView.setProgress(30);
	}

	/**
	 * Hides all four balance views and re-centres the amount slider vertically in the parent.
	 * bottomToTop is unset so it no longer hangs above the hidden tv_balance.
	 */
	private void hideBalanceViews() {
		tvBalanceRight.setVisibility(View.GONE);
		tvBalanceLeft.setVisibility(View.GONE);
		balanceSeekBar.setVisibility(View.GONE);
		tvBalance.setVisibility(View.GONE);

		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
		params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
		params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
		params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
		valueSeekBar.setLayoutParams(params);

		// clear the first-use flag of manual mode
		if (prefs != null) {
			// The flag defaults to true when never stored, so the first entry into manual mode
			// writes false once; later calls find false and skip the write.
			if (prefs.getBoolean("isFirstFaceLiftManual", true)) {
				if (prefsEditor != null) {
					prefsEditor.putBoolean("isFirstFaceLiftManual", false).apply();
				}
			}
		}
	}

	/**
	 * Runs once the view has a size. Only from here do the sliders, original button and undo/redo
	 * react, and back navigation is allowed.
	 */
	@Override
	public void onSizeChanged(int width, int height) {
		valueSeekBar.setEnabled(true);
		balanceSeekBar.setEnabled(true);

		valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (exiting || clickLocked) {
					return;
				}

				// Each slider listener returns early when exiting or while the original is held.
				// Otherwise the processing flag is true from touch start to touch end, bracketing
				// a drag.
				faceLiftView.setProcessingFlag(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if(exiting || clickLocked) return;

				// In auto mode (undo/redo off), the first drag brings the buttons back if the
				// original button is still invisible.
				if (!undoRedoEnabled) {
					if (originalButton.getVisibility() == View.INVISIBLE) {
						showButtons(true);
					}
				}
				if (!undoRedoEnabled && !slideEnabled && editFragment != null) {
					slideEnabled = true;
				}
				faceLiftView.setProcessingFlag(true);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (exiting || clickLocked) {
					return;
				}

				// The last amount is kept in extraDrawableRes so the balance listener can re-apply
				// it after changing balance.
				extraDrawableRes = progress;

				faceLiftView.setProgress(extraDrawableRes);
			}
		});

		balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
			@Override
			public void onStartTrackingTouch(StartPointSeekBar p_bar) {
				if (exiting || clickLocked) {
					return;
				}
				if (slideEnabled && originalButton.getVisibility() == View.INVISIBLE) {
					showButtons(true);
				}
			}

			@Override
			public void onProgressChanged(StartPointSeekBar p_bar, double p_value) {
				if(exiting || clickLocked) return;

					// The balance value is truncated toward zero (for example -12.7 becomes -12).
					// The stored amount is then resent so the view redraws with the new balance.
					faceLiftView.setBalance((int)p_value);
					faceLiftView.setProgress(extraDrawableRes);

			}

			@Override
			public void onStopTrackingTouch(StartPointSeekBar p_bar) {

			}
		});
		backAllowed = true;

		originalButton.setOnTouchListener(touchListener);

		undoLayout.setOnTouchListener(touchListener);
		redoLayout.setOnTouchListener(touchListener);
		root.findViewById(R.id.layout_bottom).bringToFront();

		// The guide event matches the mode the view reports. The liquify guide also appends
		// "Liquify" to simpleName, the same as the restore path in applyLayoutSizes.
		if (faceLiftView.getStatus()) {
			simpleName = getClass().getSimpleName() + "Liquify";
			postEditEvent(R.raw.guide_liquify, R.string.guide_liquift);
		} else {
			simpleName = getClass().getSimpleName();
			postEditEvent(R.raw.guide_facelift, R.string.guide_facelift);
		}
	}

	@Override
	public void onRegionChanged(int width, int height, int midX, int midY) {
		slideEnabled = true;
	}

	@Override
	protected void releaseResources() {
		// Detaches the view's touch listener before destroying and recycling it. touchListener is
		// then nulled so the fragment's listener is no longer held.
		if (faceLiftView != null) {
			faceLiftView.setOnTouchListener(null);
			faceLiftView.destory();
			ViewRecycler.recycle(faceLiftView);
		}
		touchListener = null;
	}

}
