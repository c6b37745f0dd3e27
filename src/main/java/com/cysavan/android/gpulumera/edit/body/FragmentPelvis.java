package com.cysavan.android.gpulumera.edit.body;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.ui.PelvisView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.ViewRecycler;

import io.reactivex.Single;

/**
 * Pelvis screen. The strength slider reshapes the hips inside the area the user places on the
 * image, the balance slider weighs its left against its right side, and
 * holding the original button shows the unedited image.
 */
public class FragmentPelvis extends JPBeautyFragment {

    private PelvisView pelvisView;

    public static FragmentPelvis newInstance() {
        return new FragmentPelvis();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_pelvis;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void applyLayoutSizes(View view) {
        super.applyLayoutSizes(view);
        pelvisView = root.findViewById(R.id.layout_beauty);

        if (amountText != null) {
            amountText.setText(getString(R.string.body_pelvis));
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
            if (pelvisView != null) {
                pelvisView.reset();
            }
            valueSeekBar.setProgress(0);
            balanceSeekBar.setValue(0);
            hideButtons(false);
            BaseUtil.release();
        });

        pelvisView.setActivity(getActivity());
        pelvisView.setData(bitmap != null ? bitmap : CameraAppState.lastBitmap, imageSize, valueSeekBar.getMax(), this);
    }

    @Override
    protected void setExiting(boolean exiting) {
        if (pelvisView != null) {
            pelvisView.setHideStatus(exiting);
        }
    }

    @Override
    public void onClickView(View view) {
        if (clickLocked || exiting) {
            return;
        }
        super.onClickView(view);
        if (view.getId() == R.id.btn_move && pelvisView != null) {
            toggleMove();
            pelvisView.setMoving(moveActive);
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
            pelvisView.setMoving(false);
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
                pelvisView.setProgress(progress);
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
                pelvisView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting || clickLocked) {
                    return;
                }
                pelvisView.setProcessingFlag(false);
            }
        });
        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (exiting || clickLocked) {
                    return;
                }
                pelvisView.setBalance((int) value);
                pelvisView.setProgress(extraDrawableRes);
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
        Single<Bitmap> result = pelvisView.saveBitmap(image);
        if (result == null && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return result;
    }

    @Override
    protected void releaseResources() {
        if (pelvisView != null) {
            pelvisView.setOnTouchListener(null);
            pelvisView.destory();
            ViewRecycler.recycle(pelvisView);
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
                    pelvisView.showOriginalBitmap(true);
                    break;
                case MotionEvent.ACTION_UP:
                    clickLocked = false;
                    originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                    pelvisView.showOriginalBitmap(false);
                    break;
            }
            notifyEditImage(clickLocked);
            return true;
        }
    };
}
