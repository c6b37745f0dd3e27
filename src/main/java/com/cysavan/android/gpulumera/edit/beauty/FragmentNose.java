package com.cysavan.android.gpulumera.edit.beauty;

import android.graphics.Bitmap;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ui.NoseLiftView;

import io.reactivex.Single;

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
        toolView.setActivity(getActivity());
        toolView.setData(image, imageSize, valueSeekBar.getMax(), progressBar, this);
    }

    @Override
    protected void resetView() {
        toolView.reset();
    }

    @Override
    protected void setViewHidden(boolean hidden) {
        toolView.setHideStatus(hidden);
    }

    @Override
    protected void setViewMoving(boolean moving) {
        toolView.setMoving(moving);
    }

    @Override
    protected void setViewProgress(int progress) {
        toolView.setProgress(progress);
    }

    @Override
    protected void setViewProcessing(boolean processing) {
        toolView.setProcessingFlag(processing);
    }

    @Override
    protected void setViewBalance(int balance) {
        toolView.setBalance(balance);
    }

    @Override
    protected Single<Bitmap> saveViewBitmap(Bitmap image) {
        return toolView.saveBitmap(image);
    }

    @Override
    protected void showViewOriginal(boolean original) {
        toolView.showOriginalBitmap(original);
    }

    @Override
    protected void releaseView() {
        toolView.destory();
    }
}
