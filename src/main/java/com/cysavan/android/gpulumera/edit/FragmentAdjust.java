/*
 * Shows a panel of seven adjustment sliders whose container height is animated between open,
 * collapsed and hidden sizes. onViewCreated looks up the views, derives the heights from dimension
 * resources and starts the opening animation; toggleAdjust and hide later reuse the same
 * ValueAnimator. Each animation frame and each slider move goes to the AdjustListener set through
 * setAdjustListener, which also gates resizing: frames change the layout only while a listener is
 * set. hide reports onAdjustClosed, clears the listener and calls remove once its animation ends.
 * Reset buttons put their paired slider back to zero.
 */
package com.cysavan.android.gpulumera.edit;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.ViewRecycler;
import com.elvaren.base.util.Log2;

public class FragmentAdjust extends CandyFragment implements StartPointSeekBar.OnSeekListener {

    private ConstraintLayout rootLayout;
    private ConstraintLayout layoutAdjust;
    private ScaleConstraintLayout closeButton;
    private ImageView closeIcon;
    /**
     * Single animator shared by the opening, toggle and hide animations; it is created in
     * onViewCreated, so hide and animateHeight depend on that having run.
     */
    private ValueAnimator animator;
    private ConstraintLayout sbLayout;
    private StartPointSeekBar brightnessBar;
    private StartPointSeekBar contrastBar;
    private StartPointSeekBar vibranceBar;
    private StartPointSeekBar whiteBalanceBar;
    private StartPointSeekBar saturationBar;
    private StartPointSeekBar noiseBar;
    private StartPointSeekBar vinetBar;

    private TextView brightnessLabel;
    private TextView contrastLabel;
    private TextView vibranceLabel;
    private TextView whiteBalanceLabel;
    private TextView saturationLabel;
    private TextView noiseLabel;
    private TextView lomoLabel;

    private ScaleImageView brightnessButton;
    private ScaleImageView contrastButton;
    private ScaleImageView vibranceButton;
    private ScaleImageView whiteBalanceButton;
    private ScaleImageView saturationButton;
    private ScaleImageView noiseButton;
    private ScaleImageView vinetButton;

    /**
     * Combined height of the seven slider rows.
     */
    private float seekbarsHeight;
    /**
     * Panel height when expanded, including the close button row.
     */
    private float openHeight;
    /**
     * Panel height when collapsed, covering the close button row plus the bottom menu.
     */
    private float closedHeight;
    private float closeHeight;

    /**
     * Starts true because onViewCreated opens the panel; toggleAdjust flips it.
     */
    private boolean expanded = true;
    private AdjustListener adjustListener;
    /**
     * Edit fragment looked up by tag on a touch and cached for later touches.
     */
    private FragmentEditImage editFragment;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_adjust;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void findViews(View view) {

    }

    @Override
    public void onStartTrackingTouch(StartPointSeekBar ssb) {
        // Skips the lookup when there is no activity or the edit fragment is already cached, so
        // the tag search repeats only while the cached value is null.
        if (getActivity() == null || getActivity().getSupportFragmentManager() == null || null != editFragment) {
            return;
        }
        // The fragment tagged frag_edit is assumed to be a FragmentEditImage; the cast throws
        // otherwise.
        editFragment = (FragmentEditImage) getActivity().getSupportFragmentManager().findFragmentByTag("frag_edit");
    }

    @Override
    public void onStopTrackingTouch(StartPointSeekBar ssb) {
        // DO NOTING
    }

    @Override
    public void onProgressChanged(StartPointSeekBar ssb, double fNewValue) {
        if (adjustListener != null) {
            // Casting the double truncates toward zero, e.g. 12.7 becomes 12 and -3.9 becomes -3.
            adjustListener.onAdjustValueChanged(ssb, (int) fNewValue, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void setAdjustListener(@Nullable AdjustListener listener) {
        adjustListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        Log2.trace();
        // Recycles the whole view tree and drops the reference before the superclass tears the
        // view down, so later code sees a null root.
        if (rootLayout != null) {
            ViewRecycler.recycle(rootLayout);
            rootLayout = null;
        }
        super.onDestroyView();
    }

    /**
     * Must be called after onViewCreated, because the animator it configures is created there. The
     * panel shrinks over 500 ms toward 1 px, since animateHeight turns a target of 0 into 1.
     */
    public void hide() {

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the listener here stops further progress and close events, and later
                // update frames then stop resizing the layout.
                if (adjustListener != null) {
                    adjustListener.onAdjustClosed();
                    adjustListener = null;
                }

                // Removal happens only after the closing animation has finished and the listener
                // has been told.
                remove();
            }
        });

        animator.setDuration(500);
        animateHeight(0);
    }

    /**
     * Receives slider values, each frame's panel height and the end of the hide animation.
     */
    public interface AdjustListener {

        void onAdjustValueChanged(StartPointSeekBar ssb, int value, boolean b);

        void onAdjustProgress(float height);

        void onAdjustClosed();
    }

    /**
     * Turns the close icon to 180 degrees when called with true and to 360 degrees when called
     * with false, over 200 ms.
     */
    public void rotateCloseIcon(final boolean expand) {
        if (closeIcon != null) {
            closeIcon.animate().rotation(expand ? 180 : 360).setDuration(200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // After a full turn the rotation is reset to 0, so the next turn to 180 again
                    // starts from 0 rather than from 360.
                    if (!expand) {
                        if (closeIcon != null) {
                            closeIcon.setRotation(0);
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final DisplayHelper dh = DisplayHelper.getInstance(getContext());

        // The inflated root must be a ConstraintLayout; all later lookups go through it or its
        // children.
        rootLayout = (ConstraintLayout) view;
        layoutAdjust = (ConstraintLayout) rootLayout.findViewById(R.id.layout_adjust);
        closeButton = (ScaleConstraintLayout) layoutAdjust.findViewById(R.id.btn_adjust_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAdjust();
            }
        });
        closeIcon = (ImageView) closeButton.findViewById(R.id.iv_adjust_close);
        Log2.trace();
        sbLayout = (ConstraintLayout) rootLayout.findViewById(R.id.layout_sb);
        // An empty click listener makes the slider area clickable, so taps on it are consumed
        // instead of reaching views behind it.
        sbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DO NOTING
            }
        });

        // Each slider is looked up, set to 0 and bound to this fragment as its seek listener.
        brightnessBar = findSeekBar(R.id.sb_brightness);
        contrastBar = findSeekBar(R.id.sb_contrast);
        vibranceBar = findSeekBar(R.id.sb_vibrance);
        whiteBalanceBar = findSeekBar(R.id.sb_white_balance);
        saturationBar = findSeekBar(R.id.sb_saturation);
        noiseBar = findSeekBar(R.id.sb_noise);
        vinetBar = findSeekBar(R.id.sb_vinet);

        brightnessLabel = (TextView) sbLayout.findViewById(R.id.tv_brightness);
        contrastLabel = (TextView) sbLayout.findViewById(R.id.tv_contrast);
        vibranceLabel = (TextView) sbLayout.findViewById(R.id.tv_vibrance);
        whiteBalanceLabel = (TextView) sbLayout.findViewById(R.id.tv_white_balance);
        saturationLabel = (TextView) sbLayout.findViewById(R.id.tv_saturation);
        noiseLabel = (TextView) sbLayout.findViewById(R.id.tv_noise);
        lomoLabel = (TextView) sbLayout.findViewById(R.id.tv_lomo);

        // Each reset button is looked up and given this fragment as its click listener.
        brightnessButton = findButton(R.id.btn_brightness);
        contrastButton = findButton(R.id.btn_contrast);
        vibranceButton = findButton(R.id.btn_vibrance);
        whiteBalanceButton = findButton(R.id.btn_white_balance);
        saturationButton = findButton(R.id.btn_saturation);
        noiseButton = findButton(R.id.btn_noise);
        vinetButton = findButton(R.id.btn_vinet);

        dh.applyTextStyle(FontHelper.getTypeface(getContext()), R.dimen.fragment_edit_adjust_font_size,
                new TextView[]{brightnessLabel, contrastLabel, vibranceLabel, whiteBalanceLabel, saturationLabel, noiseLabel, lomoLabel});

        final float seekbarHeight = dh.getDimension(R.dimen.fragment_edit_adjust_seekbar_height);
        final float seekbarPaddingVertical = dh.getDimension(R.dimen.fragment_edit_adjust_seekbar_padding_tb);
        closeHeight = dh.getDimension(R.dimen.fragment_edit_adjust_btn_close_height);
        // Seven slider rows, one for each StartPointSeekBar above.
        seekbarsHeight = seekbarHeight * 7;
        // Example: with a slider height of 30, padding of 10, close height of 40 and a bottom menu
        // of 100, openHeight = 40 + 1 + 210 + 20 = 271 and closedHeight = 40 + 1 + 100 = 141.
        openHeight = closeHeight + 1 + seekbarsHeight + seekbarPaddingVertical * 2;
        closedHeight = closeHeight + 1 + CameraAppState.bottomMenuHeight;

        // Label widths, button widths, the close row height and the paddings are overwritten from
        // dimension resources only when the display helper reports a resize.
        if (dh.needsResize()) {
            DisplayHelper.setWidth((int) dh.getDimension(R.dimen.fragment_edit_adjust_tv_width),
                    new View[]{brightnessLabel, contrastLabel, vibranceLabel, whiteBalanceLabel, saturationLabel, noiseLabel, lomoLabel});
            DisplayHelper.setHeight((int) (closeHeight), closeButton);
            int paddingVertical = (int) (dh.getDimension(R.dimen.fragment_edit_adjust_btn_close_padding_tb));
            closeButton.setPadding(closeButton.getPaddingLeft(), paddingVertical, closeButton.getPaddingRight(), paddingVertical);
            paddingVertical = (int) seekbarPaddingVertical;
            sbLayout.setPadding(sbLayout.getPaddingLeft(), paddingVertical, sbLayout.getPaddingRight(), paddingVertical);
            DisplayHelper.setWidth((int) dh.getDimension(R.dimen.fragment_edit_adjust_btn_width),
                    brightnessButton, contrastButton, vibranceButton, whiteBalanceButton, saturationButton, noiseButton, vinetButton);
        }

        // The slider area gets the open height minus the close row, e.g. 271 - 40 = 231, which is
        // the 1 px, the seven rows and both paddings.
        DisplayHelper.setHeight((int) (openHeight - closeHeight), sbLayout);

        // The animator is configured once; each animateHeight call only changes its start and end
        // values.
        animator = new ValueAnimator();
        animator.setDuration(500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(updateListener);

        // The first opening runs at 500 ms; setting 300 ms afterward makes later toggles faster.
        animateHeight(openHeight);
        animator.setDuration(300);
    }

    @Override
    protected void onClickView(View v) {
        // Each reset button sets its paired slider back to 0, passing true as the second argument;
        // btn_vinet pairs with vinetBar, whose label is tv_lomo.
        switch (v.getId()) {
            case R.id.btn_brightness:
                if (brightnessBar != null) {
                    brightnessBar.setValue(0, true);
                }
                break;
            case R.id.btn_contrast:
                if (contrastBar != null) {
                    contrastBar.setValue(0, true);
                }
                break;
            case R.id.btn_noise:
                if (noiseBar != null) {
                    noiseBar.setValue(0, true);
                }
                break;
            case R.id.btn_saturation:
                if (saturationBar != null) {
                    saturationBar.setValue(0, true);
                }
                break;
            case R.id.btn_vibrance:
                if (vibranceBar != null) {
                    vibranceBar.setValue(0, true);
                }
                break;
            case R.id.btn_vinet:
                if (vinetBar != null) {
                    vinetBar.setValue(0, true);
                }
                break;
            case R.id.btn_white_balance:
                if (whiteBalanceBar != null) {
                    whiteBalanceBar.setValue(0, true);
                }
                break;
        }
    }

    private ScaleImageView findButton(@IdRes int id) {
        // Looks up through rootLayout, so it must run after rootLayout is assigned in
        // onViewCreated.
        ScaleImageView ivButton = (ScaleImageView) rootLayout.findViewById(id);
        ivButton.setOnClickListener(this);

        return ivButton;
    }

    private StartPointSeekBar findSeekBar(@IdRes int id) {
        StartPointSeekBar sb = (StartPointSeekBar) rootLayout.findViewById(id);
        sb.setValue(0);
        sb.setOnSeekBarChangeListener(this);

        return sb;
    }

    /**
     * Applies each animated height to layoutAdjust and reports it; frames are ignored while no
     * listener is set, as happens after hide clears it.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (adjustListener != null && layoutAdjust != null) {
                final float height = (float) animation.getAnimatedValue();
                // Makes a hidden panel visible as soon as the animation yields a positive height.
                if (height > 0 && layoutAdjust.getVisibility() != View.VISIBLE) {
                    layoutAdjust.setVisibility(View.VISIBLE);
                }

                adjustListener.onAdjustProgress(height);
                // The float height is truncated to whole pixels.
                DisplayHelper.setHeight((int) height, layoutAdjust);
            }

        }
    };

    /**
     * Animates from layoutAdjust's current laid-out height to the target. Does nothing until
     * onViewCreated has created the animator and found layoutAdjust.
     */
    private void animateHeight(float height) {
        if (animator != null && layoutAdjust != null) {
            // Targets of 0 or below become 1 px.
            if (height <= 0) {
                height = 1;
            }

            animator.setFloatValues(layoutAdjust.getHeight(), height);
            animator.start();
        }
    }

    public void toggleAdjust() {
        // The icon rotation uses the state before the flip: collapsing an expanded panel turns the
        // icon to 180.
        rotateCloseIcon(expanded);
        expanded = !expanded;
        // Example: when expanded goes from true to false, the panel animates to closedHeight.
        animateHeight(expanded ? openHeight : closedHeight);
    }

    public void onRotationChanged(float angle, int directionChanged) {
        // Quarter-turn angles scale by 0.8 and other angles by 1.0; e.g. -90 gives 0.8 and 180
        // gives 1.0.
        applyRotation(angle, directionChanged, Math.abs(angle) == 90 || Math.abs(angle) == 270 ? 0.8f : 1.0f);
    }

    protected void applyRotation(float angle, int directionChanged, float scalingFactor) {
        getView();
    }
}
