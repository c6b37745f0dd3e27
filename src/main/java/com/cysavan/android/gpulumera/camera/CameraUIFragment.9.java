package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.common.fragment.FragmentGuide;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.ui.CollagueIconView;
import com.cysavan.android.gpulumera.ui.FocusCirclularView;
import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.cysavan.android.gpulumera.ui.ZoomView;
import com.elvaren.base.ui.ArcProgress;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

    public static String TAG = "CameraUIFragment";

    private io.reactivex.b.a_2 disposables = new io.reactivex.b.a_2();
    private io.reactivex.b.b disposable;

    private PictureRatio cameraListener = null;
    private CandyFilterManager filterManager;
    private boolean collageVisible = false;
    private RecordingState recordState = RecordingState.IDLE;
    private boolean filterPanelShown = false;
    private boolean beautyOpen = false;

    private ConstraintLayout rootLayout;
    private FrameLayout contentFrame;

    private ScaleImageView flashButton;
    private ScaleImageView switchButton;
    private ScaleImageView albumButton;
    private ScaleImageView moreButton;
    private ScaleImageView blingButton;
    private ScaleImageView stickerButton;
    private ScaleImageView settingsButton;
    private ScaleImageView filterButton;
    private ScaleImageView effectButton;
    private ScaleImageView cameraSwitchButton;
    private CollagueIconView collageIcon;

    private ScaleTextView flashLabel;
    private ScaleTextView captureButtonText;
    private ScaleTextView gridLabel;
    private ScaleTextView gridButton;
    private ScaleTextView flashButton2;
    private ScaleTextView brightnessButton;
    private ScaleTextView timerButton;
    private ScaleTextView filterSettingButton;
    private ScaleTextView beautyButton2;

    private ZoomView zoomView;
    private ImageView thumbnailImage;

    private boolean bottomVisible = false;
    private boolean effectPanelOpen = false;

    private SimpleDateFormat dateFormat;
    private Date lastDate;

    private ConstraintLayout bottomLayout, filterFavorLayout;

    private FragmentGuide.GuideType guideListener;

    private CameraCallback callback;

    private boolean filterHintShown = false;

    private boolean paused = false;

    private int currentZoom = 0;
    private float targetZoom = 1.0f;

    private Animation animation;

    private int maxZoom;
    private boolean pinchZoomEnabled;
    private GestureDetector gestureDetector;

    private boolean showingFilter = false;
    private boolean firstGuide = true;
    private boolean animateEnabled;

    private enum RecordingState {
        RECORDING, PAUSED, IDLE
    }

    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        boolean zoomEnabled = false;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!zoomEnabled) return false;

            // Ignores pinch steps where the finger span changed by less than 4 px, so small jitter
            // does not step the zoom level.
            float span = Math.abs(detector.getPreviousSpan() - detector.getCurrentSpan());
            if (span < 4) return false;

            if (pinchZoomEnabled) {
                if (detector.getScaleFactor() > 1) {
                    // Each accepted pinch-out step moves the zoom by 2, capped at maxZoom; e.g.
                    // currentZoom 7 with maxZoom 8 gives 8, and a further step changes nothing.
                    targetZoom = Math.min(currentZoom + 2, maxZoom);
                    try {
                        // Only notifies the callback and redraws when the level actually changes,
                        // so repeated scale events at the limit produce no zoom callbacks.
                        if (currentZoom < targetZoom) {
                            currentZoom = (int) targetZoom;
                            if (callback != null) callback.onZoomChanged(currentZoom);
                            zoomView.setZoomMode(10);
                            zoomView.setZoomLevel(currentZoom);
                            zoomView.invalidate();
                        }
                    } catch (Exception e) {
                        return false;
                    }
                } else if (detector.getScaleFactor() < 1) {
                    // Each pinch-in step moves the zoom down by 2 with a floor of 0; e.g.
                    // currentZoom 1 gives 0.
                    targetZoom = Math.max(currentZoom - 2, 0);
                    try {
                        if (currentZoom > targetZoom) {
                            currentZoom = (int) targetZoom;
                            if (callback != null) callback.onZoomChanged(currentZoom);
                            zoomView.setZoomMode(10);
                            zoomView.setZoomLevel(currentZoom);
                            zoomView.invalidate();
                        }
                    } catch (Exception e) {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (callback != null) {
                zoomEnabled = callback.isZoomEnabled();
                if (zoomEnabled) {
                    zoomView.setZoomMode(10);
                    zoomView.invalidate();
                }
            }
            return zoomEnabled;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Mode 11 is restored 200 ms after the pinch ends; until then onFling sees mode 10 and
            // ignores flings, so the release of a pinch is not read as a swipe.
            zoomView.postDelayed(this::resetZoomMode, 200);
            super.onScaleEnd(detector);
        }

        private void resetZoomMode() {
            zoomView.setZoomMode(11);
            zoomView.invalidate();
        }
    }

    /**
     * Each tap closes at most one overlay in priority order: guide, collage menu, filter list,
     * beauty panel, bottom panel. Only when none is open does the tap reach the filter fragment or
     * focus.
     */
    protected boolean onSingleTap(MotionEvent event) {
        if (isGuideVisible()) {
            if (getGuideFragment().dismissGuide()) filterSettingDismissed = false;
            return true;
        }

        if (collageVisible) {
            animateMoreMenu(false);
            return true;
        }

        if (filterPanelShown) {
            animateFilterList(false);
            return true;
        }

        if (beautyOpen) {
            showTopPanel(false);
            return true;
        }

        if (bottomVisible) {
            showBottomPanel(false);
            return true;
        }

        // Unlike the panels above, the effect seekbar is closed without consuming the tap, so the
        // same tap still removes the filter fragment or focuses.
        if (effectPanelOpen) {
            showSeekbar(false);
        }

        if (findFilterFragment() != null) {
            animateCaptureControls(false);
            findFilterFragment().remove();
        } else {
            // Focus on tap needs a callback; focusView must be non-null here, because this branch
            // does not check it.
            if (callback != null) {
                focusView.setFocusState(301, (int) event.getX(), (int) event.getY());
                callback.onFocusTap((int) event.getX(), (int) event.getY());
            }
        }
        return true;
    }

    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        protected int swipeThreshold = 120;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return onSingleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // No fling is handled while the zoom view is in pinch mode (10).
            if (zoomView != null && zoomView.getZoomMode() == 10) return false;
            try {
                // Compares horizontal and vertical travel so a diagonal fling counts only along
                // its dominant axis; swipeThreshold (120 px) then applies to that axis alone.
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) { // horizontal
                    if (e1.getX() - e2.getX() > swipeThreshold) { // right to left swipe
                        // 필터단계 가이드가 표시되면 가이드 해제하기
                        if (isGuideVisible()) {
                            if ((getGuideFragment() != null) && (getGuideFragment().getGuideType() != null)) {
                                if (getGuideFragment().getGuideType() == FragmentGuide.GuideType.CAMERA_SWITCH_FILTER) {
                                    getGuideFragment().setFinishAfterExit(true);
                                }
                                // A right-to-left swipe over the guide records alternateIndex, and
                                // a left-to-right swipe records defaultIndex. handleGuideStep
                                // reads this index to choose previous or next filter once the
                                // guide closes.
                                getGuideFragment().getGuideType().setIndex(FragmentGuide.GuideType.alternateIndex);
                                if (getGuideFragment().dismissGuide()) filterSettingDismissed = false;
                            }
                            return false;
                        }
                        // The filter cannot change while recording.
                        if (recordState == RecordingState.RECORDING) return false;
                        if (filterPanelShown) animateFilterList(false);
                        if (collageVisible) animateMoreMenu(false);

                        if (filterManager != null) filterManager.previousFilter();
                    } else if ((e2.getX() - e1.getX()) > swipeThreshold) { // left to right swipe
                        // 필터단계 가이드가 표시되어 있으면 가이드를 없앤다
                        if (isGuideVisible()) {
                            if ((getGuideFragment() != null) && (getGuideFragment().getGuideType() != null)) {
                                if (getGuideFragment().getGuideType() == FragmentGuide.GuideType.CAMERA_SWITCH_FILTER) {
                                    getGuideFragment().setFinishAfterExit(true);
                                }
                                getGuideFragment().getGuideType().setIndex(FragmentGuide.GuideType.defaultIndex);
                                if (getGuideFragment().dismissGuide()) filterSettingDismissed = false;
                            }
                            return false;
                        }
                        if (recordState == RecordingState.RECORDING) return false;
                        if (filterPanelShown) animateFilterList(false);
                        if (collageVisible) animateMoreMenu(false);

                        if (filterManager != null) filterManager.nextFilter();
                    }
                } else {
                    if (e1.getY() - e2.getY() > swipeThreshold) { // down to up swipe
                        if (findFilterFragment() == null) {
                            if (isGuideVisible()) {
                                if ((getGuideFragment() != null) && (getGuideFragment().getGuideType() != null)) {
                                    if (getGuideFragment().getGuideType() == FragmentGuide.GuideType.CAMERA_SHOW_FILTER) {
                                        getGuideFragment().setFinishAfterExit(true);
                                    }
                                    if (getGuideFragment().dismissGuide()) filterSettingDismissed = false;
                                }
                                return false;
                            }
                            if (recordState == RecordingState.RECORDING) return false;
                            // animateEnabled is true while a timer countdown runs, so the filter
                            // fragment cannot be opened during a countdown.
                            if (animateEnabled) return false;
                            if (filterPanelShown) {
                                animateFilterList(false);
                                return true;
                            } else if (collageVisible) {
                                animateMoreMenu(false);
                                return true;
                            } else {
                                showFilterFragment(false);
                            }
                        }
                    } else {  // up to down swipe
                        if ((e2.getY() - e1.getY()) > swipeThreshold) {
                            // Downward swipes that start within 50 px of the top are ignored,
                            // leaving that strip to system gestures.
                            if (e1.getY() < 50) return false;
                            // A downward swipe first lets onBackPressed close something; only when
                            // it reports nothing handled is the screen closed.
                            if (!onBackPressed()) {
                                requestClose();
                            }
                            // 카메라설정 가이드 표시상태에서 가이드 제거한다
                            if (isGuideVisible()) {
                                if ((getGuideFragment() != null) && (getGuideFragment().getGuideType() != null)) {
                                    if (getGuideFragment().getGuideType() == FragmentGuide.GuideType.CAMERA_CHANGE_CAMERA) {
                                        getGuideFragment().setFinishAfterExit(true);
                                    }
                                    if (getGuideFragment().dismissGuide()) filterSettingDismissed = false;
                                }
                                return false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

    //region Countdown Animation
    private ObjectAnimator animator;
    private ObjectAnimator fadeAnimator, fadeOutAnimator;
    private ValueAnimator valueAnimator;
    private int countdownSeconds = 0;

    /**
     * Animates the arc from its current progress to countdownSeconds over 200 ms. Skipped while
     * paused or before arcProgress exists.
     */
    private void animateProgress() {

        if (paused) return;

        if (null != arcProgress) {

            // Detaches the listeners of a running animation so it can no longer update the arc or
            // fire its end handler. The animation is not cancelled.
            if (null != valueAnimator && valueAnimator.isRunning()) {
                valueAnimator.removeAllUpdateListeners();
                valueAnimator.removeAllListeners();
            }

            valueAnimator = ValueAnimator.ofInt(arcProgress.getProgress(), countdownSeconds);
            valueAnimator.addUpdateListener(animation -> onProgressUpdate(animation));

            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The progress is hidden only when an animation toward 100 finishes.
                    if (countdownSeconds == 100) showProgress(false);
                }
            });

            valueAnimator.setDuration(200);
            valueAnimator.start();
        }
    }

    private void onProgressUpdate(ValueAnimator animation) {
        if (null != arcProgress) {
            int val = (Integer) animation.getAnimatedValue();
            arcProgress.setProgress(val);
        }
    }

    // Message 112 carries the remaining timer count in arg1; 0 ends the countdown
    private void onTimerMessage(Message message) {
        // Messages with any other what value are ignored.
        if (message.what == 112) {
            if (message.arg1 == 0) {
                animateEnabled = false;
                timerText.setVisibility(View.INVISIBLE);
            } else {
                animateEnabled = true;
                showCountdown(message.arg1);
                startTimerAnimation();
            }
        }
    }
    //endregion

    //region Guide Fragment
    private void showGuide() {
        // The flag and the "isCameraFirst" preference are set before the guide is added, so the
        // guide counts as shown even if the layout lacks frame_guide.
        cameraFirstRun = true;
        getPref().edit().putBoolean("isCameraFirst", true).apply();

        final FragmentGuide guideFragment = FragmentGuide.newInstance();
        guideFragment.setBottomOffset(CameraAppState.guideSettings.offsetY + CameraAppState.bottomInset);
        final FrameLayout frameLayout = (FrameLayout) root.findViewById(R.id.frame_guide);
        guideFragment.setGuideListener((result) -> onGuideResult(guideFragment, frameLayout, result));

        // guideListener, once set by showCameraChangeGuide, takes priority. Otherwise the first
        // guide is the filter-swipe step and later ones show the filter list.
        if (guideListener == null) {
            if (firstGuide) {
                guideFragment.setGuideType(FragmentGuide.GuideType.CAMERA_SWITCH_FILTER);
            } else {
                guideFragment.setGuideType(FragmentGuide.GuideType.CAMERA_SHOW_FILTER);
            }
        } else {
            guideFragment.setGuideType(guideListener);
        }

        if (frameLayout != null) {
            frameLayout.setVisibility(View.VISIBLE);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_guide, guideFragment, FragmentGuide.TAG)
                    .commitNowAllowingStateLoss();

            // This flag is set only when the guide was actually added. The gesture handlers clear
            // it when dismissGuide succeeds.
            filterSettingDismissed = true;
        }
    }

    /**
     * Handles the guide's result. The filter-swipe step leaves frame_guide visible and clears
     * firstGuide, so the next showGuide uses CAMERA_SHOW_FILTER. The other steps hide the frame.
     */
    private void onGuideResult(FragmentGuide guideFragment, FrameLayout frameLayout, boolean result) {
        // frameLayout is dereferenced here without a check; it must not be null when a guide
        // result arrives.
        if (guideFragment == null) {
            frameLayout.setVisibility(View.GONE);
            return;
        }
        if (guideFragment.getGuideType() == FragmentGuide.GuideType.CAMERA_SWITCH_FILTER) {
            firstGuide = false;

            guideFragment.setFinishAfterExit(false);
            if (result) {
                handleGuideStep(FragmentGuide.GuideType.CAMERA_SWITCH_FILTER);
            }
        } else if (guideFragment.getGuideType() == FragmentGuide.GuideType.CAMERA_SHOW_FILTER) {
            guideFragment.setFinishAfterExit(false);
            frameLayout.setVisibility(View.GONE);
            if (result) {
                handleGuideStep(FragmentGuide.GuideType.CAMERA_SHOW_FILTER);
            } else {
                handleGuideStep(FragmentGuide.GuideType.NONE);
            }
        } else if (guideFragment.getGuideType() == FragmentGuide.GuideType.CAMERA_CHANGE_CAMERA) {
            guideFragment.setFinishAfterExit(false);
            frameLayout.setVisibility(View.GONE);
            if (result) {
                handleGuideStep(FragmentGuide.GuideType.CAMERA_CHANGE_CAMERA);
            }
        }
    }

    private boolean filterSettingDismissed;

    /**
     * Acts on a finished guide step. The filter-swipe step repeats the swipe direction stored in
     * the guide's index, since the swipe itself was consumed to close the guide.
     */
    private void handleGuideStep(FragmentGuide.GuideType type) {
        switch (type) {
            case CAMERA_SWITCH_FILTER:
                if (filterManager != null) {
                    if ((getGuideFragment() != null) && (getGuideFragment().getGuideType() != null)) {
                        if (getGuideFragment().getGuideType().getIndex() == FragmentGuide.GuideType.alternateIndex) {
                            filterManager.previousFilter();
                        } else if (getGuideFragment().getGuideType().getIndex() == FragmentGuide.GuideType.defaultIndex) {
                            filterManager.nextFilter();
                        }
                    }
                }
                break;
            case CAMERA_CHANGE_CAMERA:
                if (callback != null) callback.onCameraChangeGuide();
                break;
            case CAMERA_SHOW_FILTER:
                showingFilter = true;
                hideSeekBar();
                break;
            case NONE:
                break;
            default:
                // onFilterHint fires at most once per fragment instance.
                if (!filterHintShown) {
                    filterHintShown = true;
                    if (callback != null) callback.onFilterHint();
                }
                break;
        }
    }

    private void animateButtonsRotation(int rotation) {
        // Turns every control toward the same angle over 250 ms; all listed views must be bound,
        // or the loop throws on a null view.
        rotateViews(250, rotation,
                flashButton, switchButton, albumButton, collageIcon, moreButton, filterButton,
                cameraSwitchButton, stickerButton, effectButton, flashLabel, captureButtonText, gridLabel, gridButton,
                flashButton2, brightnessButton, timerButton, filterSettingButton, beautyButton2, blingButton, settingsButton,
                timerText, bottomLayout, filterFavorLayout);
    }

    private void rotateViews(int duration, int degree, View... views) {
        for (final View view : views) {
            view.animate().setDuration(duration).rotation(degree);
        }
    }
    //endregion

    //region Guide Fragment for Camera-change
    private boolean isGuideVisible() {
        // Calls findFragmentByTag up to three times; any lookup failure is treated as no guide.
        return getGuideFragment() != null && (getGuideFragment().isVisible() || getGuideFragment().isShown());
    }

    private FragmentGuide getGuideFragment() {
        try {
            return (FragmentGuide) getChildFragmentManager().findFragmentByTag(FragmentGuide.TAG);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean cameraFirstRun = false;

    private void showCameraChangeGuide() {
        if (focusView != null) focusView.setFocusState(300);

        // The focus state is reset even when preferences are unavailable.
        if (getPref() == null) return;

        // The camera-change guide is shown only once, keyed by the "isCameraSecond" preference,
        // which is written after showGuide.
        if (!getPref().getBoolean("isCameraSecond", false)) {
            guideListener = FragmentGuide.GuideType.CAMERA_CHANGE_CAMERA;

            showGuide();

            getPref().edit().putBoolean("isCameraSecond", true).apply();
        }
    }
    //endregion

    private void notifyControllerReady() {
        if (callback == null) return;
        callback.onControllerReady();
    }

    private ArcProgress arcProgress;
    private RotateTextView timerText;
    private NumberSeekbar beatSeekbar;
    private FocusCirclularView focusView;

    private void setBeatValue(int sec) {
        com.elvaren.base.util.Log2.Logger2.e("Robin sbBeat : " + sec);
        if (beatSeekbar == null) return;
        beatSeekbar.setValue(sec);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {
        // Disposes subscriptions and drops the callback before the base teardown, so late zoom or
        // guide events find callback null.
        disposables.c();
        callback = null;
        super.onDestroy();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_camera_ui;
    }
}
