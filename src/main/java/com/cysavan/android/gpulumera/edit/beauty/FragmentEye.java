/*
 * Supplies the big-eye hooks of ReshapeFragment and replaces the slider handling with its own. The
 * strength slider does nothing while dragged and, on release, disables itself and asks the view
 * for a bulge. The balance slider shifts the view's balance live and, on release, asks for the
 * bulge again at the current strength. The view reports back through onRegionChanged, which
 * re-enables the slider and hides the spinner, so process and onRegionChanged always come in
 * pairs.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ui.BulgeEyeView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BaseUtil;

/**
 * Big eye screen. Releasing the strength slider enlarges both eye areas the view has placed (found
 * on the face or, when none is found, placed by hand), the balance slider weighs the left eye
 * against the right. Unlike the other reshape screens, the bulge is made when a slider is let go.
 */
public class FragmentEye extends ReshapeFragment<BulgeEyeView> {

    public static FragmentEye newInstance() {
        return new FragmentEye();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_bulge_eye;
    }

    @Override
    protected int getTitleRes() {
        return R.string.beauty_big_eye;
    }

    @Override
    protected void initSliders() {
        // Both sliders start at 0, which is also the strength and balance resetView applies.
        valueSeekBar.setProgress(0);
        balanceSeekBar.setValue(0);

        // Each part checks for null, so the reset action touches only the fields already set.
        setResetAction(() -> {
            if (valueSeekBar != null) {
                valueSeekBar.setProgress(0);
            }
            if (balanceSeekBar != null) {
                balanceSeekBar.setValue(0);
            }
            if (toolView != null) {
                resetView();
            }
            hideButtons(false);
            BaseUtil.release();
        });
    }

    @Override
    protected void onMoveToggled() {
        // The view's moved flag is cleared before the base class handles the toggle.
        toolView.setAreaMoved(false);
        super.onMoveToggled();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // The listeners are installed only when the view reports its size, so until then these
        // sliders keep whatever handling was set before. A later call replaces them, since each
        // setter keeps one listener.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While exiting or locked, touches on the slider change nothing.
                if (exiting || clickLocked) {
                    return;
                }
                // The first drag brings back the buttons hidden by reset.
                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
                slideEnabled = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting || clickLocked) {
                    return;
                }
                // The bulge uses the value where the finger lifted; intermediate values are never
                // applied.
                process(seekBar.getProgress());
            }
        });
        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (exiting || clickLocked) {
                    return;
                }
                // The balance moves the view as it is dragged, but the bulge is redone only on
                // release.
                toolView.setBalance((int) value);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (exiting || clickLocked) {
                    return;
                }
                // On release the bulge is redone at the strength slider's current value, so the
                // balance takes effect without touching strength.
                process(valueSeekBar.getProgress());
            }
        });
        // Going back is allowed only once the sliders are wired.
        backAllowed = true;
        originalButton.setOnTouchListener(touchListener);
    }

    /** The slider stays off and the spinner shows until the view reports the bulge done. */
    private void process(int progress) {
        if (toolView == null) {
            return;
        }
        // Re-enabled only in onRegionChanged, so a second bulge cannot start before the first is
        // reported.
        valueSeekBar.setEnabled(false);
        notifyEditImage(true);
        // Kept as the strength the balance slider applies again.
        extraDrawableRes = progress;
        setViewProgress(progress);
    }

    @Override
    public void onRegionChanged(int l, int t, int r, int b) {
        if (valueSeekBar != null) {
            valueSeekBar.setEnabled(true);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        notifyEditImage(false);
    }

    @Override
    protected void setViewData(Bitmap image) {
        // Passing this makes the view report its results to onRegionChanged.
        toolView.setData(image, imageSize, progressBar, this);
    }

    @Override
    protected void resetView() {
        // The balance returns to neutral first, so the bulge of 0 is computed with no left/right
        // weighting.
        toolView.setBalance(0);
        toolView.processBulgeEye(0);
    }

    @Override
    protected void setViewProgress(int progress) {
        toolView.processBulgeEye(progress);
    }
}
