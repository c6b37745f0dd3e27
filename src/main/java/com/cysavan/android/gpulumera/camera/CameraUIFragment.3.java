package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.ui.CollagueIconView;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;
import com.elvaren.base.util.log.Logger2;

import java.text.SimpleDateFormat;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    private static enum RecordingState {
        RECORDING, PAUSED, IDLE
    }

    public static String TAG = "CameraUIFragment";
    private SimpleDateFormat dateFormat;
    private Animation animation;
    private ConstraintLayout rootLayout;
    private FrameLayout frameContainer;
    private ScaleImageView beautyButton;
    private ScaleImageView flashButton;
    private ScaleImageView switchButton;
    private ScaleImageView albumButton;
    private ScaleImageView stickerButton;
    private ScaleImageView filterButton;
    private ScaleImageView effectButton;
    private ScaleImageView cameraSwitchButton;
    private CollagueIconView collageIcon;
    private ConstraintLayout moreLayout;
    private TextView aspectLabel;
    private boolean animating;
    private ScaleTextView captionText;
    private ScaleTextView filterNameLabel;
    private TouchableViewPager pager;
    private ImageView moreBalloonTail;
    private VideoShutterView videoShutter;
    private boolean animateEnabled;
    private CandyFilterManager filterManager;
    private boolean filterSettingDismissed;
    private CameraCallback callback;
    private Intent captureIntent;
    private ObjectAnimator objectAnimator;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private ValueAnimator valueAnimator;
    private io.reactivex.b.b disposable;
    private io.reactivex.b.b filterSubscription;
    private io.reactivex.b.b pendingSubscription;
    private PictureRatio cameraListener = null;
    private RecordingState recordState = RecordingState.IDLE;
    private boolean collageVisible = false;
    private boolean filterPanelShown = false;
    private boolean beautyOpen = false;
    private boolean bottomVisible = false;
    private boolean effectPanelOpen = false;
    private boolean topBarVisible = true;
    private boolean bottomBarVisible = true;
    private boolean exposurePanelShown = false;
    private boolean beautyGuideVisible = false;
    private boolean bottomLabelShown = false;
    private boolean sidePanelVisible = false;
    private boolean videoMode = false;
    private boolean guidePending = false;
    private boolean beautyEnabled = false;

    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        onPreEnterAnim();
        onPostEnterAnim();
    }

    @Override
    protected void onPostEnterAnim() {
        super.onPostEnterAnim();
        refreshAlbumCounts();

        if (callback != null) {
            callback.u();
        }

        // A pending guide switches to video mode only after the enter animation has finished.
        if (guidePending) {
            selectVideoMode();
        }
    }

    /**
     * The intent, callback and filter manager are all set before the fragment is returned. Any of
     * them may be null. Null callbacks are logged at the point of use.
     */
    public static CameraUIFragment newInstance(Intent captureIntent,
                                               CandyFilterManager filterManager,
                                               CameraCallback callback) {
        /* SECTION: Factory — assemble fragment with injected dependencies */
        CameraUIFragment f = new CameraUIFragment();
        f.setIntent(captureIntent);
        f.setCallback(callback);
        f.setFilterManager(filterManager);
        return f;
    }

    /* SECTION: Fragment Callback Configuration — inject camera listener */
    public CameraUIFragment setCameraListener(PictureRatio cameraListener) {
        this.cameraListener = cameraListener;
        return this;
    }

    /* SECTION: Fragment Callback Configuration — inject beauty mode flag */
    public CameraUIFragment setBeautyEnabled(boolean enabled) {
        this.beautyEnabled = enabled;
        return this;
    }

    // SECTION: Fragment Callback Configuration — update callback reference
    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    /**
     * If a filter fragment is already showing, it is closed and the controls are restored before
     * the manager is replaced, so it never keeps using the old manager.
     */
    public void setFilterManager(CandyFilterManager filterManager) {
        if (findFilterFragment() != null) {
            animateCaptureControls(false);
            findFilterFragment().remove();
        }
        this.filterManager = filterManager;
    }

    public void setIntent(Intent captureIntent) {
        this.captureIntent = captureIntent;
    }

    /* SECTION: Click and Gesture Event Handlers — long-press to switch video mode */
    @Override
    public boolean onLongClick(View v) {
        // A null view is logged and left unhandled, so the platform's default long-click handling
        // still runs.
        if (v == null) {
            Logger2.e("!! error");
            return false;
        }

        // Only the shutter responds to a long press. It hands the callback the video capture mode
        // with a true flag.
        if (v.getId() == R.id.btn_shot) {
            if (callback != null) {
                callback.a(CaptureMode.VIDEO, true);
                return true;
            } else {
                // Without a callback, the long press is logged and reported as not handled.
                Crashlytics.logException(new Throwable("callback is null"));
            }
        }

        return false;
    }

    /* SECTION: Click and Gesture Event Handlers — dispatch all UI clicks */
    @Override
    protected void onClickView(View v) {
        super.onClickView(v);

        // Clicks are ignored while any animation is running, so a fast second tap cannot start a
        // competing layout animation.
        if (animateEnabled) {
            return;
        }

        if (animating) {
            return;
        }

        if (v == null) {
            Logger2.e("!! error");
            return;
        }

        // While the guide is showing, every click goes to it and no button action runs.
        if (isGuideVisible()) {
            FragmentGuide guide = getGuideFragment();
            if (guide.b()) {
                filterSettingDismissed = false;
            }
            return;
        }

        switch (v.getId()) {
            case R.id.btn_switch_cam: {
                requestClose();
                break;
            }
            case com.my.portray.camera.R.id.btn_cancel: {
                if (sidePanelVisible) {
                    showSidePanel(false);
                }
                break;
            }
            case com.my.portray.camera.R.id.btn_ok: {
                if (sidePanelVisible) {
                    showSidePanel(false);
                }
                // The top bar is restored before the callback is notified.
                animateTopBar(true);
                if (callback != null) {
                    callback.x();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            }
            case R.id.btn_shot: {
                closeAllPanels();
                break;
            }
            case R.id.btn_touch_shot:
                if (callback != null) {
                    callback.j();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            case R.id.btn_album: {
                resetZoomAndNotify(false);
                break;
            }
            case R.id.btn_cykik: {
                // Toggles based on the current flag. The guide view below always opens the panel.
                showBottomPanel(!bottomVisible);
                break;
            }
            case R.id.cykik_guide: {
                showBottomPanel(true);
                break;
            }
            case R.id.btn_filter: {
                hideSeekBar();
                break;
            }
            case R.id.btn_home: {
                goHome();
                break;
            }
            case R.id.btn_beauty: {
                showTopPanel(!beautyOpen);
                break;
            }
            case R.id.beauty_guide: {
                showTopPanel(true);
                break;
            }
            case R.id.btn_flash: {
                if (callback != null) {
                    callback.m();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            }
            case R.id.btn_brightness: {
                if (callback != null) {
                    callback.n();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            }
            case R.id.btn_filter_setting: {
                showFilterSettings();
                break;
            }
            case R.id.btn_filter_setting2: {
                showFilterSettings();
                break;
            }
            case R.id.filter_guide: {
                showFilterSettings();
                break;
            }
            case R.id.btn_sticker: {
                setRecordingEnabled(false);
                break;
            }
            case R.id.btn_setting: {
                if (callback != null) {
                    callback.s();
                }
            }
            case R.id.btn_more: {
                animateMoreMenu(!collageVisible);
                break;
            }
            case R.id.btn_video_shot: {
                handleShutterTap();
                break;
            }
            case R.id.btn_video_cancel: {
                showSidePanel(!sidePanelVisible);
                break;
            }
            case R.id.btn_video_save: {
                if (callback != null) {
                    callback.y();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            }
            case R.id.btn_timer: {
                if (callback != null) {
                    callback.o();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            }
            case R.id.btn_grid: {
                if (callback != null) {
                    callback.l();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            }
            case R.id.btn_vignette: {
                if (callback != null) {
                    callback.k();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            }
            case R.id.btn_change_ratio: {
                animateFilterList(!filterPanelShown);
                break;
            }
            case R.id.btn_random: {
                if (callback != null) {
                    callback.i();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            }
            case com.my.portray.camera.R.id.btn_agree: {
                notifyControllerReady();
                break;
            }
            case R.id.btn_show_result: {
                if (callback != null) {
                    callback.p();
                } else {
                    Crashlytics.logException(new Throwable("callback is null"));
                }
                break;
            }
        }
    }

    /* SECTION: Click and Gesture Event Handlers — back-press to dismiss panels hierarchically */
    @Override
    public boolean onBackPressed() {
        FrontFlashNotiFragment notification = findFrontFlashNoti();
        if (notification != null) {
            findFrontFlashNoti().remove();
            return true;
        }

        if (isGuideVisible()) {
            FragmentGuide guide = getGuideFragment();
            if (guide.b()) {
                filterSettingDismissed = false;
            }
            return true;
        }

        if (bottomLabelShown) {
            animateBottomLabel(false);
            return true;
        }

        if (exposurePanelShown) {
            showGuideText(false);
            return true;
        }

        if (beautyGuideVisible) {
            animateTopLabel(false);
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

        if (sidePanelVisible) {
            showSidePanel(false);
            return true;
        }

        // If a child fragment does not consume the back press itself, it is removed, and the press
        // still counts as handled.
        if (findFilterSettingFragment() != null) {
            if (!findFilterSettingFragment().onBackPressed()) {
                findFilterSettingFragment().remove();
            }
            return true;
        }

        if (findFilterFragment() != null) {
            if (!findFilterFragment().onBackPressed()) {
                // The seek bar belonging to the effect panel is hidden before the filter fragment
                // is removed, so it is not left on screen without its owner.
                if (effectPanelOpen) {
                    showSeekbar(false);
                }
                animateCaptureControls(false);
                findFilterFragment().remove();
            }
            return true;
        }

        // While recording or paused, back opens the side panel instead of leaving the screen.
        if (recordState != RecordingState.IDLE) {
            showSidePanel(true);
            return true;
        }

        // Page 0 of the pager is the non-video mode, so back first returns there, with animation.
        if (videoMode) {
            pager.setCurrentItem(0, true);
            return true;
        }

        // While an animation is running, back is swallowed rather than passed on.
        if (animating || super.onBackPressed()) {
            return true;
        }
        return false;
    }

    private void goHome() {
        if (callback != null) {
            callback.K();
        }
    }

    private void animateMoreMenu(final boolean show) {
        // Set before anything else, so clicks arriving while the menu animates are dropped by
        // onClickView. The filter list is closed first because both panels share the area above
        // the controls.
        animating = true;
        if (filterPanelShown) {
            animateFilterList(false);
        }
        if (moreLayout != null && rootLayout != null) {
            // Updated before the animation starts, so a second toggle within the same 250 ms sees
            // the new target state.
            collageVisible = show;
            if (moreBalloonTail != null && moreBalloonTail.getVisibility() == View.GONE) {
                moreBalloonTail.setVisibility(View.INVISIBLE);
            }
            // A view that is GONE takes no space in a ConstraintLayout. Switching to INVISIBLE
            // first lets it be measured before it becomes VISIBLE.
            if (moreLayout.getVisibility() == View.GONE) {
                moreLayout.setVisibility(View.INVISIBLE);
            }

            // The alpha animation is posted to the next frame, so the INVISIBLE state set above is
            // laid out first. Otherwise a view leaving GONE would have no position for the
            // constraint alpha to act on.
            moreLayout.post(new Runnable() {
                @Override
                public void run() {
                    moreLayout.setVisibility(View.VISIBLE);
                    moreBalloonTail.setVisibility(View.VISIBLE);
                    final ConstraintSet set = new ConstraintSet();
                    // Runs 0 to 1 when showing and 1 to 0 when hiding, over 250 ms. For example,
                    // halfway through a show both views are at alpha 0.5.
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
                    valueAnimator.setDuration(250);
                    valueAnimator.addUpdateListener(valueAnimator1 -> {
                        float alpha = (float) valueAnimator1.getAnimatedValue();
                        // Each frame re-clones the live layout before changing alpha, so
                        // constraint changes made elsewhere since the last frame are kept rather
                        // than overwritten by a stale copy.
                        set.clone(rootLayout);
                        set.setAlpha(moreLayout.getId(), alpha);
                        set.setAlpha(moreBalloonTail.getId(), alpha);
                        // Runs only after the alpha reaches 0 or 1, so the menu stays laid out
                        // while fading and is removed from layout only once it has faded out.
                        // Reads the field rather than the captured value, so the latest requested
                        // state wins.
                        set.applyTo(rootLayout);
                    });
                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (!collageVisible && moreLayout != null) {
                                moreLayout.setVisibility(View.GONE);
                                moreBalloonTail.setVisibility(View.GONE);
                            }
                            // This is the only place the flag set at the start of this method is
                            // cleared. Until then, clicks and back presses that check it are
                            // ignored.
                            animating = false;
                        }
                    });
                    valueAnimator.start();
                }
            });
        } else {
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

    private void animateTopBar(boolean show) {
        // Re-requesting the current state does nothing, so there is never a 1-to-1 or 0-to-0
        // animation, and the enabled state is not reapplied mid-fade.
        if (topBarVisible == show) {
            return;
        }

        topBarVisible = show;
        if (rootLayout != null) {
            final ConstraintSet set = new ConstraintSet();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
            valueAnimator.setDuration(250);
            valueAnimator.addUpdateListener(valueAnimator1 -> updateTopBarAlpha(set, valueAnimator1));
            // Buttons are enabled or disabled only when the fade ends. A half-faded bar stays
            // tappable in its previous state until then.
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (flashButton != null)
                        flashButton.setEnabled(show);
                    if (beautyButton != null)
                        beautyButton.setEnabled(show);
                    if (switchButton != null)
                        switchButton.setEnabled(show);
                    if (collageIcon != null)
                        collageIcon.setEnabled(show);
                }
            });
            valueAnimator.start();
        } else {
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

    /**
     * Assumes all four views are non-null. Only rootLayout is checked before the animation starts.
     */
    private void updateTopBarAlpha(ConstraintSet set, ValueAnimator valueAnimator1) {
        float alpha = (float) valueAnimator1.getAnimatedValue();
        set.clone(rootLayout);
        set.setAlpha(flashButton.getId(), alpha);
        set.setAlpha(beautyButton.getId(), alpha);
        set.setAlpha(switchButton.getId(), alpha);
        set.setAlpha(collageIcon.getId(), alpha);
        set.applyTo(rootLayout);
    }

    private void animateBottomBar(boolean show) {
        if (bottomBarVisible == show) {
            return;
        }
        bottomBarVisible = show;
        if (rootLayout != null) {
            final ConstraintSet set = new ConstraintSet();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
            valueAnimator.setDuration(250);
            valueAnimator.addUpdateListener(valueAnimator1 -> updateBottomBarAlpha(set, valueAnimator1));
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    if (albumButton != null)
                        albumButton.setEnabled(show);
                    if (filterButton != null)
                        filterButton.setEnabled(show);
                    if (cameraSwitchButton != null)
                        cameraSwitchButton.setEnabled(show);
                    if (videoShutter != null)
                        videoShutter.setEnabled(show);
                    if (stickerButton != null)
                        stickerButton.setEnabled(show);
                    if (effectButton != null)
                        effectButton.setEnabled(show);
                }
            });
            valueAnimator.start();
        } else {
            Crashlytics.logException(new Throwable("view is null"));
        }
    }

    /**
     * Assumes all six views are non-null. Only rootLayout is checked before the animation starts.
     */
    private void updateBottomBarAlpha(ConstraintSet set, ValueAnimator valueAnimator1) {
        float alpha = (float) valueAnimator1.getAnimatedValue();
        set.clone(rootLayout);
        set.setAlpha(albumButton.getId(), alpha);
        set.setAlpha(filterButton.getId(), alpha);
        set.setAlpha(cameraSwitchButton.getId(), alpha);
        set.setAlpha(videoShutter.getId(), alpha);
        set.setAlpha(stickerButton.getId(), alpha);
        set.setAlpha(effectButton.getId(), alpha);
        set.applyTo(rootLayout);
    }

    /**
     * Unlike the top and bottom bars, there is no same-state guard here, so each call always runs
     * a full 300 ms animation.
     */
    private void animateFilterBar(final boolean show) {
        if (filterNameLabel != null) {
            // Only views that are GONE are forced visible. A label deliberately set INVISIBLE
            // keeps that state.
            if (filterNameLabel.getVisibility() == View.GONE) {
                filterNameLabel.setVisibility(View.VISIBLE);
            }
        }
        if (captionText != null) {
            if (captionText.getVisibility() == View.GONE) {
                captionText.setVisibility(View.VISIBLE);
            }
        }
        if (aspectLabel != null) {
            if (aspectLabel.getVisibility() == View.GONE) {
                aspectLabel.setVisibility(View.VISIBLE);
            }
        }
        final ConstraintSet set = new ConstraintSet();
        // Two channels share one 300 ms clock. "pvh_a" goes fully between 0 and 1, while "pvh_a2"
        // stops at 0.5. For example, when showing at the midpoint, the sticker, filter and effect
        // buttons are at 0.5 and the album button is at 0.25.
        PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("pvh_a", show ? 0.0f : 1.0f, !show ? 0.0f : 1.0f);
        PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("pvh_a2", show ? 0.0f : 0.5f, show ? 0.5f : 0.0f);
        final ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(pvh1, pvh2);
        valueAnimator.addUpdateListener(animation -> updateFilterBarAlpha(pvh1, pvh2, set, animation));

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (stickerButton != null) {
                    stickerButton.setEnabled(show);
                }
                if (filterButton != null) {
                    filterButton.setEnabled(show);
                }
                if (effectButton != null) {
                    effectButton.setEnabled(show);
                }
            }
        });

        valueAnimator.setDuration(300);
        valueAnimator.start();

    }

    private void updateFilterBarAlpha(PropertyValuesHolder pvh1, PropertyValuesHolder pvh2,
                                      ConstraintSet set, ValueAnimator animation) {
        // Values are read by property name, so the names must match the holders built in
        // animateFilterBar.
        float alpha = (float) animation.getAnimatedValue(pvh1.getPropertyName());
        float alpha2 = (float) animation.getAnimatedValue(pvh2.getPropertyName());
        set.clone(rootLayout);
        // Only the album button uses the second channel, so it never becomes more than half opaque
        // here.
        set.setAlpha(albumButton.getId(), alpha2);
        set.setAlpha(stickerButton.getId(), alpha);
        set.setAlpha(filterButton.getId(), alpha);
        set.setAlpha(effectButton.getId(), alpha);
        set.applyTo(rootLayout);
    }

    private void animateSettingsPanel(final boolean show) {
        if (filterNameLabel != null) {
            if (filterNameLabel.getVisibility() == View.GONE) {
                filterNameLabel.setVisibility(View.VISIBLE);
            }
        }
        if (captionText != null) {
            if (captionText.getVisibility() == View.GONE) {
                captionText.setVisibility(View.VISIBLE);
            }
        }
        if (aspectLabel != null) {
            if (aspectLabel.getVisibility() == View.GONE) {
                aspectLabel.setVisibility(View.VISIBLE);
            }
        }
        final ConstraintSet set = new ConstraintSet();
        // This is the reverse of animateFilterBar: showing the panel fades the bottom controls
        // from 1 to 0.
        PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("pvh_a", show ? 1.0f : 0.0f, show ? 0.0F : 1.0f);
        final ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(pvh1);
        valueAnimator.addUpdateListener(animation -> updateSettingsPanelAlpha(pvh1, set, animation));

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When the panel is shown, the pager is both disabled and set to GONE, so swipes
                // cannot change the mode behind it. Hiding the panel restores both.
                if (pager != null) {
                    pager.setEnabled(!show);
                    pager.setVisibility(show ? View.GONE : View.VISIBLE);
                }
                if (albumButton != null) {
                    albumButton.setEnabled(!show);
                }
                if (stickerButton != null) {
                    stickerButton.setEnabled(!show);
                }
                if (filterButton != null) {
                    filterButton.setEnabled(!show);
                }
                if (effectButton != null) {
                    effectButton.setEnabled(!show);
                }

                // The labels were forced VISIBLE at the start so they could animate. They go back
                // to GONE only when the panel is hidden.
                if (filterNameLabel != null) {
                    filterNameLabel.setEnabled(show);
                    if (!show) {
                        filterNameLabel.setVisibility(View.GONE);
                    }
                }
                if (captionText != null) {
                    captionText.setEnabled(show);
                    if (!show) {
                        captionText.setVisibility(View.GONE);
                    }
                }
            }
        });

        valueAnimator.setDuration(300);
        valueAnimator.start();

    }
}
