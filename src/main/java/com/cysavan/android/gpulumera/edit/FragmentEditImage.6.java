package com.cysavan.android.gpulumera.edit;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.drawable.AnimationDrawable;
import android.support.constraint.ConstraintLayout;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.crashlytics.android.Crashlytics;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.logo.LogoDateStamp;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.cysavan.android.gpulumera.ui.EditDrawView;
import com.cysavan.android.gpulumera.util.MoveGestureDetector;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.BlurFilter;
import com.elvaren.android.engine.filter.ColorParams;
import com.elvaren.android.engine.filter.ExtraParams;
import com.elvaren.android.engine.filter.FilterAdjuster;
import com.elvaren.android.engine.filter.ShaderChainFilter;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui2.AnalyticsTracker;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.EventDispatcher;
import com.elvaren.base.util.Log2;

/**
 * Edit screen that routes every tool button to its sub-editor, saves through
 * ImageSaver.SaveCallback and takes seek events from the focus slider. Most tools need
 * CameraAppState.lastBitmap to be present and not recycled before they open.
 */
public class FragmentEditImage extends EditFragment implements ImageSaver.SaveCallback, StartPointSeekBar.OnSeekListener {
    private GLImageView glView;

    private EditDrawView drawView; // for outfocusing

    private View rootView;

    private boolean fromAlbum;

    private FilterAdjuster brightnessFilter;
    private FilterAdjuster contrastFilter;
    private FilterAdjuster saturationFilter;
    private FilterAdjuster sharpenFilter;
    private FilterAdjuster vignetteFilter;
    private FilterAdjuster colorFilter;
    private FilterAdjuster extraFilter;

    private CustomHorizontalScrollView editScroll;
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;

    private ConstraintLayout beautyLayout;
    private ConstraintLayout editToolLayout;
    private ConstraintLayout bodyLayout;
    private ConstraintLayout bottomLayout;
    private ConstraintLayout bottomSubLayout;
    private ConstraintLayout whitenLayout;
    private ConstraintLayout outFocusLayout;
    private ConstraintLayout softenLayout;
    private ConstraintLayout beautyTitleLayout;

    private TextView beautyTitleText;
    private ImageView arrowImage;
    private TextView guideText;

    private ScaleTextView autoBeautyText;
    private ScaleTextView eyeText;
    private ScaleTextView darkCircleText;
    private ScaleTextView smileText;
    private ScaleTextView noseText;
    private ScaleTextView faceliftText;
    private ScaleTextView blemishText;
    private ScaleTextView whiteningText;
    private ScaleTextView smoothSkinText;
    private ScaleTextView skintoneText;
    private ScaleTextView springText;
    private ScaleTextView waistText;
    private ScaleTextView pelvisText;
    private ScaleTextView pecsText;
    private ScaleTextView femaleAbsText;
    private ScaleTextView maleAbsText;
    private ScaleTextView breastText;
    private ScaleTextView sexyText;

    private ScaleImageView okButton;
    private ScaleImageView cancelButton;
    private ScaleImageView compareButton;
    private ScaleImageView resetButton;
    private ScaleTextView confirmButton;

    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;

    private ImageView adImageLeft;
    private ImageView adImageRight;

    private StartPointSeekBar focusSeekBar;
    private BlurFilter blurFilterH;
    private BlurFilter blurFilterV;

    private ProgressBar progressBar;

    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;

    private View adjustView;

    private boolean animating;
    private boolean editable = true;
    private boolean canEdit;
    private boolean busy;
    private boolean liquifyMode;

    private SaveState saveState = SaveState.SAVED;
    private boolean isDimmed = false;
    /**
     * Value holder for an effect entry: a label plus index and count, fixed at construction.
     */
    public static class EffectItem {
        private String label;
        private int index;
        private int count;
        public EffectItem (String label, int index, int count) {
            this.label = label;
            this.index = index;
            this.count = count;
        }

        public String getLabel() {
            return label;
        }

        public int getCount() {
            return count;
        }

        public int getIndex() {
            return index;
        }
    }

	@Override
	@TargetApi(23)
	public void onClickView(View v) {
        // Ignore all clicks while the progress bar is visible, so a second tap cannot start
        // another load or fragment swap on top of the one in progress.
        if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) return;
        // While a panel animation runs, clicks are dropped, but only in editable mode.
        if(animating && editable) return;

		// When busy, refuse clicks while any of these sub-editors is attached, so it is not
		// replaced before it finishes its own work.
		if(busy && (getBlurFragment() != null
                || getFaceLiftFragment() != null
                || getNoseFragment() != null
                || getMosaicFragment() != null
                || getEyeFragment() != null
                || getBreastFragment() != null
                || getDarkCircleFragment() != null
                || getSpringFragment() != null
                || getSmileFragment()!= null
                || getWaistFragment() != null
                || getPelvisFragment() != null
        )) {
			return;
		}

		// With editing disabled, clicks pass only when ad views are set to stay clickable.
		if(!canEdit && editable && !this.adAlwaysClickable) {
			return;
		}

        // In album or non-editable mode, once the watermark dim flag is set, the watermark tool is
        // refused with a toast instead of stamping twice.
        if(v.getId() == R.id.btn_watermark && (fromAlbum || !editable) && logoManager != null && isDimmed) {
            showToast(getContext().getString(R.string.watermark_already_applied_in_edit));
            return;
        }
        // Analytics is best effort. Any failure, including a first child that is not a TextView,
        // is only logged and never stops the click.
        try {
            if(v != null && v instanceof RippleConstraintLayout) {

                // Assumes the ripple layout's first child is its label TextView; the label text
                // names the event.
                TextView textView = (TextView) ((RippleConstraintLayout) v).getChildAt(0);
                AnalyticsTracker.getInstance(getActivity()).logEvent("Edit_Click", textView.getText().toString(), "Click", fromAlbum ? "album" : "extern");
                Log2.Logger2.e("sendFirebaseAnalytics send success edit click " + textView.getText().toString() + " / " + (fromAlbum ? "album" : "extern"));
            }
        } catch(Exception e) {
            Log2.Logger2.e("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }

		switch(v.getId()) {
            case R.id.btn_watermark:    // goto logo fragment
                // Open the logo fragment only if it is not showing already, so repeated taps don't
                // stack replacements.
                if(!isLogoShowing()) {
                    if(progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "watermark");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    // Without a usable bitmap, the image is loaded first and the fragment is
                    // swapped only in onStart2. onCancel just hides the spinner, so a failed load
                    // leaves the current screen as it was.
                    if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                        loadExternalImageAsync(new ActionListener() {
                            @Override
                            public void onStart2() {
                                replaceEditFragment("frag_logo", false);
                                if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onCancel() {
                                if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        // The title text and arrow are set only when the title layout exists; both
                        // views are assumed to be inflated along with it.
                        if(beautyTitleLayout != null) {
                            beautyTitleText.setText(R.string.edit_watermark);
                            arrowImage.setVisibility(View.GONE);
                            beautyTitleLayout.setVisibility(View.VISIBLE);
                        }
                        replaceEditFragment("frag_logo", false);
                        if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case R.id.btn_rotate:   // goto rotate fragment
                // A missing or recycled bitmap makes the tool do nothing.
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled())
                    break;
                if(glView == null) return;

                // Replace only when the rotate fragment is not already attached.
                if(getRotateFragment() == null) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "rotate");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.rotation);
                        arrowImage.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_rotate", false);
                }
                break;
            case R.id.btn_crop: // goto crop fragment
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled())
                    break;
                if(getCropFragment() == null) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "crop");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.crop);
                        arrowImage.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_crop", false);
                }
                break;
            case R.id.btn_color_setting: // goto adjust fragment
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }
                if(glView == null) return;

                // Each time the adjust panel opens, it builds a fresh shader chain, so earlier
                // slider values do not carry over.
                if(!isAdjustShowing()) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "adjust");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.adjust);
                        arrowImage.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    replaceEditFragment("frag_adjust", false);

                    // The chain runs sharpen, brightness, saturation, contrast, vignette in the
                    // order added. Reordering changes the output, because later shaders see the
                    // earlier results.
                    ShaderChainFilter chainFilter = new ShaderChainFilter();
                    chainFilter.addShader(ShaderChainFilter.ShaderType.SHARPEN);
                    chainFilter.addShader(ShaderChainFilter.ShaderType.BRIGHTENESS);
                    chainFilter.addShader(ShaderChainFilter.ShaderType.SATURATION);
                    chainFilter.addShader(ShaderChainFilter.ShaderType.CONTRAST);
                    chainFilter.addShader(ShaderChainFilter.ShaderType.VIGNETTE);

                    // Neutral start values: brightness 0 and sharpness 0 add nothing, and
                    // saturation 1 and contrast 1 multiply by one, so the image first shows
                    // unchanged.
                    chainFilter.setBrightness(0f);
                    chainFilter.setSaturation(1f);
                    chainFilter.setContrast(1f);
                    chainFilter.setSharpness(0f);
                    ColorParams colorParams = new ColorParams();
                    ExtraParams extraParams = new ExtraParams();

                    // The color and extra params are handed to both the shader and the adjusters,
                    // so slider changes reach what glView draws.
                    AdjustShader adjustShader = new AdjustShader(chainFilter, colorParams, extraParams);
                    glView.setShader(adjustShader);

                    Log2.Logger2.e("button color setting : " + (CameraAppState.lastBitmap != null) + " " + (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()));

                    // Adjusters are created once and later rebound to the new chain with update.
                    // Rebinding is required, or the sliders would drive the discarded chain from
                    // the last opening.
                    if(brightnessFilter == null) {

                        brightnessFilter = new FilterAdjuster(chainFilter, ShaderChainFilter.ShaderType.BRIGHTENESS);
                        contrastFilter = new FilterAdjuster(chainFilter, ShaderChainFilter.ShaderType.CONTRAST);
                        saturationFilter = new FilterAdjuster(chainFilter, ShaderChainFilter.ShaderType.SATURATION);
                        sharpenFilter = new FilterAdjuster(chainFilter, ShaderChainFilter.ShaderType.SHARPEN);
                        vignetteFilter = new FilterAdjuster(chainFilter, ShaderChainFilter.ShaderType.VIGNETTE);
                        colorFilter = new FilterAdjuster(colorParams);
                        extraFilter = new FilterAdjuster(extraParams);
                    } else {
                        brightnessFilter.update(chainFilter, ShaderChainFilter.ShaderType.BRIGHTENESS);
                        contrastFilter.update(chainFilter, ShaderChainFilter.ShaderType.CONTRAST);
                        saturationFilter.update(chainFilter, ShaderChainFilter.ShaderType.SATURATION);
                        sharpenFilter.update(chainFilter, ShaderChainFilter.ShaderType.SHARPEN);
                        vignetteFilter.update(chainFilter, ShaderChainFilter.ShaderType.VIGNETTE);
                        // The color and extra adjusters are rebound with a null second argument,
                        // as they were first built from params alone.
                        colorFilter.update(colorParams, null);
                        extraFilter.update(extraParams, null);
                    }
                }
                break;
            case R.id.ly_guide:
                onBackPressed();
                break;
            case R.id.btn_edit_edit:
                onEditClicked();
                break;
            case R.id.btn_edit_filter:
                onFilterClicked();
                break;
            case R.id.btn_edit_sticker:
                onStickerClicked();
                break;
            case R.id.btn_edit_cancel:
                if(getActivity() != null) ((JPActivity) getActivity()).isBackBlocked();
                break;
            case R.id.btn_edit_ok:
                // A fully transparent OK button counts as hidden, and the tap is treated as
                // cancel.
                if(okButton.getAlpha() > 0f) {
                    refreshSoftenUi();
                } else {
                    onClickView(cancelButton);
                }
                break;
            case R.id.btn_outfocusing:
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }
                if(glView == null) return;

                // Skip when the focus layout is missing or already visible, so the blur filters
                // are not set up twice.
                if(outFocusLayout == null || outFocusLayout.getVisibility() == View.VISIBLE) {
                    break;
                }

                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "focusing");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                // Ripple clicks stay off while the focus panel is open; they must be turned back
                // on when it closes.
                setRippleClickEnabled(false);
                if(beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.focusing);
                    arrowImage.setVisibility(View.GONE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                animateViewSlide(true, outFocusLayout);
                setOutfocusFilter();
                // Default slider position is 30.
                focusSeekBar.setValue(30d);
                // fade = min(0.8 * 0.5, 0.5) = 0.4. Both blur passes get a size of 0.4 + 0.1 =
                // 0.5.
                float fade = Math.min(0.8f * .5f, 0.5f);
                // Horizontal and vertical passes get the same size, so the blur is even in both
                // directions.
                blurFilterH.setBlurSize(fade + 0.1f);
                blurFilterV.setBlurSize(fade + 0.1f);

                // Redraw after changing the blur so the preview matches the new values.
                glView.refresh();

                if(drawView != null) {

                    drawView.setVisibility(View.VISIBLE);
                    // The draw view is told the final image size so that its touch area lines up
                    // with the rendered picture.
                    drawView.setMode(glView.getFinalWidth(), glView.getFinalHeight());

                    // The sharp circle starts centered with a radius of 0.4 of the shorter side.
                    // For a 1080x1920 view that is 432 px. A view not yet laid out has width 0,
                    // which gives radius 0.
                    int radius = (int) (Math.min(drawView.getWidth(), drawView.getHeight()) * fade);

                    drawView.setFadeXY(drawView.getWidth() / 2, drawView.getHeight() / 2);
                    drawView.setFadeRadius(radius);
                }
                break;
            case R.id.btn_share:
                share();
                break;
            case R.id.ly_beauty_title:
                // The title opens a guide only when its arrow is visible. Whitening and softening
                // have their own videos; other tools post the stored guide ids, which stay -1
                // until set.
                if(arrowImage != null && arrowImage.getVisibility() == View.VISIBLE) {
                    if(whitenLayout != null && whitenLayout.getVisibility() == View.VISIBLE) {
                        playGuideVideo(R.raw.guide_whitening, R.string.guide_whitening);
                    } else if(softenLayout != null && softenLayout.getVisibility() == View.VISIBLE) {
                        playGuideVideo(R.raw.guide_softening, R.string.guide_softning);
                    } else {
                        EventDispatcher.getInstance().post(new IntPair(guideMenuId, guideStepId));
                    }
                }
                break;
            case R.id.btn_delete:
                showExitDialog();
                break;
            case R.id.btn_beauty_automation:
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }
                if(glView == null) return;

                if(getAutoBeautyFragment() == null) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "auto");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.auto_beauty);
                        arrowImage.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_autobeauty", false);
                }
                break;
            case R.id.btn_bulge_eye:
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }

                if(getEyeFragment() == null) {

                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "eye");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.bulge_eye);
                        arrowImage.setVisibility(View.VISIBLE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_eye", false);
                }
                break;
            case R.id.btn_smile:
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }

                if(getSmileFragment() == null) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "smile");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.smile);
                        arrowImage.setVisibility(View.VISIBLE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_smile", false);
                }
                break;
            case R.id.btn_noselift: // goto beauty fragment
                showNoseMenu();
                break;
            case R.id.btn_remove_mean:
                showBlemishMenu();
                break;
            case R.id.btn_mosaic: // goto edit fragment
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }

                if(getMosaicFragment() == null) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "mosaic");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.mosaic);
                        arrowImage.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_mosaic", false);
                }
                break;
            case R.id.btn_edit_tilt: // goto tilt fragment
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }

                if(getTiltFragment() == null) {

                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "tilt");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.tilt);
                        arrowImage.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_tilt", false);
                }
                break;
            case R.id.btn_darkcircle: // goto edit fragment
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }

                if(getDarkCircleFragment() == null) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "darkcircle");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.darkcircle);
                        arrowImage.setVisibility(View.VISIBLE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_darkcircle", false);
                }
                break;
            case R.id.btn_skintone:
                showSkintoneMenu("frag_skintone");
                break;
            case R.id.btn_liquify:
            case R.id.btn_liquify_body:
                // Sets the flag before falling into the face lift case, so the same menu opens in
                // liquify mode.
                liquifyMode = true;
                // falls through: liquify opens the face lift menu
            case R.id.btn_facelift:
                showFaceLiftMenu();
                break;
            case R.id.btn_female_abs:
                showFemaleAbsMenu();
                break;
            case R.id.btn_male_abs:
                showMaleAbsMenu();
                break;
            case R.id.btn_pecs:
                showPecsMenu();
                break;
            case R.id.btn_pelvis:
                showPelvisMenu();
                break;
            case R.id.btn_sexy:
                showSexyMenu();
                break;
            case R.id.btn_smoothskin:
                showSmoothSkinMenu();
                break;
            case R.id.btn_spring:
                showSpringMenu();
                break;
            case R.id.btn_waist:
                showWaistMenu();
                break;
            case R.id.btn_whitenning:
                showWhiteningMenu();
                break;
            case R.id.btn_edit_body:
            case R.id.btn_edit_beauty:

                //  check whether edit ui exist or not
                if(beautyLayout == null) {
                    return;
                }

                // Ignored while the adjust view is showing, so the two panels don't overlap.
                if(adjustView != null && adjustView.getVisibility() == View.VISIBLE) return;

                // A second tap on body or beauty closes the open panel instead of opening it
                // again.
                if(beautyLayout.getVisibility() == View.VISIBLE) {
                    animateBeautyPanel(false, false);
                    break;
                }

                try {
                    AnalyticsTracker.getInstance(getActivity()).logTypedEvent(v.getId() == R.id.btn_edit_beauty ? "beauty_click" : "body_click", AnalyticsTracker.EventType.ACTION);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                if(progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // With no bitmap loaded, a toast warns first if unsaved edits exist, since
                // reloading the image drops them. The panel then opens only after the load
                // succeeds.
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    if(saveState == SaveState.NEED_SAVE) {
                        showToast(true, getString(R.string.error_edit_bitmap_recycle));
                    }

                    loadExternalImageAsync(new ActionListener() {

                        @Override
                        public void onStart2() {
                            // Runs inside the load callback. The true or false flag picks the
                            // beauty or body panel, and navigation (-1 by default) selects an
                            // initial menu.
                            animateBeautyPanel(true, v.getId() == R.id.btn_edit_beauty);
                            handleMenuCode(navigation);
                            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    // The bitmap is already loaded, so the GPU preview is shown right away, before
                    // the panel animates in.
                    showGpuImage();
                    animateBeautyPanel(true, v.getId() == R.id.btn_edit_beauty);
                    handleMenuCode(navigation);
                    if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
                // Stop the left ad animation and start the right one. Failures, such as a
                // background that is not an AnimationDrawable, are only printed.
                try {
                    if(adImageLeft != null){
                        AnimationDrawable mAnimBg = (AnimationDrawable) adImageLeft.getBackground();
                        if(mAnimBg != null && mAnimBg.isRunning()) mAnimBg.stop();
                    }
                    if(adImageRight != null){
                        AnimationDrawable mAnimText = (AnimationDrawable) adImageRight.getBackground();
                        if(mAnimText != null && !mAnimText.isRunning()) mAnimText.start();
                    }
                }catch (Exception e){e.printStackTrace();}
                break;
            case R.id.btn_female_breast:
                showFemaleBreastMenu();
                break;
			case R.id.btn_save:
                showSourceMenu();
				break;
            default:
                break;
        }
	}

	public interface OnToggleListener {
		void onChanged(boolean isOn);
	}

	public interface OnCompleteListener {
		void onComplete();
	}

	/**
	 * Menu code passed to handleMenuCode when a panel opens; -1 unless set elsewhere.
	 */
	private int navigation = -1;

	private LogoDateStamp logoManager;

	/**
	 * Guide target posted from the title tap; -1 means not set.
	 */
	private int guideMenuId = -1;
	private int guideStepId = -1;

	/**
	 * Result of an asynchronous image load: onStart2 once the image is ready, onCancel when
	 * loading stops without one.
	 */
	public interface ActionListener {
		void onStart2();
		void onCancel();
	}

    /**
     * When true, clicks bypass the canEdit check.
     */
    private boolean adAlwaysClickable = false;

    /**
     * Immutable pair of ints, posted as the guide event (menu id, step id).
     */
    public static class IntPair {
        private int first;
        private int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }

    /**
     * Save status of the edited image. The edit panel's reload warning fires only in NEED_SAVE.
     */
    public enum SaveState {
        SAVED, EDIT, NEED_SAVE
    }
}
