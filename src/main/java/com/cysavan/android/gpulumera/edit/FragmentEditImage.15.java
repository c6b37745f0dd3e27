package com.cysavan.android.gpulumera.edit;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.FragmentAutoBeauty;
import com.cysavan.android.gpulumera.edit.beauty.FragmentBlur;
import com.cysavan.android.gpulumera.edit.beauty.FragmentDarkCircle;
import com.cysavan.android.gpulumera.edit.beauty.FragmentEye;
import com.cysavan.android.gpulumera.edit.beauty.FragmentFaceLift;
import com.cysavan.android.gpulumera.edit.beauty.FragmentNose;
import com.cysavan.android.gpulumera.edit.beauty.FragmentSmile;
import com.cysavan.android.gpulumera.edit.body.FragmentAbs;
import com.cysavan.android.gpulumera.edit.body.FragmentBreast;
import com.cysavan.android.gpulumera.edit.body.FragmentPelvis;
import com.cysavan.android.gpulumera.edit.body.FragmentSkintone;
import com.cysavan.android.gpulumera.edit.body.FragmentSpring;
import com.cysavan.android.gpulumera.edit.body.FragmentWaist;
import com.cysavan.android.gpulumera.edit.logo.FragmentLogo;
import com.cysavan.android.gpulumera.edit.sticker.FragmentStickerEdit;
import com.cysavan.android.gpulumera.filter.ui.FilterFragment;
import com.cysavan.android.gpulumera.imaging.SaveCallback;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.cysavan.android.gpulumera.util.GlideApp;
import com.cysavan.android.gpulumera.util.MoveGestureDetector;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.FadeEffect;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.log.Logger2;

/**
 * 사진를 편집할 수 있는 Fragment class이다. 
 */
public class FragmentEditImage extends EditFragment implements SaveCallback, StartPointSeekBar.OnSeekListener {

    private ConstraintLayout beautyLayout;
    private Bitmap bitmap;
    private int[] editImageSize;
    private FragmentLogo logoFragment = null;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean fromAlbum;
    private boolean imageDecoded;
    private boolean canEdit;
    private boolean dataSet;
    private boolean adAlwaysClickable = false;
    private boolean editable = true;
    private boolean gpuReady;
    private boolean finishAfterSave;
    private boolean viewReady = false;

    private float lastProgress;
    private String guideTag;

    private GLImageView glView;
    private CustomHorizontalScrollView editScroll, bodyScroll, beautyScroll;
    private ScaleTextView editTabButton, filterTabButton, beautyTabButton, bodyTabButton, decorationTabButton;
    private ScaleTextView autoBeautyText, bodyButton, titleText, bottomLabel, bottomText, cropButton, dimLabel;
    private ScaleTextView autoBeautyButton, beautyItemSkin, beautyItemNose, beautyItemEye, beautyItemFaceLift,
            beautyItemDarkCircle, beautyItemSmile, beautyItemAutoBeauty, autoLabel;
    private ScaleTextView bodyItemAbs, bodyItemBreast, bodyItemPelvis, bodyItemWaist, bodyItemSpring, bodyItemSkintone,
            bodyItemChest, hintText, counterText, editText, femaleBreastButton;
    private ScaleTextView adjustTitle;
    private ImageView adImageLeft, adImageRight;
    private ConstraintLayout bottomPanel2, adjustLayout, bottomLayout, seekBarLayout;
    private ScaleConstraintLayout adBoxBeauty;
    private Uri imageUri;
    private ProgressBar progressBar;

    private MoveGestureDetector moveDetector;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private View adjustView, cameraLayout, rootView, dimView;
    private FadeEffect blurFilterH;
    private StartPointSeekBar focusSeekBar;
    private int defaultSize = 120;
    private boolean isLogoChanged = false;
    private boolean stickerMode;
    private boolean adjustShowing = false;

    private DisplayHelper layoutHelper;

    private boolean isDetaching;

    public enum SaveState {
        SAVED, EDIT, NEED_SAVE
    }

    public interface ActionListener {
        void onCancel();

        void onStart2();
    }

    public boolean isImageDecoded() {
        return imageDecoded;
    }

    /**
     * Uri의 사진을 불러와 편집할 사진으로 설정한다.
     *
     * @param uri 표시할 사진 경로이다.
     */
    public void setEditImgFromUri(final Uri uri) {
        try {

            // Memory cache is skipped so every call decodes the Uri again instead of reusing a
            // bitmap held by Glide. The 512 by 512 target size bounds the decoded dimensions Glide
            // aims for.
            GlideApp.with(getActivity())
                    .asBitmap()
                    .load(uri)
                    .apply(new RequestOptions().skipMemoryCache(true))
                    .into(new SimpleTarget(512,512) {
                        @Override
                        public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                            onBitmapLoaded((Bitmap) resource, transition);
                        }

                        public void onBitmapLoaded(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            // On a null bitmap nothing is stored and only the overlay and progress
                            // bar are cleared, so canEdit stays unchanged.
                            if (bitmap != null) {
                                // Must be assigned before applyImageUri, which reads lastBitmap
                                // rather than taking the bitmap as a parameter.
                                CameraAppState.lastBitmap = bitmap;
                                applyImageUri(uri);
                            } else {
                                hideOverlay();
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        }


                    });

        } catch (Exception e) {

            Logger2.e("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
            e.printStackTrace();
        }
    }

    /**
     * Records the source Uri, shows the shared lastBitmap and marks the screen as editable.
     * canEdit is set only after setBitmap returns, so the navigation check inside setBitmap still
     * sees the earlier canEdit value.
     */
    private void applyImageUri(Uri imageUri) {
        this.imageUri = imageUri;
        CameraAppState.isFlashOn = true;

        finishAfterSave = false;
        setBitmap(CameraAppState.lastBitmap);


        // The size is captured only once. A later image keeps the first image's dimensions unless
        // editImageSize is reset to null elsewhere. A recycled lastBitmap leaves the size null.
        if (editImageSize == null) {
            if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                editImageSize = new int[2];
                editImageSize[0] = CameraAppState.lastBitmap.getWidth();
                editImageSize[1] = CameraAppState.lastBitmap.getHeight();
            }
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        canEdit = true;

        BaseUtil.update();
    }

    /**
     * 사진을 화면에 표시한다.
     *
     * @param bitmap 표시할 사진 데이터이다.
     */
    private void setBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            detachFragment();
            return;
        }
        // The image is pushed to the GL view at most once, when the GPU is ready and no data has
        // been set yet. dataSet is set before the call, so a repeated setBitmap cannot push the
        // image again.
        if (gpuReady && !dataSet) {
            Logger2.e("gpuimage set data imme");
            if (glView != null) {
                dataSet = true;
                // Premium users get messageHandler passed with the image, while others get null.
                // Both use a fresh AdjustShader around a plain ImageFilter with normal rotation.
                if (CameraAppState.isPremium) {
                    glView.setImage(bitmap, messageHandler, new AdjustShader(new ImageFilter()),
                            Rotation.NORMAL, false, false);
                } else {
                    glView.setImage(bitmap, null, new AdjustShader(new ImageFilter()),
                            Rotation.NORMAL, false, false);
                }

                // A fade-in runs only for images that did not come from the album.
                if (!fromAlbum) {
                    ((View) glView).setAlpha(1.0f);
                    ((View) glView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                }
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        // The current seek progress is reapplied to every bitmap, truncated to int. For example,
        // 37.8 becomes 37.
        setColorFilter((int) lastProgress, false);
        if (!editable) {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        applyPendingNavigation();
    }

    /**
     * Opens the menu named by guideTag once the editor can be used. isDetaching makes this a
     * one-shot step: once the ready branch sets it, later calls return at once.
     */
    private void applyPendingNavigation() {
        if (isDetaching) {
            return;
        }

        // Since && binds tighter than ||, this reads as (lastBitmap, glView, viewReady and canEdit
        // all present) or (not editable, GPU ready and data set).
        if (CameraAppState.lastBitmap != null && glView != null && viewReady && canEdit
                || !editable && gpuReady && dataSet) {
            isDetaching = true;
        } else {
            // When not ready, navigation still goes ahead only if adAlwaysClickable is set and
            // cameraLayout exists. In that case the background turns white and isDetaching stays
            // false, so the step can run again on a later call.
            if (!adAlwaysClickable) {
                return;
            }
            if (cameraLayout == null) {
                return;
            }
            cameraLayout.setBackgroundColor(Color.WHITE);
        }

        if (guideTag != null) {
            // guideTag의 첫 단어에 따라 해당 메뉴를 연다
            int select = -1;
            // Only the first space-separated word picks the menu. For "nav_filter x", select
            // becomes 1. An unknown word leaves select at -1 and nothing opens.
            String tagList[] = guideTag.split(" ");
            switch (tagList[0]) {
                case "nav_default_edit":
                    select = 0;
                    break;
                case "nav_filter":
                    select = 1;
                    break;
                case "nav_face_edit":
                    select = 2;
                    break;
                case "nav_body_edit":
                    select = 3;
                    break;
                case "nav_decoration":
                    select = 4;
                    break;
            }

            switch (select) {
                case 0:
                    // The default edit menu is shown by making its panel visible rather than by
                    // simulating a tab click.
                    bottomPanel2.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    onClickRipple(filterTabButton);
                    break;
                case 2:
                    onClickView(beautyTabButton);
                    break;
                case 3:
                    onClickView(bodyTabButton);
                    break;
                case 4:
                    onClickRipple(decorationTabButton);
                    break;
            }
        }
    }

    /**
     * Returns null if the lookup throws, as well as when no fragment has that tag.
     */
    private FilterFragment getFilterFragment() {
        try {
            return (FilterFragment) getChildFragmentManager().findFragmentByTag("frag_filter");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts as showing when the fragment is visible or when the adjustShowing flag is still set,
     * for example while it is not yet visible.
     */
    protected boolean isAdjustShowing() {
        if (!isFragmentReady()) {
            return false;
        }
        return adjustFragment != null && (adjustFragment.isVisible() || adjustShowing);
    }

    /**
     * isLogoChanged keeps this true even after the logo fragment is no longer visible.
     */
    protected boolean isLogoShowing() {
        if (!isFragmentReady()) {
            return false;
        }
        return logoFragment != null && (logoFragment.isVisible() || isLogoChanged);
    }

    /**
     * stickerMode keeps this true even after the sticker fragment is no longer visible.
     */
    protected boolean isStickerShowing() {
        if (!isFragmentReady()) {
            return false;
        }
        return stickerFragment != null && (stickerFragment.isVisible() || stickerMode);
    }

    /**
     * The child-fragment getters below return null before the fragment is attached or has a
     * context, because getChildFragmentManager cannot be used then. They also return null when no
     * fragment has the tag.
     */
    public FragmentAbs getMaleAbsFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_male_abs");
    }

    public FragmentAbs getFemaleAbsFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_abs");
    }

    /**
     * Chest and female breast are looked up under their own tags but are cast to FragmentAbs.
     */
    public FragmentAbs getChestFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_chest");
    }

    public FragmentAbs getFemaleBreastFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_breast");
    }


    public FragmentBreast getBreastFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentBreast) getChildFragmentManager().findFragmentByTag("frag_breast");
    }


    public FragmentFaceLift getFaceLiftFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentFaceLift) getChildFragmentManager().findFragmentByTag("frag_facelift");
    }

    public FragmentNose getNoseFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentNose) getChildFragmentManager().findFragmentByTag("frag_nose");
    }

    public FragmentEye getEyeFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentEye) getChildFragmentManager().findFragmentByTag("frag_eye");
    }

    public FragmentDarkCircle getDarkCircleFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentDarkCircle) getChildFragmentManager().findFragmentByTag("frag_darkcircle");
    }

    public FragmentSkintone getSkintoneFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        // Tries the "frag_skintone" tag first and falls back to "frag_white_skintone". It returns
        // null if neither exists.
        FragmentSkintone fragmentSkintone = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_skintone");
        if (fragmentSkintone == null) {
            fragmentSkintone = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_white_skintone");
        }
        return fragmentSkintone;
    }

    public FragmentSmile getSmileFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentSmile) getChildFragmentManager().findFragmentByTag("frag_smile");
    }

    public FragmentBlur getBlurFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentBlur) getChildFragmentManager().findFragmentByTag("frag_blur");
    }

    public FragmentAutoBeauty getAutoBeautyFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentAutoBeauty) getChildFragmentManager().findFragmentByTag("frag_autobeauty");
    }


    public FragmentWaist getWaistFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentWaist) getChildFragmentManager().findFragmentByTag("frag_waist");
    }


    public FragmentPelvis getPelvisFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentPelvis) getChildFragmentManager().findFragmentByTag("frag_pelvis");
    }

    public FragmentSpring getSpringFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentSpring) getChildFragmentManager().findFragmentByTag("frag_spring");
    }

    public FragmentRotate getRotateFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentRotate) getChildFragmentManager().findFragmentByTag("frag_rotate");
    }

    public FragmentCrop getCropFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentCrop) getChildFragmentManager().findFragmentByTag("frag_crop");
    }

    public FragmentMosaic getMosaicFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentMosaic) getChildFragmentManager().findFragmentByTag("frag_mosaic");
    }

    public FragmentTilt getTiltFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentTilt) getChildFragmentManager().findFragmentByTag("frag_tilt");
    }

    /**
     * True only when the fragment has a context and is added to an activity.
     */
    private boolean isFragmentReady() {
        if (getContext() == null || !isAdded()) {
            return false;
        }
        return true;
    }

    /**
     * Sizes the bottom menus from the screen width. The divisors set roughly how many items fit
     * across. For a 1080 px wide screen, before scaling: the ad box is 1080 / 6.45 ≈ 167 px, the
     * labels are 1080 / 5.75 ≈ 187 px, and the items are (1080 - 2 × marginBSW) / 6.25 px. The
     * cast to int truncates after scaling.
     */
    private void layoutBottomMenus() {
        float rateH2W, rateH2W_2, rateH2W_3;

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;

        rateH2W = 6.45f;
        rateH2W_2 = 5.75f;
        rateH2W_3 = 6.25f;

        int adBoxWidth = (int) layoutHelper.getScaledSize(displayWidth / rateH2W);
        int marginTop = (int) layoutHelper.getDimension(R.dimen.bottom_btn_margin_tb);
        int marginAB = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_left);
        int marginAE = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_right);
        int marginBSW = (int) layoutHelper.getDimension(R.dimen.fragment_edit_bottom_scroll_wrapper);
        int marginABottom = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_bottom);

        adBoxBeauty.setPadding(marginAB, adBoxBeauty.getPaddingTop(), marginAE, adBoxBeauty.getPaddingBottom());
        // The ad box width includes its own left and right padding, so the content area stays at
        // adBoxWidth.
        DisplayHelper.setWidth(adBoxWidth + marginAB + marginAE, adBoxBeauty);

        // Ad image size, ad bottom margins, scroll-wrapper side padding and shadow width are
        // changed only on large screens. Other screens keep their layout values.
        if(layoutHelper.isLargeScreen()) {
            int adSize = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_size);

            DisplayHelper.setSize(adSize, adSize, adImageLeft);
            if(adImageLeft != null) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) adImageLeft.getLayoutParams();
                // The margin is changed on the existing LayoutParams object without calling
                // setLayoutParams, so it takes effect on the next layout pass.
                layoutParams.bottomMargin = marginABottom;
            }

            DisplayHelper.setSize(adSize, adSize, adImageRight);

            View l = beautyScroll.findViewById(R.id.layout_beauty_bottom_scroll_wrapper);
            l.setPadding(marginBSW, l.getPaddingTop(), marginBSW, l.getPaddingBottom());

            View l2 = bodyScroll.findViewById(R.id.layout_body_bottom_scroll_wrapper);
            l2.setPadding(marginBSW, l2.getPaddingTop(), marginBSW, l2.getPaddingBottom());

            if(adImageRight != null) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) adImageRight.getLayoutParams();
                layoutParams.bottomMargin = marginABottom;
            }

            View v = beautyLayout.findViewById(R.id.v_shadow_beauty_left);
            float shadowWidth = layoutHelper.getDimension(R.dimen.fragment_edit_beauty_bottom_menu_shadow_width);
            DisplayHelper.setWidth((int) shadowWidth, new View[]{v});
        }

        // The same -2.0f value goes to every applyMargin call here so all rows line up alike.
        layoutHelper.applyMargin(
                marginTop,
                DisplayHelper.EffectType.MARGIN_TOP_AND_BOTTOM,
                -2.0f,
                new TextView[]{
                        editTabButton,
                        filterTabButton,
                        beautyTabButton,
                        bodyTabButton,
                        decorationTabButton});

        DisplayHelper.setWidth((int) layoutHelper.getScaledSize(displayWidth / rateH2W_2),
                new View[]{
                        autoBeautyText,
                        bodyButton,
                        titleText,
                        bottomLabel,
                        bottomText,
                        cropButton,
                        dimLabel});

        layoutHelper.applyMargin(
                marginTop,
                DisplayHelper.EffectType.MARGIN_TOP_AND_BOTTOM,
                -2.0f,
                new TextView[]{
                        autoBeautyText,
                        bodyButton,
                        titleText,
                        bottomLabel,
                        bottomText,
                        cropButton,
                        dimLabel
                });

        View view;

        // Each scroll view is expected to wrap one ViewGroup holding its buttons. Only
        // ScaleTextView children get the vertical padding.
        for (int i = 0; i < ((ViewGroup) editScroll.getChildAt(0)).getChildCount(); i++) {
            view = ((ViewGroup) editScroll.getChildAt(0)).getChildAt(i);
            if(view != null && view instanceof ScaleTextView) {
                view.setPadding(view.getPaddingLeft(), marginTop, view.getPaddingRight(), marginTop);
            }
        }
        autoBeautyText.setPadding(autoBeautyText.getPaddingLeft(), marginTop, autoBeautyText.getPaddingRight(), marginTop);
        bodyButton.setPadding(bodyButton.getPaddingLeft(), marginTop, bodyButton.getPaddingRight(), marginTop);
        titleText.setPadding(titleText.getPaddingLeft(), marginTop, titleText.getPaddingRight(), marginTop);
        bottomLabel.setPadding(bottomLabel.getPaddingLeft(), marginTop, bottomLabel.getPaddingRight(), marginTop);
        bottomText.setPadding(bottomText.getPaddingLeft(), marginTop, bottomText.getPaddingRight(), marginTop);
        cropButton.setPadding(cropButton.getPaddingLeft(), marginTop, cropButton.getPaddingRight(), marginTop);
        dimLabel.setPadding(dimLabel.getPaddingLeft(), marginTop, dimLabel.getPaddingRight(), marginTop);

        // The side padding of the scroll wrapper is subtracted twice before dividing, so the items
        // fill the width inside that padding.
        DisplayHelper.setWidth((int) layoutHelper.getScaledSize((displayWidth - marginBSW * 2) / rateH2W_3),
                new View[]{
                        autoBeautyButton,
                        beautyItemSkin,
                        beautyItemNose,
                        beautyItemEye,
                        beautyItemFaceLift,
                        beautyItemDarkCircle,
                        beautyItemSmile,
                        beautyItemAutoBeauty,
                        autoLabel,
                        bodyItemAbs,
                        bodyItemBreast,
                        bodyItemPelvis,
                        bodyItemWaist,
                        bodyItemSpring,
                        bodyItemSkintone,
                        bodyItemChest,
                        hintText,
                        counterText,
                        editText,
                        femaleBreastButton});

        layoutHelper.applyMargin(
                marginTop,
                DisplayHelper.EffectType.MARGIN_TOP_AND_BOTTOM,
                -2.0f,
                new TextView[]{
                        autoBeautyButton,
                        beautyItemSkin,
                        beautyItemNose,
                        beautyItemEye,
                        beautyItemFaceLift,
                        beautyItemDarkCircle,
                        beautyItemSmile,
                        beautyItemAutoBeauty,
                        autoLabel,
                        bodyItemAbs,
                        bodyItemBreast,
                        bodyItemPelvis,
                        bodyItemWaist,
                        editText,
                        femaleBreastButton,
                        bodyItemChest,
                        bodyItemSkintone,
                        bodyItemSpring,
                        hintText,
                        counterText,
                });

        for (int i = 0; i < ((ViewGroup) beautyScroll.getChildAt(0)).getChildCount(); i++) {
            view = ((ViewGroup) beautyScroll.getChildAt(0)).getChildAt(i);
            if(view != null && view instanceof ScaleTextView) {
                view.setPadding(view.getPaddingLeft(), marginTop, view.getPaddingRight(), marginTop);
            }
        }

        for (int i = 0; i < ((ViewGroup) bodyScroll.getChildAt(0)).getChildCount(); i++) {
            view = ((ViewGroup) bodyScroll.getChildAt(0)).getChildAt(i);
            if(view != null && view instanceof ScaleTextView) {
                view.setPadding(view.getPaddingLeft(), marginTop, view.getPaddingRight(), marginTop);
            }
        }
    }

    /**
     * Holds a label with an index and a count. It is immutable after construction.
     */
    public static class EffectItem {
        private String label;
        private int index;
        private int count;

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
     * An immutable pair of ints.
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

}
