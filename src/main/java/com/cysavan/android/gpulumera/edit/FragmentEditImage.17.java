package com.cysavan.android.gpulumera.edit;

import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;
import com.cysavan.android.gpulumera.imaging.SaveCallback;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.cysavan.android.gpulumera.ui.EditDrawView;
import com.elvaren.android.engine.filter.BlurFilter;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.log.Logger2;

/**
 * Hosts the image editor's gestures. Swipes switch filters or open and close panels, and a pinch
 * sets the out-focus blur. Every handler first checks the visible layouts and open sub-fragments,
 * so a gesture only acts when nothing with higher priority is showing.
 */
public class FragmentEditImage extends EditFragment implements SaveCallback, StartPointSeekBar.OnSeekListener {
    private ConstraintLayout beautyLayout;
    private ScaleTextView firstMenuText;
    private ScaleTextView secondMenuText;
    private ScaleTextView thirdMenuText;
    private ScaleTextView fourthMenuText;
    private ScaleTextView fifthMenuText;
    private ScaleTextView sixthMenuText;
    private ScaleTextView seventhMenuText;
    private ScaleTextView eighthMenuText;
    private ScaleTextView ninthMenuText;
    private ScaleTextView tenthMenuText;
    private ConstraintLayout whitenLayout;
    private Bitmap editBitmap;
    private ConstraintLayout outFocusLayout;
    private StartPointSeekBar focusSeekBar;
    private BlurFilter blurFilterH;
    private BlurFilter blurFilterV;
    private ConstraintLayout bottomLayout;
    private EditDrawView drawView;
    private ProgressBar progressBar;
    private boolean fromAlbum;
    private CandyFilterManager filterManager;
    private GLImageView glView;
    private ScaleGestureDetector scaleDetector;
    private ConstraintLayout rootLayout;
    private ScaleTextView titleText;
    private View topBarView;
    private ConstraintLayout menuLayout;
    private CustomHorizontalScrollView menuScrollView;
    private CustomHorizontalScrollView beautyScrollView;
    private CustomHorizontalScrollView effectScrollView;
    private View bottomBarView;
    private ConstraintLayout bottomPanel2;
    // minimum swipe distance in pixels for a fling to count
    private int defaultSize = 120;
    private boolean editable = true;

    public enum SaveState {
        SAVED, EDIT, NEED_SAVE
    }

    public interface OnToggleListener {
        void onChanged(boolean z);
    }

    /**
     * Plain holder for a label, an index and a count. Nothing here checks that the index lies
     * inside the count.
     */
    public static class EffectItem {
        private String label;
        private int index;
        private int count;

        public EffectItem(String str, int i, int i2) {
            this.label = str;
            this.index = i;
            this.count = i2;
        }

        public String getLabel() {
            return this.label;
        }

        public int getCount() {
            return this.count;
        }

        public int getIndex() {
            return this.index;
        }
    }

    /**
     * Immutable pair of ints. The order of the two values is whatever the caller passed in.
     */
    public static class IntPair {
        private int first;
        private int second;

        public IntPair(int i, int i2) {
            this.first = i;
            this.second = i2;
        }

        public int getSecond() {
            return this.second;
        }

        public int getFirst() {
            return this.first;
        }
    }

    /**
     * Turns raw touches into editor actions. Its checks have to run in the order written: the
     * progress bar always wins, then the modal layouts, then the open sub-fragments.
     */
    private class EditGestureListener extends GestureDetector.SimpleOnGestureListener {
        public EditGestureListener() {
        }

        /**
         * Returning true here claims the touch sequence for this detector. While work is running,
         * or while the filter or adjust screen is open, the touch is swallowed instead of reaching
         * the default handling.
         */
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == View.VISIBLE) {
                return true;
            }
            // When the image did not come from the album, the filter and adjust checks below are
            // skipped and the default result is used.
            if (!FragmentEditImage.this.fromAlbum) {
                return super.onDown(motionEvent);
            }
            if (FragmentEditImage.this.getFilterFragment() != null) {
                return true;
            }
            if (FragmentEditImage.this.isAdjustShowing()) {
                Logger2.e("1");
                return true;
            }
            return super.onDown(motionEvent);
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
            boolean fromAlbum = FragmentEditImage.this.fromAlbum;
            return super.onScroll(motionEvent, motionEvent2, f, f2);
        }

        /**
         * A single tap is swallowed while work is running or while an out-focus, bottom or
         * whitening layout is visible. In every other case it falls through to return false, so
         * other handlers can still see it.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            Logger2.e("alex back");
            Logger2.e("");
            if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (FragmentEditImage.this.outFocusLayout != null && FragmentEditImage.this.outFocusLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (FragmentEditImage.this.bottomLayout != null && FragmentEditImage.this.bottomLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (FragmentEditImage.this.whitenLayout != null && FragmentEditImage.this.whitenLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (!FragmentEditImage.this.isAdjustShowing() && FragmentEditImage.this.getFaceLiftFragment() == null && FragmentEditImage.this.getSpringFragment() == null && FragmentEditImage.this.getNoseFragment() == null && FragmentEditImage.this.getEyeFragment() == null && FragmentEditImage.this.getBlurFragment() == null && FragmentEditImage.this.getDarkCircleFragment() == null && FragmentEditImage.this.getSmileFragment() == null && FragmentEditImage.this.getTiltFragment() == null && FragmentEditImage.this.getCropFragment() == null && FragmentEditImage.this.getRotateFragment() == null && FragmentEditImage.this.getMosaicFragment() == null && FragmentEditImage.this.getBreastFragment() == null && FragmentEditImage.this.getMaleAbsFragment() == null && FragmentEditImage.this.getFemaleAbsFragment() == null && FragmentEditImage.this.getChestFragment() == null && FragmentEditImage.this.getFemaleBreastFragment() == null && FragmentEditImage.this.getSkintoneFragment() == null && FragmentEditImage.this.getWaistFragment() == null && FragmentEditImage.this.getPelvisFragment() == null) {
                boolean editable = FragmentEditImage.this.editable;
            }
            if (FragmentEditImage.this.getActivity() != null) {
                ((JPActivity) FragmentEditImage.this.getActivity()).isBackBlocked();
            }
            return false;
        }

        /**
         * A fling acts only when it is mostly along one axis and travels more than defaultSize
         * pixels along it. The horizontal test comes first, so a diagonal fling counts only on its
         * longer axis. For example, a move of dx = -150 and dy = 40 is a left swipe because 150 >
         * 40 and 150 > 120. A move of dx = -100 does nothing, because it is under the threshold.
         */
        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
            Logger2.e("");
            try {
                // A tie, where the horizontal and vertical distances are equal, is treated as
                // vertical.
                if (Math.abs(motionEvent2.getX() - motionEvent.getX()) > Math.abs(motionEvent2.getY() - motionEvent.getY())) {
                    // Leftward swipe: the finger ends left of where it started. With the filter
                    // screen open, this steps to the next filter.
                    if (motionEvent.getX() - motionEvent2.getX() > ((float) FragmentEditImage.this.defaultSize)) {
                        if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        // None of the modal layouts may be visible and no body or face
                        // sub-fragment may be open. Otherwise the swipe is consumed without doing
                        // anything.
                        if (!((FragmentEditImage.this.outFocusLayout != null && FragmentEditImage.this.outFocusLayout.getVisibility() == View.VISIBLE) || ((FragmentEditImage.this.bottomLayout != null && FragmentEditImage.this.bottomLayout.getVisibility() == View.VISIBLE) || ((FragmentEditImage.this.whitenLayout != null && FragmentEditImage.this.whitenLayout.getVisibility() == View.VISIBLE) || FragmentEditImage.this.getFaceLiftFragment() != null || FragmentEditImage.this.getSpringFragment() != null || FragmentEditImage.this.getNoseFragment() != null || FragmentEditImage.this.getEyeFragment() != null || FragmentEditImage.this.getBlurFragment() != null || FragmentEditImage.this.getDarkCircleFragment() != null || FragmentEditImage.this.getSmileFragment() != null || FragmentEditImage.this.getTiltFragment() != null || FragmentEditImage.this.getCropFragment() != null || FragmentEditImage.this.getRotateFragment() != null || FragmentEditImage.this.getMosaicFragment() != null || FragmentEditImage.this.getBreastFragment() != null || FragmentEditImage.this.getMaleAbsFragment() != null || FragmentEditImage.this.getFemaleAbsFragment() != null || FragmentEditImage.this.getChestFragment() != null || FragmentEditImage.this.getFemaleBreastFragment() != null || FragmentEditImage.this.getSkintoneFragment() != null || FragmentEditImage.this.getWaistFragment() != null || FragmentEditImage.this.getPelvisFragment() != null)))) {
                            if (FragmentEditImage.this.getFilterFragment() != null && FragmentEditImage.this.filterManager != null) {
                                FragmentEditImage.this.filterManager.nextFilter();
                            } else if (FragmentEditImage.this.getAutoBeautyFragment() == null && FragmentEditImage.this.editable) {
                                if (!FragmentEditImage.this.fromAlbum && FragmentEditImage.this.getActivity() != null) {
                                    ((JPActivity) FragmentEditImage.this.getActivity()).isBackBlocked();
                                }
                                return false;
                            }
                        }
                    } else if (motionEvent2.getX() - motionEvent.getX() > ((float) FragmentEditImage.this.defaultSize)) {
                        if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        if (!((FragmentEditImage.this.outFocusLayout != null && FragmentEditImage.this.outFocusLayout.getVisibility() == View.VISIBLE) || ((FragmentEditImage.this.bottomLayout != null && FragmentEditImage.this.bottomLayout.getVisibility() == View.VISIBLE) || ((FragmentEditImage.this.whitenLayout != null && FragmentEditImage.this.whitenLayout.getVisibility() == View.VISIBLE) || FragmentEditImage.this.getFaceLiftFragment() != null || FragmentEditImage.this.getSpringFragment() != null || FragmentEditImage.this.getNoseFragment() != null || FragmentEditImage.this.getEyeFragment() != null || FragmentEditImage.this.getBlurFragment() != null || FragmentEditImage.this.getDarkCircleFragment() != null || FragmentEditImage.this.getSmileFragment() != null || FragmentEditImage.this.getTiltFragment() != null || FragmentEditImage.this.getCropFragment() != null || FragmentEditImage.this.getRotateFragment() != null || FragmentEditImage.this.getMosaicFragment() != null || FragmentEditImage.this.getBreastFragment() != null || FragmentEditImage.this.getMaleAbsFragment() != null || FragmentEditImage.this.getFemaleAbsFragment() != null || FragmentEditImage.this.getChestFragment() != null || FragmentEditImage.this.getFemaleBreastFragment() != null || FragmentEditImage.this.getSkintoneFragment() != null || FragmentEditImage.this.getWaistFragment() != null || FragmentEditImage.this.getPelvisFragment() != null)))) {
                            if (FragmentEditImage.this.getFilterFragment() != null && FragmentEditImage.this.filterManager != null) {
                                FragmentEditImage.this.filterManager.previousFilter();
                            } else if (FragmentEditImage.this.getAutoBeautyFragment() == null && FragmentEditImage.this.editable) {
                                if (!FragmentEditImage.this.fromAlbum && FragmentEditImage.this.getActivity() != null) {
                                    ((JPActivity) FragmentEditImage.this.getActivity()).isBackBlocked();
                                }
                                return false;
                            }
                        }
                    }
                } else if (motionEvent.getY() - motionEvent2.getY() > ((float) FragmentEditImage.this.defaultSize)) {
                    if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0) {
                        return true;
                    }
                    // While a modal layout is showing, an upward swipe is only logged and ignored.
                    if (FragmentEditImage.this.whitenLayout != null && FragmentEditImage.this.whitenLayout.getVisibility() == 0) {
                        Logger2.e("layout_effect_whitenning_bottom pass");
                    } else if (FragmentEditImage.this.outFocusLayout != null && FragmentEditImage.this.outFocusLayout.getVisibility() == 0) {
                        Logger2.e("layout_effect_outfocusing_bottom pass");
                    } else if (FragmentEditImage.this.bottomLayout != null && FragmentEditImage.this.bottomLayout.getVisibility() == 0) {
                        Logger2.e("layout_effect_smoothskin_bottom pass");
                    } else if (FragmentEditImage.this.getFaceLiftFragment() == null && FragmentEditImage.this.getSpringFragment() == null && FragmentEditImage.this.getNoseFragment() == null && FragmentEditImage.this.getEyeFragment() == null && FragmentEditImage.this.getBlurFragment() == null && FragmentEditImage.this.getDarkCircleFragment() == null && FragmentEditImage.this.getSmileFragment() == null && FragmentEditImage.this.getTiltFragment() == null && FragmentEditImage.this.getCropFragment() == null && FragmentEditImage.this.getRotateFragment() == null && FragmentEditImage.this.getMosaicFragment() == null && FragmentEditImage.this.getBreastFragment() == null && FragmentEditImage.this.getMaleAbsFragment() == null && FragmentEditImage.this.getFemaleAbsFragment() == null && FragmentEditImage.this.getChestFragment() == null && FragmentEditImage.this.getFemaleBreastFragment() == null && FragmentEditImage.this.getSkintoneFragment() == null && FragmentEditImage.this.getWaistFragment() == null && FragmentEditImage.this.getPelvisFragment() == null && FragmentEditImage.this.getAutoBeautyFragment() == null && FragmentEditImage.this.getFilterFragment() == null) {
                        if (FragmentEditImage.this.bottomPanel2 != null && FragmentEditImage.this.bottomPanel2.getVisibility() != View.VISIBLE) {
                            FragmentEditImage.this.animateEditPanel(true);
                        }
                    }
                } else if (motionEvent2.getY() - motionEvent.getY() > ((float) FragmentEditImage.this.defaultSize)) {
                    if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0) {
                        // Unlike the other branches, this one returns false while the progress bar
                        // is visible, so the fling is not consumed.
                        return false;
                    }
                    if (FragmentEditImage.this.getFilterFragment() != null) {
                        FragmentEditImage.this.onBackPressed();
                    } else if (FragmentEditImage.this.bottomPanel2 != null && FragmentEditImage.this.bottomPanel2.getVisibility() == View.VISIBLE) {
                        FragmentEditImage.this.onBackPressed();
                    } else if (FragmentEditImage.this.beautyLayout != null && FragmentEditImage.this.beautyLayout.getVisibility() == View.VISIBLE) {
                        FragmentEditImage.this.onBackPressed();
                    } else if (FragmentEditImage.this.isAdjustShowing()) {
                        FragmentEditImage.this.onBackPressed();
                    } else if (FragmentEditImage.this.whitenLayout != null && FragmentEditImage.this.whitenLayout.getVisibility() == View.VISIBLE) {
                        FragmentEditImage.this.onBackPressed();
                    } else if (FragmentEditImage.this.bottomLayout != null && FragmentEditImage.this.bottomLayout.getVisibility() == View.VISIBLE) {
                        FragmentEditImage.this.onBackPressed();
                    } else if ((FragmentEditImage.this.outFocusLayout == null || FragmentEditImage.this.outFocusLayout.getVisibility() != View.VISIBLE) && FragmentEditImage.this.getFaceLiftFragment() == null && FragmentEditImage.this.getSpringFragment() == null && FragmentEditImage.this.getNoseFragment() == null && FragmentEditImage.this.getEyeFragment() == null && FragmentEditImage.this.getBlurFragment() == null && FragmentEditImage.this.getDarkCircleFragment() == null && FragmentEditImage.this.getSmileFragment() == null && FragmentEditImage.this.getTiltFragment() == null && FragmentEditImage.this.getCropFragment() == null && FragmentEditImage.this.getRotateFragment() == null && FragmentEditImage.this.getMosaicFragment() == null && FragmentEditImage.this.getBreastFragment() == null && FragmentEditImage.this.getMaleAbsFragment() == null && FragmentEditImage.this.getFemaleAbsFragment() == null && FragmentEditImage.this.getChestFragment() == null && FragmentEditImage.this.getFemaleBreastFragment() == null && FragmentEditImage.this.getSkintoneFragment() == null && FragmentEditImage.this.getWaistFragment() == null && FragmentEditImage.this.getPelvisFragment() == null && FragmentEditImage.this.getAutoBeautyFragment() == null && FragmentEditImage.this.editable && FragmentEditImage.this.getActivity() != null) {
                        if (!FragmentEditImage.this.fromAlbum && FragmentEditImage.this.getActivity() != null) {
                            ((JPActivity) FragmentEditImage.this.getActivity()).isBackBlocked();
                        }
                        return false;
                    }
                    // Any open layer that was not handled above still consumes the downward swipe
                    // here.
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * The pinch gesture drives the out-focus blur strength. It is active only while the out-focus
     * layout is visible.
     */
    private class FadeScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            Logger2.e("scalee1!!!!!!!!!");
            // Returning false here makes the detector ignore the rest of the pinch. Scaling
            // therefore never starts unless the out-focus layout is visible and the draw view
            // exists.
            if (FragmentEditImage.this.outFocusLayout == null || FragmentEditImage.this.outFocusLayout.getVisibility() != View.VISIBLE || FragmentEditImage.this.drawView == null) {
                return false;
            }
            FragmentEditImage.this.drawView.showFadeGuide();
            return true;
        }

        /**
         * The fade guide is hidden only under the same condition that showed it, so a pinch that
         * never began leaves the guide alone.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            if (FragmentEditImage.this.outFocusLayout != null && FragmentEditImage.this.outFocusLayout.getVisibility() == View.VISIBLE && FragmentEditImage.this.drawView != null) {
                FragmentEditImage.this.drawView.hideFadeGuide();
            }
            super.onScaleEnd(scaleGestureDetector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Span changes under 4 pixels are ignored. Returning false keeps the previous span as
            // the reference point, so slow pinches still add up until they pass the threshold.
            if (Math.abs(scaleGestureDetector.getPreviousSpan() - scaleGestureDetector.getCurrentSpan()) < 4.0f) {
                return false;
            }
            float f;
            if (FragmentEditImage.this.outFocusLayout != null && FragmentEditImage.this.outFocusLayout.getVisibility() == View.VISIBLE) {
                if (FragmentEditImage.this.blurFilterH != null) {
                    // The scale factor is clamped to 0.8..1.2 and turned into a step of -20..+20
                    // progress points per event. For example, a factor of 1.1 gives +10, and a
                    // factor of 0.5 clamps to 0.8 and gives -20.
                    f = (Math.max(Math.min(scaleGestureDetector.getScaleFactor(), 1.2f), 0.8f) - 1.0f) * 100.0f;
                    float progress = (float) FragmentEditImage.this.focusSeekBar.getProgress();
                    // The new progress is kept within 0..100. For example, 95 + 10 becomes 100,
                    // and 5 - 20 becomes 0.
                    float max = Math.max(Math.min(progress + f, 100.0f), 0.0f);
                    FragmentEditImage.this.focusSeekBar.setValue((int) max);
                    if (FragmentEditImage.this.blurFilterH != null) {
                        // ratio = progress / 200 + 0.1, capped at 0.5. It reaches the cap once
                        // progress is 80 or more. For example, progress 60 gives 0.4, and progress
                        // 0 gives 0.1.
                        float ratio = Math.min(max / 200.0f + 0.1f, 0.5f);
                        // Both blur passes get ratio + 0.1, which stays within 0.2..0.6. For
                        // example, progress 60 gives a radius of 0.5.
                        f = 0.1f + ratio;
                        FragmentEditImage.this.blurFilterH.setRadius(f);
                        // The horizontal and vertical passes always share one radius. If they
                        // differed, the blur would stretch along one axis.
                        FragmentEditImage.this.blurFilterV.setRadius(f);
                        // The GL view redraws only on request, so the new radius would not show
                        // without this call.
                        FragmentEditImage.this.glView.requestRender();
                        if (FragmentEditImage.this.drawView != null && FragmentEditImage.this.drawView.getVisibility() == View.VISIBLE) {
                            // The fade circle's radius uses the view's shorter side times ratio.
                            // For example, a 1080 x 1920 view at ratio 0.4 gives 432 pixels. At
                            // the cap of 0.5, the circle spans the full shorter side.
                            int min = (int) (((float) Math.min(FragmentEditImage.this.drawView.getWidth(), FragmentEditImage.this.drawView.getHeight())) * ratio);
                            FragmentEditImage.this.drawView.setFadeRadius(min);
                            FragmentEditImage.this.drawView.invalidate();
                        }
                    }
                    Logger2.e("SCALE EDIT PRE " + max);
                    // The event is consumed only after the seek bar and the blur have both been
                    // updated.
                    return true;
                }
            }
            return false;
        }
    }

}
