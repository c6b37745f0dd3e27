package com.cysavan.android.gpulumera.edit.beauty;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.ViewRecycler;

import io.reactivex.Single;

/**
 * A reshape screen over one view (R.id.layout_beauty) that places its area on the image: the
 * strength slider reshapes that area, the balance slider weighs its left against its right side,
 * the move button moves the area, and holding the original button shows the unedited image. The
 * views have no common type, so each subclass hands the calls on to its own view.
 */
public abstract class ReshapeFragment<V extends View> extends JPBeautyFragment {

    protected V toolView;

    /** The string shown above the strength slider. */
    protected abstract int getTitleRes();

    /** Gives the view the activity and the image to reshape. */
    protected abstract void setViewData(Bitmap image);

    protected abstract void resetView();

    protected abstract void setViewHidden(boolean hidden);

    protected abstract void setViewMoving(boolean moving);

    protected abstract void setViewProgress(int progress);

    protected abstract void setViewProcessing(boolean processing);

    protected abstract void setViewBalance(int balance);

    protected abstract Single<Bitmap> saveViewBitmap(Bitmap image);

    protected abstract void showViewOriginal(boolean original);

    protected abstract void releaseView();

    @Override
    protected void init() {
    }

    @Override
    protected void applyLayoutSizes(View view) {
        super.applyLayoutSizes(view);
        toolView = root.findViewById(R.id.layout_beauty);

        if (amountText != null) {
            amountText.setText(getString(getTitleRes()));
        }
        if (moveButton != null) {
            moveButton.setOnClickListener(this);
        }
        if (undoRedoLayout != null) {
            undoRedoLayout.setVisibility(View.GONE);
        }
        root.findViewById(R.id.layout_bottom).bringToFront();

        initSliders();

        setViewData(bitmap != null ? bitmap : CameraAppState.lastBitmap);
    }

    /** Sets the sliders to zero and the reset action that brings the view and the sliders back. */
    protected void initSliders() {
        // The bars stay off until the view reports its size and the listeners are attached.
        valueSeekBar.setProgress(0);
        valueSeekBar.setEnabled(false);
        balanceSeekBar.setValue(0);
        balanceSeekBar.setEnabled(false);

        setResetAction(() -> {
            if (toolView != null) {
                resetView();
            }
            valueSeekBar.setProgress(0);
            balanceSeekBar.setValue(0);
            hideButtons(false);
            BaseUtil.release();
        });
    }

    @Override
    protected void setExiting(boolean exiting) {
        if (toolView != null) {
            setViewHidden(exiting);
        }
    }

    @Override
    public void onClickView(View view) {
        if (clickLocked || exiting) {
            return;
        }
        super.onClickView(view);
        if (view.getId() == R.id.btn_move && toolView != null) {
            toggleMove();
            onMoveToggled();
        }
    }

    /** The move button turned move mode on or off. */
    protected void onMoveToggled() {
        setViewMoving(moveActive);
    }

    @Override
    public boolean onBackPressed() {
        if (!backAllowed) {
            return true;
        }
        // Back first leaves move mode.
        if (moveActive) {
            toggleMove();
            setViewMoving(false);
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
                setViewProgress(progress);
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
                setViewProcessing(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting || clickLocked) {
                    return;
                }
                setViewProcessing(false);
            }
        });
        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (exiting || clickLocked) {
                    return;
                }
                setViewBalance((int) value);
                setViewProgress(extraDrawableRes);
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
        Single<Bitmap> result = saveViewBitmap(image);
        if (result == null && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return result;
    }

    @Override
    protected void releaseResources() {
        if (toolView != null) {
            toolView.setOnTouchListener(null);
            releaseView();
            ViewRecycler.recycle(toolView);
        }
        touchListener = null;
    }

    /** Holding the original button shows the unedited image and locks the other controls. */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    clickLocked = true;
                    originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                    showViewOriginal(true);
                    break;
                case MotionEvent.ACTION_UP:
                    clickLocked = false;
                    originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                    showViewOriginal(false);
                    break;
            }
            notifyEditImage(clickLocked);
            return true;
        }
    };
}
