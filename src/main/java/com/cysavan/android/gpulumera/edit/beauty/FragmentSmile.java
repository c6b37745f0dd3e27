/*
 * Fills in the ReshapeFragment hooks for the smile screen: its layout and title, and the
 * forwarding of image, reset and strength to SmileView. Slider handling stays with the base class.
 * The slider maximum goes to the view with the image, so the view receives the top of the progress
 * range it will be given.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.graphics.Bitmap;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ui.SmileView;

/**
 * Smile screen. The strength slider reshapes the mouth corners the view has placed (found on the face or, when
 * none is found, placed by hand).
 */
public class FragmentSmile extends ReshapeFragment<SmileView> {

    public static FragmentSmile newInstance() {
        return new FragmentSmile();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_smile;
    }

    @Override
    protected int getTitleRes() {
        return R.string.beauty_smile;
    }

    @Override
    protected void setViewData(Bitmap image) {
        toolView.setData(image, imageSize, valueSeekBar.getMax(), progressBar, this);
    }

    @Override
    protected void resetView() {
        toolView.reset(true);
    }

    @Override
    protected void setViewProgress(int progress) {
        toolView.setProgress(progress);
    }
}
