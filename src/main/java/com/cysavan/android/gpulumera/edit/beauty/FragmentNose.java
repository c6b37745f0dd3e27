package com.cysavan.android.gpulumera.edit.beauty;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.ui.NoseLiftView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.ViewRecycler;

import io.reactivex.Single;

/**
 * Nose lift screen. The strength slider reshapes the nose the view has placed (found on the face or, when
 * none is found, placed by hand), the balance slider weighs its left against its right side, and
 * holding the original button shows the unedited image.
 */
public class FragmentNose extends JPBeautyFragment {

    private NoseLiftView noseLiftView;

    public static FragmentNose newInstance() {
        return new FragmentNose();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_noselift;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void applyLayoutSizes(View view) {
        super.applyLayoutSizes(view);
        noseLiftView = root.findViewById(R.id.layout_beauty);

        if (amountText != null) {
            amountText.setText(getString(R.string.beauty_nose));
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
            if (noseLiftView != null) {
                noseLiftView.reset();
            }
            valueSeekBar.setProgress(0);
            balanceSeekBar.setValue(0);
            hideButtons(false);
            BaseUtil.release();
        });

        noseLiftView.setActivity(getActivity());
        noseLiftView.setData(bitmap != null ? bitmap : CameraAppState.lastBitmap, imageSize, valueSeekBar.getMax(), progressBar, this);
    }

    @Override
    protected void setExiting(boolean exiting) {
        if (noseLiftView != null) {
            noseLiftView.setHideStatus(exiting);
        }
    }

    @Override
    public void onClickView(View view) {
        if (clickLocked || exiting) {
            return;
        }
        super.onClickView(view);
        if (view.getId() == R.id.btn_move && noseLiftView != null) {
            toggleMove();
            noseLiftView.setMoving(moveActive);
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
            noseLiftView.setMoving(false);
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
                noseLiftView.setProgress(progress);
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
                noseLiftView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting || clickLocked) {
                    return;
                }
                noseLiftView.setProcessingFlag(false);
            }
        });
        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (exiting || clickLocked) {
                    return;
                }
                noseLiftView.setBalance((int) value);
                noseLiftView.setProgress(extraDrawableRes);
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
        Single<Bitmap> result = noseLiftView.saveBitmap(image);
        if (result == null && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return result;
    }

    @Override
    protected void releaseResources() {
        if (noseLiftView != null) {
            noseLiftView.setOnTouchListener(null);
            noseLiftView.destory();
            ViewRecycler.recycle(noseLiftView);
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
                    noseLiftView.showOriginalBitmap(true);
                    break;
                case MotionEvent.ACTION_UP:
                    clickLocked = false;
                    originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                    noseLiftView.showOriginalBitmap(false);
                    break;
            }
            notifyEditImage(clickLocked);
            return true;
        }
    };
}
