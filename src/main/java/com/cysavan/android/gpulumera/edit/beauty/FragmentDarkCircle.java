/*
 * A beauty-editing screen that hosts a DarkCircleView under the shared JPBeautyFragment controls.
 * It is built in the same way as the other beauty screens: applyLayoutSizes sizes the bottom bar
 * and passes the view its image, onSizeChanged attaches the seek-bar and button listeners, and
 * onRenderDone refreshes the undo/redo icons. The seek bar drives the view's progress instead of a
 * brush size. onStop2 restores the seek bar and bottom bar margins, sets progress back to
 * defaultProgress and shows the view again. The inherited exiting and clickLocked flags stop the
 * handlers from acting.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.ui.DarkCircleView;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.ViewRecycler;
import com.elvaren.base.util.Log2.Logger;

import io.reactivex.Single;

public class FragmentDarkCircle extends JPBeautyFragment {

    /**
     * The seek bar value that onStop2 restores.
     */
    private int defaultProgress = 15;

    /**
     * Set in applyLayoutSizes from the layout_skintone id. Several methods use it without a null
     * check, so they depend on that step.
     */
    private DarkCircleView darkCircleView;

    public static FragmentDarkCircle newInstance() {
        return new FragmentDarkCircle();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_darkcircle;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void applyLayoutSizes(View view) {
        super.applyLayoutSizes(view);
        darkCircleView = root.findViewById(R.id.layout_skintone);

        ConstraintLayout bottomLayout = root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams params = bottomLayout.getLayoutParams();
        // The bottom bar height comes from the app-wide CameraAppState value rather than from the
        // layout file.
        params.height = CameraAppState.bottomMenuHeight;
        bottomLayout.setLayoutParams(params);
        bottomLayout.setBackgroundColor(Color.WHITE);

        if (null != amountText) {
            amountText.setText(getString(R.string.darkcircle));
        }

        // Clicks on the move button go to onClickView below, which switches move mode.
        moveButton.setOnClickListener(this);
        root.findViewById(R.id.layout_bottom).bringToFront();

        undoRedoEnabled = true;


        // On tablets only, the seek bar gets resource-based padding and thumb offset, and separate
        // left and right margins.
        if (layoutHelper.isTablet()) {
            int leftRightPadding = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
            valueSeekBar.setPadding(leftRightPadding, valueSeekBar.getPaddingTop(), leftRightPadding, valueSeekBar.getPaddingBottom());
            valueSeekBar.setThumbOffset((int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset));

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) valueSeekBar.getLayoutParams();
            layoutParams.leftMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_left);
            layoutParams.rightMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_darkcircle_seekbar_margin_right);
            valueSeekBar.setLayoutParams(layoutParams);
        }

        // Requires darkCircleView, found above.
        onPostSave();
        // The reset action drops the view's edits and then asks BaseUtil to free memory.
        setResetAction(new Runnable() {
            @Override
            public void run() {
                if (null != darkCircleView) {
                    darkCircleView.reset();
                }
                BaseUtil.releaseMemory();
            }
        });

        postEditEvent(R.raw.guide_darkcircle, R.string.guide_darkcircle);

        Logger.e("end");
    }

    /**
     * Only forwards the flag to the view's hide status. The exiting field is not changed here.
     */
    @Override
    protected void setExiting(boolean exiting) {
        if (null != darkCircleView) {
            darkCircleView.setHideStatus(exiting);
        }
    }

    /**
     * The activity is set before setData is called. If the base class has no bitmap, the view gets
     * CameraAppState.lastBitmap instead.
     */
    private void onPostSave() {
        darkCircleView.setActivity(getActivity());
        if (null != bitmap) {
            darkCircleView.setData(bitmap, imageSize, progressBar, this);
        } else {
            darkCircleView.setData(CameraAppState.lastBitmap, imageSize, progressBar, this);
        }
    }

    /**
     * Returns null if an earlier apply is still in progress, because the progress bar is visible,
     * or if the view returned nothing. In that second case the progress bar is hidden again, so
     * later calls are not blocked.
     */
    public Single<Bitmap> apply(Bitmap bitmap) {

        if (null != progressBar) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        Single<Bitmap> result = darkCircleView.saveBitmap(bitmap);
        if (null != result) {
            return result;
        }
        if (null != progressBar) {
            progressBar.setVisibility(View.GONE);
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClickView(View view) {
        // Clicks are dropped while the original is held or the screen is exiting, before the base
        // class sees them.
        if (clickLocked) {
            return;
        }
        if (exiting) {
            return;
        }

        super.onClickView(view);

        int id = view.getId();
        if (id == R.id.btn_move) {
            if (null == darkCircleView) {
                return;
            }
            // toggleMove flips moveActive, and the view is then given the new state.
            toggleMove();
            darkCircleView.setMoving(moveActive);
        }
    }

    /**
     * Runs after each undo or redo. It turns sliding and the buttons back on and picks each icon
     * from the view's current undo/redo state.
     */
    @Override
    public void onRenderDone() {
        slideEnabled = true;
        showButtons(true);
        if (darkCircleView.isCanUndo()) {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }
        if (darkCircleView.isCanRedo()) {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    /**
     * Restores 25dp side margins on the seek bar and keeps its top and bottom margins. It also
     * clears any margins on the bottom bar, which is null-checked because it is a base-class
     * field.
     */
    @Override
    public void onStop2() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        layoutParams.setMargins(layoutHelper.dpToPx(25), layoutParams.topMargin, layoutHelper.dpToPx(25), layoutParams.bottomMargin);
        valueSeekBar.setLayoutParams(layoutParams);
        ConstraintLayout.LayoutParams layoutParams1;
        if (bottomLayout != null) {
            layoutParams1 = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
            layoutParams1.setMargins(0, 0, 0, 0);
            bottomLayout.setLayoutParams(layoutParams1);
        }

        // setProgress may fire onProgressChanged, which passes 15 + 15 = 30 to the view. The next
        // line then sets the view to the raw value 15, so the view ends at 15.
        valueSeekBar.setProgress(defaultProgress);
        darkCircleView.setProgress(valueSeekBar.getProgress());
        darkCircleView.setVisibility(View.VISIBLE);
        setUndoRedoEnabled(true);
    }

    @Override
    public boolean onBackPressed() {
        // A back press in move mode leaves move mode and is consumed. Otherwise the base class
        // decides what happens.
        if (moveActive) {
            toggleMove();
            darkCircleView.setMoving(false);
            return true;
        }
        return super.onBackPressed();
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
                // Offsets the seek bar value by 15, so progress 0 sends 15 and progress 50 sends
                // 65.
                darkCircleView.setProgress(progress + 15);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (clickLocked) {
                    return;
                }
                if (null != darkCircleView) {
                    // The circle is shown only while the thumb is being dragged.
                    darkCircleView.showCircle(true);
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
                if (null != darkCircleView) {
                    darkCircleView.showCircle(false);
                }
            }
        });
        // Back handling in this class does not check backAllowed. The flag is still set here for
        // the base class.
        backAllowed = true;
        undoLayout.setOnTouchListener(touchListener);
        originalButton.setOnTouchListener(touchListener);
        redoLayout.setOnTouchListener(touchListener);

        // Hides the progress bar once sizing is done. Since apply reads its visibility as
        // the busy flag, this also clears that flag.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void releaseResources() {
        if (null != darkCircleView) {
            darkCircleView.setOnTouchListener(null);
            darkCircleView.destory();
            ViewRecycler.recycle((View) darkCircleView);
        }
        // Clears only this fragment's field. Views given the listener in onSizeChanged still hold
        // their own reference to it.
        touchListener = null;
    }

    /**
     * Returns false while exiting and true in every other case. On undo and redo, DOWN shows the
     * pressed icon when the action is possible, and UP performs the action and refreshes the
     * icons. The original button shows the untouched image only while it is held.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exiting) {
                return false;
            }
            int id = v.getId();
            if (id == R.id.btn_undo) {
                // While the original is held, undo touches are consumed but ignored.
                if (clickLocked) {
                    return true;
                }
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (darkCircleView.isCanUndo()) {
                            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        darkCircleView.undo();

                        onRenderDone();
                        break;

                }
            } else if (id == R.id.btn_redo) {
                if (clickLocked) {
                    return true;
                }
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (darkCircleView.isCanRedo()) {
                            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        darkCircleView.redo();

                        onRenderDone();
                        break;

                }
            } else if (id == R.id.btn_original) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent. ACTION_DOWN:
                        // Holding the original sets clickLocked. This blocks clicks, seek-bar
                        // changes and undo/redo until UP or CANCEL clears it.
                        clickLocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        darkCircleView.showOriginalBitmap(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        clickLocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        darkCircleView.showOriginalBitmap(false);
                        break;
                }
                // Called for every event on this button, including moves, with the current lock
                // state.
                notifyEditImage(clickLocked);
            }
            return true;
        }
    };

    @Override
    public void onRegionChanged(int top, int bottom, int left, int right) {

    }


}
