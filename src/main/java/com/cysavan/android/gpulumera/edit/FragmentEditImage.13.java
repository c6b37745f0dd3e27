package com.cysavan.android.gpulumera.edit;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.text.Spanned;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.edit.logo.FragmentLogo;
import com.cysavan.android.gpulumera.edit.logo.LogoDateStamp;
import com.cysavan.android.gpulumera.edit.sticker.FragmentStickerEdit;
import com.cysavan.android.gpulumera.gallery.FragmentAlbumDetail;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.cysavan.android.gpulumera.util.MoveGestureDetector;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.FilterAdjuster;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.drawable.StampDrawable;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.log.Logger;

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
    private ScaleTextView beautyItemSmile;
    private ScaleTextView beautyItemNose;
    private ScaleTextView bottomText2;
    private FilterAdjuster contrastFilter;
    private FilterAdjuster adjustItemD;
    private FilterAdjuster vignetteFilter;
    private FilterAdjuster adjustItemG;
    private ConstraintLayout whitenLayout;
    private Bitmap bitmap;
    private ConstraintLayout outFocusLayout;
    private ConstraintLayout bottomLayout;
    private ProgressBar progressBar;
    private TextView titleText2;
    private boolean finishAfterSave;
    private ImageView adImageLeft;
    private ImageView adImageRight;
    private boolean hasPendingDetach;
    private Animation runningAnimation;
    private boolean animating;
    private boolean albumDirty;
    private boolean isDetaching;
    private ImageView logoView;
    private PointF logoOffset;
    private ConstraintLayout filterContainer;
    private LogoDateStamp logoManager;
    private ConstraintLayout bottomPanel;
    private FragmentStickerEdit stickerFragment = null;
    private boolean isBusy;
    private boolean busy;
    private ConfirmListener actionListener;
    private ConstraintLayout beautyTitleLayout;
    private ConstraintLayout guideLayout;
    public CancelListener completionListener;
    private View rootView;
    private ConstraintLayout rootLayout;
    private GLImageView glView;
    private View overlayView;
    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;
    private ConstraintLayout adjustLayout;
    private ScaleTextView saveButton;
    private View dimView;
    private ConstraintLayout bottomLayout3;
    private CustomHorizontalScrollView editScroll;
    private CustomHorizontalScrollView bodyScroll;
    private CustomHorizontalScrollView filterScroll;
    private View adjustView;
    private ConstraintLayout bottomPanel2;
    private int defaultSize = 120;
    private FragmentLogo logoFragment = null;
    private boolean isLogoChanged = false;
    private int logoIndex = -1;
    private FragmentAdjust adjustFragment = null;
    private boolean editable = true;

    /**
     * Handles the fragment back-press flow for the app.
     * @return Whether or not the back button event was handled, preventing the host from handling it.
     */
    @Override
    public boolean onBackPressed() {
        // The base class gets the first chance at the back press. If it consumes the event, none
        // of the local panel or tool state is touched.
        if (super.onBackPressed()) {
            return true;
        }
        boolean handled = true;
        // The guide video overlay is closed before anything else. The background video view is
        // shown again, and the press is always consumed.
        if (isGuideVisible()) {
            View bg = rootLayout.findViewById(R.id.bg_video);
            ConstraintLayout layout = rootLayout.findViewById(R.id.ly_guide_video);
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
            if (bg != null) {
                bg.setVisibility(View.VISIBLE);
            }
            if (guideLayout != null) {
                guideLayout.setVisibility(View.GONE);
            }
            return true;
        }
        if (editable) {
            // A pending detach tears down the edit views and the fragment. It then returns false
            // so the host goes on to handle the same back press.
            if (hasPendingDetach) {
                removeEditViews();
                detachFragment();
                hasPendingDetach = false;
                handled = false;
                return handled;
            }
        }
        // Swallow back presses while saving, animating or while a blocking tool is open.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            isBusy = false;
            return true;
        }
        // While busy, the press is swallowed only if one of these tool fragments is still
        // attached. Other tools fall through and are closed below.
        if (busy) {
            if (getMosaicFragment() != null
                    || getFaceLiftFragment() != null
                    || getNoseFragment() != null
                    || getBlurFragment() != null
                    || getEyeFragment() != null
                    || getDarkCircleFragment() != null
                    || getSpringFragment() != null
                    || getSmileFragment() != null
                    || getWaistFragment() != null
                    || getPelvisFragment() != null
                    || getBreastFragment() != null) {
                return true;
            }
        }
        if (runningAnimation != null && runningAnimation.hasStarted()) {
            return true;
        }
        // The animating flag blocks back only in editable mode. In the read-only mode it falls
        // through.
        if (animating) {
            if (editable) {
                return true;
            }
        }
        // Reaching this point means the press will be acted on. The busy flag is cleared and
        // ripple clicks are enabled again before any panel closes.
        busy = false;
        Logger.e("morin ");
        setRippleClickEnabled(true);
        // The sticker editor may consume the press itself, for example to close a sub-panel. If it
        // does not, handled is set to false so the host processes the press after the save state
        // is updated.
        if (isStickerShowing()) {
            if (stickerFragment.handleBackPress()) {
                handled = true;
                return handled;
            }
            handled = false;
        } else if (isAdjustShowing()) {
            sendBackEvent("Adjust");
            if (adjustFragment != null) {
                adjustFragment.hide();
            }
            hideEditViews();
            bottomPanel2.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (whitenLayout != null && whitenLayout.getVisibility() == View.VISIBLE) {
            sendBackEvent("Whitenning");
            animateViewSlide(false, whitenLayout);
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            removeWhiteningFilter();
            BaseUtil.cleanUp();
        } else if (outFocusLayout != null && outFocusLayout.getVisibility() == View.VISIBLE) {
            sendBackEvent("Outfocusing");
            animateViewSlide(false, outFocusLayout);
            hideEditViews();
            bottomPanel2.setVisibility(View.VISIBLE);
            removeOutfocusFilter();
            clearDrawView();
            BaseUtil.cleanUp();
        } else if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
            sendBackEvent("SmoothSkin");
            animateViewSlide(false, bottomLayout);
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            removeSkinSmoothFilter();
            BaseUtil.cleanUp();
        } else if (getFaceLiftFragment() != null) {
            sendBackEvent("FaceLift");
            if (getFaceLiftFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getSpringFragment() != null) {
            sendBackEvent("Spring");
            if (getSpringFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getNoseFragment() != null) {
            sendBackEvent("Nose");
            if (getNoseFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getEyeFragment() != null) {
            sendBackEvent("Eye");
            if (getEyeFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getBreastFragment() != null) {
            sendBackEvent("Breast");
            if (getBreastFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            if (beautyTitleLayout != null) {
                beautyTitleLayout.setVisibility(View.GONE);
            }
            BaseUtil.cleanUp();
        } else if (getSkintoneFragment() != null) {
            sendBackEvent("Skintone");
            if (getSkintoneFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            if (beautyTitleLayout != null) {
                beautyTitleLayout.setVisibility(View.GONE);
            }
            BaseUtil.cleanUp();
        } else if (getMaleAbsFragment() != null) {
            sendBackEvent("MaleAbs");
            if (getMaleAbsFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            if (beautyTitleLayout != null) {
                beautyTitleLayout.setVisibility(View.GONE);
            }
            BaseUtil.cleanUp();
        } else if (getFemaleAbsFragment() != null) {
            sendBackEvent("FemaleAbs");
            if (getFemaleAbsFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            if (beautyTitleLayout != null) {
                beautyTitleLayout.setVisibility(View.GONE);
            }
            BaseUtil.cleanUp();
        } else if (getChestFragment() != null) {
            sendBackEvent("Chest");
            if (getChestFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            if (beautyTitleLayout != null) {
                beautyTitleLayout.setVisibility(View.GONE);
            }
            BaseUtil.cleanUp();
        } else if (getFemaleBreastFragment() != null) {
            sendBackEvent("FemaleBreast");
            if (getFemaleBreastFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            if (beautyTitleLayout != null) {
                beautyTitleLayout.setVisibility(View.GONE);
            }
            BaseUtil.cleanUp();
        } else if (getBlurFragment() != null) {
            sendBackEvent("Blur");
            if (getBlurFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getDarkCircleFragment() != null) {
            sendBackEvent("DarkCircle");
            if (getDarkCircleFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getSmileFragment() != null) {
            sendBackEvent("Smile");
            if (getSmileFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getWaistFragment() != null) {
            sendBackEvent("Waist");
            if (getWaistFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getPelvisFragment() != null) {
            sendBackEvent("Pelvis");
            if (getPelvisFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getTiltFragment() != null) {
            sendBackEvent("Tilt");
            if (getTiltFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            bottomPanel2.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getCropFragment() != null) {
            sendBackEvent("Crop");
            if (getCropFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            bottomPanel2.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getRotateFragment() != null) {
            sendBackEvent("Rotate");
            if (getRotateFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            bottomPanel2.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getMosaicFragment() != null) {
            sendBackEvent("Mosaic");
            if (getMosaicFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            bottomPanel2.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getAutoBeautyFragment() != null) {
            sendBackEvent("AutoBeauty");
            if (getAutoBeautyFragment().onBackPressed()) {
                Logger.e("perrin is auto beauty");
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (isLogoShowing()) {
            sendBackEvent("Logo");
            // This check is the reverse of the other tools: the logo fragment returning false
            // means the press is consumed here.
            if (!logoFragment.onBackPressed()) {
                return true;
            }
            isLogoChanged = false;
            if (logoManager != null && logoManager.getSaveInfo() != null) {
                logoManager.getSaveInfo();
                if (logoView != null) {
                    // A logoIndex of -1 means no stamp is chosen, so the logo view is hidden
                    // instead of being resized to a stamp.
                    if (logoIndex > -1) {
                        StampDrawable item = (StampDrawable) logoManager.getStampItems().get(logoIndex);
                        item.clearColorFilter();
                        if (item != null) {
                            DisplayHelper.setViewSize(
                                    (int) item.getStampWidth(),
                                    (int) item.getStampHeight(), logoView);
                            logoView.setImageDrawable(item);
                        }
                    } else {
                        logoView.setVisibility(View.INVISIBLE);
                    }
                }
                applyLogoState();
            }
            hideEditViews();
            BaseUtil.cleanUp();
            // The pager, GL view and bottom panel slide back to y = 0 over 250 ms. The logo is
            // then shifted by half of logoOffset with Y negated. For an offset of (40, 20), the
            // translation becomes X = 20 and Y = -10.
            float offsetX = 0f;
            float offsetY = 0f;
            if (getActivity() != null) {
                FragmentAlbumDetail detail = (FragmentAlbumDetail) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("frag_album_detail");
                if (detail != null && detail.getPager() != null) {
                    detail.getPager().animate().y(0).setDuration(250).start();
                }
            }
            if (glView != null) {
                ((View) glView).animate().y(0).setDuration(250).start();
            }
            if (bottomPanel != null) {
                bottomPanel.animate().y(0).setDuration(250).start();
            }
            if (logoOffset != null) {
                offsetX = logoOffset.x / 2;
                offsetY = logoOffset.y / 2;
            }
            if (logoView != null) {
                logoView.setTranslationX(offsetX);
                logoView.setTranslationY(-offsetY);
            }
        } else if (getFilterFragment() != null) {
            sendBackEvent("Filter");
            boolean filterHandled = getFilterFragment().onBackPressed();
            if (filterHandled) {
                return filterHandled;
            }
            Logger.e("filter mode exit");

            // When recording, leaving the filter releases the shared last bitmap and detaches this
            // fragment. If the fragment is already hidden, false is returned first so the host
            // handles the press.
            if (CameraAppState.isRecording) {
                if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                    CameraAppState.lastBitmap.recycle();
                    CameraAppState.lastBitmap = null;
                }
                if (isHidden())
                    return false;

                detachFragment();
            } else {
                // Otherwise the GL view is reset to a plain ImageFilter shader, the filter list is
                // removed, and the bottom edit bar is shown again.
                if (glView != null) {
                    glView.setShader(new AdjustShader(new ImageFilter()));
                }
                bottomLayout3.setVisibility(View.VISIBLE);
                adjustView.setVisibility(View.INVISIBLE);
                if (filterContainer != null) {
                    filterContainer.setVisibility(View.GONE);
                }
                getFilterFragment().remove();
            }
            // The GPU image is freed only when there are no unsaved album edits. Dirty edits keep
            // it so they can still be saved.
            if (!albumDirty) {
                recycleGpuImage();
            }
        } else {
            if (bottomPanel2 != null && bottomPanel2.getVisibility() == View.VISIBLE) {
                sendBackEvent("Edit");
                animateEditPanel(false);
                if (!albumDirty) {
                    recycleGpuImage();
                }
            } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                sendBackEvent("Edit_Beauty");
                animateBeautyPanel(false, true);
                // The cast may throw if a background is not an AnimationDrawable, so the whole
                // block is guarded. The right animation is stopped and the left one is started.
                try {
                    if (adImageRight != null) {
                        AnimationDrawable frameAnimation = (AnimationDrawable) adImageRight.getBackground();
                        if (frameAnimation != null && frameAnimation.isRunning()) {
                            frameAnimation.stop();
                        }
                    }
                    if (adImageLeft != null) {
                        AnimationDrawable frameAnimation1 = (AnimationDrawable) adImageLeft.getBackground();
                        if (frameAnimation1 != null && !frameAnimation1.isRunning()) {
                            frameAnimation1.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!albumDirty) {
                    recycleGpuImage();
                }
            } else {
                Logger.e("morin4 ");
                sendBackEvent("Album_Or_Extern");
                // Unsaved edits in editable mode open the cancel dialog and consume the press. In
                // the read-only mode, the edits are dropped through the listener and the host
                // handles the press.
                if (albumDirty) {
                    if (editable) {
                        showCancelDialog();
                        return true;
                    }
                    if (actionListener != null)
                        actionListener.onCancel();

                    albumDirty = false;
                    handled = false;
                    recycleGpuImage();
                    return handled;
                }

                // A read-only session with nothing pending ends the whole activity instead of
                // returning to an album.
                if (!editable) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return true;
                }
                if (bottomLayout3 != null) {
                    // The GPU image is freed before the hide animation starts. The shared last
                    // bitmap and the edit views are released only after the animation finishes, in
                    // onDone.
                    recycleGpuImage();
                    hideEditPanel(new DoneListener() {
                        @Override
                        public void onDone() {
                            rootView.setVisibility(View.INVISIBLE);
                            bottomLayout3.setVisibility(View.INVISIBLE);
                            if (CameraAppState.lastBitmap != null) {
                                if (!CameraAppState.lastBitmap.isRecycled()) {
                                    CameraAppState.lastBitmap.recycle();
                                }
                                CameraAppState.lastBitmap = null;
                            }
                            removeEditViews();
                            hideFragment();
                        }
                    });
                }
                // handled is false here so the host also processes this press while the panel
                // animates out.
                handled = false;
            }
        }
        // Every path that reaches the end updates the save state from albumDirty: NEED_SAVE if
        // edits remain, SAVED otherwise.
        if (albumDirty) {
            setSaveState(SaveState.NEED_SAVE);
        } else {
            setSaveState(SaveState.SAVED);
        }
        return handled;
    }

    /**
     * Asks whether to discard unsaved edits. Each "/" in the message string becomes a line break.
     * The positive button returns to the source menu with the edits kept, and the negative button
     * cancels, clears the dirty flag, frees the GPU image and removes the logo.
     */
    private void showCancelDialog() {
        Spanned content = Html.fromHtml(getString(R.string.album_alert_cancel).replace("/", "<br>"));
        CandyDialog dialog = new CandyDialog(getContext(), content, new CustomDialog.OnDialogResultListener() {
            @Override
            public void onResultPositive(CustomDialog dialog) {
                showSourceMenu();
                if (dialog != null)
                    dialog.dismiss();
            }

            @Override
            public void onResultNegative(CustomDialog dialog) {
                if (actionListener != null)
                    actionListener.onCancel();

                albumDirty = false;
                recycleGpuImage();
                clearLogo();
                if (dialog != null)
                    dialog.dismiss();
            }
        }) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                // The soft-key spacer is collapsed to zero height. The dialog body height is set
                // to the sum of the shared top and bottom dialog paddings.
                View view = findViewById(R.id.dummy_softkey);
                if (view != null)
                    view.getLayoutParams().height = 0;
                if (ly_dialog != null)
                    ly_dialog.getLayoutParams().height = CameraAppState.dialogPaddingTop + CameraAppState.dialogPaddingBottom;
            }

            @Override
            protected int getChideLayoutRes() {
                return R.layout.custom_dialog_candy_edit;
            }
        };
        dialog.setDialogType(CustomDialog.AlertType.CUSTOM);
        dialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        dialog.show();
    }

    /**
     * Leaves the edit screen by detaching. The detaching flag, the dirty flag, flash state and
     * completion listener are reset before the base class runs, so a later show starts clean.
     */
    @Override
    public void detachFragment() {
        isDetaching = false;
        if (beautyLayout != null)
            beautyLayout.setVisibility(View.INVISIBLE);
        albumDirty = false;
        CameraAppState.isFlashOn = false;
        completionListener = null;
        super.detachFragment();
    }

    /**
     * Performs the same state reset as detachFragment, but hides the fragment instead of detaching
     * it.
     */
    @Override
    public void hideFragment() {
        isDetaching = false;
        if (beautyLayout != null)
            beautyLayout.setVisibility(View.INVISIBLE);
        albumDirty = false;
        CameraAppState.isFlashOn = false;
        completionListener = null;
        super.hideFragment();
    }

    public interface ToggleListener {
        void onToggle(boolean enabled);
    }

    public interface StepListener {
        void onStart();

        void onFinish();
    }

    public interface DoneListener {
        void onDone();
    }

    public interface ConfirmListener {
        void onApply();

        void onCancel();
    }

    public interface CancelListener {
        void onCancel();
    }

    /**
     * Save status of the current edit: SAVED when nothing is pending, NEED_SAVE when album edits
     * remain unsaved, and EDIT for an edit in progress.
     */
    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE
    }

    /**
     * Immutable pair of ints; the values are fixed at construction.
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
     * Immutable label, index and count for an effect entry; the values are fixed at construction.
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
}
