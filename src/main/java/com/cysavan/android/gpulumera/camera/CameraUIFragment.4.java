package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;

/**
 * Camera screen overlay. The boolean flags record which panel or guide is open, so that opening
 * one panel can first close the others.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
	public static String TAG = "CameraUIFragment";
	private ConstraintLayout rootLayout;
	private ScaleImageView albumButton;
	private ScaleImageView beautyButton2;
	private ScaleImageView stickerButton;
	private ScaleImageView blingButton;
	private ScaleImageView filterButton;
	private ScaleImageView captureButton;
	private ScaleImageView cameraSwitchButton;
	private ScaleImageView addFilterButton;
	private ConstraintLayout beautyLayout;
	private ConstraintLayout bottomPanel;
	private TextView aspectLabel;
	private TextView cykikGuideText;
	private TextView beautyGuideText;
	private TextView bottomLabel;
	private ScaleImageView cancelButton;
	private ScaleImageView nextButton;
	private NumberSeekbar seekbar;
	/**
	 * Set true when a panel or control animation starts and false in its end callback.
	 */
	private boolean animating;
	private ConstraintLayout bottomPanel2;
	private ScaleTextView captionText;
	private ScaleTextView filterNameLabel;
	private TouchableViewPager pager;
	private VideoShutterView videoShutter;
	private ImageView bottomIcon;
	private ImageView beautyTail;
	private ImageView cykikTail;
	private ObjectAnimator objectAnimator;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	private io.reactivex.b.b disposable;
	private CameraUIListener listener = null;
	private RecordingState recordState = RecordingState.IDLE;
	private boolean collageVisible = false;
	private boolean filterPanelShown = false;
	private boolean beautyOpen = false;
	private boolean bottomVisible = false;
	private boolean effectPanelOpen = false;
	private boolean exposurePanelShown = false;
	private boolean beautyGuideVisible = false;
	private boolean bottomLabelShown = false;
	private boolean guidePending = false;
	private boolean locked = false;
	private boolean beautyEnabled = false;
	private boolean cameraFirstRun = false;
	private boolean autoHideDisabled = false;

	private enum RecordingState {
		RECORDING,
		PAUSED,
		IDLE
	}

	//region Animation
	private void applySettingsAlpha(PropertyValuesHolder alpha, ConstraintSet root, ValueAnimator listener) {
		float fValue = (float) listener.getAnimatedValue(alpha.getPropertyName());
		// Cloning the live layout each frame keeps every constraint except the alphas set below,
		// so applyTo changes nothing else.
		root.clone(rootLayout);
		root.setAlpha(albumButton.getId(), fValue);
		root.setAlpha(stickerButton.getId(), fValue);
		root.setAlpha(filterButton.getId(), fValue);
		root.setAlpha(captureButton.getId(), fValue);
		root.setAlpha(pager.getId(), fValue);
		root.setAlpha(filterNameLabel.getId(), 1 - fValue);
		root.setAlpha(captionText.getId(), 1 - fValue);
		root.setAlpha(aspectLabel.getId(), 1 - fValue);
		root.applyTo(rootLayout);
	}

	/**
	 * When show is true, the main controls shrink and fade out while the beauty, add-filter and
	 * bling buttons fade in. For show=true, translation goes from 0 to 50dp, scale from 1 to 0.8
	 * and alpha from 1 to 0. For show=false each range runs the other way.
	 */
	private void animateCaptureControls(final boolean show) {
		if (rootLayout == null) {
			Crashlytics.logException(new Throwable("view is null"));
			return;
		}

		// The three secondary buttons must be visible before their alpha can be animated. When
		// hiding, they are set back to GONE at the end.
		if (blingButton != null && blingButton.getVisibility() == View.GONE) {
			blingButton.setVisibility(View.VISIBLE);
		}

		if (beautyButton2 != null && beautyButton2.getVisibility() == View.GONE) {
			beautyButton2.setVisibility(View.VISIBLE);
		}

		if (addFilterButton != null && addFilterButton.getVisibility() == View.GONE) {
			addFilterButton.setVisibility(View.VISIBLE);
		}

		DisplayHelper helper = DisplayHelper.getInstance(getActivity());

		final ConstraintSet constraintSet = new ConstraintSet();

		final PropertyValuesHolder translation;
		final PropertyValuesHolder scale;
		final PropertyValuesHolder alpha;

		translation = PropertyValuesHolder.ofFloat("pvh_ty", show ? 0.0f : helper.dpToPx(50.0f), show ? helper.dpToPx(50.0f) : 0.0f);
		scale = PropertyValuesHolder.ofFloat("pvh_sxy", show ? 1.0f : 0.8f, !show ? 1.0f : 0.8f);
		alpha = PropertyValuesHolder.ofFloat("pvh_a", show ? 1.0f : 0.0f, !show ? 1.0f : 0.0f);

		ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(scale, translation, alpha);
		animator.addUpdateListener(animation -> updateCaptureControls(translation, scale, alpha, constraintSet, animation));
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				animating = false;

				// These press-scale settings match the resting scale the animation ends on. After
				// show, buttons rest at 0.8 and press to 0.7. After hide, they rest at 1.0 and
				// press to 0.9.
				float defaultScale = !show ? 1.0f : 0.8f;
				float targetScale = show ? 0.7f : 0.9f;

				// While the controls are shown, the pager and the main buttons are disabled and
				// the secondary buttons are enabled.
				if (pager != null) {
					pager.setEnabled(!show);
				}

				if (cameraSwitchButton != null) {
					cameraSwitchButton.setDefaultScale(defaultScale);
					cameraSwitchButton.setTargetScale(targetScale);
				}

				if (albumButton != null) {
					albumButton.setDefaultScale(defaultScale);
					albumButton.setTargetScale(targetScale);
					// During recording the album button keeps its current enabled state.
					if (recordState == RecordingState.IDLE) {
						albumButton.setEnabled(!show);
					}
				}

				if (stickerButton != null) {
					stickerButton.setDefaultScale(defaultScale);
					stickerButton.setTargetScale(targetScale);
					stickerButton.setEnabled(!show);
				}

				if (filterButton != null) {
					filterButton.setDefaultScale(defaultScale);
					filterButton.setTargetScale(targetScale);
					filterButton.setEnabled(!show);
				}

				if (captureButton != null) {
					captureButton.setDefaultScale(defaultScale);
					captureButton.setTargetScale(targetScale);
				}

				if (beautyButton2 != null) {
					beautyButton2.setDefaultScale(defaultScale);
					beautyButton2.setTargetScale(targetScale);
					beautyButton2.setEnabled(show);
					if (!show) {
						beautyButton2.setVisibility(View.GONE);
					}
				}

				if (addFilterButton != null) {
					addFilterButton.setDefaultScale(defaultScale);
					addFilterButton.setTargetScale(targetScale);
					addFilterButton.setEnabled(show);
					if (!show) {
						addFilterButton.setVisibility(View.GONE);
					}
				}

				if (blingButton != null) {
					blingButton.setDefaultScale(defaultScale);
					blingButton.setTargetScale(targetScale);
					blingButton.setEnabled(show);
					if (!show) {
						blingButton.setVisibility(View.GONE);
					}
				}

				if (show) {
					// Show at most one first-time guide, each only once
					if (!guidePending) {
						// Each preference flag defaults to true and is written false once its
						// guide has appeared, so each guide shows at most once per install.
						// cameraFirstRun limits this to one guide per fragment instance. The
						// filter guide takes priority, then the beauty guide or the cykik guide,
						// depending on beautyEnabled.
						if (getPref() != null && getPref().getBoolean("filter_setting_guide", true) && !cameraFirstRun) {
							cameraFirstRun = true;
							animateBottomLabel(true);
							getPref().edit().putBoolean("filter_setting_guide", false).apply();
						} else {
							if (beautyEnabled) {
								if (getPref() != null && getPref().getBoolean("beauty_guide", true) && !cameraFirstRun) {
									cameraFirstRun = true;
									animateTopLabel(true);
									getPref().edit().putBoolean("beauty_guide", false).apply();
								}
							} else {
								if (getPref() != null && getPref().getBoolean("cykik_guide", true) && !cameraFirstRun) {
									cameraFirstRun = true;
									showGuideText(true);
									getPref().edit().putBoolean("cykik_guide", false).apply();
								}
							}
						}
					}
				} else {
					// When hiding, any guide still on screen is closed with the controls.
					if (exposurePanelShown) {
						showGuideText(false);
					}
					if (beautyGuideVisible) {
						animateTopLabel(false);
					}
					if (bottomLabelShown) {
						animateBottomLabel(false);
					}
				}
			}
		});
		animator.setDuration(300);
		animator.start();
		// The flag is set after start(); the end listener clears it.
		animating = true;
	}

	/**
	 * Called on every frame. It dereferences every control without a null check, unlike
	 * animateCaptureControls, which checks only rootLayout.
	 */
	private void updateCaptureControls(PropertyValuesHolder translation, PropertyValuesHolder scale, PropertyValuesHolder alpha,
			ConstraintSet constraintSet, ValueAnimator animation) {
		float ty = (float) animation.getAnimatedValue(translation.getPropertyName());
		float sxy = (float) animation.getAnimatedValue(scale.getPropertyName());
		float alphaValue = (float) animation.getAnimatedValue(alpha.getPropertyName());

		constraintSet.clone(rootLayout);
		constraintSet.setScaleX(cameraSwitchButton.getId(), sxy);
		constraintSet.setScaleY(cameraSwitchButton.getId(), sxy);

		constraintSet.setScaleX(videoShutter.getId(), sxy);
		constraintSet.setScaleY(videoShutter.getId(), sxy);

		constraintSet.setScaleX(albumButton.getId(), sxy);
		constraintSet.setScaleY(albumButton.getId(), sxy);

		constraintSet.setScaleX(stickerButton.getId(), sxy);
		constraintSet.setScaleY(stickerButton.getId(), sxy);

		constraintSet.setScaleX(filterButton.getId(), sxy);
		constraintSet.setScaleY(filterButton.getId(), sxy);

		constraintSet.setScaleX(captureButton.getId(), sxy);
		constraintSet.setScaleY(captureButton.getId(), sxy);

		constraintSet.setScaleX(beautyButton2.getId(), sxy);
		constraintSet.setScaleY(beautyButton2.getId(), sxy);

		constraintSet.setScaleX(addFilterButton.getId(), sxy);
		constraintSet.setScaleY(addFilterButton.getId(), sxy);

		constraintSet.setScaleX(blingButton.getId(), sxy);
		constraintSet.setScaleY(blingButton.getId(), sxy);


		constraintSet.setAlpha(pager.getId(), alphaValue);
		constraintSet.setAlpha(filterNameLabel.getId(), alphaValue);
		constraintSet.setAlpha(captionText.getId(), alphaValue);

		constraintSet.setAlpha(filterButton.getId(), alphaValue);
		// While recording, the album button's alpha is written only at or below 0.5, so it never
		// rises above half during a frame.
		if (recordState != RecordingState.IDLE) {
			if (alphaValue <= 0.5f) {
				constraintSet.setAlpha(albumButton.getId(), alphaValue);
			}
		} else {
			constraintSet.setAlpha(albumButton.getId(), alphaValue);
		}
		constraintSet.setAlpha(stickerButton.getId(), alphaValue);

		// The secondary buttons use the inverse alpha so they cross-fade with the main controls.
		constraintSet.setAlpha(beautyButton2.getId(), 1 - alphaValue);
		constraintSet.setAlpha(addFilterButton.getId(), 1 - alphaValue);
		constraintSet.setAlpha(blingButton.getId(), 1 - alphaValue);

		constraintSet.setTranslationY(cameraSwitchButton.getId(), ty);

		constraintSet.setTranslationY(videoShutter.getId(), ty);

		constraintSet.setTranslationY(albumButton.getId(), ty);

		constraintSet.setTranslationY(stickerButton.getId(), ty);

		constraintSet.setTranslationY(filterButton.getId(), ty);

		constraintSet.setTranslationY(captureButton.getId(), ty);

		constraintSet.setTranslationY(beautyButton2.getId(), ty);
		constraintSet.setTranslationY(addFilterButton.getId(), ty);
		constraintSet.setTranslationY(blingButton.getId(), ty);

		// The guide texts and tails move with the buttons so they stay attached to them.
		constraintSet.setTranslationY(cykikGuideText.getId(), ty);
		constraintSet.setTranslationY(beautyGuideText.getId(), ty);
		constraintSet.setTranslationY(bottomLabel.getId(), ty);
		constraintSet.setTranslationY(bottomIcon.getId(), ty);
		constraintSet.setTranslationY(beautyTail.getId(), ty);
		constraintSet.setTranslationY(cykikTail.getId(), ty);
		constraintSet.applyTo(rootLayout);
	}

	private ValueAnimator valueAnimator;

	/**
	 * Opens or closes the beauty panel. The bottom, filter, collage and guide overlays are closed
	 * first, so only one panel is open at a time.
	 */
	private void showTopPanel(boolean show) {
		if (bottomVisible) {
			showBottomPanel(false);
		}
		if (filterPanelShown) {
			animateFilterList(false);
		}
		if (collageVisible) {
			animateMoreMenu(false);
		}

		if (exposurePanelShown) {
			showGuideText(false);
		}

		if (bottomLabelShown) {
			animateBottomLabel(false);
		}
		if (beautyGuideVisible) {
			animateTopLabel(false);
		}
		animating = true;
		beautyOpen = show;

		if (show) {
			if (beautyLayout != null) {
				beautyLayout.setVisibility(View.VISIBLE);
				// Clearing the animation and resetting the alpha makes the fade start from a fixed
				// value even if an earlier fade was interrupted.
				beautyLayout.clearAnimation();
				beautyLayout.setAlpha(0.0f);
				beautyLayout.animate().alpha(1.0f)
						.setDuration(300)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								animating = false;
							}
						}).start();

				// The seekbar is hidden while this panel is open.
				if (effectPanelOpen) {
					showSeekbar(false);
				}
			}

		} else {
			if (beautyLayout != null) {
				beautyLayout.clearAnimation();
				beautyLayout.setAlpha(1.0f);
				beautyLayout.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// The view may already be released when the fade ends.
						if (beautyLayout != null)
							beautyLayout.setVisibility(View.GONE);
						animating = false;
					}
				}).start();

				// After closing, the seekbar comes back unless auto-hide is disabled.
				if (!autoHideDisabled) {
					showSeekbar(true);
				}
			}
		}
	}

	/**
	 * Does nothing while locked. Otherwise this mirrors showTopPanel, closing the beauty panel and
	 * the other overlays before toggling the bottom panel.
	 */
	private void showBottomPanel(boolean show) {
		if (locked) {
			return;
		}
		if (beautyOpen) {
			showTopPanel(false);
		}
		if (collageVisible) {
			animateMoreMenu(false);
		}
		if (filterPanelShown) {
			animateFilterList(false);
		}
		if (exposurePanelShown) {
			showGuideText(false);
		}
		if (bottomLabelShown) {
			animateBottomLabel(false);
		}
		if (beautyGuideVisible) {
			animateTopLabel(false);
		}
		animating = true;
		bottomVisible = show;
		if (show) {
			if (exposurePanelShown) {
				showGuideText(false);
			}
			if (bottomLabelShown) {
				animateBottomLabel(false);
			}
			if (beautyGuideVisible) {
				animateTopLabel(false);
			}

			if (bottomPanel != null) {
				bottomPanel.setVisibility(View.VISIBLE);
				bottomPanel.clearAnimation();
				bottomPanel.setAlpha(0.0f);
				bottomPanel.animate()
						.alpha(1.0f)
						.setDuration(300)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								animating = false;
							}
						}).start();

				if (effectPanelOpen) {
					showSeekbar(false);
				}
			}

		} else {
			if (bottomPanel != null) {
				bottomPanel.clearAnimation();
				bottomPanel.setAlpha(1.0f);
				bottomPanel.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (bottomPanel != null)
							bottomPanel.setVisibility(View.GONE);
						animating = false;
					}
				}).start();

				if (!autoHideDisabled) {
					showSeekbar(true);
				}
			}
		}
	}

	/**
	 * Shows only when a filter fragment exists and the seekbar is not already visible. Hides only
	 * when the seekbar is not already GONE. effectPanelOpen tracks the requested state.
	 */
	private void showSeekbar(final boolean show) {
		if (show) {

			if (findFilterFragment() == null) {
				return;
			}

			if (seekbar == null) {
				return;
			}

			if (seekbar.getVisibility() == View.VISIBLE) {
				return;
			}
		} else {
			if (seekbar.getVisibility() == View.GONE) {
				return;
			}
		}
		if (seekbar != null) {
			effectPanelOpen = show;
			if (show) {
				seekbar.setVisibility(View.VISIBLE);
				seekbar.clearAnimation();
				seekbar.setAlpha(0.0f);
				// Clears any listener left from an earlier hide, so a stale end callback cannot
				// set the seekbar back to GONE.
				seekbar.animate().alpha(1.0f).setDuration(300).setListener(null).start();
			} else {
				seekbar.clearAnimation();
				seekbar.setAlpha(1.0f);
				seekbar.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (seekbar != null) {
							seekbar.setVisibility(View.GONE);
						}
					}
				}).start();
			}
		}
	}

	private boolean sidePanelVisible = false;

	/**
	 * INVISIBLE, unlike GONE, still gets laid out, so the height is valid by the time the posted
	 * slide runs.
	 */
	private void showSidePanel(final boolean show) {
		animating = true;
		sidePanelVisible = show;
		if (bottomPanel2 != null) {
			if (bottomPanel2.getVisibility() == View.GONE) {
				bottomPanel2.setVisibility(View.INVISIBLE);
			}
			// Wait for layout so the panel height is known
			bottomPanel2.post(() -> slideSidePanel(show));
		}
	}

	private void slideSidePanel(final boolean show) {
		if (bottomPanel2 != null) {
			bottomPanel2.setVisibility(View.VISIBLE);
			final ConstraintSet constraintSet = new ConstraintSet();
			// Starts from the current translation, so a reversal in mid-slide continues smoothly.
			// Showing moves the panel up by its own height, and hiding returns it to 0.
			ValueAnimator valueAnimator = ValueAnimator.ofInt((int) bottomPanel2.getTranslationY(), show ? -bottomPanel2.getHeight() : 0);
			valueAnimator.setDuration(300);
			valueAnimator.addUpdateListener(animation -> update(constraintSet, animation));
			valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			valueAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (!show) {
						if (bottomPanel2 != null) {
							bottomPanel2.setVisibility(View.GONE);
						}
					}

					if (cancelButton != null) {
						// The cancel and next buttons accept taps only once the panel has fully
						// slid in.
						cancelButton.setEnabled(show);
					}

					if (nextButton != null) {
						nextButton.setEnabled(show);
					}

					animating = false;
				}
			});
			valueAnimator.start();
		}
	}

	private void update(ConstraintSet constraintSet, ValueAnimator animation) {
		// Frames that arrive after the views are released are skipped.
		if (rootLayout == null || bottomPanel2 == null) {
			return;
		}
		int value = (int) animation.getAnimatedValue();
		constraintSet.clone(rootLayout);
		constraintSet.setTranslationY(bottomPanel2.getId(), value);
		constraintSet.applyTo(rootLayout);
	}

	/**
	 * Fades the cykik guide and its tail in or out. The views become INVISIBLE first so they are
	 * laid out before the posted fade runs.
	 */
	private void showGuideText(final boolean show) {
		if (cykikGuideText == null || cykikTail == null) {
			return;
		}

		exposurePanelShown = show;

		if (cykikGuideText.getVisibility() == View.GONE) {
			cykikGuideText.setVisibility(View.INVISIBLE);
		}

		if (cykikTail.getVisibility() == View.GONE) {
			cykikTail.setVisibility(View.INVISIBLE);
		}

		cykikGuideText.post(new Runnable() {
			private void updateGuideAlpha(ConstraintSet constraintSet, ValueAnimator animation) {
				if (cykikGuideText == null || cykikTail == null) {
					return;
				}
				float value = (float) animation.getAnimatedValue();
				constraintSet.clone(rootLayout);
				constraintSet.setAlpha(cykikGuideText.getId(), value);
				constraintSet.setAlpha(cykikTail.getId(), value);
				constraintSet.applyTo(rootLayout);
			}

			@Override
			public void run() {
				cykikGuideText.setVisibility(View.VISIBLE);
				cykikTail.setVisibility(View.VISIBLE);

				final ConstraintSet constraintSet = new ConstraintSet();
				// The fade starts from the current alpha, so calling this again in mid-fade does
				// not jump.
				ValueAnimator valueAnimator = ValueAnimator.ofFloat(cykikGuideText.getAlpha(), show ? 1.0f : 0.0f);
				valueAnimator.setDuration(300);
				valueAnimator.addUpdateListener(a -> updateGuideAlpha(constraintSet, a));
				valueAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// The views go GONE only after a fade-out completes.
						if (!show) {
							if (cykikGuideText != null) {
								cykikGuideText.setVisibility(View.GONE);
							}
							if (cykikTail != null) {
								cykikTail.setVisibility(View.GONE);
							}
						}
					}
				});
				valueAnimator.start();
			}
		});
	}
}
