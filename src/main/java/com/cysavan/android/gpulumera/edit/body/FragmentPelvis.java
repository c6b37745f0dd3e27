/*
 * Binds the reshape screen to a PelvisView and its layout, passing the view its image, the
 * slider's range and its strength.
 */
package com.cysavan.android.gpulumera.edit.body;

import android.graphics.Bitmap;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.edit.beauty.ReshapeFragment;
import com.cysavan.android.gpulumera.ui.PelvisView;

/**
 * Pelvis screen. The strength slider reshapes the hips inside the area the user places on the
 * image.
 */
public class FragmentPelvis extends ReshapeFragment<PelvisView> {

    public static FragmentPelvis newInstance() {
        return new FragmentPelvis();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_pelvis;
    }

    @Override
    protected int getTitleRes() {
        return R.string.body_pelvis;
    }

    @Override
    protected void setViewData(Bitmap image) {
        // Passes the image, imageSize, the strength slider's maximum and this fragment.
        toolView.setData(image, imageSize, valueSeekBar.getMax(), this);
    }

    @Override
    protected void resetView() {
        toolView.reset();
    }

    @Override
    protected void setViewProgress(int progress) {
        // Receives the raw slider value as well as the value stored again after a balance change.
        toolView.setProgress(progress);
    }
}
