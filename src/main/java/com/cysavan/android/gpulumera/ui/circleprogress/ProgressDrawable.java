/*
 * Draws one arc stroked with a sweep gradient and animates it as a spinner. An inner controller
 * owns two linear 1250 ms animators that repeat without end: one feeds the arc's start angle and
 * the other its sweep length. Only the start-angle update invalidates, so the two are started
 * together and each frame draws the latest pair. A bounds change recomputes the stroke width, the
 * inset arc rectangle and the gradient center. stop() throws the controller away, and start()
 * builds a new one.
 */
package com.cysavan.android.gpulumera.ui.circleprogress;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

public class ProgressDrawable extends Drawable implements Animatable {

    private static final float CUSTOM_PROGRESS_STROKE_WIDTH_RATIO = 0.125f;
    private static final float CUSTOM_PROGRESS_ROTATE_ANGLE = 90.0f;
    private static final int CUSTOM_PROGRESS_DURATION = 1250; // 1250ms
    /**
     * The constructor replaces this with the minimum stroke width, which also scales the shrink
     * step in onBoundsChange.
     */
    private float CUSTOM_PROGRESS_STROKE_WIDTH = 7.5f;

    private float mCurrentValue;
    private float mSweepValue;
    private int[] mGradientColorListType = {0xFFB5A6DC, 0xFFC59CE1, 0xFFC59CE1, 0xFFF7A8A8, 0xFFF7A8A8, 0xFF77CDC9, 0xFF77CDC9, 0xFFB5A6DC};
    /**
     * Positions pair one-to-one with the colors above, so both arrays must keep the same length.
     * The first and last colors match, so the gradient closes without a seam.
     */
    private float[] mGradientPosList = {0.0f, 0.05f, 0.2f, 0.3f, 0.415f, 0.465f, 0.9f, 1.0f};
    private ProgressAnimator mAnimateController = null;
    private Paint mPaint;

    private RectF mRect = new RectF();

    public ProgressDrawable(float strokeWidth) {
        CUSTOM_PROGRESS_STROKE_WIDTH = strokeWidth;

        initAnimator();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(CUSTOM_PROGRESS_STROKE_WIDTH);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void updateCurrentProgress(float current) {
        // Subtracting 90 shifts the animated range so that a value of 360 draws from 270 degrees,
        // the top of the circle in Canvas angles.
        mCurrentValue = current - CUSTOM_PROGRESS_ROTATE_ANGLE;
        invalidateSelf();
    }

    public void updateSweepProgress(float sweep) {
        // There is no invalidate here, so the new sweep shows on the next invalidate from
        // updateCurrentProgress.
        mSweepValue = sweep;
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            // A positive sweep runs clockwise from mCurrentValue. Both values stay zero until the
            // first update, which gives an empty arc.
            canvas.drawArc(mRect, mCurrentValue, mSweepValue, false, mPaint);
        } catch (Exception ex) {
        }

    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        float strokeWidth = Math.min(bounds.width(), bounds.height()) * CUSTOM_PROGRESS_STROKE_WIDTH_RATIO;
        // Pulls the raw width toward the minimum. With 100 x 100 bounds and a minimum of 5, the
        // raw width is 12.5, the shrink is (12.5 - 5) * 0.075 * 5 = 2.8125, and the result is
        // 9.6875.
        float newStrokeWidth = strokeWidth - (strokeWidth - CUSTOM_PROGRESS_STROKE_WIDTH) * 0.075f * CUSTOM_PROGRESS_STROKE_WIDTH;
        if (newStrokeWidth < CUSTOM_PROGRESS_STROKE_WIDTH) {
            newStrokeWidth = CUSTOM_PROGRESS_STROKE_WIDTH;
        }
        mPaint.setStrokeWidth(newStrokeWidth);

        // The rect is inset by the whole stroke width on each side, so the example leaves a rect
        // 80.625 wide.
        mRect.left = bounds.left + newStrokeWidth;
        mRect.top = bounds.top + newStrokeWidth;
        mRect.right = bounds.right - newStrokeWidth;
        mRect.bottom = bounds.bottom - newStrokeWidth;

        // A width under 1, including a negative one from tiny bounds, counts as 1. Half the width
        // plus the inset gives the center: 80.625 / 2 + 9.6875 = 50 for bounds starting at 0.
        float cx = (mRect.width() < 1) ? 1 : mRect.width();
        cx = cx / 2 + newStrokeWidth;
        float cy = (mRect.height() < 1) ? 1 : mRect.height();
        cy = cy / 2 + newStrokeWidth;

        SweepGradient linearGradient = new SweepGradient(cx, cy, mGradientColorListType, mGradientPosList);
        mPaint.setShader(linearGradient);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private void initAnimator() {
        // A controller is created only when none exists, which lets start() run again after
        // stop().
        if (mAnimateController == null) {
            mAnimateController = new ProgressAnimator(this);
        }
    }

    /**
     * Once stopped, its animators are null and it cannot restart, so the drawable replaces it
     * instead.
     */
    private class ProgressAnimator {

        private ProgressDrawable mDrawable;
        private ValueAnimator mProgressAnimator;
        private ValueAnimator mSweepAnimator;
        private ValueAnimator.AnimatorUpdateListener mSweepAnimatorUpdate = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                try {
                    float sweep = (float) animation.getAnimatedValue();
                    mDrawable.updateSweepProgress(sweep);
                } catch (Exception ex) {
                    stopAnimator(mSweepAnimator);
                }
            }
        };
        private ValueAnimator.AnimatorUpdateListener mMainAnimator = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    float current = (float) animation.getAnimatedValue();
                    mDrawable.updateCurrentProgress(current);
                } catch (Exception ex) {
                    stopAnimator(mProgressAnimator);
                }
            }
        };

        public ProgressAnimator(ProgressDrawable drawable) {
            mDrawable = drawable;
            int duration = (int) (CUSTOM_PROGRESS_DURATION);
            // Thirteen keyframes split 1250 ms into twelve linear steps of about 104 ms each. The
            // angle falls from 360 to 0, so the arc turns counterclockwise, and it turns fastest
            // in the middle steps, at 60 to 70 degrees per step.
            mProgressAnimator = ValueAnimator.ofFloat(360f, 350f, 340f, 320f, 290f, 230f, 170f, 110f, 40f, 30f, 20f, 10f, 0f);
            // The sweep holds at 20 for the first quarter, grows to 160 at two thirds of the
            // cycle, then shrinks back, so the arc is longest while it turns fastest.
            mSweepAnimator = ValueAnimator.ofFloat(20f, 20f, 20f, 20f, 40f, 70f, 90f, 140f, 160f, 60f, 40f, 20f, 20f);

            mProgressAnimator.addUpdateListener(mMainAnimator);
            mProgressAnimator.setDuration(duration);
            mProgressAnimator.setInterpolator(new LinearInterpolator());
            mProgressAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mProgressAnimator.setRepeatMode(ValueAnimator.RESTART);
            mProgressAnimator.setStartDelay(0);

            mSweepAnimator.addUpdateListener(mSweepAnimatorUpdate);
            mSweepAnimator.setDuration(duration);
            mSweepAnimator.setInterpolator(new LinearInterpolator());
            mSweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mSweepAnimator.setRepeatMode(ValueAnimator.RESTART);
            mSweepAnimator.setStartDelay(0);
        }

        public boolean isRunning() {
            if (mProgressAnimator != null) {
                return mProgressAnimator.isRunning();
            } else {
                return false;
            }
        }

        private void startAnimator(ValueAnimator animator) {
            if (animator != null) {
                animator.start();
            }
        }

        private void stopAnimator(ValueAnimator animator) {
            if (animator != null) {
                // end() jumps to the final value and can call the update listeners once more, so
                // stop() clears mDrawable only after both calls.
                animator.end();
            }
        }

        public void start() {
            startAnimator(mProgressAnimator);
            startAnimator(mSweepAnimator);
        }

        public void stop() {
            stopAnimator(mProgressAnimator);
            stopAnimator(mSweepAnimator);

            mProgressAnimator = null;
            mSweepAnimator = null;
            mDrawable = null;
        }
    }


    @Override
    public void start() {
        initAnimator();
        mAnimateController.start();
    }

    @Override
    public void stop() {
        if (mAnimateController != null) {
            mAnimateController.stop();
        }

        mAnimateController = null;
    }

    @Override
    public boolean isRunning() {
        return mAnimateController != null ? mAnimateController.isRunning() : false;
    }
}
