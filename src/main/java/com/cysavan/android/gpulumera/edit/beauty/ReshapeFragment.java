/*
 * Runs one reshape tool view, the one with id R.id.layout_beauty, and connects the editor's
 * controls to it: the strength and balance sliders, the move button and the hold-to-see-original
 * button. applyLayoutSizes finds the view, sets both sliders to zero and turns them off, then
 * gives the view its image. The sliders only get their listeners and are turned on in
 * onSizeChanged, which also allows back and wires the original button. While the original button
 * is held, clickLocked is true; clickLocked and exiting together block every slider and click
 * handler. apply hands the image to the view's saveBitmap, and releaseResources detaches the view,
 * destroys it and recycles it.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.app.Activity;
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
 * calls the views share are in ReshapeView; each subclass hands on the ones that differ.
 */
public abstract class ReshapeFragment<V extends View & ReshapeFragment.ReshapeView> extends JPBeautyFragment {

    /** What the reshape views (nose, smile, pelvis, waist, bulge eye) all answer to. */
    public interface ReshapeView {
        void setActivity(Activity activity);

        void setHideStatus(boolean hidden);

        void setMoving(boolean moving);

        void setProcessingFlag(boolean processing);

        void setBalance(int balance);

        Single<Bitmap> saveBitmap(Bitmap image);

        void showOriginalBitmap(boolean original);

        void destory();
    }

    /**
     * Null until applyLayoutSizes finds it, which is why setExiting, the reset action and
     * releaseResources check for null first.
     */
    protected V toolView;

    /** The string shown above the strength slider. */
    protected abstract int getTitleRes();

    /** Gives the view the image to reshape. */
    protected abstract void setViewData(Bitmap image);

    /**
     * Only called from the reset action, and only when toolView is set.
     */
    protected abstract void resetView();

    /**
     * Called with the new value when the strength slider moves. The balance slider also calls it
     * with the stored extraDrawableRes, so the current strength is applied again under the new
     * balance.
     */
    protected abstract void setViewProgress(int progress);

    @Override
    protected void init() {
    }

    @Override
    protected void applyLayoutSizes(View view) {
        super.applyLayoutSizes(view);
        // The cast to V is unchecked, so the layout's R.id.layout_beauty view must really be the
        // subclass's view type.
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
        // Raises the bottom bar in its parent's drawing order so it stays above the tool view.
        // onSizeChanged does this again.
        root.findViewById(R.id.layout_bottom).bringToFront();

        initSliders();

        toolView.setActivity(getActivity());
        // Uses CameraAppState.lastBitmap when the fragment has no bitmap of its own.
        setViewData(bitmap != null ? bitmap : CameraAppState.lastBitmap);
    }

    /** Sets the sliders to zero and the reset action that brings the view and the sliders back. */
    protected void initSliders() {
        // The bars stay off until the view reports its size and the listeners are attached.
        valueSeekBar.setProgress(0);
        // Turned off here; onSizeChanged turns both bars on again.
        valueSeekBar.setEnabled(false);
        // The balance bar is a StartPointSeekBar, which takes a value instead of a progress; 0 is
        // its neutral point.
        balanceSeekBar.setValue(0);
        balanceSeekBar.setEnabled(false);

        // The view is reset first, then the sliders. Once onSizeChanged has attached the listener,
        // setProgress(0) on a bar that was not at zero also runs onProgressChanged. That stores 0
        // in extraDrawableRes and calls setViewProgress(0), unless clickLocked or exiting blocks
        // it.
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
        // The view can still be missing if the fragment exits before applyLayoutSizes has run.
        if (toolView != null) {
            toolView.setHideStatus(exiting);
        }
    }

    @Override
    public void onClickView(View view) {
        // Ignored while the original button is held or the screen is exiting; super.onClickView is
        // skipped too.
        if (clickLocked || exiting) {
            return;
        }
        super.onClickView(view);
        if (view.getId() == R.id.btn_move && toolView != null) {
            // onMoveToggled runs after toggleMove, so it passes on the moveActive value that
            // toggleMove leaves.
            toggleMove();
            onMoveToggled();
        }
    }

    /** The move button turned move mode on or off. */
    protected void onMoveToggled() {
        // Protected so that a subclass can react to move mode in its own way.
        toolView.setMoving(moveActive);
    }

    @Override
    public boolean onBackPressed() {
        // Back is swallowed until onSizeChanged sets backAllowed.
        if (!backAllowed) {
            return true;
        }
        // Back first leaves move mode.
        if (moveActive) {
            // Move mode is cleared directly here and does not go through onMoveToggled.
            toggleMove();
            toolView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        // Until this runs, the bars have no listeners and are turned off, so no progress can reach
        // a view that has no size yet.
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
                // The first drag of the strength bar shows the buttons if the original button is
                // still hidden.
                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
                slideEnabled = true;
                // Set to true at the start of a drag and back to false in onStopTrackingTouch.
                toolView.setProcessingFlag(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting || clickLocked) {
                    return;
                }
                toolView.setProcessingFlag(false);
            }
        });
        balanceSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                if (exiting || clickLocked) {
                    return;
                }
                // The cast drops the fraction toward zero, so -3.7 becomes -3.
                toolView.setBalance((int) value);
                setViewProgress(extraDrawableRes);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            }
        });
        // From here on, onBackPressed works normally.
        backAllowed = true;
        // The original button only reacts once the view has a size.
        originalButton.setOnTouchListener(touchListener);
        root.findViewById(R.id.layout_bottom).bringToFront();
    }

    /**
     * Null while a save is already running (progress bar showing) or when the view has nothing to
     * save.
     */
    public Single<Bitmap> apply(Bitmap image) {
        // Without a progress bar there is no guard against two saves running at once.
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> result = toolView.saveBitmap(image);
        // When saveBitmap returns a Single, the bar stays visible here.
        if (result == null && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return result;
    }

    @Override
    protected void releaseResources() {
        if (toolView != null) {
            // The touch listener is removed before destory and ViewRecycler.recycle, so no touch
            // can reach the view after that.
            toolView.setOnTouchListener(null);
            toolView.destory();
            ViewRecycler.recycle(toolView);
        }
        touchListener = null;
    }

    /** Holding the original button shows the unedited image and locks the other controls. */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while exiting leaves the event unconsumed.
            if (exiting) {
                return false;
            }
            // The mask removes the pointer index bits. Moves and extra-pointer events match no
            // case and leave the state as it is.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    clickLocked = true;
                    originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                    toolView.showOriginalBitmap(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    clickLocked = false;
                    originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                    toolView.showOriginalBitmap(false);
                    break;
            }
            // Runs for every event, moves included, and passes on the current lock state.
            notifyEditImage(clickLocked);
            // Consuming ACTION_DOWN is what makes Android send the later UP or CANCEL to this
            // listener, and that event clears the lock.
            return true;
        }
    };
}
