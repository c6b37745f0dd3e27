/*
 * Runs the body-edit screen that enlarges a chosen area of a photo through a BulgeBreastView,
 * driven by a seek bar. applyLayoutSizes finds the view, sizes the bottom bar, gives the view its
 * bitmap and registers the reset action. Once the view reports its size, onSizeChanged installs
 * the seek bar and button listeners and allows back. Releasing the seek bar starts a bulge pass,
 * and onRegionChanged ends it by re-enabling input and refreshing the undo/redo icons. The
 * inherited clickLocked and exiting flags gate every click, drag and touch, and apply hands the
 * view's save result to the caller.
 */
package com.cysavan.android.gpulumera.edit.body;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.ui.BulgeBreastView;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.ViewRecycler;

import io.reactivex.Single;

public class FragmentBreast extends JPBeautyFragment {


    /**
     * Found in applyLayoutSizes, so it stays null until then; most methods here null-check it, but
     * the listeners assume it exists.
     */
    private BulgeBreastView bulgeBreastView;

    public static FragmentBreast newInstance() {
        FragmentBreast fragmentBreast = new FragmentBreast();
        return fragmentBreast;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_bulge_breast;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void applyLayoutSizes(View view) {
        super.applyLayoutSizes(view);

        // Must be assigned before onPostSave runs at the end of this method, because onPostSave
        // calls into it without a null check.
        bulgeBreastView = (BulgeBreastView) root.findViewById(R.id.layout_breast);

        ConstraintLayout bottomLayout = (ConstraintLayout) root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams bottomLP = bottomLayout.getLayoutParams();
        // The height comes from CameraAppState.bottomLayoutHeight rather than from the layout XML.
        bottomLP.height = CameraAppState.bottomLayoutHeight;
        bottomLayout.setLayoutParams(bottomLP);
        bottomLayout.setBackgroundColor(0xffffffff);

        undoRedoEnabled = true;

        // Passing 0 for both specs measures with MeasureSpec.UNSPECIFIED, so the seek bar has
        // measured sizes before the first layout pass.
        valueSeekBar.measure(0, 0);

        amountText = (TextView) root.findViewById(R.id.tv_amount);

        // Raises the bottom bar above its siblings, including the image view, in drawing and touch
        // order.
        root.findViewById(R.id.layout_bottom).bringToFront();

        moveButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        if(amountText != null) {
            layoutHelper.applyTextSize(FontHelper.getTypeface(getContext()), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{amountText});
        }

        onPostSave();

        // The base class runs this lambda on reset; resetBreast is defined below.
        setResetAction(() -> resetBreast());

        undoRedoLayout.bringToFront();

        postEditEvent(R.raw.guide_sexy, R.string.guide_sexy);

        Log2.Logger2.e("end");
    }

    /**
     * Restores undo/redo, hides the buttons, clears the moved-area flag and zeroes the slider
     * before resetting the view, so the UI matches the clean image; freeMemory runs even when the
     * view is null.
     */
    private void resetBreast() {

        if(bulgeBreastView != null) {
            undoRedoEnabled = true;
            hideButtons(false);
            bulgeBreastView.setAreaMoved(false);
            if(valueSeekBar != null) {
                valueSeekBar.setProgress(0);
            }

            bulgeBreastView.reset();
        }
        BaseUtil.freeMemory();
    }

    /**
     * Passes the exit state to the view as its hide status.
     */
    @Override
    protected void setExiting(boolean flag) {
        if(bulgeBreastView != null) {
            bulgeBreastView.setHideStatus(flag);
        }
    }

    /**
     * Prefers this fragment's own bitmap and falls back to CameraAppState.lastBitmap; the view
     * also receives the shared progress bar and this fragment.
     */
    private void onPostSave() {
        bulgeBreastView.setActivity(getActivity());

        if(bitmap != null) {
            bulgeBreastView.setData(bitmap, imageSize, progressBar, this);
        } else {
            bulgeBreastView.setData(CameraAppState.lastBitmap, imageSize, progressBar, this);
        }
    }

    @TargetApi(23)
    @Override
    public void onClickView(View view) {

        // Clicks are ignored while the original image is held (clickLocked) or while the screen is
        // exiting; the base handler only runs after both checks pass.
        if(clickLocked) return;
        if(exiting) return;

        super.onClickView(view);

        if (view.getId() == R.id.btn_move) {
            if (bulgeBreastView == null) {
                return;
            }
            // Each press flips moveActive and clears the view's moved-area flag before passing the
            // new mode to the view.
            toggleMove();
            bulgeBreastView.setAreaMoved(false);
            bulgeBreastView.setMoving(moveActive);

        }
    }

    /**
     * Until onSizeChanged sets backAllowed, back is consumed and does nothing; in move mode the
     * first back only leaves move mode.
     */
    @Override
    public boolean onBackPressed() {
        if(!backAllowed) return true;
        if (moveActive) {
            toggleMove();
            bulgeBreastView.setMoving(false);
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * The seek bar listener, backAllowed and the button touch listeners are set up here, after the
     * view has a size, not in applyLayoutSizes.
     */
    @Override
    public void onSizeChanged(int w, int h) {
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(exiting) return;
                if(clickLocked) return;

                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }

                slideEnabled = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(exiting) return;
                if(clickLocked) return;

                // The slider stays disabled and the progress bar visible until onRegionChanged
                // undoes both; e.g. releasing at 40 stores 40 in extraDrawableRes and calls
                // processBulgeBreast(40).
                if (valueSeekBar != null && progressBar != null) {
                    valueSeekBar.setEnabled(false);
                    notifyEditImage(true);
                    progressBar.setVisibility(View.VISIBLE);
                    extraDrawableRes = seekBar.getProgress();
                    bulgeBreastView.processBulgeBreast(extraDrawableRes);
                }
            }
        });

        backAllowed = true;

        originalButton.setOnTouchListener(buttonTouchListener);
        undoLayout.setOnTouchListener(buttonTouchListener);
        redoLayout.setOnTouchListener(buttonTouchListener);
    }

    /**
     * Closes a processing cycle: it re-enables the slider, hides the progress bar, sets the icons
     * from the view's isUndo/isRedo, and sends notifyEditImage(false) to pair the true sent on
     * release.
     */
    @Override
    public void onRegionChanged(int w, int h, int t, int r) {
        if (valueSeekBar != null) {
            valueSeekBar.setEnabled(true);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        if (bulgeBreastView.isUndo()) {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }

        if (bulgeBreastView.isRedo()) {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
        notifyEditImage(false);
    }

    /**
     * Resets the slider to 0, so each drag sets a fresh amount, and refreshes the icons; the touch
     * listener also calls it after undo and redo.
     */
    @Override
    public void onRenderDone() {
        if (valueSeekBar != null) {
            valueSeekBar.setProgress(0);
        }

        if (bulgeBreastView.isUndo()) {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }

        if (bulgeBreastView.isRedo()) {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    /**
     * A visible progress bar means work is already running, so null is returned; otherwise the
     * progress bar shows and the view's Single is returned, and if the view gives null the
     * progress bar and slider are restored.
     */
    public Single<Bitmap> apply(Bitmap image) {

        if(valueSeekBar != null) {
            valueSeekBar.setEnabled(false);
        }

        if(progressBar != null) {
            if(progressBar.getVisibility() == View.VISIBLE) {
                return null;
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        Single<Bitmap> obs = bulgeBreastView.saveBitmap(image);


        if(obs != null) {
            return obs;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if(valueSeekBar != null) {
            valueSeekBar.setEnabled(true);
        }

        return null;
    }

    /**
     * Destroys and recycles the view and drops the touch listener.
     */
    @Override
    protected void releaseResources() {
        if(bulgeBreastView != null) {
            bulgeBreastView.destory();
            ViewRecycler.recycle((View) bulgeBreastView);
        }
        buttonTouchListener = null;
    }

    /**
     * Touches are refused (false) while exiting or while the progress bar is visible. Undo and
     * redo show the pressed drawable on down only when a step exists and act on up. Holding
     * original shows the unedited bitmap and sets clickLocked, which blocks every other input
     * until up or cancel.
     */
    private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent me) {
            if(exiting) return false;

            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                return false;
            }

            int id = v.getId();
            switch (id) {
                case R.id.btn_redo:
                    if (!clickLocked) {
                        // ACTION_MASK removes the pointer-index bits, so multi-touch codes compare
                        // against the plain actions.
                        switch (me.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                if (bulgeBreastView.isRedo()) {
                                    redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                bulgeBreastView.redo();
                                onRenderDone();
                                break;
                        }
                    }
                    break;
                case R.id.btn_undo:
                    if (!clickLocked) {
                        switch (me.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                if (bulgeBreastView.isUndo()) {
                                    undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                bulgeBreastView.undo();
                                onRenderDone();
                                break;
                        }
                    }
                    break;
                case R.id.btn_original:
                    switch (me.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            clickLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            bulgeBreastView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            clickLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            bulgeBreastView.showOriginalBitmap(false);
                            break;
                    }
                    // Runs for every event on the original button, so the editor is told on each
                    // event whether the preview is held.
                    notifyEditImage(clickLocked);
                    break;
            }
            // Returning true on ACTION_DOWN is what lets the matching ACTION_UP arrive at this
            // listener.
            return true;
        }
    };

}
