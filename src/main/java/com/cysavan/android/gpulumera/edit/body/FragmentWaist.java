/*
 * Binds the reshape screen to a WaistView and its layout, passing the view its image, the slider's
 * range and its strength.
 */
package com.cysavan.android.gpulumera.edit.body;

import android.graphics.Bitmap;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.edit.beauty.ReshapeFragment;
import com.cysavan.android.gpulumera.ui.WaistView;

/**
 * Waist slimming screen. The strength slider reshapes the waist inside the area the user places on the
 * image.
 */
public class FragmentWaist extends ReshapeFragment<WaistView> {

    public static FragmentWaist newInstance() {
        return new FragmentWaist();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_waist;
    }

    @Override
    protected int getTitleRes() {
        return R.string.body_waist;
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
