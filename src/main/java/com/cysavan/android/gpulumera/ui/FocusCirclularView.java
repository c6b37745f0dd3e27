/*
 * Draws a focus ring bitmap at a touch point and animates it to show an autofocus cycle. A caller
 * moves it through FOCUS_ING, then FOCUS_FAILED or FOCUS_SUCCESS. Each setFocusState picks the
 * bitmap and tint in decodeBit and restarts focusAnimation, which shrinks the ring to its resting
 * size and then fades the whole view out. Once a result state is drawn, onDraw schedules a delayed
 * FOCUS_NON message that hides the ring.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.ui2.HtmlColors;
import com.elvaren.base.util.MessageHandler;

public class FocusCirclularView extends View {

    /**
     * FOCUS_NON is also the message code that mHandler acts on.
     */
    public static final int FOCUS_NON = 300;
    public static final int FOCUS_ING = 301;
    public static final int FOCUS_FAILED = 302;
    public static final int FOCUS_SUCCESS = 303;

    private Context mContext;
    private int mBottomPadding;
    /**
     * Top-left corner of the bitmap, not the touch point; mBottomPadding is subtracted from mY
     * when drawn.
     */
    private int mX;
    private int mY;
    private boolean mIsAnim = false;

    private Bitmap mFocusBitmap;
    private Matrix mMatrix;
    private int mFocusState;

    private HtmlColors mColorManager;

    private Paint mDrawingPaint;

    private ValueAnimator mAnimator;

    /**
     * Runs the delayed reset posted by onDraw, so the ring is not drawn on the next frame.
     */
    private MessageHandler mHandler = new MessageHandler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == FOCUS_NON) {
                mFocusState = FOCUS_NON;
                invalidate();
            }
        }
    };

    public FocusCirclularView(Context mContext, AttributeSet attributeSet) {
        super(mContext, attributeSet);

        this.mContext = mContext;
        mMatrix = new Matrix();
        mDrawingPaint = new Paint();
        mDrawingPaint.setColor(0xFFFFFFFF);
        mDrawingPaint.setStyle(Paint.Style.STROKE);
        mDrawingPaint.setStrokeWidth(2);

        mFocusState = FOCUS_NON;
    }

    public void setFocusState(int state, int x, int y) {
        mFocusState = state;
        decodeBit();
        // Precondition: mFocusBitmap must be non-null. decodeBit decodes it in FOCUS_ING and the
        // other states keep it, so only a call before the first FOCUS_ING throws here.
        mX = x -  (mFocusBitmap.getWidth()/2);
        mY = y -  (mFocusBitmap.getHeight()/2);
        focusAnimation();
    }

    /**
     * Keeps the last mX and mY, so a result state is shown where the FOCUS_ING ring was placed.
     */
    public void setFocusState(int state) {
        mFocusState = state;
        decodeBit();
        focusAnimation();
    }

    public void setColorManager(HtmlColors colorManager) {
        mColorManager = colorManager;
    }

    public void decodeBit() {
        // Each FOCUS_ING frees the previous bitmap before decoding a fresh one.
        if (mFocusBitmap != null && mFocusState == FOCUS_ING) {
            mFocusBitmap.recycle();
            mFocusBitmap = null;
        }

        switch (mFocusState) {
            case FOCUS_ING:
                mDrawingPaint.setColorFilter(null);
                mFocusBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.camera_focus);
                break;
            // FAILED and SUCCESS keep the bitmap decoded during FOCUS_ING; they change only the
            // paint filter.
            case FOCUS_FAILED:
                mDrawingPaint.setColorFilter(null);
                break;
            case FOCUS_SUCCESS:
                if (mColorManager != null)
                    mDrawingPaint.setColorFilter(new LightingColorFilter(0, mColorManager.getColor()));
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // FOCUS_NON draws nothing, so clearing the state is how the ring disappears.
        if (mFocusState != FOCUS_NON) {
            canvas.drawBitmap(mFocusBitmap, mMatrix, mDrawingPaint);

            if (mFocusState == FOCUS_FAILED || mFocusState == FOCUS_SUCCESS) {
                // Each redraw in a result state replaces the pending reset, so the reset fires 300
                // ms after the last draw.
                if (mHandler.hasMessages(FOCUS_NON)) {
                    mHandler.removeMessages(FOCUS_NON);
                }
                mHandler.sendEmptyMessageDelayed(FOCUS_NON, 300);
            }
        }
    }

    private void focusAnimation() {

        // Cancelling first keeps an older run's update listener from overwriting the matrix or
        // alpha of the new run.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }

        if (mMatrix != null) {
            // A previous run ends with the view alpha at 0, so it is reset before the new run.
            setAlpha(1.0f);
            final Matrix animMatrix = new Matrix(mMatrix);

            // Keyframes are evenly spaced. The first half of the progress scales from 1.3 to 1.0,
            // and the second half fades the alpha from 1.0 to 0.
            mAnimator = ValueAnimator.ofFloat(1.3f , 1.0f , 0.0f);

            mAnimator.setDuration(400L);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scale = (float) animation.getAnimatedValue();

                    if (scale >= 1.0f) {
                        // restore animMatrix
                        mMatrix = new Matrix(animMatrix);
                        // setTranslate replaces the whole matrix, so each frame starts from the
                        // plain offset before scaling.
                        mMatrix.setTranslate(mX, mY - mBottomPadding);
                        // scale matrix
                        if (mFocusBitmap != null && !mFocusBitmap.isRecycled()) {
                            // Scales around the bitmap centre so the ring shrinks in place; at
                            // 1.3, a 100 px ring appears 130 px wide around the same centre.
                            mMatrix.preScale(scale, scale, mFocusBitmap.getWidth() / 2, mFocusBitmap.getHeight() / 2);
                        }

                        invalidate();
                    } else {
                        // Fades the whole view, not just the ring, by the keyframe value.
                        setAlpha(scale);
                    }
                }
            });

            mAnimator.start();
        }
    }

    public void setBottomPadding(int bottom) {
        // Only half the given value is applied; a bottom of 120 lifts the ring by 60 px.
        mBottomPadding = bottom /2;
    }
}
