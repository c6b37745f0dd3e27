/*
 * A beauty-editing screen that puts a BlurImageView on top of the shared JPBeautyFragment
 * controls. applyLayoutSizes finds the view, sizes the bottom bar, passes the view the bitmap and
 * progress bar through onPostSave, and registers a reset action. After onSizeChanged runs, the
 * seek bar sets the view's bubble size, and the undo, redo and original buttons share one touch
 * listener. After each undo or redo, onRenderDone repaints those button icons from the view's
 * isCanUndo and isCanRedo. The inherited exiting and clickLocked flags stop the click, seek-bar
 * and touch handlers from acting.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.ui.BlurImageView;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.ViewRecycler;
import com.elvaren.base.util.Log2.Logger;

import io.reactivex.Single;

public class FragmentBlur extends JPBeautyFragment {

    /**
     * Set in applyLayoutSizes. onPostSave, onBackPressed, onRenderDone and the listeners use it
     * without a null check, so they depend on that having run first.
     */
    private BlurImageView blurView;

    public static FragmentBlur newInstance() {
        return new FragmentBlur();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_blur;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void applyLayoutSizes(View view) {
        super.applyLayoutSizes(view);
        blurView = root.findViewById(R.id.layout_blur);

        ConstraintLayout bottomLayout = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
        // The bottom bar takes its height from the app-wide CameraAppState value rather than from
        // the layout file.
        params.height = CameraAppState.bottomMenuHeight;
        bottomLayout.setLayoutParams(params);
        bottomLayout.setBackgroundColor(Color.WHITE);

        // Clicks on the move button go to onClickView below, which switches move mode.
        moveButton.setOnClickListener(this);
        // Moves the bottom bar to the end of its parent's drawing order, so it is drawn over its
        // siblings.
        root.findViewById(R.id.layout_bottom).bringToFront();

        undoRedoEnabled = true;

        if (null != amountText) {
            amountText.setText(getString(R.string.blemishes));
        }

        // On tablets only, the seek bar's side padding, side margins and thumb offset come from
        // dimension resources.
        if (layoutHelper.isTablet()) {
            int leftRightMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_blur_seekbar_margin_lr);
            int leftRightPadding = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
            valueSeekBar.setPadding(leftRightPadding, valueSeekBar.getPaddingTop(), leftRightPadding, valueSeekBar.getPaddingBottom());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) valueSeekBar.getLayoutParams();
            layoutParams.leftMargin = leftRightMargin;
            layoutParams.rightMargin = leftRightMargin;
            valueSeekBar.setLayoutParams(layoutParams);
            valueSeekBar.setThumbOffset((int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset));
        }
        // Needs blurView, found above, plus the base class's bitmap, imageSize and progressBar.
        onPostSave();

        // The reset action drops the view's edits and then asks BaseUtil to free memory.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (null != blurView) {
                    blurView.reset();
                }
                BaseUtil.releaseMemory();
            }
        });

        // Runs after the tablet branch, so its 25dp side margins replace the tablet margins set
        // there. At a display density of 2.0 each side becomes 50 px, and top and bottom are set
        // to 0.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        layoutParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                25, getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25, getResources().getDisplayMetrics()), 0);

        postEditEvent(R.raw.guide_blemishes, R.string.guide_blemished);

        Logger.e("end");
    }

    /**
     * Only forwards the flag to the view's hide status. The exiting field is not changed here.
     */
    @Override
    protected void setExiting(boolean exiting) {
        if (null != blurView) {
            blurView.setHideStatus(exiting);
        }
    }

    /**
     * Passes this fragment to the view as a callback. While the view reports that it is
     * processing, the edit fragment's save progress is shown, but only if an edit fragment is
     * attached.
     */
    private void onPostSave() {
        blurView.setData(bitmap, imageSize, progressBar
                , this, new BlurImageView.OnProcessingListener() {
                    @Override
                    public void onProcessing(boolean processing) {
                        if (FragmentBlur.this.editFragment != null) {
                            FragmentBlur.this.editFragment.showSaveProgress(processing);
                        }
                    }
                });
    }

    /**
     * Returns null if an earlier apply is still in progress or if the view produced nothing.
     * Otherwise it returns the view's Single. The progress bar is also passed to the view in
     * onPostSave, so this method does not hide it after a returned Single completes.
     */
    public Single<Bitmap> apply(Bitmap bitmap) {

        if (null != progressBar) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            // The progress bar is shown before saveBitmap is called, so it also acts as the busy
            // flag for any apply call that overlaps this one.
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> result = blurView.saveBitmap(bitmap);
        if (null != result) {
            return result;
        }
        // saveBitmap gave nothing to wait on, so the busy indicator is cleared here; otherwise
        // every later apply would return null.
        if (null != progressBar) {
            progressBar.setVisibility(View.GONE);
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View view) {

        // While exiting, or while the original button is held down (clickLocked), clicks are
        // dropped before the base class sees them.
        if (exiting || clickLocked) {
            return;
        }

        super.onClickView(view);

        int id = view.getId();
        if (id == R.id.btn_move) {
            if (null == blurView) {
                return;
            }
            // toggleMove flips moveActive, and the view is then given the new state.
            toggleMove();
            blurView.setMoving(moveActive);
        }
    }

    @Override
    public boolean onBackPressed() {
        // backAllowed becomes true only in onSizeChanged. Until then, back presses are consumed
        // and do nothing.
        if (!backAllowed) {
            return true;
        }

        // A back press in move mode first leaves move mode and is consumed, so a second press is
        // needed to reach the base handling.
        if (moveActive) {
            toggleMove();
            blurView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Runs after each undo or redo. It turns sliding and the buttons back on and picks the on or
     * off icon for each button from the view's current history.
     */
    @Override
    public void onRenderDone() {
        slideEnabled = true;
        showButtons(true);
        if (blurView.isCanUndo()) {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }
        if (blurView.isCanRedo()) {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {

        // Listeners are attached only here, so before the first size change the seek bar, undo,
        // redo and original controls do nothing.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) {
                    return;
                }
                if (clickLocked) {
                    return;
                }
                // Offsets the seek bar value by 10, so progress 0 gives a bubble size of 10 and
                // progress 50 gives 60.
                blurView.setBubbleSize(progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (clickLocked) {
                    return;
                }
                if (null != blurView) {
                    // The size circle is shown only while the thumb is being dragged.
                    blurView.setShowCircle(true);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (clickLocked) {
                    return;
                }
                if (null != blurView) {
                    blurView.setShowCircle(false);
                }
            }
        });
        backAllowed = true;
        undoLayout.setOnTouchListener(touchListener);
        originalButton.setOnTouchListener(touchListener);
        redoLayout.setOnTouchListener(touchListener);
    }

    @Override
    protected void releaseResources() {
        if (null != blurView) {
            blurView.setOnTouchListener(null);
            blurView.destory();
            ViewRecycler.recycle((View) blurView);
        }
        // Clears only this fragment's field. Views that were given the listener in onSizeChanged
        // still hold their own reference to it.
        touchListener = null;
    }

    @Override
    public void onStop2() {
    }

    /**
     * While exiting, it returns false so the event is not consumed. In every other case it returns
     * true. On undo and redo, DOWN shows the pressed icon when the action is possible, and UP
     * performs the action and then refreshes the icons through onRenderDone. The original button
     * works as press-and-hold.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }
            int id = v.getId();
            if (id == R.id.btn_undo) {
                if (clickLocked) {
                    // While the original is held, undo touches are consumed but ignored.
                    return true;
                }
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (blurView.isCanUndo()) {
                            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        blurView.undo();

                        onRenderDone();
                        break;

                }
            } else if (id == R.id.btn_redo) {
                if (clickLocked) {
                    return true;
                }
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (blurView.isCanRedo()) {
                            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        blurView.redo();

                        onRenderDone();
                        break;

                }
            } else if (id == R.id.btn_original) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Holding the original sets clickLocked. This blocks clicks, seek-bar
                        // changes and undo/redo until UP or CANCEL clears it.
                        clickLocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        blurView.showOriginalBitmap(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        clickLocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        blurView.showOriginalBitmap(false);
                        break;
                }
                // Runs for every event on this button, including moves, and passes the current
                // lock state.
                notifyEditImage(clickLocked);
            }
            return true;
        }
    };

    @Override
    public void onRegionChanged(int top, int bottom, int left, int right) {

    }
}
