/*
 * Fills in the ReshapeFragment hooks for the nose screen: its layout and title, and the forwarding
 * of image, reset and strength to NoseLiftView. Slider handling stays with the base class. The
 * slider maximum goes to the view with the image, so the view receives the top of the progress
 * range it will be given.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.graphics.Bitmap;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ui.NoseLiftView;

/**
 * Nose lift screen. The strength slider reshapes the nose the view has placed (found on the face or, when
 * none is found, placed by hand).
 */
public class FragmentNose extends ReshapeFragment<NoseLiftView> {

    public static FragmentNose newInstance() {
        return new FragmentNose();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_noselift;
    }

    @Override
    protected int getTitleRes() {
        return R.string.beauty_nose;
    }

    @Override
    protected void setViewData(Bitmap image) {
        toolView.setData(image, imageSize, valueSeekBar.getMax(), progressBar, this);
    }

    @Override
    protected void resetView() {
        toolView.reset();
    }

    @Override
    protected void setViewProgress(int progress) {
        toolView.setProgress(progress);
    }
}
