package com.cysavan.android.gpulumera.edit.beauty;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.ui.BulgeEyeView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.ViewRecycler;

import io.reactivex.Single;

/**
 * Big eye screen. Releasing the strength slider enlarges both eye areas the view has placed (found
 * on the face or, when none is found, placed by hand), the balance slider weighs the left eye
 * against the right, and holding the original button shows the unedited image.
 */
public class FragmentEye extends JPBeautyFragment {

    private BulgeEyeView bulgeEyeView;

    public static FragmentEye newInstance() {
        return new FragmentEye();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_bulge_eye;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void applyLayoutSizes(View view) {
        super.applyLayoutSizes(view);
        bulgeEyeView = root.findViewById(R.id.layout_beauty);

        if (amountText != null) {
            amountText.setText(getString(R.string.beauty_big_eye));
        }
        if (moveButton != null) {
            moveButton.setOnClickListener(this);
        }
        if (undoRedoLayout != null) {
            undoRedoLayout.setVisibility(View.GONE);
        }
        root.findViewById(R.id.layout_bottom).bringToFront();

        valueSeekBar.setProgress(0);
        balanceSeekBar.setValue(0);

        setResetAction(() -> {
            if (valueSeekBar != null) {
                valueSeekBar.setProgress(0);
            }
            if (balanceSeekBar != null) {
                balanceSeekBar.setValue(0);
            }
            if (bulgeEyeView != null) {
                bulgeEyeView.setBalance(0);
                bulgeEyeView.processBulgeEye(0);
            }
            hideButtons(false);
            BaseUtil.release();
        });

        bulgeEyeView.setActivity(getActivity());
        bulgeEyeView.setData(bitmap != null ? bitmap : CameraAppState.lastBitmap, imageSize, progressBar, this);
    }

    @Override
    protected void setExiting(boolean exiting) {
        if (bulgeEyeView != null) {
            bulgeEyeView.setHideStatus(exiting);
        }
    }

    @Override
    public void onClickView(View view) {
        if (clickLocked || exiting) {
            return;
        }
        super.onClickView(view);
        if (view.getId() == R.id.btn_move && bulgeEyeView != null) {
            toggleMove();
            bulgeEyeView.setAreaMoved(false);
            bulgeEyeView.setMoving(moveActive);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (!backAllowed) {
            return true;
        }
        if (moveActive) {
            toggleMove();
            bulgeEyeView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting || clickLocked) {
                    return;
                }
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
                process(seekBar.getProgress());
            }
        });
        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (exiting || clickLocked) {
                    return;
                }
                bulgeEyeView.setBalance((int) value);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (exiting || clickLocked) {
                    return;
                }
                process(valueSeekBar.getProgress());
            }
        });
        backAllowed = true;
        originalButton.setOnTouchListener(touchListener);
    }

    /** The slider stays off and the spinner shows until the view reports the bulge done. */
    private void process(int progress) {
        if (bulgeEyeView == null) {
            return;
        }
        valueSeekBar.setEnabled(false);
        notifyEditImage(true);
        // Kept as the strength the balance slider applies again.
        extraDrawableRes = progress;
        bulgeEyeView.processBulgeEye(progress);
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

    /**
     * Null while a save is already running (progress bar showing) or while the original is shown.
     */
    public Single<Bitmap> apply(Bitmap image) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> result = bulgeEyeView.saveBitmap(image);
        if (result == null && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return result;
    }

    @Override
    protected void releaseResources() {
        if (bulgeEyeView != null) {
            bulgeEyeView.setOnTouchListener(null);
            bulgeEyeView.destory();
            ViewRecycler.recycle(bulgeEyeView);
        }
        touchListener = null;
    }

    /** Holding the original button shows the unedited image and locks the other controls. */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    clickLocked = true;
                    originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                    bulgeEyeView.showOriginalBitmap(true);
                    break;
                case MotionEvent.ACTION_UP:
                    clickLocked = false;
                    originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                    bulgeEyeView.showOriginalBitmap(false);
                    break;
            }
            notifyEditImage(clickLocked);
            return true;
        }
    };
}
