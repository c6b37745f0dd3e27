/*
 * Runs the skin-tone edit screen, where a SkintoneView applies whitening, darkening or erasing
 * chosen by the mode field. The mode can be set with setMode before layout; it picks the guide
 * shown and is passed to the view by updateModeIcons, and the mode buttons change it later. The
 * seek bar passes an offset value to the view while it moves and shows the view's circle during a
 * drag. A sliding adjust panel is shown and hidden by animating its translation through
 * ConstraintSet. onStop2 sets the default slider value, and holding the original button locks
 * other input the same way the other body screens do.
 */
package com.cysavan.android.gpulumera.edit.body;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.ui.SkintoneView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.ViewRecycler;

import io.reactivex.Single;

public class FragmentSkintone extends JPBeautyFragment {

    private SkintoneView skintoneView;

    /**
     * Defaults to DARKEN when setMode is not called before applyLayoutSizes.
     */
    private SkintoneMode mode = SkintoneMode.DARKEN;

    private ImageView whiteningIcon, darkenIcon, eraserIcon;

    private ConstraintLayout adjustLayout;

    private ConstraintLayout whiteningButton, darkenButton, eraserButton;
    private ScaleImageView directOpacityButton;
    private ScaleImageView closeButton;

    private Space bottomSpace;

    /**
     * The value onStop2 puts on the seek bar and passes straight to the view.
     */
    private int defaultProgress = 15;

    public static FragmentSkintone newInstance() {
        FragmentSkintone fragmentSkintone = new FragmentSkintone();
        return fragmentSkintone;
    }

    /**
     * Only stores the field; the icons and view follow it once updateModeIcons runs, first at the
     * end of applyLayoutSizes.
     */
    public void setMode(SkintoneMode mode) {
        this.mode = mode;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_skintone;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void applyLayoutSizes(View view) {
        super.applyLayoutSizes(view);

        skintoneView = (SkintoneView) root.findViewById(R.id.layout_skintone);

        ConstraintLayout bottomLayout = (ConstraintLayout) root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams bottomLP = bottomLayout.getLayoutParams();
        bottomLP.height = CameraAppState.bottomLayoutHeight;
        bottomLayout.setLayoutParams(bottomLP);
        bottomLayout.setBackgroundColor(0xffffffff);

        adjustLayout = (ConstraintLayout) root.findViewById(R.id.layout_adjust);
        adjustLayout.bringToFront();

        whiteningButton = (ConstraintLayout) root.findViewById(R.id.btn_whitening);
        whiteningButton.setOnClickListener(this);

        darkenButton = (ConstraintLayout) root.findViewById(R.id.btn_darken);
        darkenButton.setOnClickListener(this);

        eraserButton = (ConstraintLayout) root.findViewById(R.id.btn_eraser);
        eraserButton.setOnClickListener(this);

        closeButton = (ScaleImageView) root.findViewById(R.id.btn_edit_close);
        closeButton.setOnClickListener(this);

        eraserIcon = (ImageView) root.findViewById(R.id.iv_eraser);
        whiteningIcon = (ImageView) root.findViewById(R.id.iv_whitening);
        darkenIcon = (ImageView) root.findViewById(R.id.iv_darken);

        directOpacityButton = (ScaleImageView) view.findViewById(R.id.btn_direct_opacity);
        directOpacityButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);


        bottomSpace = (Space) root.findViewById(R.id.space_bottom);
        // Clones root's constraints, sets the bottom space height to
        // CameraAppState.bottomSpaceHeight and applies them back, since Space has no height set
        // elsewhere here.
        ConstraintSet set = new ConstraintSet();
        set.clone((ConstraintLayout) root);
        set.constrainHeight(bottomSpace.getId(), CameraAppState.bottomSpaceHeight);
        set.applyTo((ConstraintLayout) root);

        undoRedoEnabled = true;

        // On tablets the slider's padding, thumb offset and side margins come from dimension
        // resources instead of the layout defaults.
        if(layoutHelper.isTablet()) {
            int padding = ((int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr));
            valueSeekBar.setPadding(padding, valueSeekBar.getPaddingTop(), padding,valueSeekBar.getPaddingBottom());
            valueSeekBar.setThumbOffset((int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset));

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) valueSeekBar.getLayoutParams();
            lp.leftMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_left);
            lp.rightMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_right);
            valueSeekBar.setLayoutParams(lp);
        }

        undoRedoLayout = null;


        onPostSave();

        setResetAction(() -> resetSkintone());

        // The white guide is chosen only for WHITEN; DARKEN and ERASER share the tanning guide.
        postEditEvent((mode == SkintoneMode.WHITEN) ? R.raw.guide_tanning_white : R.raw.guide_tanning, R.string.guide_skintone);

        // Runs after onPostSave, so skintoneView is set and receives the mode flags.
        updateModeIcons();

        Log2.Logger2.e("end");
    }

    /**
     * freeMemory runs even when the view is null.
     */
    private void resetSkintone() {
        if(skintoneView != null) {
            skintoneView.reset();
        }
        BaseUtil.freeMemory();
    }

    /**
     * A GONE panel is switched to INVISIBLE so it gets laid out and has a height, and the posted
     * show runs after that layout pass and reads a real getHeight.
     */
    private void toggleAdjustLayout(boolean on) {
        Log2.Logger2.e("Robin : " + on + " / " + adjustLayout.getHeight());
        if (on) {
            if (adjustLayout.getVisibility() == View.GONE) {
                adjustLayout.setVisibility(View.INVISIBLE);
            }
            adjustLayout.post(() -> showAdjustLayout());
        } else {
            adjustLayout.post(() -> hideAdjustLayout());
        }
    }

    /**
     * Places the panel its own height below its spot, then animates back to zero; e.g. a 200 px
     * panel moves from 200 to 0 over 300 ms, slowing down.
     */
    private void showAdjustLayout() {
        adjustLayout.setTranslationY(adjustLayout.getHeight());
        adjustLayout.setVisibility(View.VISIBLE);

        ValueAnimator va = ValueAnimator.ofFloat(adjustLayout.getTranslationY(), 0);
        // One ConstraintSet is reused for every frame; each frame clones root's current
        // constraints first, so only the panel's translation changes.
        final ConstraintSet set = new ConstraintSet();
        va.addUpdateListener(valueAnimator -> {
            onShowAnimationUpdate(set, valueAnimator);
        });

        va.setDuration(300);
        va.setInterpolator(new DecelerateInterpolator());
        va.start();
    }

    private void onShowAnimationUpdate(ConstraintSet set, ValueAnimator valueAnimator) {
        float val = (Float) valueAnimator.getAnimatedValue();
        set.clone((ConstraintLayout) root);
        set.setTranslationY(adjustLayout.getId(), val);
        set.applyTo((ConstraintLayout) root);
    }

    /**
     * Slides from the current offset down by the panel's height, then makes it INVISIBLE rather
     * than GONE; the null check covers a panel released before the animation ends.
     */
    private void hideAdjustLayout() {
        ValueAnimator va = ValueAnimator.ofFloat(adjustLayout.getTranslationY(), adjustLayout.getHeight());
        final ConstraintSet set = new ConstraintSet();
        va.addUpdateListener(valueAnimator -> {
            onHideAnimationUpdate(set, valueAnimator);
        });

        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (adjustLayout != null) {
                    adjustLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        va.setDuration(300);
        va.setInterpolator(new DecelerateInterpolator());
        va.start();
    }

    private void onHideAnimationUpdate(ConstraintSet set, ValueAnimator valueAnimator) {
        // Same per-frame clone-and-apply as the show path, moving toward the hidden offset.
        float val = (Float) valueAnimator.getAnimatedValue();
        set.clone((ConstraintLayout) root);
        set.setTranslationY(adjustLayout.getId(), val);
        set.applyTo((ConstraintLayout) root);
    }

    @Override
    protected void setExiting(boolean flag) {
        if(skintoneView != null) {
            skintoneView.setHideStatus(flag);
        }
    }

    private void onPostSave() {
        skintoneView.setActivity(getActivity());

        if(bitmap != null) {
            skintoneView.setData(bitmap, imageSize, progressBar, this);
        } else {
            skintoneView.setData(CameraAppState.lastBitmap, imageSize, progressBar, this);
        }
    }

    /**
     * Uses the same busy guard as the other edit screens: a visible progress bar returns null, and
     * the bar is hidden again if the view returns no Single.
     */
    public Single<Bitmap> apply(Bitmap image) {

         if(progressBar != null) {
            if(progressBar.getVisibility() == View.VISIBLE) {
                return null;
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        Single<Bitmap> obs = skintoneView.saveBitmap(image);

         if(obs != null) {
            return obs;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        return null;
    }

    @TargetApi(23)
    @Override
    public void onClickView(View view) {

        if(clickLocked) return;
        if(exiting) return;

        super.onClickView(view);
        // The three mode buttons set mode and refresh the icons and view flags, the opacity button
        // toggles the adjust panel, the close button hides it, and move toggles move mode on the
        // view.
        switch (view.getId()) {
            case R.id.btn_whitening:
                mode = SkintoneMode.WHITEN;
                updateModeIcons();
                break;
            case R.id.btn_darken:
                mode = SkintoneMode.DARKEN;
                updateModeIcons();
                break;
            case R.id.btn_eraser:
                mode = SkintoneMode.ERASER;
                updateModeIcons();
                break;
            case R.id.btn_direct_opacity:
                // Any state other than VISIBLE, including INVISIBLE after a hide, counts as
                // closed, so the panel opens.
                toggleAdjustLayout(adjustLayout.getVisibility() != View.VISIBLE);
                break;
            case R.id.btn_edit_close:
                toggleAdjustLayout(false);
                break;
            case R.id.btn_move:
                if (skintoneView == null) {
                    return;
                }
                toggleMove();
                skintoneView.setMoving(moveActive);
                break;
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Slider values reach the view shifted by 15; e.g. progress 10 calls setProgress(25), and
        // 0 gives 15.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(exiting) return;
                if(clickLocked) return;

                skintoneView.setProgress(progress + 15);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(exiting) return;
                if(clickLocked) return;

                if (skintoneView != null) {
                    // The circle shows only between the start and end of a drag.
                    skintoneView.showCircle(true);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(exiting) return;
                if(clickLocked) return;

                if (skintoneView != null) {
                    skintoneView.showCircle(false);
                }
            }
        });

        backAllowed = true;

        undoLayout.setOnTouchListener(originalTouchListener);
        originalButton.setOnTouchListener(originalTouchListener);
        redoLayout.setOnTouchListener(originalTouchListener);

        // Hides the progress bar once the view has reported its size.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onRegionChanged(int width, int height, int t, int r) {
    }

    /**
     * Re-enables sliding and shows the buttons after the view finishes rendering.
     */
    @Override
    public void onRenderDone() {
        slideEnabled = true;
        showButtons(true);
    }

    /**
     * Sets 25 dp side margins on the slider, zeroes the bottom bar's margins, puts defaultProgress
     * on both slider and view, shows the view and enables undo/redo.
     */
    @Override
    public void onStop2() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        lp.setMargins(layoutHelper.dpToPx(25), lp.topMargin, layoutHelper.dpToPx(25), lp.bottomMargin);
        valueSeekBar.setLayoutParams(lp);

        if (bottomLayout != null) {
            ConstraintLayout.LayoutParams bottomLP = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
            bottomLP.setMargins(0, 0, 0, 0);
            bottomLayout.setLayoutParams(bottomLP);
        }

        valueSeekBar.setProgress(defaultProgress);
        skintoneView.setProgress(valueSeekBar.getProgress());
        skintoneView.setVisibility(View.VISIBLE);

        setUndoRedoEnabled(true);
    }

    /**
     * Back first closes a visible adjust panel, then leaves move mode, and only then goes to the
     * base class.
     */
    @Override
    public boolean onBackPressed() {
        if(adjustLayout != null && adjustLayout.getVisibility() == View.VISIBLE) {
            toggleAdjustLayout(false);
            return true;
        }
        if (moveActive) {
            toggleMove();
            skintoneView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Only btn_original has a case: holding it shows the unedited bitmap and sets clickLocked
     * until up or cancel. Touches on the undo and redo layouts it is also attached to match no
     * case and still return true.
     */
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent me) {
            if(exiting) return false;

            int id = v.getId();

            switch (id) {
                case R.id.btn_original:
                    switch (me.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            clickLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            skintoneView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            clickLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            skintoneView.showOriginalBitmap(false);
                            break;
                    }
                    notifyEditImage(clickLocked);
                    break;
            }
            return true;
        }
    };

    /**
     * Removes the view's touch listener before destroying and recycling the view, then drops this
     * fragment's own listener.
     */
    @Override
    protected void releaseResources() {
        if (skintoneView != null) {
            skintoneView.setOnTouchListener(null);
            skintoneView.destory();
            ViewRecycler.recycle((View) skintoneView);
        }
        originalTouchListener = null;
    }

    /**
     * Marks only the current mode's icon as selected; WHITEN turns on whitening, ERASER turns on
     * eraser, and DARKEN leaves both flags off on the view.
     */
    private void updateModeIcons() {
        whiteningIcon.setImageResource(mode == SkintoneMode.WHITEN ? R.drawable.edit_btn_whiten_sel : R.drawable.edit_btn_whiten);
        darkenIcon.setImageResource(mode == SkintoneMode.DARKEN ? R.drawable.edit_btn_darken_sel : R.drawable.edit_btn_darken);
        eraserIcon.setImageResource(mode == SkintoneMode.ERASER ? R.drawable.edit_btn_eraser_sel : R.drawable.edit_btn_eraser);
        if(skintoneView != null) {
            skintoneView.setWhiteningMode(mode == SkintoneMode.WHITEN);
            skintoneView.setEraserMode(mode == SkintoneMode.ERASER);
        }
    }

    public enum SkintoneMode {
        WHITEN, DARKEN, ERASER
    }
}
