/*
 * A video-record shutter button that stacks four icons at its centre and cross-fades their alpha
 * when the recording mode changes. setMode picks a 500 ms fade from the previous and the requested
 * mode. onDraw paints every icon on each frame, so the alpha values alone decide which icon shows.
 * While a fade started by setMode(mode) runs, mIsAnimating blocks further mode changes and
 * touch-downs. With touch handling on, onTouchEvent consumes every event, debounces presses and
 * fires the registered click listener when an accepted press is released.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.util.Log2.Logger2;

public class VideoShutterView extends AppCompatImageView {

    /**
     * Lets the host veto a press: returning false from onEnableTouchDown makes the view swallow
     * that ACTION_DOWN without accepting it, so the following ACTION_UP fires no click.
     */
    public interface OnVideoShutterListener {
        boolean onEnableTouchDown();
    }

    public enum ModeVideoShutter {
        NORMAL,
        PAUSE,
        RESUME,
        STOP,
        SHOW
    }

    /**
     * Minimum gap in milliseconds between two accepted presses, measured from the previous
     * accepted ACTION_DOWN; presses that arrive sooner are swallowed.
     */
    private final static long BUTTON_ENABLE_MIN_TIME = 300;
    /**
     * Last mode passed to setMode while no blocking fade ran; it is the "from" side when the next
     * transition is chosen, and it changes at once, before the fade finishes.
     */
    private ModeVideoShutter mModeVideoShutter;
    /**
     * The four icons share the view's centre; only the record icon starts opaque, the others start
     * at alpha 0, and setMode moves alpha between them.
     */
    private Drawable mRecDrawable;
    private Drawable mPauseDrawable;
    private Drawable mResumeDrawable;
    private Drawable mStopDrawable;
    private OnVideoShutterListener mOnVideoShutterListener;
    /**
     * Wall-clock time of the last accepted press; 0 means no press has been accepted yet, which
     * lets the first press through whatever its timing.
     */
    private long mCurrentClickTime;
    /**
     * Set when a fade requested without touch starts, and cleared when any fade ends or is
     * cancelled; while it is set, setMode returns early and presses are refused.
     */
    private boolean mIsAnimating;
    /**
     * When true (the constructor's default), onTouchEvent handles and consumes every event itself;
     * when false, events go to the normal image-view handling.
     */
    private boolean mIsSetTouchAnimation;
    /**
     * True only while the current gesture's ACTION_DOWN was accepted, so ACTION_UP fires the click.
     */
    private boolean mIsDownAccepted;

    public void setTouchAnimation(boolean isSet) {
        mIsSetTouchAnimation = isSet;
    }

    public boolean isAnimating() {
        return mIsAnimating;
    }

    public VideoShutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mModeVideoShutter = ModeVideoShutter.NORMAL;
        mCurrentClickTime = 0;
        // Bounds sit at the origin with the icon's own size; onDraw translates the canvas to
        // centre each icon instead of resizing it.
        mRecDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_dot);
        mRecDrawable.setBounds(0, 0, mRecDrawable.getIntrinsicWidth(), mRecDrawable.getIntrinsicHeight());
        mRecDrawable.setAlpha(0xFF);

        mPauseDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_pause);
        mPauseDrawable.setBounds(0, 0, mPauseDrawable.getIntrinsicWidth(), mPauseDrawable.getIntrinsicHeight());
        mPauseDrawable.setAlpha(0x00);

        mResumeDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_resume);
        mResumeDrawable.setBounds(0, 0, mResumeDrawable.getIntrinsicWidth(), mResumeDrawable.getIntrinsicHeight());
        mResumeDrawable.setAlpha(0x00);

        mStopDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_stop);
        mStopDrawable.setBounds(0, 0, mStopDrawable.getIntrinsicWidth(), mStopDrawable.getIntrinsicHeight());
        mStopDrawable.setAlpha(0x00);

        mIsSetTouchAnimation = true;
    }

    /**
     * Treated as a change that did not come from touch, so the fade raises mIsAnimating and blocks
     * other changes until it ends.
     */
    public void setMode(ModeVideoShutter mode) {
        setMode(mode, false);
    }

    /**
     * Mode에 따라서 버튼 바꾸기
     *
     * @param mode     설정할 모드
     * @param istouch: 터치로 변경하면 애니매이션용
     */
    public void setMode(final ModeVideoShutter mode, final boolean istouch) {
        ValueAnimator va;
        Logger2.error("drawablek semod " + mModeVideoShutter + " " + mode);
        // A request made while a blocking fade runs is dropped entirely: the mode is not stored
        // and no alpha changes.
        if (mIsAnimating) return;
        // Seven from/to pairs get a fade: NORMAL to PAUSE or STOP, RESUME to NORMAL or PAUSE,
        // PAUSE to NORMAL or RESUME, and STOP to NORMAL. Any other pair, including same-mode
        // requests and anything involving SHOW, only stores the new mode and leaves every icon's
        // alpha as it was.
        if (mModeVideoShutter == ModeVideoShutter.NORMAL) {
            // normal 일 때
            if (mode == ModeVideoShutter.PAUSE) {
                // pause 로 바뀌는 경우
                va = ValueAnimator.ofFloat(1f, 0f);
                // The animated value runs from 1 to 0 over 500 ms. The outgoing icon gets
                // value*255 and the incoming one 255 minus that, so at 0.25 the record icon is at
                // 63 and the pause icon at 192, and the two always sum to 255.
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        if (mPauseDrawable != null) mPauseDrawable.setAlpha(0xFF - (int) (alpha * 0xFF));
                        if (mRecDrawable != null) mRecDrawable.setAlpha((int) (alpha * 0xFF));
                        // invalidate schedules onDraw, which is where the new alpha values become
                        // visible.
                        invalidate();
                    }
                });
                va.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // A touch-driven change (istouch true) never raises mIsAnimating, so
                        // during its fade it neither blocks later setMode calls nor refuses
                        // presses.
                        if (!istouch) mIsAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                va.setDuration(500);
                va.start();
            } else if (mode == ModeVideoShutter.STOP) {
                // stop 으로 바뀌는 경우
                va = ValueAnimator.ofFloat(1f, 0f);
                // Same cross-fade as the pause case, but the stop icon takes the record icon's
                // place.
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        if (mStopDrawable != null) mStopDrawable.setAlpha(0xFF - (int) (alpha * 0xFF));
                        if (mRecDrawable != null) mRecDrawable.setAlpha((int) (alpha * 0xFF));
                        invalidate();
                    }
                });

                va.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!istouch) mIsAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                va.setDuration(500);
                va.start();
            }
        } else if (mModeVideoShutter == ModeVideoShutter.RESUME) {
            // resume 에서 바뀌는 경우
            if (mode == ModeVideoShutter.NORMAL) {
                // normal 로 바뀌는 경우
                va = ValueAnimator.ofFloat(1f, 0f);
                // Here the resume icon fades out and the record icon fades in, the reverse
                // direction of the NORMAL branches.
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        if (mResumeDrawable != null) mResumeDrawable.setAlpha((int) (alpha * 0xFF));
                        if (mRecDrawable != null) mRecDrawable.setAlpha(0xFF - (int) (alpha * 0xFF));
                        invalidate();
                    }
                });
                va.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!istouch) mIsAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                va.setDuration(500);
                va.start();
            } else if (mode == ModeVideoShutter.PAUSE) {
                // pause 로 바뀌는 경우
                va = ValueAnimator.ofFloat(1f, 0f);
                // Resume icon out, pause icon in.
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        if (mResumeDrawable != null) mResumeDrawable.setAlpha((int) (alpha * 0xFF));
                        if (mPauseDrawable != null) mPauseDrawable.setAlpha(0xFF - (int) (alpha * 0xFF));
                        invalidate();
                    }
                });
                va.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!istouch) mIsAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                va.setDuration(500);
                va.start();

            }
        } else if (mModeVideoShutter == ModeVideoShutter.PAUSE) {
            // Pause 에서 시작하는 경우 -
            if (mode == ModeVideoShutter.NORMAL) {
                // normal 로 바뀌는 경우
                va = ValueAnimator.ofFloat(1f, 0f);
                // Pause icon out, record icon in.
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        if (mPauseDrawable != null) mPauseDrawable.setAlpha((int) (alpha * 0xFF));
                        if (mRecDrawable != null) mRecDrawable.setAlpha(0xFF - (int) (alpha * 0xFF));
                        invalidate();
                    }
                });
                va.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!istouch) mIsAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                va.setDuration(500);
                va.start();
            } else if (mode == ModeVideoShutter.RESUME) {
                // resume 로 바뀌는 경우
                va = ValueAnimator.ofFloat(1f, 0f);
                // Pause icon out, resume icon in.
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        if (mPauseDrawable != null) mPauseDrawable.setAlpha((int) (alpha * 0xFF));
                        if (mResumeDrawable != null) mResumeDrawable.setAlpha(0xFF - (int) (alpha * 0xFF));
                        invalidate();
                    }
                });
                va.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!istouch) mIsAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                va.setDuration(500);
                va.start();

            }
        } else if (mModeVideoShutter == ModeVideoShutter.STOP) {
            // STOP에서 시작하는경우
            if (mode == ModeVideoShutter.NORMAL) {
                va = ValueAnimator.ofFloat(1f, 0f);
                // Stop icon out, record icon in; this is the only transition that leaves STOP.
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        if (mStopDrawable != null) mStopDrawable.setAlpha((int) (alpha * 0xFF));
                        if (mRecDrawable != null) mRecDrawable.setAlpha(0xFF - (int) (alpha * 0xFF));
                        invalidate();
                    }
                });
                va.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!istouch) mIsAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mIsAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                va.setDuration(500);
                va.start();
            }
        }
        // Stored as soon as the fade starts rather than when it ends, so getMode reports the
        // target mode during the 500 ms fade and the next transition is chosen from it.
        mModeVideoShutter = mode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass first draws the image set on the view, and the four icons are painted
        // over it.
        super.onDraw(canvas);

        // Nothing is painted before the view has been laid out with a width.
        if (getWidth() == 0) return;

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        // The content box excludes padding: a view 200 px wide with 10 px left and right padding
        // has a 180 px content width and its centre at x = 100.
        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // Every icon is drawn on every frame whatever the mode; hidden ones just have alpha 0.
        // Translating to the content centre and then back by half the intrinsic size puts a 60 px
        // icon's left edge at 70 in the example above.
        if (mPauseDrawable != null) {
            canvas.save();
            canvas.translate(
                    (contentWidth / 2) + paddingLeft,
                    (contentHeight / 2) + paddingTop);

            canvas.translate(
                    -mPauseDrawable.getIntrinsicWidth() / 2,
                    -mPauseDrawable.getIntrinsicHeight() / 2);
            mPauseDrawable.draw(canvas);
            canvas.restore();
        }

        if (mResumeDrawable != null) {
            canvas.save();
            canvas.translate(
                    (contentWidth / 2) + paddingLeft,
                    (contentHeight / 2) + paddingTop);

            canvas.translate(
                    -mResumeDrawable.getIntrinsicWidth() / 2,
                    -mResumeDrawable.getIntrinsicHeight() / 2);
            mResumeDrawable.draw(canvas);
            canvas.restore();
        }

        if (mStopDrawable != null) {
            canvas.save();
            canvas.translate(
                    (contentWidth / 2) + paddingLeft,
                    (contentHeight / 2) + paddingTop);

            canvas.translate(
                    -mStopDrawable.getIntrinsicWidth() / 2,
                    -mStopDrawable.getIntrinsicHeight() / 2);
            mStopDrawable.draw(canvas);
            canvas.restore();
        }

        // The record icon is drawn last, so it sits above the other three where both are partly
        // opaque.
        if (mRecDrawable != null) {
            canvas.save();
            canvas.translate(
                    paddingLeft + (contentWidth / 2),
                    paddingTop + (contentHeight / 2));

            canvas.translate(
                    -mRecDrawable.getIntrinsicWidth() / 2,
                    -mRecDrawable.getIntrinsicHeight() / 2);
            mRecDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The branch below returns true for every event, so the view keeps the whole gesture even
        // when a press is refused.
        if (mIsSetTouchAnimation) {
            long currentClickTime = 0;
            boolean isFirst = false;
            // Centring the pivot keeps any scale or rotation applied to the view around its
            // middle; onSizeChanged does the same on resize.
            setPivotX(getWidth() / 2);
            setPivotY(getHeight() / 2);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Cleared first, so every early return below leaves the press unaccepted.
                    mIsDownAccepted = false;
                    if (mOnVideoShutterListener != null) {
                        if (!mOnVideoShutterListener.onEnableTouchDown()) return true;
                    }
                    if (mIsAnimating) return true;
                    // The very first press has no earlier one to measure against, so it is
                    // accepted.
                    if (mCurrentClickTime == 0) {
                        mCurrentClickTime = System.currentTimeMillis();
                        isFirst = true;
                    }
                    // Refused presses do not update mCurrentClickTime, so the gap is always
                    // measured from the last accepted press. If a press is accepted at 1000 ms,
                    // one at 1200 ms (gap 200) is swallowed and one at 1350 ms (gap 350) is
                    // accepted.
                    currentClickTime = System.currentTimeMillis() - mCurrentClickTime;
                    // 300ms 이내 클릭은 무시
                    if (!isFirst && currentClickTime < BUTTON_ENABLE_MIN_TIME) {
                        Logger2.debug("button touchdown ignore ");
                        return true;
                    }
                    Logger2.debug("button touchdown " + currentClickTime);
                    // Restarts the gap measurement from this accepted press.
                    mCurrentClickTime = System.currentTimeMillis();
                    Logger2.error("drawablek down");
                    mIsDownAccepted = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // The click fires only when the matching ACTION_DOWN was accepted, not when it
                    // was ignored, or vetoed by the listener or an animation.
                    if (mIsDownAccepted) callOnClick();
                    // Reset so that a later UP without an accepted DOWN cannot fire a second
                    // click.
                    mIsDownAccepted = false;
                    Logger2.error("drawablek up");
                    break;
                // Cancel leaves mIsDownAccepted unchanged; the next ACTION_DOWN clears it before
                // anything else.
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_MOVE:
                default:
                    break;
            }

            return true;
        } else {
            // With touch handling off, the standard view handling applies, including its own click
            // handling for a clickable view.
            return super.onTouchEvent(event);
        }
    }

    public ModeVideoShutter getMode() {
        return mModeVideoShutter;
    }

    public void setOnVideoShutterListener(OnVideoShutterListener listener) {
        mOnVideoShutterListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the transform pivot at the centre whenever the size changes; integer division
        // drops the half pixel of odd sizes, so a width of 201 gives 100.
        setPivotX(w / 2);
        setPivotY(h / 2);
    }
}
