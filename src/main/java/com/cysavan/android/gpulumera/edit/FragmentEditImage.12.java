package com.cysavan.android.gpulumera.edit;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.support.constraint.ConstraintLayout;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ads.AdManager;
import com.cysavan.android.gpulumera.camera.CameraData;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.filter.FilterItem;
import com.cysavan.android.gpulumera.filter.FilterRenderer;
import com.cysavan.android.gpulumera.filter.FilterSetLoader;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.cysavan.android.gpulumera.util.MoveGestureDetector;
import com.elvaren.android.ad.AdController;
import com.elvaren.android.engine.filter.FilterAdjuster;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.android.filter.pack.FilterPackLoader;
import com.elvaren.base.ui2.AnalyticsTracker;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.AssetReader;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.Log2;

public class FragmentEditImage extends EditFragment implements ImageSaver.SaveCallback, StartPointSeekBar.OnSeekListener {

    private ConstraintLayout beautyLayout;
    private ScaleTextView autoBeautyText;
    private ScaleTextView beautyItemSkin;
    private ScaleTextView autoLabel;
    private ScaleTextView cropButton;
    private ScaleTextView beautyItemFaceLift;
    private ScaleTextView bodyButton;
    private ScaleTextView beautyItemDarkCircle;
    private ScaleTextView titleText;
    private ScaleTextView beautyItemEye;
    private ScaleTextView bottomText;
    private ScaleTextView dimLabel;
    private ScaleTextView beautyItemSmile;
    private ScaleTextView beautyItemAutoBeauty;
    private ScaleTextView beautyItemNose;
    private ScaleTextView autoBeautyButton;
    private ScaleTextView bodyItemAbs;
    private ScaleTextView bodyItemBreast;
    private ScaleTextView bodyItemPelvis;
    private ScaleTextView bodyItemWaist;
    private ScaleTextView bodyItemSpring;
    private ScaleTextView bodyItemSkintone;
    private ScaleTextView bodyItemChest;
    private ScaleTextView hintText;
    private ScaleTextView counterText;
    private ScaleTextView editText;
    private FilterAdjuster adjustItemF;
    private Bitmap bitmap;
    private ProgressBar progressBar;
    private ScaleTextView femaleBreastButton;
    private ScaleTextView editButton;
    private ScaleTextView beautyButton;
    private ScaleTextView bodyButton2;
    private ScaleTextView confirmButton;
    private ScaleTextView menuLabelPelvis;
    private ScaleImageView femaleAbsButton;
    private ScaleImageView deleteButton;
    private ScaleTextView bottomLabel;
    private ScaleConstraintLayout adBoxMain;
    private ScaleConstraintLayout adBoxBeauty;
    private ImageView adImageLeft;
    private ImageView adImageRight;
    private boolean fromAlbum;
    private boolean mDataSet;
    private float progressValue;
    private CandyFilterManager filterManager;
    private ConfirmListener confirmListener;
    private FilterRenderer filterFactory;
    private View rootView;
    private GLImageView glView;
    private View adjustView;
    private ScaleGestureDetector scaleGestureDetector;
    private MoveGestureDetector moveGestureDetector;
    private ScaleTextView saveButton;
    private ConstraintLayout bottomLayout3;
    private CustomHorizontalScrollView editScroll;
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;
    private View cameraLayout;
    private ConstraintLayout bottomPanel2;
    private FragmentAdjust adjustFragment = null;
    private boolean adAlwaysClickable = false;
    private boolean imageInUse = false;

    protected void setupAdViews() {
        // Each ad image is looked up and given its background only once; later calls reuse the
        // field, so the chosen animation resource depends on the isCameraReady flag at the first
        // call.
        if (adImageLeft == null) {
            adImageLeft = rootView.findViewById(R.id.iv_iconAdPresent);
            if(CameraAppState.isCameraReady) adImageLeft.setBackgroundResource(R.drawable.ad1_animation_kr);
            else adImageLeft.setBackgroundResource(R.drawable.ad1_animation_eng);
        }
        if (adImageRight == null) {
            adImageRight = rootView.findViewById(R.id.iv_iconAdPresent_beauty);
            if(CameraAppState.isCameraReady) adImageRight.setBackgroundResource(R.drawable.ad1_animation_kr);
            else adImageRight.setBackgroundResource(R.drawable.ad1_animation_eng);
        }
        adBoxMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFilterFragment() != null) return;
                // While the progress bar is showing (work in progress), ad taps are ignored unless
                // adAlwaysClickable is set. The filter-fragment check above also blocks the tap
                // while a filter screen is open.
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && !adAlwaysClickable) return;

                if (getActivity() == null) return;
                try {
                    // The ad name falls back to "Unknown" when it is empty. Any exception from the
                    // tracker or the ad controller is caught here so that a logging failure never
                    // stops the ad from being shown below.
                    AnalyticsTracker.getInstance(getActivity()).logEvent("AdBox_Click", "AdBox", "Click", fromAlbum ? "Gallery_detail" : "Unknown", "Value1", AdController.getInstance().getAdName().isEmpty() ? "Unknown" : AdController.getInstance().getAdName());
                } catch (Exception e) {
                    Log2.Logger2.e("sendFirebaseAnalytics error");
                }
                AdManager.getInstance().showAd("place_home_ad");
            }
        });
        // The beauty ad box is only made visible here, never hidden, so a box already visible
        // stays visible when the flag is false.
        if (CameraAppState.isFirstLaunch) adBoxBeauty.setVisibility(View.VISIBLE);
        adBoxBeauty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFilterFragment() != null) return;
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && !adAlwaysClickable) return;

                if (getActivity() == null) return;
                try {
                    AnalyticsTracker.getInstance(getActivity()).logEvent("AdBox_Click", "AdBox", "Click", fromAlbum ? "Gallery_Beauty" : "Unknown", "Value1", AdController.getInstance().getAdName().isEmpty() ? "Unknown" : AdController.getInstance().getAdName());
                } catch (Exception e) {
                    Log2.Logger2.e("sendFirebaseAnalytics error");
                }
                AdManager.getInstance().showAd("place_home_ad");
            }
        });
        // Loading, animation and timer start share one try block, so a failure in load or in the
        // drawable cast skips the animations and the timer start.
        try {
            AdController.getInstance().load(getContext());
            AnimationDrawable ad;
            // The right-hand ad animation starts only while the beauty layout is visible; the left
            // one starts whenever it exists. The isRunning check keeps a second call from
            // restarting an animation already in progress.
            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                if(adImageRight != null) {
                    ad = (AnimationDrawable) adImageRight.getBackground();
                    if (ad != null && !ad.isRunning()) ad.start();
                }
            }
            if(adImageLeft != null) {
                ad = (AnimationDrawable) adImageLeft.getBackground();
                if (ad != null && !ad.isRunning()) ad.start();
            }
            AdController.getInstance().getTimer().start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setupFilterManager(int index) {
        // The filter packs are loaded once per process; later calls skip loading. If there is no
        // context yet, loading is skipped and the manager below is still created.
        if (!FilterPackLoader.isLoaded() && getContext() != null) {
            FilterPackLoader.load(getContext()
                    , AssetReader.read(getContext(), "filter_pack_premium.json")
                    , AssetReader.read(getContext(), "filter_pack_selfie.json")

                    , AssetReader.read(getContext(), "filter_pack_basic.json")
                    , AssetReader.read(getContext(), "filter_pack_yummy.json")
                    , AssetReader.read(getContext(), "filter_pack_bluehawaii.json")
                    , AssetReader.read(getContext(), "filter_pack_limitededition.json")
                    , AssetReader.read(getContext(), "filter_pack_newyork.json")
            );
        }
        filterManager = FilterSetLoader.INSTANCE.createFilterManager(getContext(), new CandyFilterManager.FilterCallback() {
            @Override
            public void onFilterSelected(FilterItem item, int offset) {
                applyFilter(item, offset, true);
            }

            @Override
            public void onFilterPreview(FilterItem item, int offset) {
                applyFilter(item, offset, false);
            }

            @Override
            public void onPageChanged(int offset, boolean fromUser) {
                showGreeting(fromUser);
            }
        }, index);
        // createFilterManager may return null, so init is only called on a real manager.
        if (filterManager != null) filterManager.init();
    }

    /**
     * Without a filterFactory the filter is silently not applied. snap is true for a confirmed
     * selection and false for a preview; it is passed on in the PageState event.
     */
    private void applyFilter(FilterItem item, int offset, boolean snap) {
        if (filterFactory != null) {
            // The shader is built from the item's filter data at the item's current strength, then
            // set on the GL view before the event is posted, so listeners see the filter already
            // applied.
            AdjustShader filter = filterFactory.createShader(getContext(), item.getFilterData().getType(), item.getFilterData().getResource(), item.getStrength(), item.getFilterData().getBlend(), item.getFilterData().getOption(), true);
            glView.setShader(filter);
            showMessage(item.getAssetName(), item.getFullName());
            EventBus.getInstance().post(new CameraData.PageState(filter, item, offset, snap));
        }

    }

    public void setRotation(float value) {
        setRotationWithAnimation(value, true);
    }

    /**
     * progressValue keeps the last requested angle even when some views do not exist yet. An
     * animated rotation takes 250 ms; without animation the duration is 0 and views jump to the
     * angle.
     */
    public void setRotationWithAnimation(float value, boolean withAnimation) {
        progressValue = value;
        int durationMine = 250;
        if (!withAnimation) durationMine = 0;

        // The ad images rotate only while visible, so a hidden ad image keeps its old angle until
        // the next call after it becomes visible.
        if(adImageLeft != null && adImageLeft.getVisibility() == View.VISIBLE) adImageLeft.animate().setDuration(durationMine).rotation(value);
        if(adImageRight != null && adImageRight.getVisibility() == View.VISIBLE) adImageRight.animate().setDuration(durationMine).rotation(value);
        if(editButton != null) editButton.animate().setDuration(durationMine).rotation(value);
        if(confirmButton != null) confirmButton.animate().setDuration(durationMine).rotation(value);
        if(menuLabelPelvis != null) menuLabelPelvis.animate().setDuration(durationMine).rotation(value);
        if(beautyButton != null) beautyButton.animate().setDuration(durationMine).rotation(value);
        if(bodyButton2 != null) bodyButton2.animate().setDuration(durationMine).rotation(value);
        if(deleteButton != null) deleteButton.animate().setDuration(durationMine).rotation(value);
        if(femaleAbsButton != null) femaleAbsButton.animate().setDuration(durationMine).rotation(value);

        if(bottomPanel2 != null) {
            // Targets in the bottom panel rotate instantly (duration 0) while the panel is hidden,
            // so they are already at the new angle when it is shown and no turn animation plays on
            // a panel the user cannot see.
            int durationChange = bottomPanel2.getVisibility() == View.VISIBLE ? durationMine: 0;

            // These fields are not null-checked one by one; if any is still unset, the exception
            // skips every later line in this block, so the remaining labels keep their old
            // rotation. Keep the most important views first or add per-view checks when
            // reordering.
            try {
                autoBeautyText.animate().setDuration(durationChange).rotation(value);

                autoBeautyText.animate().setDuration(durationChange).rotation(value);
                cropButton.animate().setDuration(durationChange).rotation(value);
                titleText.animate().setDuration(durationChange).rotation(value);
                bottomLabel.animate().setDuration(durationChange).rotation(value);
                bottomText.animate().setDuration(durationChange).rotation(value);
                dimLabel.animate().setDuration(durationChange).rotation(value);
                bodyButton.animate().setDuration(durationChange).rotation(value);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(beautyLayout != null) {
            // Same rule as the bottom panel: animate only while the beauty layout is visible,
            // otherwise snap to the angle with duration 0.
            int durationChange = beautyLayout.getVisibility() == View.VISIBLE ? durationMine : 0;
            // As above, one unset view here stops rotation of all views listed after it, including
            // the counter and hint texts at the end.
            try {
                beautyItemSkin.animate().setDuration(durationChange).rotation(value);
                autoLabel.animate().setDuration(durationChange).rotation(value);
                beautyItemFaceLift.animate().setDuration(durationChange).rotation(value);
                beautyItemDarkCircle.animate().setDuration(durationChange).rotation(value);
                beautyItemEye.animate().setDuration(durationChange).rotation(value);
                beautyItemAutoBeauty.animate().setDuration(durationChange).rotation(value);
                beautyItemSmile.animate().setDuration(durationChange).rotation(value);
                autoBeautyButton.animate().setDuration(durationChange).rotation(value);
                beautyItemNose.animate().setDuration(durationChange).rotation(value);
                bodyItemAbs.animate().setDuration(durationChange).rotation(value);
                bodyItemBreast.animate().setDuration(durationChange).rotation(value);
                bodyItemPelvis.animate().setDuration(durationChange).rotation(value);
                bodyItemWaist.animate().setDuration(durationChange).rotation(value);
                editText.animate().setDuration(durationChange).rotation(value);
                femaleBreastButton.animate().setDuration(durationChange).rotation(value);
                bodyItemSpring.animate().setDuration(durationChange).rotation(value);
                bodyItemSkintone.animate().setDuration(durationChange).rotation(value);
                bodyItemChest.animate().setDuration(durationChange).rotation(value);
                hintText.animate().setDuration(durationChange).rotation(value);
                counterText.animate().setDuration(durationChange).rotation(value);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Child fragments receive the angle truncated to int, and always the full duration,
        // whatever their own visibility.
        if(getFaceLiftFragment() != null) getFaceLiftFragment().rotateViews((int) value, durationMine);

        if(getSpringFragment() != null) getSpringFragment().rotateViews((int) value, durationMine);

        if(getNoseFragment() != null) getNoseFragment().rotateViews((int) value, durationMine);
        if(getEyeFragment() != null) getEyeFragment().rotateViews((int) value, durationMine);
        if(getBlurFragment() != null) getBlurFragment().rotateViews((int) value, durationMine);
        if(getDarkCircleFragment() != null) getDarkCircleFragment().rotateViews((int) value, durationMine);
        if(getSmileFragment() != null) getSmileFragment().rotateViews((int) value, durationMine);
        if(getWaistFragment() != null) getWaistFragment().rotateViews((int) value, durationMine);
        if(getPelvisFragment() != null) getPelvisFragment().rotateViews((int) value, durationMine);
        if(getTiltFragment() != null) getTiltFragment().rotateViews((int) value, durationMine);
        if(getCropFragment() != null) getCropFragment().rotateViews((int) value, durationMine);
        if(getRotateFragment() != null) getRotateFragment().rotateViews((int) value, durationMine);
        if(getMosaicFragment() != null) getMosaicFragment().rotateViews((int) value, durationMine);
        if(getAutoBeautyFragment() != null) getAutoBeautyFragment().rotateViews((int) value, durationMine);
        // The adjust fragment is only notified while it is showing.
        if(isAdjustShowing()) adjustFragment.onRotationChanged((int)value, durationMine);
    }

    /**
     * Only the album path controls the GL view's visibility here; in camera mode these calls do
     * nothing.
     */
    private void showGpuImage() {
        if (fromAlbum && glView != null) {
            Log2.Logger2.e("gpuimage visible");
            ((View)glView).setVisibility(View.VISIBLE);
            ((View)glView).setAlpha(1f);
        }
    }

    public void hideGpuImage() {
        if (fromAlbum && glView != null) {
            // mDataSet is cleared so the image is treated as not set, but the image itself is
            // kept; only alpha changes, the view stays visible.
            mDataSet = false;
            ((View)glView).setAlpha(0f);
        }
    }

    /**
     * Order matters: the shared last bitmap is recycled first, then the cancel listener runs, then
     * flags are cleared and the GL image reset, and the view is made transparent. A non-album
     * fragment does nothing here.
     */
    public void recycleGpuImage() {
        if (fromAlbum && glView != null) {
            Log2.Logger2.e("alex gpuimage gone");

            // A bitmap that is already recycled is skipped, because calling recycle twice is not
            // needed.
            if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                CameraAppState.lastBitmap.recycle();
            }

            if(confirmListener != null) confirmListener.onCancel();

            mDataSet =  false;
            imageInUse = false;
            ((GLTextureBase)glView).resetImage();
            ((View)glView).setAlpha(0f);
            // A visible save button is set to SAVED because no image is left to save after the
            // reset.
            if (saveButton != null && saveButton.getVisibility() == View.VISIBLE) setSaveState(SaveState.SAVED);
        }
    }

    /**
     * Unlike recycleGpuImage, this destroys the GL view in every mode, not only for album images.
     */
    public void releaseGpuImage() {
        if (glView != null) {
            Log2.Logger2.e("alex gpuimage releaseGPUImage");

            glView.destroy();
        }
    }

    /**
     * Only direct children of each scroll's first child, and of bottomLayout3, that are
     * RippleConstraintLayout get the listener; other children and deeper views are left alone.
     * Passing false sets the listener to null, turning off ripple clicks.
     */
    private void setRippleClickEnabled(boolean rippleClick) {
        if (beautyScroll != null && beautyScroll.getChildAt(0) != null) {
            for (int i = 0; i < ((ViewGroup) beautyScroll.getChildAt(0)).getChildCount(); i++) {
                View child = ((ViewGroup) beautyScroll.getChildAt(0)).getChildAt(i);
                if (child != null) {
                    if (rippleClick) {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                    }
                    else {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (bodyScroll != null && bodyScroll.getChildAt(0) != null) {
            for (int i = 0; i < ((ViewGroup) bodyScroll.getChildAt(0)).getChildCount(); i++) {
                View child = ((ViewGroup) bodyScroll.getChildAt(0)).getChildAt(i);
                if (child != null) {
                    if (rippleClick)  {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                    }
                    else {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (editScroll != null && editScroll.getChildAt(0) != null) {
            for (int i = 0; i < ((ViewGroup) editScroll.getChildAt(0)).getChildCount(); i++) {
                View child = ((ViewGroup) editScroll.getChildAt(0)).getChildAt(i);
                if (child != null) {
                    if (rippleClick)  {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                    }
                    else {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (bottomLayout3 != null) {
            for (int i = 0; i < bottomLayout3.getChildCount(); i++) {
                View child = bottomLayout3.getChildAt(i);
                if (child != null) {
                    if (rippleClick)  {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                    }
                    else {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                    }
                }
            }
        }
        // The abs button is not a ripple layout, so it is enabled or disabled directly to match.
        if(femaleAbsButton != null) femaleAbsButton.setEnabled(rippleClick);

    }

    public interface OnToggleListener {
        void onChanged(boolean on);
    }

    public interface ActionListener {
        void onStart2();
        void onCancel();
    }

    public interface ConfirmListener {
        void onApply();
        void onCancel();
    }

    public interface DoneListener {
        void onDone();
    }


    /**
     * A plain immutable pair of ints with no validation.
     */
    public static class IntPair {
        private int first, second;
        public IntPair(int f, int s) {
            first = f;
            second = s;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }


    /**
     * Holds a label with an index and a count; the values are stored as given and never changed
     * after construction.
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
     * SAVED is set after the image is reset while the save button is showing.
     */
    public enum SaveState {
        SAVED, EDIT, NEED_SAVE;
    }
}
