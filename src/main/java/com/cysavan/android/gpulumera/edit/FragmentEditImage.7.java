package com.cysavan.android.gpulumera.edit;

import android.animation.ObjectAnimator;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.crashlytics.android.Crashlytics;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.elvaren.android.engine.filter.FilterAdjuster;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui2.AnalyticsTracker;

/**
 * Hosts the image edit screen; every tool entry point checks that CameraAppState.lastBitmap exists
 * and is not recycled before it shows GPU output or opens a tool fragment.
 */
public class FragmentEditImage extends EditFragment implements ImageSaver.SaveCallback, StartPointSeekBar.OnSeekListener {

    /**
     * SAVED means edits are kept and saved, EDIT means an editor is open, and NEED_SAVE means
     * edits exist but no editor is open.
     */
    public enum SaveState {
        SAVED, // 편집 상태유지. (저장됨)
        EDIT, // 편집 중
        NEED_SAVE // 편집이 있으나, 편집 중은 아닌상태.
    }

    public interface OnToggleListener {
        void onChanged(boolean isEnable);
    }

    public interface CancelListener {
        /**
         * 사용자가 취소 버튼을 눌렀을 경우 Return 됨.
         */
        void onCancel();
    }

    public interface ActionListener {
        void onStart2();

        void onCancel();
    }

    /**
     * An immutable pair of ints.
     */
    public static class IntPair {
        private int first, second;
        public IntPair(int a, int b) {
            first = a;
            second = b;
        }

        public int getFirst() {
            return first;
        }

        public int getSecond() {
            return second;
        }
    }

    /**
     * An immutable label with an index and a count.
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

    private TextView titleText2;
    private TextView bottomText2;
    private TextView filterLabelSubText;

    private boolean fromAlbum;
    private boolean faceLiftFlag;

    private boolean finishAfterSave;
    private boolean clearUriOnClose;
    private boolean uriCleared;

    private ImageView adImageLeft;

    private ScaleTextView editText;
    private ScaleTextView labelText;


    private View rootView;
    private GLImageView glView;
    private UriListener editListener;

    private TextView beautyTitleText;
    private ImageView arrowImage;
    private ConstraintLayout beautyTitleLayout;

    private ConstraintLayout whitenLayout;
    private StartPointSeekBar intensitySeekBar;

    private ConstraintLayout bottomLayout;
    private StartPointSeekBar bottomSeekBar;

    private ScaleTextView menuLabelFaceLift;
    private ScaleTextView menuLabelNose;
    private ScaleTextView menuLabelBlemish;

    private ScaleTextView menuLabelWaist;
    private ScaleTextView menuLabelPelvis;
    private ScaleTextView menuLabelSpring;
    private ScaleTextView createText;

    private ScaleImageView okButton;
    private ScaleImageView deleteButton;
    private ScaleImageView cancelButton;
    private ScaleImageView cropButton;

    private ScaleTextView bottomLabel;
    private ScaleTextView editButton;
    private ScaleTextView beautyButton;
    private ScaleTextView bodyButton2;
    private ScaleTextView beautyItemFaceLift;

    private ScaleTextView confirmButton;

    private ConstraintLayout bottomLayout2;
    private ConstraintLayout editToolLayout;
    private ConstraintLayout beautyLayout2;
    private ProgressBar progressBar;

    private View adjustView;

    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;

    private ConstraintLayout bottomPanel2;

    private ObjectAnimator animatorA, animatorB;

    private SaveState saveState = SaveState.SAVED;
    private FilterAdjuster adjustItemF;
    private FilterAdjuster saturationFilter;

    private boolean isEditing = false;

    private int defaultSize = 120;

    private boolean busy;

    public void setSaveState(SaveState state) {
        // A null state is ignored entirely: neither the views nor the stored state change.
        if (state == null) {
            return;
        }

        // UI updates run only once layout is complete, but the state below is still recorded, so a
        // call made before layout changes the stored value without touching any view.
        if (mIsLayoutComplete) {
            switch (state) {
                case SAVED:
                    showOkButton(false);
                    fadeTextView(false);
                    isEditing = false;
                    break;
                case NEED_SAVE:
                    showOkButton(false);
                    fadeTextView(true);
                    isEditing = false;
                    break;
                case EDIT:
                    showOkButton(true);
                    fadeTextView(false);
                    isEditing = true;
                    break;
                default:
                    break;
            }
        }

        // Entering EDIT while the state is NEED_SAVE keeps NEED_SAVE, so the record of pending
        // changes survives opening another editor; every other transition overwrites the stored
        // state.
        if (state != SaveState.EDIT || saveState != SaveState.NEED_SAVE) {
            saveState = state;
        }
    }

    /**
     * Toggles the edit panel. Opening it needs a live bitmap, so a missing or recycled one is
     * reloaded first and the panel animates in from the load callback.
     */
    private void onEditClicked() {

        // While the adjust view is showing, no other tool may open; the sticker and filter
        // handlers apply the same guard.
        if (adjustView != null && adjustView.getVisibility() == View.VISIBLE) {
            return;
        }
        // A failure in analytics is logged and never blocks the UI action.
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_click", AnalyticsTracker.EventType.ACTION);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (bottomPanel2.isShown()) {
            animateEditPanel(false);
        }
        else {
            // The spinner covers the bitmap check or the load; every path below, including a
            // cancelled load, hides it again.
            if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                showGpuImage();
                animateEditPanel(true);

                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                // The user is warned only when unsaved edits exist, since a reload here would
                // start again from the bitmap instead of the pending edits.
                if (saveState == SaveState.NEED_SAVE) {
                    showToast(true, getString(R.string.error_edit_bitmap_recycle));
                }
                // The bitmap is not ready yet; load it first, then continue.
                runAfterLoad(new ActionListener() {
                    @Override
                    public void onStart2() {
                        animateEditPanel(true);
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
            }
        }
    }

    /**
     * Opens the sticker tool only when it is not already visible; GPU output and the OK button are
     * shown first so the sticker fragment starts on a rendered image.
     */
    private void onStickerClicked() {
        if (glView == null) {
            return;
        }
        if (adjustView != null && adjustView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (!isStickerVisible()) {
            try {
                AnalyticsTracker.getInstance(getActivity()).logTypedEvent("sticker_click", AnalyticsTracker.EventType.ACTION, "click_source", "edit");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                showGpuImage();
                showOkButton(true);
                if (beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.sticker);
                    arrowImage.setVisibility(View.GONE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }

                replaceEditFragment("frag_sticker", false);

                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                // After a deferred load the title bar is not updated and showGpuImage is not
                // called again, unlike the immediate path.
                runAfterLoad(new ActionListener() {
                    @Override
                    public void onStart2() {
                        showOkButton(true);
                        replaceEditFragment("frag_sticker", false);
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
            }
        }
    }

    /**
     * Opens the filter tool, loading the bitmap first when it is missing or recycled.
     */
    private void onFilterClicked() {
        if (glView == null) {
            return;
        }
        // 필터 버튼 클릭시 adjustView 가 보일때.
        if (adjustView != null && adjustView.getVisibility() == View.VISIBLE) {
            return;
        }

        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("filter_click", AnalyticsTracker.EventType.ACTION, "click_source", "edit");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            showGpuImage();

            if (beautyTitleLayout != null) {
                beautyTitleText.setText(R.string.filter);
                arrowImage.setVisibility(View.GONE);
                beautyTitleLayout.setVisibility(View.VISIBLE);
            }
            replaceEditFragment("frag_filter", false);

            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            runAfterLoad(new ActionListener() {
                @Override
                public void onStart2() {
                    replaceEditFragment("frag_filter", false);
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
        }
    }

    /* FaceLift */
    private void showFaceLiftMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (getFaceLiftFragment() == null) {
                if (faceLiftFlag) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "liquify");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                } else {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "facelift");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                if (beautyTitleLayout!= null) {
                    beautyTitleText.setText(faceLiftFlag ? R.string.liquify : R.string.face_lift);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                replaceEditFragment("frag_facelift", false);
            }
        } else {
            faceLiftFlag = false;
        }
    }

    /**
     * The spring, waist, pelvis, nose and blemish tools follow one pattern: they need a live
     * bitmap, skip when their fragment already exists, then set the title and replace the
     * fragment.
     */
    private void showSpringMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (getSpringFragment() == null) {
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "spring");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                if (beautyTitleLayout!= null) {
                    beautyTitleText.setText(R.string.spring);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                replaceEditFragment("frag_spring", false);
            }
        }
    }
    private void showWaistMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (getWaistFragment() == null) {
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "waist");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                if (beautyTitleLayout!= null) {
                    beautyTitleText.setText(R.string.waist);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                replaceEditFragment("frag_waist", false);
            }
        }
    }

    private void showPelvisMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (getPelvisFragment() == null) {
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "pelvis");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                if (beautyTitleLayout!= null) {
                    beautyTitleText.setText(R.string.pelvis);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                replaceEditFragment("frag_pelvis", false);
            }
        }
    }

    /**
     * Analytics here is logged after the fragment swap, while the spring, waist and pelvis tools
     * log it before.
     */
    private void showNoseMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (getNoseFragment() == null) {
                if (beautyTitleLayout!= null) {
                    beautyTitleText.setText(R.string.nose_lift);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                replaceEditFragment("frag_nose", false);
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "nose");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }


    /**
     * Whitening runs as a slide-in panel, not a fragment. It opens only when hidden, and ripple
     * clicks are disabled while it shows.
     */
    private void showWhitenMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (glView == null) {
                return;
            }
            if (whitenLayout != null && whitenLayout.getVisibility() != View.VISIBLE) {
                setRippleClickEnabled(false);

                if (beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.whitenning);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }

                animateViewSlide(true, whitenLayout);
                prepareWhitenPanel();
                // Each opening starts the intensity at 0.0 after the panel is prepared, so no
                // strength is carried over from before.
                intensitySeekBar.setValue(0.0);
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "whitening");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /* Female Abs */
    private void showFemaleAbsMenu() {
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "fabs");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout!= null) {
            beautyTitleText.setText(R.string.edit_female_abs);
            // The arrow follows the abs-guide preference, which defaults to true, so the guide
            // arrow shows until that preference is turned off.
            arrowImage.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        replaceEditFragment("frag_female_abs", false);
    }

    /* Male Abs */
    private void showMaleAbsMenu() {
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "mabs");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout!= null) {
            beautyTitleText.setText(R.string.edit_male_abs);
            arrowImage.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        replaceEditFragment("frag_male_abs", false);

    }

    /* Female Breast */
    private void showFemaleBreastMenu() {
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "female_breast");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout!= null) {
            beautyTitleText.setText(R.string.edit_female_breast);
            arrowImage.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        replaceEditFragment("frag_female_breast", false);

    }

    /**
     * The caller chooses the fragment tag, so one title and one analytics event can serve more
     * than one skintone fragment.
     */
    private void showSkintoneMenu(String tag) {
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "skintone");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout!= null) {
            beautyTitleText.setText(R.string.abs_edit_skintone);
            arrowImage.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        replaceEditFragment(tag, false);
    }

    /* Pecs */
    private void showPecsMenu() {
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "pecs");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout!= null) {
            beautyTitleText.setText(R.string.edit_pecs);
            arrowImage.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        replaceEditFragment("frag_chest", false);
    }

    /* Sexy*/
    private void showSexyMenu() {
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "sexy");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout!= null) {
            beautyTitleText.setText(R.string.edit_sexy);
            arrowImage.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        replaceEditFragment("frag_breast", false);
    }

    private void showBlemishMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (getBlurFragment() == null) {
                if (beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.blemishes);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                replaceEditFragment("frag_blur", false);
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "blemish");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Smoothing uses the bottom slide panel and resets its seek bar to 0.0 each time it opens. The
     * seek bar is null-checked here, unlike the whitening intensity bar.
     */
    private void showSoftenMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (glView == null) {
                return;
            }
            if (bottomLayout != null && bottomLayout.getVisibility() != View.VISIBLE) {
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "softening");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                setRippleClickEnabled(false);

                if (beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.face_smoothing);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }

                animateViewSlide(true, bottomLayout);
                prepareSoftenPanel();
                if (bottomSeekBar != null) {
                    bottomSeekBar.setValue(0.0);
                }
            }
        }
    }

    /**
     * Saving starts only with a live bitmap; otherwise the click does nothing.
     */
    private void onSaveClicked() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            startSave();
        }
    }

    /**
     * Nothing happens while busy or when there is no usable bitmap; otherwise a save event is
     * logged with a source label and the menu closes.
     */
    private void saveCurrentEdit() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (busy) {
                return;
            }
            if (fromAlbum) {
                sendSaveEvent("edit");
                closeMenu();
            } else {
                // The label depends on where the image came from: an album opens as "edit", a
                // still shot as "shot", and video mode splits three ways on the lock and mirror
                // flags.
                if (CameraAppState.isVideoMode) {
                    if (!CameraAppState.isLocked) {
                        if (CameraAppState.isMirrored) {
                            sendSaveEvent("aimera");
                        } else {
                            sendSaveEvent("etc");
                        }
                    } else {
                        sendSaveEvent("noah");
                    }
                    closeMenu();
                } else {
                    sendSaveEvent("shot");
                    closeMenu();
                }
            }
        }
    }

    @Override
    protected void onOpened() {
        super.onOpened();
        // The fragment may already be detached here, and the casts below need a live activity.
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).hideTopLayout();
            ((ActivityAlbum) getActivity()).hideBottomLayout();
        }
        // Images not opened from the album are marked to finish after saving.
        if (!fromAlbum) {
            finishAfterSave = true;
        }
        ((JPActivity) getActivity()).hidePD();
    }

    @Override
    protected void onClosed() {
        super.onClosed();
        // With clearUriOnClose set, the shared last URI is dropped and the edit state reset;
        // otherwise the listener gets the current URI. Both branches read or write the shared
        // CameraAppState, so their order against other screens matters.
        if (clearUriOnClose) {
            CameraAppState.lastUri = null;
            uriCleared = true;
            resetEditState();
        } else {
            if (editListener != null) {
                editListener.setUri(CameraAppState.lastUri);
            }
        }
    }


}
