/*
 * Draws a camera framing overlay chosen by setGuidelines: lines at the thirds, a translucent white
 * veil with a clear circle cut out, or an evenly spaced tilt grid. setImageSize reduces the
 * tilt-grid line count along one side by the aspect ratio, and setIs16x9 moves the circle up. The
 * mode changes only how onDraw dispatches and which paint colour is set. All geometry is worked
 * out from the view size on every draw.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

/**
 * 사각형 그리드 가이드 라인을 그리기 위한 뷰.
 * <p>
 * setGuidelines 메서드를 호출하면 그려질 가이드 라인이 결정된다.
 */
public class GuideOverlayView extends View {
    /**
     * OFF still takes the thirds path; its paint is made fully transparent, so nothing shows.
     */
    private static final int GUIDELINES_OFF = 0;
    private static final int GUIDELINES_ON = 1;
    private static final int GUIDELINES_CIRCLE = 2;
    public static final int GUIDELINES_TILT = 3;

    private Paint mGuidelinePaint;

    private Paint mGuideCirclePaint;

    private int mGuidelines;

    /**
     * Tilt-grid line counts; setImageSize reduces them but never below 2.
     */
    private int mHoriLine = 7;
    private int mVertiLine = 7;

    private boolean mIs16x9 = false;

    /**
     * Constructor.
     *
     * @param context 외부에서 파라미터를 전달해 주는 값
     */
    public GuideOverlayView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor.
     *
     * @param context 외부에서 파라미터를 전달해 주는 값
     * @param attrs   AttributeSet
     */
    public GuideOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setIs16x9(boolean is16x9) {
        mIs16x9 = is16x9;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null)
            return;

        switch (mGuidelines) {
            case GUIDELINES_OFF:
            case GUIDELINES_ON:
                drawRuleOfThirdsGuidelines(canvas);
                break;
            case GUIDELINES_CIRCLE:
                drawCircleGuide(canvas);
                break;
            case GUIDELINES_TILT:
                drawTiltGuidelines(canvas);
                break;
        }
    }

    /**
     * Sets the current value for the Guide Lines
     * <p>
     * Guidelines value must be set between {@link #GUIDELINES_OFF} and {@link #GUIDELINES_TILT}
     *
     * @param value Guideline value
     */
    public void setGuidelines(int value) {
        if ((value < GUIDELINES_OFF) || (value > GUIDELINES_TILT)) {
            throw new IllegalArgumentException("Guideline value must be set between "
                    + GUIDELINES_OFF + " and " + GUIDELINES_TILT + ". See documentation.");
        }

        this.mGuidelines = value;

        // The circle mode tints only the circle paint and leaves the line paint as it was.
        if (mGuidelines == GUIDELINES_ON)
            mGuidelinePaint.setColor(0xAAF8F8F8);
        else if (mGuidelines == GUIDELINES_TILT)
            mGuidelinePaint.setColor(0x66F8F8F8);
        else if (mGuidelines == GUIDELINES_OFF)
            mGuidelinePaint.setColor(0x00F8F8F8);
        else if(mGuidelines == GUIDELINES_CIRCLE) {
            mGuideCirclePaint.setColor(0xAAf8f8f8);
        }
        invalidate();
    }

    // Create new paint object
    private void init() {

        mGuidelinePaint = new Paint();
        mGuidelinePaint.setColor(Color.parseColor("#AAf8f8f8"));
        mGuidelinePaint.setStrokeWidth(1f);

        mGuideCirclePaint = new Paint();
        // CLEAR makes the circle erase what is beneath it, whatever the paint colour.
        mGuideCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Default Guidelines Setting
        this.mGuidelines = GUIDELINES_OFF;
    }

    public void setGuideLineWidth(int width) {
        if (mGuidelinePaint != null) {
            mGuidelinePaint.setStrokeWidth(width);
        }
    }

    public void setImageSize(int width, int height) {
        // Ratio of the longer to the shorter side; 1920x1080 gives about 1.78.
        float k = (float) (Math.max(width, height)) / (float) (Math.min(width, height));


        if (width > height) {
            // The compound division truncates back to int, so 7 / 1.78 becomes 3. The count is
            // divided again on every call, not reset to 7.
            mHoriLine /= k;
        } else {
            mVertiLine /= k;
        }

        // Keeps at least 2 lines either way; a square image (k of 1) leaves the counts unchanged.
        if (mVertiLine < 2) {
            mVertiLine = 2;
        }

        if (mHoriLine < 2) {
            mHoriLine = 2;
        }

    }

    private void drawRuleOfThirdsGuidelines(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float left = 0;
        float top = 0;

        // Splits the view into equal thirds; a 900 px wide view gets lines at 300 and 600.
        float spacingX = (width - left) / 3;
        float spacingY = (height - top) / 3;
        float cx = 1f;
        // vertical line #1
        float sx = left + cx * spacingX;
        canvas.drawLine(sx, top, sx, height, mGuidelinePaint);

        // vertical line #2
        float xx = width - spacingX;
        canvas.drawLine(xx, top, xx, height, mGuidelinePaint);

        // horizontal line #1
        float sy = top + cx * spacingY;
        canvas.drawLine(left, sy, width, sy, mGuidelinePaint);

        // horizontal line #2
        float xy = height - spacingY;
        canvas.drawLine(left, xy, width, xy, mGuidelinePaint);
    }

    private void drawCircleGuide(Canvas canvas) {

        float width = getWidth();
        float height = getHeight();
        float left = 0;
        float top = 0;
        float widthRad = (width - left) / 2;
        float x = left + widthRad;
        double heightRad = (height - top) / 2;
        double y = top + heightRad;

        // in 16:9 the circle centre is moved up by the 4:3 ratio
        double ratio = mIs16x9 ? 1.33333333333333 : 1.0;

        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());

        // Covers the whole view with translucent white, then the CLEAR circle punches a hole
        // through it.
        canvas.drawColor(Color.parseColor("#ddffffff"));
        // The radius is half the width less 1 px, so the circle spans the width. In 16:9 mode a
        // 1600 px tall view puts its centre at 800 / 1.333, about 600.
        canvas.drawCircle(x, (float) (y / ratio), widthRad - 1f, mGuideCirclePaint);
        canvas.restore();

    }

    private void drawTiltGuidelines(Canvas canvas) {

        float width = getWidth();
        float height = getHeight();
        float left = 0;
        float top = 0;
        // A zero size would make every line fall at 0, so nothing is drawn until the view is laid
        // out.
        if (getWidth() == 0 || getHeight() == 0)
            return;


        float spacingX = width / mVertiLine;
        // Draw vertical lines
        float average = left;
        // Each pass steps first and then draws, so the last line lands on the right edge and none
        // on the left; 7 lines on 700 px fall at 100 through 700.
        for (int i = 0; i < mVertiLine; i++) {
            average += spacingX;
            canvas.drawLine(average, top, average, height, mGuidelinePaint);
        }

        // Draw horizontal lines
        float spacingY = (height - top) / mHoriLine;
        float total = top;

        for (int i = 0; i < mHoriLine; i++) {
            total += spacingY;
            canvas.drawLine(left, total, width, total, mGuidelinePaint);
        }
    }
}
