package com.cysavan.android.gpulumera.edit.body;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.ui.WaistView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.ViewRecycler;

import io.reactivex.Single;

/**
 * Waist slimming screen. The strength slider reshapes the waist inside the area the user places on the
 * image, the balance slider weighs its left against its right side, and
 * holding the original button shows the unedited image.
 */
public class FragmentWaist extends JPBeautyFragment {

    private WaistView waistView;

    public static FragmentWaist newInstance() {
        return new FragmentWaist();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_waist;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void applyLayoutSizes(View view) {
        super.applyLayoutSizes(view);
        waistView = root.findViewById(R.id.layout_beauty);

        if (amountText != null) {
            amountText.setText(getString(R.string.body_waist));
        }
        if (moveButton != null) {
            moveButton.setOnClickListener(this);
        }
        if (undoRedoLayout != null) {
            undoRedoLayout.setVisibility(View.GONE);
        }
        root.findViewById(R.id.layout_bottom).bringToFront();

        // The bars stay off until the view reports its size and the listeners are attached.
        valueSeekBar.setProgress(0);
        valueSeekBar.setEnabled(false);
        balanceSeekBar.setValue(0);
        balanceSeekBar.setEnabled(false);

        setResetAction(() -> {
            if (waistView != null) {
                waistView.reset();
            }
            valueSeekBar.setProgress(0);
            balanceSeekBar.setValue(0);
            hideButtons(false);
            BaseUtil.release();
        });

        waistView.setActivity(getActivity());
        waistView.setData(bitmap != null ? bitmap : CameraAppState.lastBitmap, imageSize, valueSeekBar.getMax(), this);
    }

    @Override
    protected void setExiting(boolean exiting) {
        if (waistView != null) {
            waistView.setHideStatus(exiting);
        }
    }

    @Override
    public void onClickView(View view) {
        if (clickLocked || exiting) {
            return;
        }
        super.onClickView(view);
        if (view.getId() == R.id.btn_move && waistView != null) {
            toggleMove();
            waistView.setMoving(moveActive);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (!backAllowed) {
            return true;
        }
        // Back first leaves move mode.
        if (moveActive) {
            toggleMove();
            waistView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        valueSeekBar.setEnabled(true);
        balanceSeekBar.setEnabled(true);
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting || clickLocked) {
                    return;
                }
                // Kept so a balance change can apply the strength again.
                extraDrawableRes = progress;
                waistView.setProgress(progress);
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
                waistView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting || clickLocked) {
                    return;
                }
                waistView.setProcessingFlag(false);
            }
        });
        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (exiting || clickLocked) {
                    return;
                }
                waistView.setBalance((int) value);
                waistView.setProgress(extraDrawableRes);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            }
        });
        backAllowed = true;
        originalButton.setOnTouchListener(touchListener);
        root.findViewById(R.id.layout_bottom).bringToFront();
    }

    /**
     * Null while a save is already running (progress bar showing) or when the view has nothing to
     * save.
     */
    public Single<Bitmap> apply(Bitmap image) {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> result = waistView.saveBitmap(image);
        if (result == null && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return result;
    }

    @Override
    protected void releaseResources() {
        if (waistView != null) {
            waistView.setOnTouchListener(null);
            waistView.destory();
            ViewRecycler.recycle(waistView);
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
                    waistView.showOriginalBitmap(true);
                    break;
                case MotionEvent.ACTION_UP:
                    clickLocked = false;
                    originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                    waistView.showOriginalBitmap(false);
                    break;
            }
            notifyEditImage(clickLocked);
            return true;
        }
    };
}
