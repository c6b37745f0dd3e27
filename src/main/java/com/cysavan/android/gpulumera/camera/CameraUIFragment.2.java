package com.cysavan.android.gpulumera.camera;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.filter.FilterRenderer;
import com.cysavan.android.gpulumera.ui.CollageView;
import com.cysavan.android.gpulumera.ui.CollagueIconView;
import com.cysavan.android.gpulumera.ui.FocusCirclularView;
import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.cysavan.android.gpulumera.ui.ZoomView;
import com.elvaren.base.ui.ArcProgress;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RoundedImageView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.TouchableViewPager;
import com.elvaren.base.util.FontHelper;

/**
 * Camera screen controls. The fragment finds and sizes the buttons, panels and seek bars of the
 * camera layout, and it receives their clicks and the shot button's long press.
 */
public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";

    private ConstraintLayout rootLayout;
    private FrameLayout frameLayout;
    private View bottomBar;
    private View bottomSubView;
    private ScaleImageView flashButton;
    private ScaleImageView beautyButton;
    private CollagueIconView collageIcon;
    private ScaleImageView switchButton;

    private ConstraintLayout moreLayout;

    private ScaleTextView touchShotButton;
    private ScaleTextView showResultButton;
    private ScaleTextView vignetteButton;
    private ScaleTextView gridButton;
    private ScaleTextView flashModeButton;
    private ScaleTextView brightnessButton;
    private ScaleTextView timerButton;
    private ScaleTextView filterSettingButton;
    private ScaleTextView settingButton;
    private ScaleTextView videoCancelButton;
    private ScaleTextView videoSaveButton;

    private ScaleImageView beautyButton2;
    private ScaleImageView albumButton;
    private View overlayView;
    private VideoShutterView videoShutter;
    private ConstraintLayout bottomLayout;
    private ConstraintLayout filterFavorLayout;
    private ConstraintLayout beautyLayout;
    private ConstraintLayout bottomPanel;
    private ConstraintLayout bottomPanel2;
    private FrameLayout socialFrame;
    private TextView filterLabelText;
    private TextView filterLabelSubText;
    private TextView filterFavorText;
    private TextView filterFavorSubText;
    private ImageView filterFavorIcon;
    private ZoomView zoomView;
    private ImageView flashFrameView;
    private LetterSpacingTextView beautyText;
    private LetterSpacingTextView cykikText;
    private NumberSeekbar cykikSeekbar;
    private NumberSeekbar beatSeekbar;
    private CollageView collageView;
    private ArcProgress arcProgress;
    private TextView recordingInfiniteText;
    private RoundedImageView progressThumb;
    private FocusCirclularView focusView;
    private RotateTextView timerText;
    private VerticalSeekBar exposureSeekbar;
    private ScaleImageView cancelButton;
    private ScaleImageView nextButton;

    private ObjectAnimator alphaAnimator2;
    private ObjectAnimator fadeOutAnimator;
    private int maxHeight = 0;

    private TextView cykikGuideText;
    private TextView beautyGuideText;
    private TextView bottomLabel;
    private ImageView bottomIcon;
    private ImageView cykikTail;
    private ImageView beautyTail;
    private View brightnessOverlay;
    private TextView toastText;

    private ScaleImageView cameraSwitchButton;

    private NumberSeekbar seekbar;

    private CandyFilterManager filterManager;

    /**
     * Three states of a recording session. The class wires views only; it holds no current state
     * of this type.
     */
    private enum RecordingState {
        RECORDING, PAUSED, IDLE
    }

    @Override
    protected void findViews(View v) {
        rootLayout = v.findViewById(com.my.portray.camera.R.id.ly_root);
        frameLayout = v.findViewById(R.id.frame_camera);
        bottomBar = v.findViewById(R.id.view_softkey);

        flashButton = v.findViewById(R.id.btn_more);
        flashButton.setOnClickListener(this);
        beautyButton = v.findViewById(R.id.btn_home);
        beautyButton.setOnClickListener(this);
        collageIcon = v.findViewById(R.id.btn_change_ratio);
        collageIcon.setOnClickListener(this);
        switchButton = v.findViewById(R.id.btn_switch_cam);
        switchButton.setOnClickListener(this);

        moreLayout = v.findViewById(R.id.ly_more);

        touchShotButton = moreLayout.findViewById(R.id.btn_touch_shot);
        touchShotButton.setOnClickListener(this);
        showResultButton = moreLayout.findViewById(R.id.btn_show_result);
        showResultButton.setOnClickListener(this);
        vignetteButton = moreLayout.findViewById(R.id.btn_vignette);
        vignetteButton.setOnClickListener(this);
        gridButton = moreLayout.findViewById(R.id.btn_grid);
        gridButton.setOnClickListener(this);
        flashModeButton = moreLayout.findViewById(R.id.btn_flash);
        flashModeButton.setOnClickListener(this);
        brightnessButton = moreLayout.findViewById(R.id.btn_brightness);
        brightnessButton.setOnClickListener(this);
        timerButton = moreLayout.findViewById(R.id.btn_timer);
        timerButton.setOnClickListener(this);
        filterSettingButton = moreLayout.findViewById(R.id.btn_filter_setting);
        filterSettingButton.setOnClickListener(this);
        settingButton = moreLayout.findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(this);

        pager = v.findViewById(R.id.pager_mode);
        filterList = v.findViewById(R.id.rv_ratio_collage);
        filterListIcon = v.findViewById(R.id.iv_ratio_balloon_tail);
        moreBalloonTail = v.findViewById(R.id.iv_more_balloon_tail);
        albumButton = v.findViewById(R.id.btn_album);
        albumButton.setOnClickListener(this);
        beautyButton2 = v.findViewById(R.id.btn_beauty);
        // The beauty, add-filter and bling buttons start disabled, even though their click
        // listeners are already attached.
        beautyButton2.setEnabled(false);
        beautyButton2.setOnClickListener(this);
        addFilterButton = v.findViewById(R.id.btn_filter_setting2);
        addFilterButton.setEnabled(false);
        addFilterButton.setOnClickListener(this);
        stickerButton = v.findViewById(R.id.btn_sticker);
        stickerButton.setOnClickListener(this);
        blingButton = v.findViewById(R.id.btn_cykik);
        blingButton.setEnabled(false);
        blingButton.setOnClickListener(this);
        filterButton = v.findViewById(R.id.btn_filter);
        filterButton.setOnClickListener(this);
        randomButton = v.findViewById(R.id.btn_random);
        randomButton.setOnClickListener(this);


        cameraSwitchButton = v.findViewById(R.id.btn_shot);

        cameraSwitchButton.setOnClickListener(this);
        // A long press on the shot button goes to this fragment's onLongClick, in addition to the
        // normal click.
        cameraSwitchButton.setOnLongClickListener(this);

        videoShutter = v.findViewById(R.id.btn_video_shot);
        videoShutter.setOnClickListener(this);

        socialFrame = v.findViewById(R.id.frame_social);
        toastText = v.findViewById(R.id.tv_toast);

        bottomSubView = v.findViewById(R.id.view_bottom_sub);
        bottomLayout = v.findViewById(R.id.layout_filter_label);
        filterFavorLayout = v.findViewById(R.id.layout_filter_favor);
        filterFavorIcon = v.findViewById(R.id.iv_filter_favor);
        filterLabelText = v.findViewById(R.id.tv_filter_label);
        // Labels and guide texts share the app fonts: the default typeface for filter labels, the
        // bold one for guides and seek bars.
        filterLabelText.setTypeface(FontHelper.getDefaultTypeface(getContext()));
        filterLabelSubText = v.findViewById(R.id.tv_filter_label_sub);
        filterLabelSubText.setTypeface(FontHelper.getDefaultTypeface(getContext()));
        filterFavorText = v.findViewById(R.id.tv_filter_favor);
        filterFavorText.setTypeface(FontHelper.getDefaultTypeface(getContext()));
        filterFavorSubText = v.findViewById(R.id.tv_filter_favor_sub);
        filterFavorSubText.setTypeface(FontHelper.getDefaultTypeface(getContext()));
        zoomView = v.findViewById(R.id.layout_zoomview);
        overlayView = v.findViewById(R.id.layout_touch);

        flashFrameView = v.findViewById(R.id.layout_flash_frame);
        beautyLayout = v.findViewById(R.id.layout_beauty);
        beautyText = beautyLayout.findViewById(R.id.tv_beauty);
        beautyText.setTypeface(FontHelper.getBoldTypeface(getContext()));
        beatSeekbar = beautyLayout.findViewById(R.id.sb_beauty);
        bottomPanel = v.findViewById(R.id.layout_cykik);
        cykikText = bottomPanel.findViewById(R.id.tv_cykik);
        cykikText.setTypeface(FontHelper.getBoldTypeface(getContext()));
        cykikSeekbar = bottomPanel.findViewById(R.id.sb_cykik);

        collageView = v.findViewById(R.id.view_collage);
        arcProgress = v.findViewById(R.id.pb_save);
        progressThumb = v.findViewById(R.id.iv_save_status);
        recordingInfiniteText = v.findViewById(R.id.tv_recording_infinite);

        videoCancelButton = v.findViewById(R.id.btn_video_cancel);
        videoCancelButton.setOnClickListener(this);
        videoSaveButton = v.findViewById(R.id.btn_video_save);
        videoSaveButton.setOnClickListener(this);

        focusView = v.findViewById(R.id.focus_view);
        timerText = v.findViewById(R.id.tv_timer);
        timerText.setTypeface(FontHelper.getBoldTypeface(getContext()));
        exposureSeekbar = v.findViewById(R.id.sb_exposure);
        bottomPanel2 = v.findViewById(R.id.layout_video_popup);

        cancelButton = v.findViewById(com.my.portray.camera.R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        nextButton = v.findViewById(com.my.portray.camera.R.id.btn_ok);
        nextButton.setOnClickListener(this);

        cykikGuideText = v.findViewById(R.id.cykik_guide);
        cykikGuideText.setTypeface(FontHelper.getBoldTypeface(getContext()));
        cykikGuideText.setOnClickListener(this);
        cykikTail = v.findViewById(R.id.iv_cykik_tail);

        beautyGuideText = v.findViewById(R.id.beauty_guide);
        beautyGuideText.setTypeface(FontHelper.getBoldTypeface(getContext()));
        beautyGuideText.setOnClickListener(this);
        beautyTail = v.findViewById(R.id.iv_beauty_tail);

        bottomLabel = v.findViewById(R.id.filter_guide);
        bottomLabel.setTypeface(FontHelper.getBoldTypeface(getContext()));
        bottomLabel.setOnClickListener(this);
        bottomIcon = v.findViewById(R.id.iv_filter_setting_tail);

        brightnessOverlay = v.findViewById(R.id.flash_view);

        seekbar = v.findViewById(R.id.sb_strength);

        // setupViews reads views found above, so it must run after every lookup in this method.
        setupViews();
    }

    private TouchableViewPager pager;
    private RecyclerView filterList;
    private ImageView filterListIcon;
    private ImageView moreBalloonTail;

    private ScaleImageView addFilterButton;
    private ScaleImageView stickerButton;
    private ScaleImageView blingButton;
    private ScaleImageView filterButton;
    private ScaleImageView randomButton;

    private float thumbTextHeight;

    private int panelHeight;

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        // Without an attached activity the drawables, DisplayHelper and layout sizes cannot be
        // resolved. The failure is logged and every view set up below is left unconfigured.
        if (getActivity() == null) {
            Crashlytics.logException(new Throwable("no activity"));
            return;
        }
        DisplayHelper displayHelper = DisplayHelper.getInstance(getActivity());
        // controls layout
        ConstraintSet set = new ConstraintSet();
        // All constraint changes must be made between this clone and applyTo. Changes made to the
        // set after applyTo would not reach the layout.
        set.clone(rootLayout);

        set.setVisibility(bottomBar.getId(), View.GONE);
        set.constrainHeight(bottomSubView.getId(), CameraAppState.footerHeight);

        set.constrainHeight(flashButton.getId(), (int) CameraAppState.iconSize);
        set.constrainHeight(beautyButton.getId(), (int) CameraAppState.iconSize);
        set.constrainHeight(collageIcon.getId(), (int) CameraAppState.iconSize);
        set.constrainHeight(switchButton.getId(), (int) CameraAppState.iconSize);
        // The shot button is half the shutter size. maxHeight below subtracts the same half.
        set.constrainHeight(cameraSwitchButton.getId(), CameraAppState.shutterSize / 2);
        set.constrainHeight(videoCancelButton.getId(), CameraAppState.footerHeight);
        set.constrainHeight(videoSaveButton.getId(), CameraAppState.footerHeight);
        set.constrainHeight(toastText.getId(), (int) CameraAppState.iconSize);

        // The progress thumb and arc share one 34dp square, so the arc draws exactly around the
        // thumb.
        int thumbSize = (int) displayHelper.dpToPx(34);
        set.constrainWidth(progressThumb.getId(), thumbSize);
        set.constrainHeight(progressThumb.getId(), thumbSize);
        set.constrainWidth(arcProgress.getId(), thumbSize);
        set.constrainHeight(arcProgress.getId(), thumbSize);

        int timerSize = (int) displayHelper.dpToPx(80);
        set.constrainWidth(timerText.getId(), timerSize);
        set.constrainHeight(timerText.getId(), timerSize);

        // set recording text to bottom of screen
        set.setMargin(recordingInfiniteText.getId(), ConstraintSet.BOTTOM, CameraAppState.isTallScreen ? CameraAppState.tallMargin*2 : CameraAppState.shutterSize);
        // The same margin applies when the anchor view is gone, so the text does not jump when
        // bottom controls are hidden.
        set.setGoneMargin(recordingInfiniteText.getId(), ConstraintSet.BOTTOM, CameraAppState.isTallScreen ? CameraAppState.tallMargin*2 : CameraAppState.shutterSize);
        set.setMargin(timerText.getId(), ConstraintSet.TOP, (int) CameraAppState.iconSize);

        // Pivots are set at the centre of each square view, so rotation and scaling keep it in
        // place. The pivot must change together with thumbSize or timerSize.
        set.setTransformPivot(arcProgress.getId(), thumbSize / 2f, thumbSize / 2f);
        set.setTransformPivot(progressThumb.getId(), thumbSize / 2f, thumbSize / 2f);
        set.setTransformPivot(timerText.getId(), timerSize / 2f, timerSize / 2f);


        // Space left for panels above the shutter. Worked example: screen height 1920, shutterSize
        // 300 and a density of 3 (126dp = 378px) give 1920 - 150 - 378 = 1392. Only half the
        // shutter is subtracted, matching the shutter height constrained above.
        maxHeight = (int) (CameraAppState.screenSize.y - CameraAppState.shutterSize / 2 - displayHelper.dpToPx(126));

        set.applyTo(rootLayout);

        collageView.setINTERVAL(0L);

        exposureSeekbar.setOnSeekBarChangeListener(exposureChangeListener);
        int exposureSide = (int) displayHelper.dpToPx(20);
        exposureSeekbar.setThumbOffset(exposureSide);
        exposureSeekbar.setPadding(exposureSide, 0, exposureSide, 0);

        // The exposure bar starts at the middle of its range and half transparent. onExposureTouch
        // restores this alpha when the finger is lifted.
        exposureSeekbar.setProgressAndThumb(50);
        exposureSeekbar.setAlpha(.5f);

        exposureSeekbar.setOnTouchListener((view, motionEvent) -> this.onExposureTouch(view, motionEvent));

        beatSeekbar.setVisibility(View.VISIBLE);
        beatSeekbar.setTypeface(FontHelper.getBoldTypeface(getContext()));
        beatSeekbar.setOnSeekBarChangeListener(seekbarChangeListener);
        beatSeekbar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb));
        beatSeekbar.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek));
        beatSeekbar.setFontSize(displayHelper.dpToPx(11));
        // At zero the bar shows "OFF" instead of a number. Magnetic snapping is on for the beauty
        // and bling bars and off for the strength bar.
        beatSeekbar.setZero("OFF");
        beatSeekbar.setMagnetic(true);
        beatSeekbar.setBackgroundColor(0x77FFFFFF);
        beatSeekbar.setRangeColor(Color.WHITE);

        cykikSeekbar.setVisibility(View.VISIBLE);
        cykikSeekbar.setTypeface(FontHelper.getBoldTypeface(getContext()));
        cykikSeekbar.setOnSeekBarChangeListener(seekbarChangeListener);
        cykikSeekbar.setFontSize(40);
        cykikSeekbar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb));
        cykikSeekbar.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek));
        cykikSeekbar.setFontSize(displayHelper.dpToPx(11));
        cykikSeekbar.setZero("OFF");
        cykikSeekbar.setMagnetic(true);
        cykikSeekbar.setBackgroundColor(0x77FFFFFF);
        cykikSeekbar.setRangeColor(Color.WHITE);

        // Side padding for the mode pager, so a centred page is flanked by partly visible
        // neighbours. Worked example: width 1080 with sideMargin 40 gives (1080 - 40) / 1.93,
        // which truncates to 538 on each side.
        int padding = (int) (((CameraAppState.screenSize.x - CameraAppState.sideMargin) / 1.93f));
        pager.setPadding(padding, 0, padding, 0);
        // Without this, pages inside the padding would be clipped, and the neighbouring pages that
        // the padding exposes would not be drawn.
        pager.setClipToPadding(false);
        pager.setPageMargin(0);

        // Height in pixels needed above the strength bar: the thumb drawable's intrinsic height
        // plus the label font size.
        thumbTextHeight = ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb).getIntrinsicHeight() + getResources().getDimension(R.dimen.filter_sb_font_size);

        // difference between the 4:3 preview height and the screen height above the shutter
        panelHeight = (int) (CameraAppState.screenSize.x * 1.33333333333333) - (CameraAppState.screenSize.y - CameraAppState.shutterSize);
        Math.abs(panelHeight);

        seekbar.setTypeface(FontHelper.getBoldTypeface(getContext()));
        seekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb));
        seekbar.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        // Strength values are shown with a percent suffix.
        seekbar.setSuffix("%");
        seekbar.setMagnetic(false);
        seekbar.setRangeColor(Color.WHITE);
        seekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onSeekStarted(StartPointSeekBar view) {
                // filterManager may still be null here, so every call to it is guarded.
                if (filterManager != null) {
                    filterManager.onStrengthSeekStarted();
                }
            }

            @Override
            public void onSeekStopped(StartPointSeekBar view) { }

            @Override
            public void onSeekChanged(StartPointSeekBar view, double value) {
                // Strength changes are applied only when a renderer instance exists. Otherwise the
                // bar is left unchanged and the filter manager is not told. The double value is
                // truncated to int before use.
                FilterRenderer renderer = FilterRenderer.Companion.getInstance();
                if (renderer != null) {
                    seekbar.setValue((int)value, false);
                    renderer.setStrength((int)value);

                    if (filterManager != null) {
                        filterManager.onStrengthChanged((int)value);
                    }
                }
            }
        });
    }

    /**
     * While a finger is down the exposure bar is fully opaque, and it drops back to half opacity
     * on release or cancel. Down, up and cancel return true, so the listener consumes them. Every
     * other action, including moves, goes to performClick, and its result is returned.
     */
    private boolean onExposureTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            exposureSeekbar.setAlpha(1f);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            exposureSeekbar.setAlpha(.5f);
            return true;
        }
        return v.performClick();
    }

}
