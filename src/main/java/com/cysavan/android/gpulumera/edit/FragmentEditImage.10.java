package com.cysavan.android.gpulumera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.logo.FragmentLogo;
import com.cysavan.android.gpulumera.edit.logo.LogoDateStamp;
import com.cysavan.android.gpulumera.filter.FilterRenderer;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.ui.EditDrawView;
import com.cysavan.android.gpulumera.util.MoveGestureDetector;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.FadeEffect;
import com.elvaren.android.engine.filter.FilterAdjuster;
import com.elvaren.android.engine.filter.FilterGroup;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.filter.ShaderChainFilter;
import com.elvaren.android.engine.filter.SkinSmoothHeightFilter;
import com.elvaren.android.engine.filter.SkinSmoothWidthFilter;
import com.elvaren.android.engine.filter.SkinToneFilter;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.animation.effects.AnimationType;
import com.elvaren.base.animation.effects.AnimatorBuilder;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.drawable.LogoDrawable;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.log.Logger;

public class FragmentEditImage extends EditFragment implements ImageSaver.SaveCallback, StartPointSeekBar.OnSeekListener {

    private boolean animating;
    private boolean pendingSave;
    private Uri pendingUri;
    private boolean pendingFlag;
    private float lastProgress;
    private String lastPath;
    private ScaleConstraintLayout adBoxMain;
    private ImageView adImageRight;
    private ImageView adImageLeft;
    private ScaleConstraintLayout adBoxBeauty;
    private String guideTag;
    private TextView filterFavorText;
    private SkinToneFilter engineParams;
    private ShaderChainFilter engineView;
    private FadeEffect blurFilterH, blurFilterV;
    private FilterAdjuster brightnessFilter;
    private FilterAdjuster contrastFilter;
    private FilterAdjuster saturationFilter;
    private FilterAdjuster tintFilter;
    private FilterAdjuster vignetteFilter;
    private GLImageView glView;
    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;

    private ConstraintLayout beautyLayout;
    private ScaleTextView headerText;
    private ScaleTextView footerText;
    private ConstraintLayout whitenLayout;
    private ConstraintLayout editMenuLayout;
    private ConstraintLayout bottomLayout;
    private EditDrawView drawView;
    private ProgressBar progressBar;
    private ScaleTextView confirmButton;
    private ConstraintLayout bottomLayout2;
    private boolean loaded;
    private ImageView logoView;
    private ConstraintLayout filterContainer;
    public ShowListener showListener;
    private View rootView;
    private ConstraintLayout adjustLayout;
    private ConstraintLayout bottomLayout3;
    private View adjustView;
    private FragmentLogo logoFragment = null;
    private int logoIndex = -1;

    private LogoDateStamp logoManager;
    private ImageSaver imageSaver;
    private Bitmap bitmap;
    private FilterRenderer filterFactory;
    private boolean inShowTransition;
    private boolean editable = true;


    /**
     * Copies the logo drawable's state into the save info. Nothing changes unless a save info
     * exists and the logo view currently holds a LogoDrawable; otherwise the previous tagged flag
     * is kept.
     */
    private void applyLogoState() {
        if (logoManager == null || logoManager.getSaveInfo() == null) {
            return;
        }
        LogoDateStamp.LogoSaveInfo local = logoManager.getSaveInfo();
        if (logoView != null && logoView.getDrawable() instanceof LogoDrawable) {
            local.setDate((LogoDrawable) logoView.getDrawable());
        } else {
            return;
        }
        // A selected logo index (any value above -1) always marks the save as tagged. With no
        // index, the flag is cleared only when a logo fragment exists and is unchecked, so a null
        // fragment leaves it as it was.
        if (logoIndex > -1) {
            local.setTagged(true);
        }
        else {
            if (logoFragment != null && !logoFragment.isChecked()) {
                local.setTagged(false);
            }
        }
    }

    public void setEditable(boolean edit) {
        this.editable = edit;
    }

    protected void showEditViews() {
        if (rootView != null) {
            rootView.clearAnimation();
            rootView.setVisibility(View.VISIBLE);
        }
        if (bottomLayout3 != null) {
            bottomLayout3.clearAnimation();
            bottomLayout3.setVisibility(View.VISIBLE);
        }
        if (adjustView != null) {
            adjustView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Guarded by inShowTransition, so once set, further calls return at once and do not restart
     * the show animation. This method never clears the flag.
     */
    private void showEditPanel() {
        if (inShowTransition) {
            return;
        }
        inShowTransition = true;
        if (glView != null) {
            // Restores the slider to the last progress before the panel fades in. The float is
            // truncated to an int.
            slideToPosition((int) lastProgress, false);
        }
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
        if (bottomLayout3 != null) {
            bottomLayout3.setVisibility(View.VISIBLE);
        }
        if (adjustView != null) {
            adjustView.setVisibility(View.INVISIBLE);
        }
        // The fade and resize run only when both bottom layouts exist. Otherwise
        // onShowAnimationEnd never runs, so a pending save is not delivered and showListener is
        // not called.
        if (bottomLayout3 != null && bottomLayout2 != null) {
            bottomLayout3.clearAnimation();
            bottomLayout2.clearAnimation();
            ObjectAnimator oa0 = ObjectAnimator.ofFloat(bottomLayout3, View.ALPHA, 0.1f, 1f);
            ObjectAnimator oa1 = ObjectAnimator.ofFloat(bottomLayout2, View.ALPHA, 0.1f, 1f);
            // Grows adjustLayout from half the base panel height to half of base plus extra. For
            // example, base 400 and extra 200 animate the height from 200 to 300.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat((CameraAppState.panelBaseHeight / 2), ((CameraAppState.panelBaseHeight + CameraAppState.panelExtraHeight) / 2));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    if (adjustLayout != null) {
                        ConstraintLayout.LayoutParams lp =
                                (ConstraintLayout.LayoutParams) adjustLayout.getLayoutParams();
                        // The height is truncated to an int on every frame. setLayoutParams is
                        // called again so the new height triggers a layout pass.
                        lp.height = (int) value;
                        adjustLayout.setLayoutParams(lp);
                    }
                }
            });
            AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.playTogether(oa0, oa1, valueAnimator);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Listeners are dropped so this end callback cannot fire a second time for the
                    // same set.
                    animation.removeAllListeners();
                    onShowAnimationEnd();
                }
            });
            set.start();
        }
    }

    /**
     * Runs after the show animation ends. Work deferred during the transition is done here:
     * auto-confirm while recording, then any save result that arrived while the panel was
     * animating.
     */
    private void onShowAnimationEnd() {
        if (rootView != null) {
            rootView.clearAnimation();
        }
        if (bottomLayout3 != null) {
            bottomLayout3.clearAnimation();
        }

        if (CameraAppState.isRecording) {
            onClickView(confirmButton);
        }
        // pendingUri is cleared after the replay, but pendingFlag keeps its last value.
        if (pendingSave) {
            handleSaveResult(pendingUri, pendingFlag);
            pendingSave = false;
            pendingUri = null;
        }
        if (showListener != null) {
            showListener.onShown();
        }
        // Clearing this here lets hideEditPanel run again once the panel is fully shown.
        animating = false;
    }

    public interface ActionListener {
        void onCancel();
        void onComplete();
    }

    public interface DoneListener {
        void onDone();
    }

    public interface ShowListener {
        void onShown();
    }

    /**
     * Ignored while animating is true. The flag is set only in onAnimationStart, so two calls made
     * before the first animation starts can both get through.
     */
    public void hideEditPanel(final DoneListener listener) {
        if (animating) {
            return;
        }
        if (bottomLayout3 != null && bottomLayout2 != null) {
            bottomLayout3.clearAnimation();
            bottomLayout2.clearAnimation();
            ObjectAnimator oa0 = ObjectAnimator.ofFloat(bottomLayout3, View.ALPHA, 1f, 0f);
            ObjectAnimator oa1 = ObjectAnimator.ofFloat(bottomLayout2, View.ALPHA, 1f, 0f);
            // The reverse of the show resize. For example, base 400 and extra 200 shrink the
            // height from 300 to 200.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(((CameraAppState.panelBaseHeight + CameraAppState.panelExtraHeight) / 2), (CameraAppState.panelBaseHeight / 2));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    if (adjustLayout != null) {
                        ConstraintLayout.LayoutParams lp =
                                (ConstraintLayout.LayoutParams) adjustLayout.getLayoutParams();
                        lp.height = (int) value;
                        adjustLayout.setLayoutParams(lp);
                    }
                }
            });
            AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.playTogether(oa0, oa1, valueAnimator);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animation.removeAllListeners();
                    if (beautyLayout != null) {
                        beautyLayout.clearAnimation();
                    }
                    if (rootView != null) {
                        rootView.clearAnimation();
                        // rootView is made INVISIBLE rather than GONE, so it keeps its layout
                        // space. The caller's onDone runs only after the panel is hidden.
                        rootView.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onDone();
                    }
                    animating = false;
                }
            });
            set.start();

        }
    }

    private void refreshPreview() {
        refreshShader(true);
    }

    /**
     * Re-renders the captured image through the current filter chain and makes the result the new
     * base bitmap. isScaling decides whether this counts as an unsaved edit (markNeedSave) or only
     * re-enables ripple clicks.
     */
    private void refreshShader(boolean isScaling) {
        if (glView == null) {
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        imageSaver.getFullCapturedBitmap(CameraAppState.lastBitmap, new ImageSaver.BitmapCallback() {
            @Override
            public void onResult(Bitmap bitmap) {
                // A null or recycled result is dropped. In that case the progress bar shown above
                // stays visible.
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }
                // The previous shared bitmap is recycled before the new one replaces it. Any other
                // holder of the old reference must not draw it afterwards.
                if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                    CameraAppState.lastBitmap.recycle();
                }
                CameraAppState.lastBitmap = bitmap;
                imageSaver.replaceBitmap(bitmap);
                // The image now holds the filtered pixels, so the preview shader is reset to a
                // plain pass-through. Without this the filters would be applied twice.
                glView.setBitmap(bitmap, new AdjustShader(new ImageFilter()));
                BaseUtil.cleanUp();
                if (isScaling) {
                    markNeedSave();
                }
                else {
                    setRippleClickEnabled(true);
                }
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, glView.getShader().getFilterChain());

    }

    /**
     * Slides a panel in from or out to the bottom over 250 ms. Showing also moves the save state
     * to EDIT.
     */
    private void animateViewSlide(final boolean show, final View view) {
        if (view == null) {
            return;
        }
        if (show) {
            AnimatorBuilder.with(AnimationType.SlideInUp)
                    .duration(250)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                            // the whitening and skin smoothing panels show their guide on opening
                            if (view == whitenLayout) {
                                showGuideOnce("Whitening", R.raw.guide_whitening, R.string.guide_whitening);
                            } else if (view == bottomLayout) {
                                showGuideOnce("SmoothSkin", R.raw.guide_softening, R.string.guide_softning);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                            // When a guide tag is set, the panel gets a white background once it
                            // is fully in place.
                            if (guideTag != null) {
                                view.setBackgroundColor(Color.WHITE);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .playOn(view);

            setSaveState(SaveState.EDIT);
        } else {
            AnimatorBuilder.with(AnimationType.SlideOutDown)
                    .duration(250)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Closing the filter panel also hides its container and detaches the
                            // filter fragment, but only when that fragment exists.
                            if (view.getId() == R.id.ly_filter && getFilterFragment() != null) {
                                if (filterContainer != null) {
                                    filterContainer.setVisibility(View.GONE);
                                }
                                getFilterFragment().detachFragment();
                            }
                            view.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .playOn(view);
        }
    }

    /**
     * rootView must already be set; unlike the other helpers, this one has no null check.
     */
    protected void hideOverlay() {
        rootView.setVisibility(View.INVISIBLE);
    }

    private void prepareWhitenPanel() {
        // The lookup bitmap is loaded only when missing or recycled, so repeated openings reuse
        // it.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = (filterFactory.loadLookupBitmap(getResources(), R.raw.lookup_babyface));
        }

        if (bitmap != null && glView != null) {
            engineView = new ShaderChainFilter();
            engineView.addShaderWithBitmap(ShaderChainFilter.ShaderType.LOOKUP, bitmap);
            // The lookup starts at 30% strength.
            engineView.setLookupIntensity(0.3F);
            glView.setShader(new AdjustShader(engineView));
            Logger.e("setEditWhitenningFilter group size ");
        }
    }

    private void removeWhiteningFilter() {
        if (glView != null) {
            glView.setShader(new AdjustShader(new ImageFilter()));
            // Dropping engineView means later whitening changes need prepareWhitenPanel to run
            // again.
            engineView = null;
            Logger.e("removeEditWhitenningFilter");
        }
    }

    private void setOutfocusFilter() {
        if (glView != null) {
            // The two FadeEffects use a horizontal offset and then a vertical offset. Together
            // they form a two-pass blur with the same final parameter.
            blurFilterH = new FadeEffect(0.001F, 0.0F, 5f);
            blurFilterH.setEnabled(true);
            blurFilterV = new FadeEffect(0.0F, 0.001F, 5f);
            blurFilterV.setEnabled(true);
            AdjustShader group = new AdjustShader();
            group.setFilters(new ImageFilter[]{blurFilterH, blurFilterV});
            glView.setShader(group);
            Logger.e("setEditOutfocusingFilter group size " + group.getFilterCount());
        }
    }

    private void removeOutfocusFilter() {
        if (glView != null) {
            glView.setShader(new AdjustShader(new ImageFilter()));
            Logger.e("removeEditOutfocusingFilter group size ");
        }
    }

    private void prepareSoftenPanel() {
        if (glView != null) {
            // The width pass (x offset 0.003) and height pass (y offset 0.004) smooth skin in two
            // directions before the tone filter. Group order sets the render order.
            SkinSmoothWidthFilter bigCeramicHoriFilter = new SkinSmoothWidthFilter(0.003F, 0.0F, 2.135F);
            SkinSmoothHeightFilter bigCeramicVhertFilter = new SkinSmoothHeightFilter(0.0F, 0.004F, 2.135F);
            engineParams = new SkinToneFilter();
            // The tone stage starts disabled, so the panel opens with smoothing only. engineParams
            // keeps a handle for enabling it later.
            engineParams.setEnabled(false);
            FilterGroup group = new FilterGroup();
            group.addFilters(bigCeramicHoriFilter, bigCeramicVhertFilter, engineParams, new ImageFilter());
            glView.setShader(group);
            Logger.e("setEditSkinSmoothFilter group size " + group.getFilterCount());
        }
    }


    private void removeSkinSmoothFilter() {
        if (glView != null) {
            glView.setShader(new AdjustShader(new ImageFilter()));
            Logger.e("removeEditSkinSmoothFilter group size ");
        }
    }

    private void clearDrawView() {
        if (drawView != null) {
            drawView.clearEditedImg();
            drawView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Immutable label with an index and count, set once in the constructor.
     */
    public static class EffectItem {
        private String label;
        private int count;
        private int index;

        public EffectItem(String label, int index, int count) {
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

    /**
     * Immutable pair of ints.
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
     * SAVED means no pending changes, EDIT means a panel is open, and NEED_SAVE means the image
     * was changed after the last save.
     */
    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE
    }

}
