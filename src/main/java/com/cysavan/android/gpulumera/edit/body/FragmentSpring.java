/*
 * Runs a photo editing screen built on a SpringImageView: two draggable handles mark a vertical
 * band of the image, and a seek bar passes a nonzero amount to springImageView.initSpring.
 * applyLayoutSizes finds and sizes the views and registers a one-shot layout listener that places
 * the handles and hands the bitmap to the view. onSizeChanged then installs the seek bar listener
 * and computes offsetY. After that, handle drags, the undo, redo and original buttons, reset, and
 * apply all work on the same handle positions. The touch listener, the seek bar listener and the
 * callbacks also share the slideEnabled and clickLocked flags.
 */
package com.cysavan.android.gpulumera.edit.body;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.ui.SpringImageView;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.ViewRecycler;
import com.elvaren.base.util.Log2;

import io.reactivex.Single;

/**
 * The fragment is passed to springImageView.setData, and it overrides onRenderDone, onSizeChanged
 * and onRegionChanged, which react to the view's state.
 */
public class FragmentSpring extends JPBeautyFragment {

    private SpringImageView springImageView;
    /** The views are found and sized. */
    private boolean viewsInitialized;
    private ConstraintLayout bottomLayout5;
    private RelativeLayout topRangeLayout;
    private RelativeLayout bottomRangeLayout;
    private ImageView topRangeIcon;
    private ImageView topRangeBar;
    private ImageView bottomRangeIcon;
    private ImageView bottomRangeBar;
    /**
     * Screen y of the spring view's top edge, filled by updateSpringLayout from
     * getLocationOnScreen.
     */
    private int springViewTop;
    /**
     * Top margin of the top handle; it is set from raw screen y values, so margins and screen
     * coordinates are treated as one space.
     */
    private int topRangePosition;
    /**
     * Top margin of the bottom handle, in the same space as topRangePosition.
     */
    private int bottomRangePosition;
    /**
     * Screen location of the bottom panel; its y value is the lower limit for dragging the bottom
     * handle.
     */
    private int[] bottomLayoutLocation;
    /**
     * Layout params of the handle being dragged, captured on ACTION_DOWN and changed on each
     * ACTION_MOVE.
     */
    private RelativeLayout.LayoutParams rangeLayoutParams;
    /**
     * Distance from the finger to the handle, taken on ACTION_DOWN so the handle keeps its grip
     * point while dragged.
     */
    private int touchOffset;
    private int topIconSelRes;
    private int bottomIconSelRes;
    private int maxSpringHeight;
    /**
     * Half the difference between the spring view's height and the height reported to
     * onSizeChanged.
     */
    private int offsetY;
    /**
     * offsetY minus the latest offset from onRegionChanged.
     */
    private int adjustedOffset;
    /**
     * When false, a failed initSpring shows a toast.
     */
    private boolean imageModified;

    public static FragmentSpring newInstance() {
        return new FragmentSpring();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating here and finding views right away lets the base class reach the shared
        // controls before applyLayoutSizes runs.
        root = inflater.inflate(getLayoutRes(), container, false);
        findViews(root);
        return root;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void applyLayoutSizes(View v) {
        super.applyLayoutSizes(v);
        // getLocationOnScreen and getHeight only give real values after layout, so the handles are
        // placed in this listener and not directly. Fields assigned further down this method are
        // already set when the listener fires.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Must run before setData and setPosition, because it sets springViewTop and the
                // handle positions they receive.
                updateSpringLayout();
                // The stretched preview may grow up to the height of the view that shows it.
                maxSpringHeight = springImageView.getHeight();
                // Without a bitmap, setData is skipped, but the handles are still positioned.
                if (bitmap != null) {
                    springImageView.setData(bitmap, topRangeLayout.getHeight() / 2, imageSize, springViewTop, maxSpringHeight, progressBar, FragmentSpring.this);
                }
                if (springImageView != null) {
                    springImageView.setPosition(topRangePosition, bottomRangePosition, topRangeLayout.getHeight() / 2);
                }
                enterAnim();
                // removeOnGlobalLayoutListener exists from API 16. Older devices use the
                // deprecated name. Removing the listener keeps later layout passes from moving the
                // handles back to their defaults.
                if (Build.VERSION.SDK_INT >= 16) {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        layout_toast = (ConstraintLayout) root.findViewById(R.id.layout_toast);
        springImageView = (SpringImageView) root.findViewById(R.id.layout_spring);
        springImageView.setOnClickListener(view -> onSpringClick(view));
        RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams) springImageView.getLayoutParams();
        // The spring view is as wide as the image, from imageSize[0].
        slp.width = imageSize[0];
        springImageView.setLayoutParams(slp);
        bottomLayout5 = (ConstraintLayout) root.findViewById(R.id.layout_bottom);
        ViewGroup.LayoutParams bp = bottomLayout5.getLayoutParams();
        bp.height = CameraAppState.bottomLayoutSize;
        bottomLayout5.setLayoutParams(bp);
        bottomLayout5.setBackgroundColor(Color.WHITE);
        if (amountText != null) {
            amountText.setVisibility(View.VISIBLE);
        }
        if (undoRedoLayout != null) {
            undoRedoLayout.setVisibility(View.GONE);
        }
        if (resetButton != null) {
            resetButton.setVisibility(View.GONE);
        }
        topRangeLayout = (RelativeLayout) root.findViewById(R.id.btn_spring_range_top);
        // Both handles and the original button share one listener, which branches on the view id.
        topRangeLayout.setOnTouchListener(touchListener);
        topRangeIcon = (ImageView) root.findViewById(R.id.iv_spring_range_top);
        topRangeBar = (ImageView) root.findViewById(R.id.iv_spring_range_top_bar);
        bottomRangeLayout = (RelativeLayout) root.findViewById(R.id.btn_spring_range_bottom);
        bottomRangeLayout.setOnTouchListener(touchListener);
        bottomRangeIcon = (ImageView) root.findViewById(R.id.iv_spring_range_bottom);
        bottomRangeBar = (ImageView) root.findViewById(R.id.iv_spring_range_bottom_bar);
        originalButton.setOnTouchListener(touchListener);
        springImageView.setTopBar(topRangeLayout);
        bottomLayout5.bringToFront();
        topIconSelRes = R.drawable.edit_btn_top_sel;
        bottomIconSelRes = R.drawable.edit_btn_bottom_sel;
        if (moveButton != null) {
            moveButton.setVisibility(View.GONE);
        }
        // The empty array gives applyTextStyle no text views to style.
        layoutHelper.applyTextStyle(FontHelper.getTypeface(getContext()), R.dimen.toast_text_size, new TextView[]{});

        // On large screens, handle margins, bar heights and seek bar padding come from dimension
        // resources instead of the layout's values.
        if (layoutHelper.isLargeScreen()) {
            int rangeMargin = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_spring_range_margin_lr);
            int rangeBarHeight = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_spring_range_bar_height);
            int rangeBarMarginRight = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_spring_range_bar_margin_right);
            int valueSeekBarMarginLR = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_spring_margin_lr);
            int valueSeekBarPadding = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
            int valueSeekBarThumbOffset = (int) layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) topRangeLayout.getLayoutParams();
            lp.leftMargin = rangeMargin;
            lp.rightMargin = rangeMargin;
            topRangeLayout.setLayoutParams(lp);
            lp = (ViewGroup.MarginLayoutParams) bottomRangeLayout.getLayoutParams();
            lp.leftMargin = rangeMargin;
            lp.rightMargin = rangeMargin;
            bottomRangeLayout.setLayoutParams(lp);
            lp = (ViewGroup.MarginLayoutParams) topRangeBar.getLayoutParams();
            lp.height = rangeBarHeight;
            lp.rightMargin = rangeBarMarginRight;
            topRangeBar.setLayoutParams(lp);
            topRangeBar.invalidate();
            lp = (ViewGroup.MarginLayoutParams) bottomRangeBar.getLayoutParams();
            lp.height = rangeBarHeight;
            lp.rightMargin = rangeBarMarginRight;
            bottomRangeBar.setLayoutParams(lp);
            bottomRangeBar.invalidate();
            valueSeekBar.setThumbOffset(valueSeekBarThumbOffset);
            valueSeekBar.setPadding(valueSeekBarPadding, valueSeekBar.getPaddingTop()
                    , valueSeekBarPadding, valueSeekBar.getPaddingBottom());
            lp = (ViewGroup.MarginLayoutParams) valueSeekBar.getLayoutParams();
            lp.leftMargin = valueSeekBarMarginLR;
            lp.rightMargin = valueSeekBarMarginLR;
            valueSeekBar.setLayoutParams(lp);
        }

        viewsInitialized = true;
        // The reset action rebuilds the view from the bitmap; see resetSpring.
        setResetAction(this::resetSpring);
        ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) valueSeekBar.getLayoutParams();
        // The margins are set on the existing params object without calling setLayoutParams, so
        // they take effect at the next layout pass.
        clp.setMargins(layoutHelper.dpToPx(25), 0, layoutHelper.dpToPx(25), 0);

        postEditEvent(R.raw.guide_longer, R.string.guide_spring);

        Log2.e("end");
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While exiting, false is returned, so the event is not consumed.
            if (exiting) {
                return false;
            }
            // Raw screen y is used because the handle margins are kept in screen space.
            int Y = (int) event.getRawY();
            switch (v.getId()) {
                case R.id.btn_undo:
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // On press, the pressed drawable is shown only if there is something
                            // to undo. The undo runs on release, and onRenderDone then resets both
                            // icons.
                            if (springImageView.isUndo()) {
                                undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), undoDrawableRes, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            springImageView.undo();
                            onRenderDone();
                            break;
                    }
                    break;
                case R.id.btn_redo:
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            if (springImageView.isRedo()) {
                                redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), redoDrawableRes, null));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            springImageView.redo();
                            onRenderDone();
                            break;
                    }
                    break;
                case R.id.btn_original:
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // clickLocked stays true while the original is held, so the seek bar
                            // listener ignores progress during that time.
                            clickLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            springImageView.showOriginalBitmap(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            clickLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            springImageView.showOriginalBitmap(false);
                            break;
                    }
                    // Runs for every event on this button, including ACTION_MOVE, and passes the
                    // current lock state.
                    notifyEditImage(clickLocked);
                    break;
                case R.id.btn_spring_range_top:
                    // The first handle touch after a render or a seek bar drag calls reset, whose
                    // callback may update topRangePosition. Clearing the flag keeps later touches
                    // from resetting again until onRenderDone or onStartTrackingTouch sets it
                    // back.
                    if (slideEnabled == true) {
                        springImageView.reset(new SpringImageView.OnTopPositionChangeListener() {
                            @Override
                            public void onPositionChanged(int pos) {
                                topRangePosition = pos;
                            }
                        });
                        slideEnabled = false;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            topRangeIcon.setImageResource(topIconSelRes);
                            rangeLayoutParams = (RelativeLayout.LayoutParams) topRangeLayout.getLayoutParams();
                            // Example: a press at raw y 900 on a handle with top margin 800 and
                            // height 60 gives touchOffset 900 - 800 + 30 = 130.
                            touchOffset = Y - rangeLayoutParams.topMargin + topRangeLayout.getHeight() / 2;
                            springImageView.processSpring(false, true);
                            springImageView.setMoving(true, rangeLayoutParams.topMargin + topRangeLayout.getHeight() / 2
                                    , bottomRangePosition + topRangeLayout.getHeight() / 2, slideEnabled);
                            // Dragging a handle sets the amount back to 0. The seek bar listener
                            // skips progress 0, so this does not call initSpring.
                            valueSeekBar.setProgress(0);
                            springImageView.startFadeInAnimation();
                            break;
                        case MotionEvent.ACTION_UP:
                            topRangeIcon.setImageResource(R.drawable.edit_btn_top);
                            springImageView.startFadeOutAnimation();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Y - touchOffset is the new margin minus half the handle height. The
                            // move is dropped when it would reach the image's top edge minus a
                            // handle height, or come within the bottom handle's height of the
                            // bottom handle. The handle then stays at its last valid place.
                            if (Y - touchOffset <= springViewTop + offsetY + springImageView.getInitBitmapCoords()
                                    - topRangeLayout.getHeight()
                                    || Y - touchOffset >= bottomRangePosition - bottomRangeLayout.getHeight()) {
                                break;
                            }

                            // Continuing the example, a finger at y 950 gives 950 - 130 + 30 =
                            // 850: the margin moves by the same 50 px as the finger.
                            rangeLayoutParams.topMargin = Y - touchOffset + topRangeLayout.getHeight() / 2
                            ;
                            // The bottom margin is set to -250 dp on every move.
                            rangeLayoutParams.bottomMargin = (int) DisplayHelper.getInstance(getContext()).dpToPx(-250f);
                            topRangePosition = rangeLayoutParams.topMargin;
                            topRangeLayout.setLayoutParams(rangeLayoutParams);
                            springImageView.setMoving(true, topRangePosition + topRangeLayout.getHeight() / 2
                                    , bottomRangePosition + topRangeLayout.getHeight() / 2, false);
                            break;
                    }
                    break;
                case R.id.btn_spring_range_bottom:
                    if (slideEnabled == true) {
                        springImageView.reset(new SpringImageView.OnTopPositionChangeListener() {
                            @Override
                            public void onPositionChanged(int pos) {
                                topRangePosition = pos;
                            }
                        });
                        slideEnabled = false;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            bottomRangeIcon.setImageResource(bottomIconSelRes);
                            rangeLayoutParams = (RelativeLayout.LayoutParams) bottomRangeLayout.getLayoutParams();
                            // The grip offset uses the top handle's height, the same value the top
                            // branch uses.
                            touchOffset = Y - rangeLayoutParams.topMargin + topRangeLayout.getHeight() / 2;
                            springImageView.processSpring(false, true);
                            springImageView.setMoving(true, topRangePosition + topRangeLayout.getHeight() / 2
                                    , rangeLayoutParams.topMargin + topRangeLayout.getHeight() / 2, slideEnabled);
                            valueSeekBar.setProgress(0);
                            springImageView.startFadeInAnimation();
                            break;
                        case MotionEvent.ACTION_UP:
                            bottomRangeIcon.setImageResource(R.drawable.edit_btn_bottom);
                            springImageView.startFadeOutAnimation();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The bottom handle stays below the top handle's margin and at least
                            // one and a half handle heights above the bottom panel. With a height
                            // of 61, the integer division gives 30 * 3 = 90 px.
                            if (Y - touchOffset <= topRangePosition
                                    || Y - touchOffset >= bottomLayoutLocation[1]
                                    - bottomRangeLayout.getHeight() / 2 * 3) {
                                break;
                            }

                            rangeLayoutParams.topMargin = Y - touchOffset + bottomRangeLayout.getHeight() / 2
                            ;
                            rangeLayoutParams.bottomMargin = (int) DisplayHelper.getInstance(getContext()).dpToPx(-250f);
                            bottomRangePosition = rangeLayoutParams.topMargin;
                            bottomRangeLayout.setLayoutParams(rangeLayoutParams);
                            springImageView.setMoving(true, topRangePosition + topRangeLayout.getHeight() / 2
                                    , bottomRangePosition + topRangeLayout.getHeight() / 2, false);
                            break;
                    }
                    break;
            }
            // Returning true consumes the press, so ACTION_MOVE and ACTION_UP reach this listener.
            return true;
        }
    };

    /**
     * Rebuilds the view with the same steps as the first layout: zero the amount, stop and tear
     * down the current spring, recompute default handle positions, pass the bitmap again and
     * position the handles. onRenderDone then refreshes the undo and redo icons. BaseUtil.cleanUp
     * runs even when the view is null.
     */
    private void resetSpring() {
        if (springImageView != null) {
            if (valueSeekBar != null) {
                valueSeekBar.setProgress(0);
            }
            springImageView.processSpring(false, false);
            springImageView.destory();

            updateSpringLayout();
            springImageView.setData(bitmap, topRangeLayout.getHeight() / 2, imageSize, springViewTop, maxSpringHeight, progressBar, this);

            springImageView.setPosition(topRangePosition, bottomRangePosition, topRangeLayout.getHeight() / 2);

            onRenderDone();
            springImageView.invalidate();
            hideButtons(false);
        }
        BaseUtil.cleanUp();
    }

    @Override
    protected void setExiting(boolean exiting) {
        if (springImageView != null) {
            springImageView.setHideStatus(exiting);
        }
    }

    /**
     * Puts the top handle at 60% and the bottom handle at 80% of the view height, below its screen
     * top and shifted by offsetY. Example: a height of 1000, top 200 and offsetY 0 give 100 * 6 +
     * 200 = 800 and 1000. The division truncates first, so a height of 1005 gives the same result.
     */
    private void updateSpringLayout() {

        int[] springViewLocation = new int[2];
        springImageView.getLocationOnScreen(springViewLocation);
        springViewTop = springViewLocation[1];

        bottomLayoutLocation = new int[2];
        bottomLayout5.getLocationOnScreen(bottomLayoutLocation);

        topRangePosition = ((springImageView.getHeight() / 10) * 6) + springViewTop + offsetY;
        bottomRangePosition = (springImageView.getHeight() / 10) * 8 + springViewTop + offsetY;
        // The positions are computed first, and the layout params are applied only when the views
        // exist.
        if (root == null || springImageView == null || topRangeLayout == null) {
            return;
        }
        RelativeLayout.LayoutParams lp;
        lp = (RelativeLayout.LayoutParams) topRangeLayout.getLayoutParams();
        lp.topMargin = topRangePosition;
        topRangeLayout.setLayoutParams(lp);
        lp = (RelativeLayout.LayoutParams) bottomRangeLayout.getLayoutParams();
        lp.topMargin = bottomRangePosition;
        bottomRangeLayout.setLayoutParams(lp);
    }

    /**
     * Returns null when the progress bar is already visible, which means a save is under way, or
     * when saveBitmap returns null. In the second case the bar is hidden again. When a Single is
     * returned, the bar is left visible.
     */
    public Single<Bitmap> apply() {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> last = springImageView.saveBitmap();
        if (last == null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            return null;
        }
        return last;
    }

    private static void onSpringClick(View view) {
    }

    @Override
    public void onRenderDone() {
        // Re-arms the one-time reset on the next handle touch.
        slideEnabled = true;
        showButtons(true);
        if (undoImage == null || redoImage == null) {
            return;
        }

        // Each icon shows the on state only when that step is available.
        if (springImageView.isUndo()) {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo_on, null));
        } else {
            undoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_undo, null));
        }

        if (springImageView.isRedo()) {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo_on, null));
        } else {
            redoImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_btn_redo, null));
        }
    }

    @Override
    public void onSizeChanged(int w, int h) {
        // The seek bar has no listener until the view reports its size.
        valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (exiting) {
                    return;
                }
                if (clickLocked) {
                    return;
                }
                // Progress 0 is skipped, which includes the resets done on handle press and in
                // resetSpring.
                if (progress != 0) {
                    try {
                        springImageView.initSpring(progress);
                    } catch (IllegalStateException e) {
                        Log2.e("SpringFailed : " + e.getMessage());
                    } catch (Exception e) {
                        Log2.e("SpringFailed : " + e.getMessage());
                        valueSeekBar.setProgress(progress);

                        if (!imageModified) {
                            showToast(true, getString(R.string.spring_failed_image_modified));
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (clickLocked) {
                    return;
                }
                if (originalButton.getVisibility() == View.INVISIBLE) {
                    showButtons(true);
                }
                // Re-enables the one-time reset, so the next handle touch starts from the view's
                // current state.
                slideEnabled = true;
                // The handles are hidden while the amount is dragged and shown again in
                // onStopTrackingTouch.
                topRangeLayout.setVisibility(View.INVISIBLE);
                bottomRangeLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (exiting) {
                    return;
                }
                if (clickLocked) {
                    return;
                }
                springImageView.afterMove();
                topRangeLayout.setVisibility(View.VISIBLE);
                bottomRangeLayout.setVisibility(View.VISIBLE);
                BaseUtil.cleanUp();
            }
        });
        // Example: a view 1200 px high with h 1000 gives offsetY 100. The same value is copied to
        // adjustedOffset.
        offsetY = (springImageView.getHeight() - h) / 2;
        adjustedOffset = offsetY;
        // Back presses are consumed, doing nothing, until this point.
        backAllowed = true;
    }

    @Override
    public boolean onBackPressed(){
        if (!backAllowed) return true;
        return super.onBackPressed();
    }

    @Override
    public void onRegionChanged(int top, int height, int offset, int extraHeight) {
        // Moves only the top handle to the region top reported by the view. Example: top 300,
        // springViewTop 200, getInitBitmapCoords 50, offsetY 100, offset 20 and handle height 60
        // give 300 + 200 + 50 + 80 - 30 = 600.
        adjustedOffset = offsetY - offset;
        topRangePosition = top + springViewTop
                + springImageView.getInitBitmapCoords() + adjustedOffset - topRangeLayout.getHeight() / 2;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topRangeLayout.getLayoutParams();
        lp.topMargin = topRangePosition;
        if (springImageView != null) {
            // The view is given the new margin before setLayoutParams applies it to the handle.
            springImageView.setLastTopPosition(lp.topMargin);
        }
        topRangeLayout.setLayoutParams(lp);
    }

    @Override
    protected void releaseResources() {
        if (springImageView != null) {
            // The view is torn down before it is handed to ViewRecycler. Clearing touchListener
            // stops the field from pointing to the listener.
            springImageView.destory();
            ViewRecycler.recycle(springImageView);
        }
        touchListener = null;
        if (valueSeekBar != null) {
            valueSeekBar.setOnTouchListener(null);
        }
    }

    @Override
    public void onStop2() {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_spring;
    }
}
