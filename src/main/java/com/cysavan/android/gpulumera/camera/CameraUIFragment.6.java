package com.cysavan.android.gpulumera.camera;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.common.fragment.FragmentGuide;
import com.cysavan.android.gpulumera.e.DetectResult;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.cysavan.android.gpulumera.ui.ZoomView;
import com.cysavan.android.gpulumera.util.PrepareStackNextEvent;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

/**
 * Camera screen overlay: routes camera events to UI updates (mode switch, ratio tinting,
 * countdown, save progress, album badge). Rx subscriptions added to compositeDisposable are
 * cleared in onStop.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {

    public static String TAG = "CameraUIFragment";

    private Date date;
    private SimpleDateFormat dateFormat;
    private ConstraintLayout rootLayout;
    private FrameLayout frameLayout;
    private View overlayView;
    private ScaleImageView mainButton;
    private ScaleImageView moreButton;
    private ScaleImageView switchButton;
    private ScaleImageView albumButton;
    private ScaleImageView beautyButton;
    private ScaleImageView stickerButton;
    private ScaleImageView blingButton;
    private ScaleImageView filterButton;
    private ScaleImageView randomButton;
    private ScaleImageView addFilterButton;
    private TextView aspectLabel;
    private ZoomView zoomView;
    private NumberSeekbar blingSeekbar;
    private RoundedImageView progressThumb;
    private RotateTextView timerText;
    private Boolean is533User;
    private Boolean fastFlashEnabled;
    private ScaleTextView captureButtonText;
    private ScaleTextView captionText;
    private ScaleTextView filterNameLabel;
    private TouchableViewPager pager;
    private RecyclerView filterList;
    private VideoShutterView videoShutter;
    private int photoCount;
    private int videoCount;
    private boolean animateEnabled;
    private int timerSeconds;
    private boolean cancelShot;
    private CandyFilterManager filterManager;
    private boolean filterOn;
    private boolean delayed;
    private RatioAdapter collageListener;
    private ModeTabAdapter pagerAdapter;
    private DetectResult collageHandler;
    private ObjectAnimator fadeAnimator;
    private ValueAnimator valueAnimator;
    private Disposable modeSwitchDisposable;
    private Disposable secondaryDisposable;
    private Disposable extraDisposable;
    private AnimatorSet showAnimatorSet;
    private AnimatorSet delayedAnimSet;
    private ObjectAnimator rotateAnimator;
    private ObjectAnimator alphaAnimator;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;
    private ObjectAnimator scaleXAnimator;
    private ObjectAnimator scaleYAnimator;
    private FragmentGuide.GuideType guideType;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private PictureRatio pictureRatio = null;
    private RecordingState recordingState = RecordingState.IDLE;
    private boolean filterPanelShown = false;
    private boolean isLightButtons = false;
    private boolean isLightBottomButtons = false;
    private boolean videoMode = false;
    private boolean albumNew = false;
    private boolean isBlingOn = false;
    private boolean beautyEnabled = false;
    private boolean isOriginalFilter = false;
    private int progressValue = 0;
    private int maxHeight = 0;
    private CameraModeFragment.OnIndexSelectedListener pageChangeListener = new CameraModeFragment.OnIndexSelectedListener() {
        @Override
        public void onIndexSelected(int pageIndex) {
            if (pager != null) {
                pager.setCurrentItem(pageIndex, true);
            }
        }
    };

    private enum RecordingState {
        RECORDING,
        PAUSED,
        IDLE
    }

    private void onCaptureResultEvent(CameraData.EffectBinding data) throws Exception {
        switchCaptureMode(data.getMode(), data.isAnimated());
    }

    private void forwardEvent(CameraData.TimeHolder data) throws Exception {
        handleTimeEvent(data);
    }

    private void onFlashEvent(CameraData.CodeHolder data) throws Exception {
        onRecordingModeChanged(data.getCode());
    }

    private void onPreviewUpdateEvent(CameraData.SaveResult data) throws Exception {
        onSaveResult(data.getCode(), data.getNames(), data.getPaths(), data.isSaved());
    }

    private void onSettingsEvent(CameraData.BitmapHolder data) throws Exception {

        if (!CameraAppState.isPreviewPicture && timerSeconds > 0) {
            showCountdown(timerSeconds);
        }

        // Both prefs are read lazily once and cached in boxed fields; null means "not read yet".
        // The same caching appears in the other progress handlers.
        if (is533User == null) {
            is533User = getPref().getBoolean("is533User", false);
        }
        if (fastFlashEnabled == null) {
            fastFlashEnabled = getPref().getBoolean("pref_is_fast_flash", false);
        }

        if (fastFlashEnabled) {
            // Because of the "|| !isPreviewPicture" term this reduces to "!isPreviewPicture", so
            // is533User has no effect on the fast-flash branch. The non-fast branch runs unless
            // the user is a 533 user with preview on.
            if (!is533User && !CameraAppState.isPreviewPicture || !CameraAppState.isPreviewPicture) {
                // Progress goes 20 on thumbnail, 60 on this event and 100 on reset, each step
                // driving the conshot controls animation.
                progressValue = 60;
                animateConshotCaptureControls();
            }
        } else if (!is533User || !CameraAppState.isPreviewPicture) {
            progressValue = 60;
            animateConshotCaptureControls();
        }
    }

    private void onGuideEvent(CameraData.HdrHolder data) throws Exception {
        animateControls(data.getHdr());
    }

    private void onShowFilterEvent(CameraData.StartEvent event) throws Exception {
        resumeRecordingUi();
    }

    private void onHideFilterEvent(CameraData.StopEvent event) throws Exception {
        pauseRecordingUi();
    }

    private void onBlingEvent(CameraData.LevelHolder data) throws Exception {
        updateFlashIcon(data.getLevel());
    }

    private void forwardSettingsEvent(CameraData.StepInfo info) throws Exception {
        handleStepInfo(info);
    }

    private void onThumbnailEvent(CameraData.ConfigHolder data) throws Exception {
        if (is533User == null) {
            is533User = getPref().getBoolean("is533User", false);
        }
        if (fastFlashEnabled == null) {
            fastFlashEnabled = getPref().getBoolean("pref_is_fast_flash", false);
        }

        if (fastFlashEnabled) {
            if (!is533User && !CameraAppState.isPreviewPicture || !CameraAppState.isPreviewPicture) {
                // A recycled or missing bitmap is skipped, since createScaledBitmap cannot read
                // it; progress still advances to 20.
                if (data.getConfig().bitmap != null && !data.getConfig().bitmap.isRecycled()) {
                    // The thumbnail is scaled to 43dp square in pixels, without filtering.
                    int size = (int) DisplayHelper.getInstance(getActivity()).dpToPx(43.0f);
                    Bitmap scaledThumb = Bitmap.createScaledBitmap(data.getConfig().bitmap, size, size, false);
                    progressThumb.setImageBitmap(scaledThumb);
                }
                progressValue = 20;
                showProgress(true);
            }
        } else if (!is533User || !CameraAppState.isPreviewPicture) {
            if (data.getConfig().bitmap != null && !data.getConfig().bitmap.isRecycled()) {
                int size = (int) DisplayHelper.getInstance(getActivity()).dpToPx(43.0f);
                Bitmap scaledThumb = Bitmap.createScaledBitmap(data.getConfig().bitmap, size, size, false);
                progressThumb.setImageBitmap(scaledThumb);
            }
            progressValue = 20;
            showProgress(true);
        }

        // With saveOriginal each shot stores two files, so the count rises by 2 in total.
        if (CameraAppState.saveOriginal) {
            photoCount++;
        }
        photoCount++;

        updateAlbumButton(true);
    }

    private void onResetCaptureEvent(CameraData.UriPair data) throws Exception {
        cancelShot = false;
        animateEnabled = false;
        if (is533User == null) {
            is533User = getPref().getBoolean("is533User", false);
        }
        if (fastFlashEnabled == null) {
            fastFlashEnabled = getPref().getBoolean("pref_is_fast_flash", false);
        }

        if (fastFlashEnabled) {
            if (!is533User && !CameraAppState.isPreviewPicture || !CameraAppState.isPreviewPicture) {
                progressValue = 100;
                animateConshotCaptureControls();
            }
        } else if (!is533User || !CameraAppState.isPreviewPicture) {
            progressValue = 100;
            animateConshotCaptureControls();
        }
    }

    private void onCollageEvent(CameraData.FocusEvent event) throws Exception {
        selectVideoMode();
    }

    private void onBeautyEvent(CameraData.SaveEvent event) throws Exception {
        onRecordingStarted();
    }

    private void onStickerEvent(CameraData.ErrorEvent event) throws Exception {
        onRecordingStopped();
    }

    private void onFilterListEvent(CameraData.SizeHolder data) throws Exception {
        startCountdown(data.getSize());
    }

    private void onAspectEvent(CameraData.MessageHolder data) throws Exception {
        onSaveError(data.getMessage());
    }

    private void onZoomEvent(CameraData.LockHolder data) throws Exception {
        updateConshotButton(false, data.getLocked());
    }

    private void onHideControlsEvent(CameraData.RecordEvent event) throws Exception {
        hideSeekBar();
    }

    private void onChangeEvent(CameraData.ChangeEvent event) throws Exception {
        goHome();
    }

    private void onModeEvent(CameraData.ToggleHolder data) throws Exception {
        setSoundButtonAlpha(data.getToggled());
    }

    private void onPageEvent(CameraData.OrientationHolder data) throws Exception {
        updateGridIcon(data.getOrientation());
    }

    private void onSeekEvent(CameraData.FlashState data) throws Exception {
        updateFlashMode(data.getFlashMode(), data.getEnabled());
    }

    private void onRatioEvent(CameraData.FlashLockState data) throws Exception {
        updateFlashState(data.getFlashMode(), data.getEnabled(), data.getLocked());
    }

    private void onSeekbarEvent(CameraData.VisibleHolder data) throws Exception {
        setLensButtonAlpha(data.getVisible());
    }

    private void onPulseEvent(CameraData.EnabledHolder data) throws Exception {
        setSeekBarVisible(data.getEnabled());
    }

    private void onVideoShutterEvent(CameraData.CountFlag data) throws Exception {
        showHelloBye(data.getCount());
    }

    private void onRecordEvent(CameraData.ModeConfig data) throws Exception {
        // The mode flag is inverted here: beauty is enabled when getMode() is false.
        beautyEnabled = !data.getMode();
        applyPictureRatio(data.getRatio(), collageHandler);
    }

    private void onCountdownEvent(CameraData.ResumeEvent event) throws Exception {
        onRecordingResumed();
    }

    private void onPhotoCountEvent(CameraData.CancelEvent event) throws Exception {
        // A cancelled shot undoes the increment from onThumbnailEvent: 2 when originals are also
        // saved, else 1. The album badge then follows the count for the current mode.
        photoCount -= CameraAppState.saveOriginal ? 2 : 1;
        updateAlbumButton(!videoMode ? photoCount > 0 : videoCount > 0);
    }

    private void onActivityResultEvent(CameraData.ActivityResult data) throws Exception {
        onActivityResult(data.getRequestCode(), data.getResultCode(), data.getData());
    }

    private void onFadeEvent(CameraData.IndexCount data) throws Exception {
        updateIndex(data.getIndex());
    }

    private void onScaleEvent(CameraData.PositionHolder data) throws Exception {
        updateElapsedTime(data.getPosition());
    }

    private void onShowAlbumEvent(CameraData.PreviewEvent event) throws Exception {
        fadeOutOverlay();
    }

    private void onHideAlbumEvent(CameraData.ShutterEvent event) throws Exception {
        fadeInIndicator();
    }

    private void onPrepareStackEvent(PrepareStackNextEvent data) throws Exception {
        runPendingActions(data.getStack());
    }

    private void onToastEvent(CameraData.NamedSelection data) throws Exception {
        showToast(data.getMessage(), data.getDuration());
    }

    private void onFilterChangeEvent(CameraData.PageState data) throws Exception {
        // The side panel is shown only for non-original filters, and is updated before the filter
        // is applied.
        isOriginalFilter = filterManager.isOriginal(data.getFilter().getName());
        slideSidePanel(!isOriginalFilter);
        applyFilter(data.getFilter());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Bling is reset to 0 and marked off on pause, so a resumed screen starts with the effect
        // off.
        if (blingSeekbar != null) {
            blingSeekbar.setValue(0.0d);
            isBlingOn = false;
            updateBlingButton(false);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        compositeDisposable.c();
    }

    private void onRecordingModeChanged(int state) {
        // Only state 4 is acted on: it puts the video shutter into its pause look with the touch
        // animation on.
        if (state == 4) {
            if (videoShutter != null) {
                videoShutter.setTouchAnimation(true);
                videoShutter.setMode(VideoShutterView.ModeVideoShutter.PAUSE);
            }
        }
    }

    private void onSaveResult(int code, ArrayList<String> names, ArrayList<String> paths, boolean saved) {
        // Only code 11 is handled: it reverses the photo count as a cancel does and then refreshes
        // the album. Other codes are ignored.
        if (code == 11) {
            boolean albumMode = CameraAppState.isAlbumMode;
            photoCount -= CameraAppState.saveOriginal ? 2 : 1;
            updateAlbumButton(photoCount > 0);
            refreshAlbum(true);
        }
    }

    private List<CameraModeFragment> createPagerPages() {
        return new ShotModePageProvider().createPages(getActivity(), pageChangeListener);
    }

    /**
     * Runs one pending action per event; an empty stack is a no-op.
     */
    private void runPendingActions(Stack<Runnable> actions) {
        if (actions.size() > 0) {
            actions.pop().run();
        }
    }

    private void switchCaptureMode(CaptureMode mode, boolean animate) {

        // The side panel and filter fragment are closed before videoMode changes so they are
        // animated out from the old mode.
        if (filterPanelShown) {
            slideSidePanel(false);
        }

        if (findFilterFragment() != null) {
            animateFilterBar(false);
            findFilterFragment().remove();
        }

        // Any mode other than VIDEO is treated as photo mode.
        videoMode = mode == CaptureMode.VIDEO;

        if (videoMode) {
            // Video mode clears the detect result and forces isPreviewPicture off, so the
            // capture-text button is disabled and dimmed to 0.4.
            if (collageHandler != null) {
                applyDetectResult(null);
            }
            updateAlbumButton(videoCount > 0);
            CameraAppState.isPreviewPicture = false;
            if (captureButtonText != null) {
                captureButtonText.setButtonEnabled(false);
                captureButtonText.setAlpha(0.4f);
            }
        } else {
            updateAlbumButton(photoCount > 0);

            // Photo mode restores preview from the stored pref; the button is enabled in both
            // cases, and the alpha only shows whether preview is on.
            CameraAppState.isPreviewPicture = getPref().getBoolean("isPreviewPicture2", false);

            if (captureButtonText != null) {

                if (CameraAppState.isPreviewPicture) {
                    captureButtonText.setAlpha(1.0f);
                } else {
                    captureButtonText.setAlpha(0.4f);
                }

                captureButtonText.setButtonEnabled(true);
            }
        }

        // Pager page 0 is photo and page 1 is video.
        pager.setCurrentItem(videoMode ? 1 : 0);

        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(rootLayout);
        // Width 0 is match-constraint, so the list stretches between its constraints in photo mode
        // and wraps its content in video mode.
        constraints.constrainWidth(filterList.getId(), videoMode ? ConstraintSet.WRAP_CONTENT : 0);
        constraints.applyTo(rootLayout);

        setVideoOnly(videoMode);

        if (collageListener != null) {
            collageListener.setCollageMode(!videoMode ? RatioAdapter.CollageMode.includeCollage : RatioAdapter.CollageMode.excludeCollage);
        }

        // With animation the mode-specific handler runs 300 ms later on the main thread; without
        // it only the album counts are refreshed and onVideoMode/onCaptureMode is not called.
        if (animate) {
            // The disposable is kept in a field, not in compositeDisposable, so onStop does not
            // clear it.
            modeSwitchDisposable = Completable.timer(300L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(new Action() {
                @Override
                public void run() throws Exception {
                    applyCurrentMode();
                }
            });
        } else {
            refreshAlbumCounts();
        }
    }

    private void applyCurrentMode() throws Exception {
        if (videoMode) {
            onVideoMode();
        } else {
            onCaptureMode();
        }
    }

    private void applyPictureRatio(PictureRatio ratio, DetectResult result) {
        PictureRatio previousRatio = pictureRatio;
        pictureRatio = ratio;

        // A null ratio is stored as the current ratio but changes no layout, tint or icon; every
        // step below runs only for a non-null ratio.
        if (ratio != null) {
            // Light flags choose white (_w) or black (_b) icons: 1:1 keeps all dark, 4:3 lightens
            // only the top buttons, full lightens top and bottom. A ratio outside these three
            // leaves both flags unchanged.
            switch (ratio) {
                case PIC_1X1:
                    isLightButtons = false;
                    isLightBottomButtons = false;
                    break;
                case PIC_4X3:
                    isLightButtons = true;
                    isLightBottomButtons = false;
                    break;
                case PIC_FULL:
                    isLightButtons = true;
                    isLightBottomButtons = true;
                    break;
                default:
                    break;
            }

            // The detect result is applied before the frame is resized and icons are retinted.
            applyDetectResult(result);

            ConstraintSet constraints = new ConstraintSet();
            constraints.clone(rootLayout);
            double screenWidth = CameraAppState.screenSize.x;
            // The full ratio is 16:9 (1.777...) and 4:3 is 1.333...; any other non-null ratio,
            // including 1:1, uses 1.0.
            double ratioFactor = ratio == PictureRatio.PIC_FULL ? 1.77777777777778
                    : ratio == PictureRatio.PIC_4X3 ? 1.33333333333333 : 1.0;
            // Frame height is screen width times the ratio factor, plus squareExtraHeight for 1:1
            // only. Example: width 1080 at 4:3 gives 1440; at full gives 1920; at 1:1 gives 1080
            // plus the extra. The result is clamped to maxHeight below.
            int frameHeight = (int) (screenWidth * ratioFactor) + (ratio == PictureRatio.PIC_1X1 ? (int) CameraAppState.squareExtraHeight : 0);
            constraints.constrainHeight(frameLayout.getId(), frameHeight > maxHeight ? maxHeight : frameHeight);
            constraints.applyTo(rootLayout);

            if (moreButton != null) {
                moreButton.setImageResource(isLightButtons ? R.drawable.camera_btn_more_w : R.drawable.camera_btn_more_b);
            }
            if (mainButton != null) {
                mainButton.setImageResource(isLightButtons ? R.drawable.camera_btn_main_w : R.drawable.camera_btn_main_b);
            }
            if (switchButton != null) {
                switchButton.setImageResource(isLightButtons ? R.drawable.camera_btn_switch_w : R.drawable.camera_btn_switch_b);
            }
            if (albumButton != null) {
                if (albumNew) {
                    albumButton.setImageResource(isLightBottomButtons ? R.drawable.camera_btn_album_w_new : R.drawable.camera_btn_album_b_new);
                } else {
                    albumButton.setImageResource(isLightBottomButtons ? R.drawable.camera_btn_album_w : R.drawable.camera_btn_album_b);
                }
            }
            if (stickerButton != null) {
                stickerButton.setImageResource(isLightBottomButtons ? R.drawable.camera_btn_sticker_w : R.drawable.camera_btn_sticker_b);
            }
            if (filterButton != null) {
                filterButton.setImageResource(isLightBottomButtons ? R.drawable.camera_btn_filter_w : R.drawable.camera_btn_filter_b);
            }
            if (randomButton != null) {
                randomButton.setImageResource(isLightBottomButtons ? R.drawable.camera_btn_random_w : R.drawable.camera_btn_random_b);
            }
            if (beautyButton != null) {
                beautyButton.setImageResource(isLightBottomButtons ? R.drawable.camera_btn_beauty_w : R.drawable.camera_btn_beauty_b);
            }
            if (addFilterButton != null) {
                addFilterButton.setImageResource(isLightBottomButtons ? R.drawable.camera_btn_add_filter_w : R.drawable.camera_btn_add_filter_b);
            }
            if (blingButton != null) {
                // An active bling state shows the "on" icon whatever the background; only the off
                // icon follows the light/dark flag.
                blingButton.setImageResource(isBlingOn ? R.drawable.camera_btn_bling_on : isLightBottomButtons ? R.drawable.camera_btn_bling_off_w : R.drawable.camera_btn_bling_off_b);
            }
            if (pagerAdapter != null) {
                pagerAdapter.updatePageState(pagerAdapter.getCurrentPosition(), isLightBottomButtons);
            }
            if (aspectLabel != null) {
                // The label turns white (-1) when the bottom buttons are light, or when
                // labelTinted is off and the ratio is not 1:1; otherwise it takes labelColor. &&
                // binds tighter than ||.
                aspectLabel.setTextColor(isLightBottomButtons || !CameraAppState.labelTinted && ratio != PictureRatio.PIC_1X1 ? -1 : CameraAppState.labelColor);
            }
            if (filterNameLabel != null) {
                filterNameLabel.setTextColor(isLightBottomButtons ? -1 : CameraAppState.textColor);
            }
            if (captionText != null) {
                captionText.setTextColor(isLightBottomButtons ? -1 : CameraAppState.textColor);
            }

            if (zoomView != null) {
                zoomView.setIsSquare(ratio == PictureRatio.PIC_1X1);
            }

            updateFilterButton(filterOn);
        }
    }


    /**
     * Skipped when the fragment is detached, since the views and animators belong to a context
     * that is gone.
     */
    private void startCountdown(int seconds) {
        if (getContext() == null) {
            return;
        }

        animateEnabled = false;
        timerSeconds = seconds;
        delayed = false;

        // Running show or delayed animations are cancelled and their listeners dropped before new
        // values are set, so their end callbacks cannot overwrite the fresh timer state.
        if (showAnimatorSet != null) {
            if (showAnimatorSet.isRunning() || showAnimatorSet.isStarted()) {
                showAnimatorSet.cancel();
            }
            showAnimatorSet.removeAllListeners();
            showAnimatorSet = null;
        }

        if (delayedAnimSet != null) {
            if (delayedAnimSet.isRunning() || delayedAnimSet.isStarted()) {
                delayedAnimSet.cancel();
            }
            delayedAnimSet.removeAllListeners();
            delayedAnimSet = null;
        }

        // Alpha and scale are reset to 1 because a cancelled animation can leave the text faded or
        // scaled.
        if (timerText != null) {
            timerText.setAlpha(1.0f);
            timerText.setScaleX(1.0f);
            timerText.setScaleY(1.0f);

            updateTimerView(seconds);
        }
    }
}
