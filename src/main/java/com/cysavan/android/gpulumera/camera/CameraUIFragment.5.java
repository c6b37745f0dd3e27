package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elvaren.base.util.EventBus;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.fragment.FragmentGuide;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.filter.FilterItem;
import com.cysavan.android.gpulumera.filter.ui.FilterSettingFragment;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.cysavan.android.gpulumera.util.PrepareStackNextEvent;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;

import java.text.SimpleDateFormat;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";

    private enum RecordingState {
        RECORDING,
        PAUSED,
        IDLE
    }

    private ConstraintLayout rootLayout;
    private ConstraintLayout menuLayout;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private TextView captionText, bottomLabel, beautyGuideText;
    private ImageView bottomIcon, beautyTail, socialFrame, filterFavorIcon, filterListIcon;
    private VerticalSeekBar exposureSeekbar;
    private ScaleTextView isoLabel, gridButton, flashLabel, gridLabel, filterSettingButton, captureButtonText, timerButton, brightnessButton, filterNameLabel, modeLabel;
    private TouchableViewPager viewPager;

    private boolean animating, bottomVisible;
    private boolean seekBarVisible;
    private ScaleImageView cameraSwitchButton, albumButton;
    private boolean collageVisible = false;
    private VideoShutterView videoShutter;

    private RecyclerView filterList;

    private boolean filterPanelShown = false;

    private Disposable disposable, recordSubscription, filterSubscription;
    private CompositeDisposable disposables = new CompositeDisposable(), disposables2 = new CompositeDisposable();
    private CameraCallback callback;
    private boolean beautyOpen = false;
    private boolean effectPanelOpen = false;
    private int frontZoomIndex, backZoomIndex;

    private PictureRatio cameraListener = null;

    private SimpleDateFormat dateFormat;
    private CandyFilterManager filterManager;

    private boolean exposurePanelShown = false;
    private boolean cancelShot;

    private ObjectAnimator scaleAnimator, rotateAnimator, fadeInAnimator, fadeAnimator, alphaAnimator2, fadeOutAnimator;

    private boolean beautyGuideVisible = false;
    private boolean bottomLabelShown = false;
    private FragmentGuide.GuideType guideListener;
    private boolean videoMode = false;
    private ValueAnimator valueAnimator;

    // 各類animate
    private void animateTopLabel(boolean show) {
        if (beautyGuideText == null || beautyTail == null) {
            return;
        }
        // The flag changes at once, before the fade runs, so callers that check beautyGuideVisible
        // see the target state.
        beautyGuideVisible = show;
        if (beautyGuideText.getVisibility() == View.GONE) {
            beautyGuideText.setVisibility(View.INVISIBLE);
        }
        if (beautyTail.getVisibility() == View.GONE) {
            beautyTail.setVisibility(View.INVISIBLE);
        }
        // The guide text is set INVISIBLE here and VISIBLE only inside the posted runnable, so it
        // takes part in layout before the fade reads its alpha and the ConstraintSet clones the
        // root.
        beautyGuideText.post(new Runnable() {
            @Override
            public void run() {
                beautyGuideText.setVisibility(View.VISIBLE);
                beautyTail.setVisibility(View.VISIBLE);
                final ConstraintSet set = new ConstraintSet();
                // The fade starts from the current alpha rather than 0 or 1, so a reversal during
                // a running fade continues smoothly instead of jumping.
                ValueAnimator animator = ValueAnimator.ofFloat(beautyGuideText.getAlpha(), show ? 1 : 0);
                animator.setDuration(300);
                // Alpha goes through a ConstraintSet applied to rootLayout on every frame; setting
                // view alpha directly would be overwritten the next time any set is applied to the
                // same layout.
                animator.addUpdateListener(anim -> {
                    if (beautyGuideText == null || beautyTail == null) {
                        return;
                    }
                    float alphaValue = (float) anim.getAnimatedValue();
                    set.clone(rootLayout);
                    set.setAlpha(beautyGuideText.getId(), alphaValue);
                    set.setAlpha(beautyTail.getId(), alphaValue);
                    set.applyTo(rootLayout);
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Views end GONE only after a hide, so they stop taking space and touches;
                        // a show leaves them VISIBLE.
                        if (!show) {
                            if (beautyGuideText != null) {
                                beautyGuideText.setVisibility(View.GONE);
                            }
                            if (beautyTail != null) {
                                beautyTail.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                animator.start();
            }
        });
    }

    private void animateBottomLabel(boolean show) {
        if (bottomLabel == null || bottomIcon == null) {
            return;
        }
        // Set before the fade so showFilterSettings sees the intended state even while the label
        // is still fading.
        bottomLabelShown = show;
        if (bottomLabel.getVisibility() == View.GONE) {
            bottomLabel.setVisibility(View.INVISIBLE);
        }
        if (bottomIcon.getVisibility() == View.GONE) {
            bottomIcon.setVisibility(View.INVISIBLE);
        }
        // Same visibility handling as animateTopLabel: INVISIBLE now, VISIBLE once the posted
        // runnable runs after layout.
        bottomLabel.post(new Runnable() {
            @Override
            public void run() {
                bottomLabel.setVisibility(View.VISIBLE);
                bottomIcon.setVisibility(View.VISIBLE);
                final ConstraintSet set = new ConstraintSet();
                // Starts from the label's current alpha, so calls that overlap continue from
                // wherever the last fade stopped.
                ValueAnimator animator = ValueAnimator.ofFloat(bottomLabel.getAlpha(), show ? 1 : 0);
                animator.setDuration(300);
                animator.addUpdateListener(anim -> {
                    if (bottomLabel == null || bottomIcon == null) {
                        return;
                    }
                    float alphaValue = (float) anim.getAnimatedValue();
                    set.clone(rootLayout);
                    set.setAlpha(bottomLabel.getId(), alphaValue);
                    set.setAlpha(bottomIcon.getId(), alphaValue);
                    set.applyTo(rootLayout);
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!show) {
                            if (bottomLabel != null) {
                                bottomLabel.setVisibility(View.GONE);
                            }
                            if (bottomIcon != null) {
                                bottomIcon.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                animator.start();
            }
        });
    }

    /**
     * Visible means a full-alpha button and a shown seekbar; hidden means a 0.4 alpha button and a
     * GONE seekbar, which takes no layout space.
     */
    private void setSeekBarVisible(boolean isVisible) {
        seekBarVisible = isVisible;
        if (isVisible) {
            if (brightnessButton != null) {
                brightnessButton.setAlpha(1);
            }
            if (exposureSeekbar != null) {
                exposureSeekbar.setVisibility(View.VISIBLE);
            }
        } else {
            if (brightnessButton != null) {
                brightnessButton.setAlpha(0.4f);
            }
            if (exposureSeekbar != null) {
                exposureSeekbar.setVisibility(View.GONE);
            }
        }
    }

    private void selectVideoMode() {
        if (callback != null) {
            callback.setCaptureMode(CaptureMode.VIDEO, false);
        } else {
            Crashlytics.logException(new Throwable("callback is null"));
        }
    }

    private void requestClose() {
        if (callback != null) {
            callback.onClose();
        } else {
            Crashlytics.logException(new Throwable("callback is null"));
        }
    }

    /**
     * Only one zoom index is cleared, chosen by videoMode and not by facing; facing is only passed
     * on to the callback.
     */
    private void resetZoomAndNotify(boolean facing) {
        if (videoMode) {
            backZoomIndex = 0;
        } else {
            frontZoomIndex = 0;
        }
        updateAlbumButton(false);
        if (callback != null) {
            callback.onZoomReset(facing);
        } else {
            Crashlytics.logException(new Throwable("callback is null"));
        }
    }

    public void setRecordingEnabled(boolean enabled) {
        if (callback != null) {
            callback.onRecordingEnabled(enabled);
        }
    }

    private void hideSeekBar() {
        showFilterFragment(false);
    }

    /**
     * Other overlays are closed first so they do not sit over the filter setting fragment it puts
     * in place.
     */
    private void showFilterSettings() {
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

        // commitNowAllowingStateLoss runs the replace at once and does not throw if state is
        // already saved; the fragment may be lost on restore in that case.
        getChildFragmentManager().beginTransaction().replace(R.id.frame_filter_setting, FilterSettingFragment.Companion.newInstance(filterManager, new FilterSettingFragment.Callback() {
            @Override
            public void onItemSelected(FilterItem item) {
                filterManager.applyFilterSetting(item);
            }

            @Override
            public void onFinished(boolean success) {
                // Only a successful finish commits the setting and posts a dismiss event;
                // endFilterSetting runs either way, so a cancelled edit is still closed.
                if (success) {
                    filterManager.commitFilterSetting();
                    EventBus.getInstance().post(new CameraData.DismissEvent());
                }
                filterManager.endFilterSetting();
            }
        }), FilterSettingFragment.class.getSimpleName()).commitNowAllowingStateLoss();
    }

    /**
     * Hides any panels that are showing.
     */
    private void closeAllPanels() {
        // Nothing closes while a guide is visible or a shot is being cancelled; onPanelsClosed is
        // also skipped then.
        if (isGuideVisible()) {
            return;
        }
        if (cancelShot) {
            return;
        }
        if (beautyOpen) {
            showTopPanel(false);
        }
        if (effectPanelOpen) {
            showSeekbar(false);
        }
        // The controls are animated back before the filter fragment is removed; the lookup runs
        // twice, so the fragment must still be present at the second call.
        if (findFilterFragment() != null) {
            animateCaptureControls(false);
            findFilterFragment().remove();
        }
        if (bottomVisible) {
            showBottomPanel(false);
        }
        if (collageVisible) {
            animateMoreMenu(false);
        }
        if (filterPanelShown) {
            animateFilterList(false);
        }
        if (callback != null) {
            callback.onPanelsClosed();
        } else {
            Crashlytics.logException(new Throwable("callback is null"));
        }
    }

    /**
     * The call-state check comes first so no panel closes and no recording state changes while a
     * phone call is active.
     */
    private void handleShutterTap() {
        TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // A null TelephonyManager does not block capture; only a known non-idle call state does.
        if (manager != null && manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            showToast(true, getString(R.string.cant_capture_video_during_call));
            return;
        }

        // Taps that arrive while the shutter is still animating are dropped, so one animation
        // cannot trigger two recording actions.
        if (videoShutter != null && videoShutter.isAnimating()) {
            return;
        }
        if (filterPanelShown) {
            animateFilterList(false);
        }
        if (collageVisible) {
            animateMoreMenu(false);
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
        if (findFilterFragment() != null) {
            animateCaptureControls(false);
            findFilterFragment().remove();
        }

        if (videoShutter != null) {
            // The shutter's current mode picks the action: NORMAL starts, RESUME resumes, PAUSE
            // pauses; any other mode does nothing.
            switch (videoShutter.getMode()) {
                case NORMAL:
                    if (callback != null) {
                        callback.onStartRecording();
                    } else {
                        Crashlytics.logException(new Throwable("callback is null"));
                    }
                    break;

                case RESUME:
                    if (callback != null) {
                        callback.onResumeRecording();
                    } else {
                        Crashlytics.logException(new Throwable("callback is null"));
                    }
                    break;

                case PAUSE:
                    if (callback != null) {
                        callback.onPauseRecording();
                    } else {
                        Crashlytics.logException(new Throwable("callback is null"));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void animateFilterList(boolean show) {
        // animating is set before the null check, so an early return leaves it true with no
        // animation that would clear it.
        animating = true;
        if (collageVisible) {
            animateMoreMenu(false);
        }
        if (filterListIcon == null || filterList == null || rootLayout == null) {
            Crashlytics.logException(new Throwable("view is null"));
            return;
        }

        // The target state is stored before the post, and the end listener reads this field rather
        // than show, so a later call changes how an earlier fade ends.
        filterPanelShown = show;
        if (filterListIcon.getVisibility() == View.GONE) {
            filterListIcon.setVisibility(View.INVISIBLE);
        }
        if (filterList.getVisibility() == View.GONE) {
            filterList.setVisibility(View.INVISIBLE);
        }

        filterList.post(new Runnable() {
            @Override
            public void run() {
                filterList.setVisibility(View.VISIBLE);
                filterListIcon.setVisibility(View.VISIBLE);
                final ConstraintSet set = new ConstraintSet();
                // Unlike the label fades, this always runs the full 0 to 1 or 1 to 0 range, so a
                // view that is already half faded jumps first.
                ValueAnimator animator = ValueAnimator.ofFloat(show ? 0 : 1, show ? 1 : 0);
                animator.setDuration(250);
                animator.addUpdateListener(anim -> {
                    float alphaValue = (float) anim.getAnimatedValue();
                    set.clone(rootLayout);
                    set.setAlpha(filterList.getId(), alphaValue);
                    set.setAlpha(filterListIcon.getId(), alphaValue);
                    set.applyTo(rootLayout);
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Only filterList is null-checked here; filterListIcon is assumed to be
                        // still set whenever filterList is.
                        if (!filterPanelShown && filterList != null) {
                            filterList.setVisibility(View.GONE);
                            filterListIcon.setVisibility(View.GONE);
                        }
                        animating = false;
                    }
                });
                animator.start();
            }
        });
    }

    private void animateVideoShutter(boolean show) {
        // Like animateFilterList, an early return leaves animating true.
        animating = true;
        if (cameraSwitchButton == null || videoShutter == null || rootLayout == null) {
            Crashlytics.logException(new Throwable("view is null"));
            return;
        }

        if (cameraSwitchButton.getVisibility() == View.GONE) {
            cameraSwitchButton.setVisibility(View.INVISIBLE);
        }
        if (videoShutter.getVisibility() == View.GONE) {
            videoShutter.setVisibility(View.INVISIBLE);
        }
        videoShutter.post(new Runnable() {
            @Override
            public void run() {
                cameraSwitchButton.setVisibility(View.VISIBLE);
                videoShutter.setVisibility(View.VISIBLE);
                final ConstraintSet set = new ConstraintSet();
                ValueAnimator animator = ValueAnimator.ofFloat(show ? 0 : 1, show ? 1 : 0);
                animator.setDuration(250);
                animator.addUpdateListener(anim -> {
                    float alphaValue = (float) anim.getAnimatedValue();
                    set.clone(rootLayout);
                    set.setAlpha(videoShutter.getId(), alphaValue);
                    // The switch button fades opposite to the shutter: with show at alpha 0.25,
                    // the shutter is 0.25 and the switch button 0.75.
                    set.setAlpha(cameraSwitchButton.getId(), 1 - alphaValue);
                    set.applyTo(rootLayout);
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (videoShutter != null) {
                            // Once the fade ends the shutter is enabled only in video mode, and
                            // the switch button only after a hide, so neither reacts to touches
                            // while hidden.
                            videoShutter.setEnabled(videoMode);
                            if (!show) {
                                videoShutter.setVisibility(View.GONE);
                            }
                        }
                        if (cameraSwitchButton != null) {
                            cameraSwitchButton.setEnabled(!show);
                        }
                        animating = false;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // Both controls are disabled while the fade runs, and the shutter is put
                        // back to NORMAL so a later tap starts a new recording.
                        if (videoShutter != null) {
                            videoShutter.setEnabled(false);
                            if (videoShutter.getMode() != VideoShutterView.ModeVideoShutter.NORMAL) {
                                videoShutter.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
                            }
                        }
                        if (cameraSwitchButton != null) {
                            cameraSwitchButton.setEnabled(false);
                        }
                    }
                });
                animator.start();
            }
        });
    }

    /**
     * Subscriptions are collected in disposables2 so they can be released together; each event
     * type is mapped to one handler.
     */
    @Override
    public void onStart() {
        super.onStart();
        disposables2.add(EventBus.getInstance().subscribe(CameraData.SessionState.class, this::onPreviewEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.EffectBinding.class, this::onCaptureResultEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.TimeHolder.class, this::forwardEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.CodeHolder.class, this::onFlashEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.SaveResult.class, this::onPreviewUpdateEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.BitmapHolder.class, this::onSettingsEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.HdrHolder.class, this::onGuideEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.StartEvent.class, this::onShowFilterEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.StopEvent.class, this::onHideFilterEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.LevelHolder.class, this::onBlingEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.StepInfo.class, this::forwardSettingsEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.ConfigHolder.class, this::onThumbnailEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.UriPair.class, this::onResetCaptureEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.FocusEvent.class, this::onCollageEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.SaveEvent.class, this::onBeautyEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.ErrorEvent.class, this::onStickerEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.SizeHolder.class, this::onFilterListEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.MessageHolder.class, this::onAspectEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.LockHolder.class, this::onZoomEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.RecordEvent.class, this::onHideControlsEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.ChangeEvent.class, this::handleGuideStep));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.ToggleHolder.class, this::onModeEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.OrientationHolder.class, this::onPageEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.FlashState.class, this::onSeekEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.FlashLockState.class, this::onRatioEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.VisibleHolder.class, this::onSeekbarEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.EnabledHolder.class, this::onPulseEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.CountFlag.class, this::onVideoShutterEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.ModeConfig.class, this::onRecordEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.ResumeEvent.class, this::onCountdownEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.CancelEvent.class, this::onPhotoCountEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.ActivityResult.class, this::onActivityResultEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.IndexCount.class, this::onFadeEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.PositionHolder.class, this::onScaleEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.PreviewEvent.class, this::onShowAlbumEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.ShutterEvent.class, this::onHideAlbumEvent));
        disposables2.add(EventBus.getInstance().subscribe(PrepareStackNextEvent.class, this::onPrepareStackEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.NamedSelection.class, this::onToastEvent));
        disposables2.add(EventBus.getInstance().subscribe(CameraData.PageState.class, this::onFilterChangeEvent));
    }

    private void onPreviewEvent(CameraData.SessionState event) throws Exception {
        updateSessionState(event.getState(), event.getValue());
    }
}
