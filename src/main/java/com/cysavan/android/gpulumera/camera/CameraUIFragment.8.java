package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.common.fragment.FragmentGuide;
import com.cysavan.android.gpulumera.e.DetectResult;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.filter.ui.FilterFragment;
import com.cysavan.android.gpulumera.filter.ui.FilterSettingFragment;
import com.cysavan.android.gpulumera.ui.CollageView;
import com.cysavan.android.gpulumera.ui.CollagueIconView;
import com.cysavan.android.gpulumera.ui.FocusCirclularView;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.cysavan.android.gpulumera.ui.ZoomView;
import com.elvaren.base.anim.core.AnimationType;
import com.elvaren.base.anim.core.AnimatorBuilder;
import com.elvaren.base.anim.effect.FadeInAnimator;
import com.elvaren.base.ui.ArcProgress;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.TouchableViewPager;
import com.elvaren.base.ui2.AnalyticsTracker;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
	public static String TAG = "CameraUIFragment";

	private enum RecordingState {
		RECORDING,
		PAUSED,
		IDLE,
	}

	private ConstraintLayout rootLayout;
	private ScaleImageView flashButton;
	private ScaleImageView beautyButton;
	private ScaleImageView switchButton;
	private ZoomView zoomView;
	private FocusCirclularView focusView;
	private TouchableViewPager pager;
	private TextView aspectLabel;
	private RoundedImageView progressThumb;
	private ArcProgress arcProgress;
	private CollagueIconView collageIcon;
	private ScaleImageView albumButton;
	private ScaleImageView stickerButton;
	private ScaleImageView blingButton;
	private ScaleImageView filterButton;
	private ScaleImageView settingsButton;
	private VideoShutterView videoShutter;

	private ScaleImageView cameraSwitchButton;
	private PictureRatio cameraListener = null;
	private CameraCallback callback;
	private FragmentGuide.GuideType guideListener;
	private View brightnessOverlay;
	private CollageView collageView;

	private View bottomBar;
	private View panelView;
	private RecordingState recordState = RecordingState.IDLE;

	private boolean collageVisible = false;
	private boolean filterPanelShown = false;
	private boolean beautyOpen = false;

	private boolean bottomVisible = false;
	private boolean effectPanelOpen = false;
	private boolean albumNewIcon = false;
	private boolean videoMode = false;
	private boolean paused = false;
	private boolean pinchZoomEnabled;
	private float targetZoom = 1.0f;
	private int currentZoom = 0;
	private int collagueCount = 0;
	private float targetBrightness = 0.5f;
	private float savedBrightness;
	private ImageView flashFrameView;
	private boolean bling;
	private CandyFilterManager filterManager;
	private int collageIndex;
	private int maxZoom;
	private long recordStartTime;
	private long elapsedTime;
	private Animation animation;
	private SimpleDateFormat dateFormat;
	private Date lastDate;
	private Disposable disposable;
	private Disposable filterSubscription;
	private Disposable recordSubscription;
	private ObjectAnimator fadeAnimator;
	private ObjectAnimator alphaAnimator;
	private ObjectAnimator scaleAnimator;
	private ObjectAnimator rotateAnimator;
	private ObjectAnimator fadeInAnimator;
	private ObjectAnimator alphaAnimator2;
	private ObjectAnimator fadeOutAnimator;

	private DetectResult collageHandler;

	private void updateBlingButton(boolean on) {
		if (blingButton == null) return;
		if (on) {
			blingButton.setImageResource(R.drawable.camera_btn_bling_on);
		} else {
			// With bling off, the icon follows the picture ratio. Ratios other than 1x1, 4x3 and
			// full leave the icon unchanged.
			switch (cameraListener) {
				case PIC_1X1:
				case PIC_4X3:
					blingButton.setImageResource(R.drawable.camera_btn_bling_off_b);
					break;
				case PIC_FULL:
					blingButton.setImageResource(R.drawable.camera_btn_bling_off_w);
					break;
			}
		}
	}

	private void applyZoomInfo(CameraData.TimeHolder zoomInfo) {
		maxZoom = zoomInfo.getTime();
		// A maxZoom of 0 leaves pinch and key zoom disabled, and the earlier zoom state is left
		// untouched.
		if (maxZoom != 0) {
			pinchZoomEnabled = true;
			// Each new zoom range starts the zoom at level 0.
			targetZoom = 1.0f;
			currentZoom = 0;
			if (zoomView != null) {
				zoomView.setMaxZoom(maxZoom);
				zoomView.setMaxRectSize(CameraAppState.screenSize.x);
				zoomView.setZoomLevel(currentZoom);
			}
		}
	}

	private void updateFilterButton(boolean selected) {
		bling = selected;
		if (filterButton != null) {
			// The choice between _w and _b resources depends on albumNewIcon, and the choice
			// between _new and plain depends on bling.
			if (bling) {
				filterButton.setImageResource(albumNewIcon ? R.drawable.camera_btn_filter_w_new : R.drawable.camera_btn_filter_b_new);
			} else {
				filterButton.setImageResource(albumNewIcon ? R.drawable.camera_btn_filter_w : R.drawable.camera_btn_filter_b);
			}
		}
	}

	private void showFilterFragment(boolean show) {
		// Only one FilterFragment is added. Returning early also skips the analytics event and the
		// capture-control animation.
		if (findFilterFragment() != null) return;
		// A failure in analytics is logged and never blocks opening the filter panel.
		try {
			AnalyticsTracker.getInstance(getContext()).logTypedEvent("filter_click", AnalyticsTracker.EventType.ACTION, "click_source", "camera");
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
		animateCaptureControls(true);
		getChildFragmentManager()
				.beginTransaction()
				.replace(R.id.frame_filter, FilterFragment.FACTORY.newInstance(filterManager, new FilterFragment.FilterCallback() {
					@Override
					public void onStoreRequested() {
						showToast(getString(R.string.filter_favor_explain_way));
					}

					@Override
					public void onFilterSelectionRequested() {

					}

					@Override
					public void onFilterManagerMissing() {
						showToast(true, getString(R.string.problem_retry));
						// The fragment may already be gone when this callback runs, so the lookup
						// is repeated before removal.
						if (findFilterFragment() != null) {
							animateCaptureControls(false);
							findFilterFragment().remove();
						}
					}
				}, cameraListener == com.cysavan.android.gpulumera.camera.PictureRatio.PIC_FULL), "FilterFragment")
				.commitNowAllowingStateLoss();
		showSeekbar(true);
	}

	private FilterFragment findFilterFragment() {
		// Lookup failures are treated the same as "not shown", so callers only need a null check.
		try {
			return (FilterFragment) getChildFragmentManager().findFragmentByTag("FilterFragment");
		} catch (Exception e) {
			return null;
		}
	}

	private FilterSettingFragment findFilterSettingFragment() {
		try {
			return (FilterSettingFragment) getChildFragmentManager().findFragmentByTag(FilterSettingFragment.class.getSimpleName());
		} catch (Exception e) {
			return null;
		}
	}

	private void raiseBrightness() {
		try {
			WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
			// The previous brightness is saved before it is overridden, and restoreBrightness puts
			// it back. Calling this twice without a restore would save the raised value instead.
			savedBrightness = lp.screenBrightness;
			lp.screenBrightness = targetBrightness;
			getActivity().getWindow().setAttributes(lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The overlay is shown even if changing the window attributes failed.
		brightnessOverlay.setVisibility(View.VISIBLE);
	}

	private void restoreBrightness() {
		try {
			WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
			lp.screenBrightness = savedBrightness;
			getActivity().getWindow().setAttributes(lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		brightnessOverlay.setVisibility(View.GONE);
	}

	private void fadeInIndicator() {
		FadeInAnimator fadeAnim = (FadeInAnimator) AnimationType.FadeIn.createAnimator();
		fadeAnim.setTargetAlpha(1.0f);
		AnimatorBuilder.with(fadeAnim)
				.duration(150L)
				.listener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						if (flashFrameView != null) {
							flashFrameView.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if ((collageHandler != null) && (CameraAppState.cameraHeight < collagueCount) || CameraAppState.tutorialShown) {
							fadeOutIndicator();
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				})
				.playOn(flashFrameView);
	}

	private void fadeOutIndicator() {
		// Skips fading a view that is already hidden, which keeps the listener from running again.
		if (flashFrameView.getVisibility() != View.VISIBLE) return;
		AnimatorBuilder.withType(AnimationType.FadeOut)
				.durationMs(150)
				.listener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						if (flashFrameView != null) flashFrameView.clearAnimation();
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if (flashFrameView != null) flashFrameView.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				})
				.playOn(flashFrameView);
	}

	private void animateControls(boolean show) {
		if (rootLayout != null) {
			ConstraintSet cs = new ConstraintSet();
			// Fading out runs from 1 to 0 and fading in from 0 to 1, where show means the controls
			// are being hidden. Hidden views become hidden only at the end, while shown views
			// become visible at the start, so the fade is visible both ways.
			ValueAnimator alphaAnim = ValueAnimator.ofFloat(show ? 1.0f : 0.0f, show ? 0.0f : 1.0f);
			alphaAnim.setDuration(250);
			alphaAnim.addUpdateListener(animation -> updateControlAlpha(cs, animation));
			alphaAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (show) {
						hide();
					}
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!show) {
						show();
					}
				}
			});
			alphaAnim.start();
		} else {
			Crashlytics.logException(new Throwable("view is null"));
		}
	}

	private void updateControlAlpha(ConstraintSet constraintSet, ValueAnimator animation) {
		float alpha = (float) animation.getAnimatedValue();
		// The layout is cloned on every frame so that the alpha values are applied on top of its
		// current constraints rather than stale ones.
		constraintSet.clone(rootLayout);
		// While recording or paused, only the album button fades, and only below 0.4, so the top
		// controls and pager keep their recording-time look.
		if (recordState == RecordingState.IDLE) {
			constraintSet.setAlpha(flashButton.getId(), alpha);
			constraintSet.setAlpha(beautyButton.getId(), alpha);
			constraintSet.setAlpha(switchButton.getId(), alpha);
			constraintSet.setAlpha(collageIcon.getId(), alpha);
			constraintSet.setAlpha(albumButton.getId(), alpha);
			constraintSet.setAlpha(pager.getId(), alpha);
		} else {
			if (alpha < 0.4f) {
				constraintSet.setAlpha(albumButton.getId(), alpha);
			}
		}

		// Video mode fades the video shutter; photo mode fades the camera switch button instead.
		if (videoMode) {
			constraintSet.setAlpha(videoShutter.getId(), alpha);
		} else {
			constraintSet.setAlpha(cameraSwitchButton.getId(), alpha);
		}

		constraintSet.setAlpha(stickerButton.getId(), alpha);
		constraintSet.setAlpha(filterButton.getId(), alpha);
		constraintSet.setAlpha(settingsButton.getId(), alpha);

		constraintSet.applyTo(rootLayout);
	}

	private void onRecordingStarted() {
		// Starting a recording closes every open panel and the filter fragment, so the preview is
		// left clear.
		recordState = RecordingState.RECORDING;
		animateTopBar(false);
		if (collageVisible) {
			animateMoreMenu(false);
		}
		if (filterPanelShown) {
			animateFilterList(false);
		}
		if (bottomVisible) {
			showBottomPanel(false);
		}
		if (beautyOpen) {
			showTopPanel(false);
		}
		if (effectPanelOpen) {
			showSeekbar(false);
		}
		// The capture controls are restored before the fragment is removed, mirroring what
		// showFilterFragment did.
		if (findFilterFragment() != null) {
			animateCaptureControls(false);
			findFilterFragment().remove();
		}

		if (zoomView != null) {
			if (zoomView.getZoomMode() == 10) {
				zoomView.setZoomMode(11);
				zoomView.invalidate();
			}
		}
		if (focusView != null) {
			focusView.setFocusState(300);
		}
		if (aspectLabel != null) {
			aspectLabel.setText("00:00:00");
			// A new recording starts from zero banked time, unlike a resume.
			recordStartTime = System.currentTimeMillis();
			elapsedTime = 0;
			if (lastDate == null) {
				lastDate = new Date();
			}
			if (dateFormat == null) {
				dateFormat = new SimpleDateFormat("hh:mm:ss");
			}
			filterSubscription = io.reactivex.j.a(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
					.a((Consumer<Long>) tick -> updateElapsedTime(tick));
		}
		if (videoShutter != null) {
			videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
		}
		animateSettingsPanel(true);
	}

	private void resumeRecordingUi() {
		// Only the segment start is reset here; elapsedTime keeps the time from before the pause,
		// so the label continues instead of restarting at zero.
		recordState = RecordingState.RECORDING;
		recordStartTime = System.currentTimeMillis();
		// This replaces the subscription that pauseRecordingUi disposed. Pause, stop and save all
		// dispose filterSubscription, so it must hold the current ticker.
		filterSubscription = io.reactivex.j.a(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
				.a((Consumer<Long>) tick -> updateElapsedTime(tick));
		if (videoShutter != null) {
			videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
		}
		animateFilterBar(false);
	}

	private void pauseRecordingUi() {
		recordState = RecordingState.PAUSED;
		// Banks the segment that just ended, so a later resume can restart recordStartTime without
		// losing it. For example, 4,000 ms banked plus a 2,500 ms segment leaves 6,500 ms.
		elapsedTime += System.currentTimeMillis() - recordStartTime;
		if (filterSubscription != null && !filterSubscription.isDisposed()) {
			filterSubscription.dispose();
		}
		if (videoShutter != null) {
			videoShutter.setMode(VideoShutterView.ModeVideoShutter.RESUME);
		}
		animateFilterBar(true);
	}

	private void fadeOutOverlay() {
		ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float alpha = (float) animation.getAnimatedValue();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
				clear(animation);
				super.onAnimationCancel(animation);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				clear(animation);
				super.onAnimationEnd(animation);
			}

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
			}

			// Removing the listeners on end or cancel keeps the animator from holding on to this
			// listener.
			private void clear(Animator outAnim) {
				outAnim.removeAllListeners();
			}
		});
		animator.setDuration(250);
		animator.start();
	}

	private void onRecordingStopped() {
		// Stopping disposes the timer, so the label freezes at the last value shown.
		recordState = RecordingState.IDLE;
		if (filterSubscription != null && !filterSubscription.isDisposed()) {
			filterSubscription.dispose();
		}
		if (videoShutter != null) {
			videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
		}
		animateSettingsPanel(false);
		// A positive collageIndex continues the countdown with the next shot.
		if (collageIndex > 0) {
			startCountdown(CameraAppState.shotCount);
		}
	}

	/**
	 * Saving always returns to IDLE and resets the shutter, whether or not the save failed.
	 */
	private void onRecordingSaved(boolean error) {
		recordState = RecordingState.IDLE;
		if (filterSubscription != null && !filterSubscription.isDisposed()) {
			filterSubscription.dispose();
		}
		if (CameraAppState.tutorialShown) fadeOutOverlay();
		if (videoShutter != null) {
			videoShutter.setTouchAnimation(false);
		}
		if (videoShutter != null) {
			videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
		}
		// The toast is guarded because the fragment may be detached by the time saving finishes.
		try {
			if (error) {
				showToast(true, getString(R.string.error_camera_save));
			} else {
				showToast(getString(R.string.video_saved));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		animateSettingsPanel(false);
		if (collageIndex > 0) {
			startCountdown(CameraAppState.shotCount);
		}
		animateTopBar(true);
	}

	private void handleVolumeKey(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_CAMERA:
				if (getGuideFragment() != null) {
					onBackPressed();
				} else {
					if (videoMode) {
						handleShutterTap();
					} else {
						closeAllPanels();
					}
				}
				break;
			case KeyEvent.KEYCODE_ZOOM_IN:
				if (pinchZoomEnabled) {
					// Each key press moves the zoom by 2 steps, capped at maxZoom. With maxZoom 5
					// and currentZoom 4, the target is 5.
					targetZoom = Math.min(currentZoom + 2, maxZoom);
					try {
						// At the cap the target equals currentZoom, so nothing is redrawn,
						// reported or rescheduled.
						if (currentZoom < targetZoom) {
							currentZoom = (int) targetZoom;
							zoomView.setZoomMode(10);
							zoomView.setZoomLevel(currentZoom);
							zoomView.invalidate();
							if (callback != null) callback.onZoomChanged(currentZoom);
							// Only one reset timer is kept. Disposing the old one means the zoom
							// mode switches back 2 seconds after the last press, not the first.
							if (recordSubscription != null && !recordSubscription.isDisposed()) {
								recordSubscription.dispose();
							}
							recordSubscription = Completable.timer(2L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
									.subscribe(() -> clearZoomModeUp());
						}
					} catch (Exception e) {
					}
				}
				break;
			case KeyEvent.KEYCODE_ZOOM_OUT:
				if (pinchZoomEnabled) {
					// The mirror of zoom-in: steps down by 2 and never goes below 0.
					targetZoom = Math.max(currentZoom - 2, 0);
					try {
						if (currentZoom > targetZoom) {
							currentZoom = (int) targetZoom;
							zoomView.setZoomMode(10);
							zoomView.setZoomLevel(currentZoom);
							zoomView.invalidate();
							if (callback != null) {
								callback.onZoomChanged(currentZoom);
							}
							if (recordSubscription != null && !recordSubscription.isDisposed()) {
								recordSubscription.dispose();
							}
							recordSubscription = Completable.timer(2L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
									.subscribe(() -> clearZoomModeDown());
						}
					} catch (Exception e) {
					}
				}
				break;
		}
	}

	private void clearZoomModeUp() throws Exception {
		zoomView.setZoomMode(11);
		zoomView.invalidate();
	}

	private void clearZoomModeDown() throws Exception {
		zoomView.setZoomMode(11);
		zoomView.invalidate();
	}

	private void updateElapsedTime(long tick) {
		if (aspectLabel != null && lastDate != null) {
			// The displayed time is the time banked from earlier segments plus the time since the
			// latest start or resume.
			long duration = System.currentTimeMillis() - recordStartTime;
			lastDate.setTime(elapsedTime + duration);
			// Format the recorded duration itself, independent of the device time zone
			long totalSeconds = Math.max(0L, elapsedTime + duration) / 1000L;
			String timeStr = String.format("%02d:%02d:%02d", totalSeconds / 3600L, (totalSeconds / 60L) % 60L, totalSeconds % 60L);
			aspectLabel.setText(timeStr);
		}
	}

	private void restoreCollageState() {
		if (collageHandler != null && collageView != null) {
			collageView.setSelPosition(0);
			collageView.setVisible(true);
		}
		if (collageIndex > 0) {
			showCountdown(collageIndex);
		}
		if (callback != null) {
			callback.refreshCollage();
		}
	}

	private void showProgress(boolean animate) {
		// While paused, the progress indicator is not shown.
		if (paused) return;
		if (arcProgress != null) {
			// Moving from GONE to INVISIBLE gives the views a layout before the animation is
			// posted.
			if (arcProgress.getVisibility() == View.GONE) {
				arcProgress.setVisibility(View.INVISIBLE);
				progressThumb.setVisibility(View.INVISIBLE);
			}
			// Posting lets the layout pass run before the scale animation clones the constraints.
			arcProgress.post(() -> animateProgress(animate));
		}
	}

	private void animateProgress(boolean show) {
		ConstraintSet cs = new ConstraintSet();
		arcProgress.setVisibility(View.VISIBLE);
		progressThumb.setVisibility(View.VISIBLE);
		// Showing scales from 0 to 1 and hiding scales from 1 to 0. After a hide, the views are
		// set to GONE and the progress is reset to 0, so the next show starts empty.
		ValueAnimator alphaAnim = ValueAnimator.ofFloat(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
		alphaAnim.addUpdateListener(animation -> updateProgressScale(cs, animation));
		alphaAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (show) {
					animateProgress();
				} else {
					if (arcProgress != null) {
						arcProgress.setVisibility(View.GONE);
						arcProgress.setProgress(0);
					}
					if (progressThumb != null) {
						progressThumb.setVisibility(View.GONE);
					}
				}
			}
		});
		alphaAnim.setDuration(150);
		alphaAnim.start();
	}

	private void updateProgressScale(ConstraintSet cs, ValueAnimator animation) {
		float scale = (float) animation.getAnimatedValue();
		// As with the alpha fade, the layout is cloned on every frame so the scale applies to its
		// current constraints.
		cs.clone(rootLayout);
		cs.setScaleX(arcProgress.getId(), scale);
		cs.setScaleY(arcProgress.getId(), scale);
		cs.setScaleX(progressThumb.getId(), scale);
		cs.setScaleY(progressThumb.getId(), scale);
		cs.applyTo(rootLayout);
	}
}
