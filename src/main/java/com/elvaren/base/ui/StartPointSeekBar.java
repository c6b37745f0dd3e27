/*
 * Draws a horizontal seek bar over a double range whose highlighted segment runs from the position
 * of value 0 to the thumb, instead of from the left edge. The thumb's place is kept as a
 * normalized fraction from 0 to 1. Touch x is mapped to that fraction through a padded track, and
 * normalizedToValue turns the fraction into a range value. onTouchEvent follows one active
 * pointer, updates the thumb and reports progress, start and stop to an OnSeekListener. onDraw
 * paints the background line, the highlighted range, the thumb bitmap and optional text above it.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.elvaren.base.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.FontHelper;

public class StartPointSeekBar extends View {
    public interface OnSeekListener {
        void onProgressChanged(StartPointSeekBar seekBar, double progress);

        void onStartTrackingTouch(StartPointSeekBar seekBar);

        void onStopTrackingTouch(StartPointSeekBar seekBar);
    }

    /**
     * Notified from onTouchEvent and from setValue(value, true); a null listener is skipped
     * everywhere.
     */
    protected OnSeekListener listener;

    /**
     * The default range of -100 to 100 puts value 0, the start of the highlighted segment, in the
     * middle of the track.
     */
    private static final float DEFAULT_MAX_VALUE = 100;
    private static final float DEFAULT_MIN_VALUE = -100;

    /**
     * These copy the platform's pointer-up action code and the pointer-index mask and shift.
     * onTouchEvent matches the action code, and onSecondaryPointerUp uses the mask and shift to
     * find which pointer lifted.
     */
    public static final int ACTION_POINTER_UP = 0x6, ACTION_POINTER_INDEX_MASK = 0x0000ff00,
        ACTION_POINTER_INDEX_SHIFT = 8;

    /**
     * Static, so one Paint is shared by every instance. onDraw sets its color before each
     * rectangle it draws.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected static final int DEFAULT_RANGE_COLOR = Color.parseColor("#77cdc9");
    protected static final int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#dddddd");

    private static final int BEAUTY_RANGE_COLOR = Color.parseColor("#f7a8a8");
    private static final int BEAUTY_BACKGROUND_COLOR = Color.parseColor("#dddddd");

    /**
     * Thickness of the track in pixels. It starts at 1 dp, and setLineHeight takes dp.
     */
    private float lineHeight;

    /**
     * These are taken once from the initial thumb bitmap and are final. Replacing the bitmaps
     * later through setThumb or isBeauty does not update them.
     */
    private final float thumbHalfWidth;
    private final float thumbHalfHeight;
    private final float thumbWidth;

    private Bitmap thumbImage;
    private Bitmap thumbPressedImage;

    private Drawable mThumb;
    private double absoluteMinValue, absoluteMaxValue;
    /**
     * Fraction along the track, where 0 maps to absoluteMinValue and 1 to absoluteMaxValue.
     * Starting at 0 puts the thumb at the minimum, -100 by default.
     */
    private double normalizedThumbValue = 0;

    private int defaultRangeColor;
    private int defaultBackgroundColor;

    /**
     * Sentinel pointer id held until the first ACTION_DOWN records a real one.
     */
    public static final int INVALID_POINTER_ID = 255;

    private int mActivePointerId = INVALID_POINTER_ID;

    private boolean isThumbPressed;
    /**
     * Horizontal inset on each side of the track, in pixels. It defaults to half the thumb width
     * so the thumb stays inside the view at either end.
     */
    private float padding;
    /**
     * X of the active pointer when it went down, compared against the touch slop in ACTION_MOVE.
     */
    private float mDownMotionX;
    private int scaledTouchSlop;
    /**
     * Set only by onStartTrackingTouch and cleared only by onStopTrackingTouch.
     */
    private boolean isDragging;

    /**
     * When true, every ACTION_MOVE while the thumb is pressed reports progress.
     */
    private boolean notifyWhileDragging = true;
    private boolean mIsShowThumbText = false;
    private String mInputString;
    /**
     * Height in pixels, read from a dimension resource, used by onMeasure for any height mode
     * other than EXACTLY.
     */
    private int WRAP_CONTENT_HEIGHT;

    public void setOnSeekBarChangeListener(OnSeekListener listener) {
        this.listener = listener;
    }

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Null typeface and -1 size or color mean keep the current setting. Because the int -1 is also
     * opaque white (0xFFFFFFFF), passing white leaves the color unchanged.
     */
    public void setTextInfo(Typeface typeface, float textSize, int color) {
        if (mTextPaint != null) {
            if (typeface != null) mTextPaint.setTypeface(typeface);

            if (textSize != -1) mTextPaint.setTextSize(textSize);

            if (color != -1) mTextPaint.setColor(color);
        }
    }

    /**
     * Replaces the half-thumb default inset in pixels. It does not redraw or re-measure.
     */
    public void setLRPadding(int value) {
        padding = value;
    }

    public StartPointSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // styleable resources
        TypedArray ta =
            context.obtainStyledAttributes(attrs, R.styleable.StartPointSeekBar, defStyleAttr, 0);

        final Drawable imageThumb = ta.getDrawable(R.styleable.StartPointSeekBar_thumbDrawable);

        // Thumb drawables, whether from attributes or defaults, are cast to BitmapDrawable, so
        // other drawable types throw ClassCastException here.
        if (imageThumb == null) thumbImage =
            ((BitmapDrawable) getResources().getDrawable(R.drawable.thumb_zoom)).getBitmap();
        else thumbImage = ((BitmapDrawable) imageThumb).getBitmap();

        final Drawable imagePressedThumb =
            ta.getDrawable(R.styleable.StartPointSeekBar_thumbPressedDrawable);

        if (imagePressedThumb == null) thumbPressedImage =
            ((BitmapDrawable) getResources().getDrawable(R.drawable.thumb_zoom_sel)).getBitmap();
        else thumbPressedImage = ((BitmapDrawable) imagePressedThumb).getBitmap();

        // Both bounds are read as floats and stored as doubles. Nothing here checks that min is
        // below max.
        absoluteMinValue =
            ta.getFloat(R.styleable.StartPointSeekBar_minValue, DEFAULT_MIN_VALUE);
        absoluteMaxValue =
            ta.getFloat(R.styleable.StartPointSeekBar_maxValue, DEFAULT_MAX_VALUE);

        defaultBackgroundColor =
            ta.getColor(R.styleable.StartPointSeekBar_defaultBackgroundColor,
                DEFAULT_BACKGROUND_COLOR);
        defaultRangeColor =
            ta.getColor(R.styleable.StartPointSeekBar_defaultBackgroundRangeColor,
                DEFAULT_RANGE_COLOR);
        // The track starts 1 dp thick.
        lineHeight = DisplayHelper.getInstance(getContext()).scaleDpToPx(1);

        ta.recycle();
        // end styleable resources

        thumbWidth = thumbImage.getWidth();
        thumbHalfWidth = 0.5f * thumbWidth;
        thumbHalfHeight = 0.5f * thumbImage.getHeight();
        // The half-thumb inset keeps the thumb centered on the track ends at fractions 0 and 1.
        this.padding = thumbHalfWidth;

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Finger travel in pixels past which a move counts as a drag, in ACTION_MOVE.
        scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        mTextPaint = new TextPaint();
        mTextPaint.setTextSize(DisplayHelper.getInstance(getContext()).scaleDpToPx(12));
        mTextPaint.setTypeface(FontHelper.getRegularTypeface(getContext()));
        mTextPaint.setColor(Color.parseColor("#454545"));

        // Converted once here, so onMeasure does no resource lookup.
        WRAP_CONTENT_HEIGHT = (int) DisplayHelper.getInstance(getContext())
            .scaleDimenIdToPx(R.dimen.start_point_seekbar_wrap_height);
    }

    private TextPaint mTextPaint;

    /**
     * The normalized thumb fraction is kept, so the thumb stays put and its value changes. For
     * example, 0.5 reads 0 in -100..100 but 25 in 0..50. This call does not redraw.
     */
    public void setAbsoluteMinMaxValue(double minValue, double maxValue) {
        this.absoluteMinValue = minValue;
        this.absoluteMaxValue = maxValue;
    }

    /**
     * The width is 200 px when unconstrained. Under AT_MOST or UNSPECIFIED the height is
     * WRAP_CONTENT_HEIGHT whatever the spec size; otherwise it is the spec size.
     */
    @Override protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width,
            MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY ? WRAP_CONTENT_HEIGHT
                : height);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled bar pass the gesture on.
        if (!isEnabled()) return false;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // On ACTION_DOWN there is one pointer, so the last index is that pointer.
                mActivePointerId = event.getPointerId(event.getPointerCount() - 1);
                mDownMotionX = event.getX(event.findPointerIndex(mActivePointerId));

                // A press anywhere on the bar grabs the thumb. trackTouchEvent then jumps it to
                // the touch x at once.
                isThumbPressed = true;
                setPressed(true);
                invalidate();
                // onStartTrackingTouch sets isDragging here, so later moves in this gesture go
                // straight to trackTouchEvent. The slop branch below runs only while
                // isThumbPressed is true and isDragging is false.
                onStartTrackingTouch();
                trackTouchEvent(event);
                // Stops ancestors such as scroll containers from intercepting the rest of the
                // gesture.
                attemptClaimDrag();

                if (listener != null) {
                    // The listener gets the jumped-to progress before onStartTrackingTouch.
                    listener.onProgressChanged(StartPointSeekBar.this,
                        normalizedToValue(this.normalizedThumbValue));
                    listener.onStartTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The pointer at the last index becomes the active one, and its x becomes the new
                // slop reference.
                final int pointerIndex = event.getPointerCount() - 1;
                mDownMotionX = event.getX(pointerIndex);
                mActivePointerId = event.getPointerId(pointerIndex);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                if (isThumbPressed) {
                    if (isDragging) {
                        trackTouchEvent(event);
                    } else {
                        // Scroll to follow the motion event
                        final int index = event.findPointerIndex(mActivePointerId);
                        final float x = event.getX(index);

                        if (Math.abs(x - mDownMotionX) > scaledTouchSlop) {
                            setPressed(true);
                            invalidate();
                            onStartTrackingTouch();
                            trackTouchEvent(event);
                            attemptClaimDrag();
                        }
                    }

                    // Reports on every move event while pressed, even when the value has not
                    // changed.
                    if (notifyWhileDragging && listener != null) {
                        listener.onProgressChanged(this,
                            normalizedToValue(normalizedThumbValue));
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Either branch ends with isDragging false. A drag or a tap both leave the thumb
                // at the release x.
                if (isDragging) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold
                    // should
                    // be interpreted as a tap-seek to that location.
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                }
                isThumbPressed = false;
                invalidate();

                // Final progress is reported before onStopTrackingTouch.
                if (listener != null) {
                    listener.onProgressChanged(this,
                        normalizedToValue(normalizedThumbValue));
                    listener.onStopTrackingTouch(this);
                }
                break;

            case ACTION_POINTER_UP:
                // Hands tracking to the remaining pointer if the active one lifted.
                onSecondaryPointerUp(event);
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                // The thumb stays where the last event put it. The listener's stop callback runs
                // even if no drag was in progress.
                if (isDragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                invalidate();
                break;
        }
        return true;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        // Extracts the lifting pointer's index from the action bits.
        final int pointerIndex = (ev.getAction() & ACTION_POINTER_INDEX_MASK)
            >> ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mDownMotionX = ev.getX(newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    private void attemptClaimDrag() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Maps the active pointer's x through the padded track to a fraction and moves the thumb
     * there.
     */
    private void trackTouchEvent(MotionEvent event) {
        final int index = event.findPointerIndex(mActivePointerId);
        final float x = event.getX(index);
        setNormalizedValue(screenToNormalized(x));
    }

    /**
     * With width 240 and padding 20 the usable span is 200. x = 120 gives (120 - 20) / 200 = 0.5,
     * and x = 10 gives -0.05, clamped to 0.
     */
    private double screenToNormalized(float screenCoord) {
        int width = getWidth();
        if (width <= 2 * padding) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            double result = (screenCoord - padding) / (width - 2 * padding);
            return Math.min(1d, Math.max(0d, result));
        }
    }

    /**
     * Linear map; 0.5 in -100..100 gives -100 + 0.5 × 200 = 0.
     */
    protected double normalizedToValue(double normalized) {
        return absoluteMinValue + normalized * (absoluteMaxValue - absoluteMinValue);
    }

    /**
     * A zero-width range returns 0 to avoid dividing by zero. Value 50 in -100..100 gives 150 /
     * 200 = 0.75.
     */
    protected double valueToNormalized(double value) {
        if (0 == absoluteMaxValue - absoluteMinValue) {
            return 0d;
        }
        return (value - absoluteMinValue) / (absoluteMaxValue - absoluteMinValue);
    }

    protected void setNormalizedValue(double value) {
        // Only the lower bound is clamped here; screenToNormalized already caps the fraction at 1.
        // No listener is notified.
        this.normalizedThumbValue = Math.max(0d, value);
        invalidate();
    }

    public void setValue(double value) {
        setValue(value, false);
    }

    /**
     * Values outside the range throw. With -100..100, value 150 gives 1.25 and is rejected.
     * Passing isShowLog true reports the new progress to the listener.
     */
    public void setValue(double value, boolean isShowLog) {
        double normalizedValue = valueToNormalized(value);
        if (normalizedValue > 1d || normalizedValue < 0d) {
            throw new IllegalArgumentException("Value should be in the middle of max and min value");
        }
        this.normalizedThumbValue = normalizedValue;
        invalidate();
        if (isShowLog && listener != null) {
            listener.onProgressChanged(this, normalizedToValue(normalizedThumbValue));
        }
    }

    void onStartTrackingTouch() {
        isDragging = true;
    }

    void onStopTrackingTouch() {
        isDragging = false;
    }

    private boolean evalPressedThumb(float touchX) {
        boolean result = false;
        if (isInThumbRange(touchX, normalizedThumbValue)) {
            result = true;
        }
        return result;
    }

    /**
     * A touch counts as on the thumb when it lies within half the thumb width of the thumb's
     * center.
     */
    private boolean isInThumbRange(float touchX, double normalizedThumbValue) {
        return Math.abs(touchX - normalizedToScreen(normalizedThumbValue)) <= thumbHalfWidth;
    }

    /**
     * Inverse of screenToNormalized, without clamping. Fraction 0.5 with width 240 and padding 20
     * gives 20 + 0.5 × 200 = 120.
     */
    protected float normalizedToScreen(double normalizedCoord) {
        return (float) (padding + normalizedCoord * (getWidth() - 2 * padding));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The grey track is lineHeight thick, centered vertically, and spans from padding to width
        // minus padding.
        RectF rect = new RectF(padding, 0.5f * (getHeight() - lineHeight), getWidth() - padding,
            0.5f * (getHeight() + lineHeight));
        paint.setColor(defaultBackgroundColor);
        canvas.drawRect(rect, paint);

        // The highlighted segment runs between value 0 and the thumb, whichever is further left.
        // With -100..100, width 240 and padding 20, zero sits at x = 120. A thumb at 50 (x = 170)
        // gives 120..170, and a thumb at -50 gives 70..120.
        if (normalizedToScreen(valueToNormalized(0))
            < normalizedToScreen(this.normalizedThumbValue)) {
            rect.left = normalizedToScreen(valueToNormalized(0));
            rect.right = normalizedToScreen(this.normalizedThumbValue);
        } else {
            rect.right = normalizedToScreen(valueToNormalized(0));
            rect.left = normalizedToScreen(this.normalizedThumbValue);
        }

        paint.setColor(defaultRangeColor);
        canvas.drawRect(rect, paint);
        drawThumb(normalizedToScreen(normalizedThumbValue), isThumbPressed, canvas);
    }

    protected void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
        // The bitmap is centered on screenCoord horizontally and on the view's middle vertically.
        canvas.drawBitmap(pressed ? thumbPressedImage : thumbImage, screenCoord - thumbHalfWidth,
            0.5f * getHeight() - thumbHalfHeight, paint);

        if (mIsShowThumbText) {
            // The text's left edge lines up with the thumb's left edge. Its baseline sits at 40%
            // of the height minus half the thumb height, which places it above the thumb.
            canvas.drawText(mInputString, screenCoord - thumbHalfWidth,
                (0.4f * getHeight()) - thumbHalfHeight, mTextPaint);
        }
    }

    /**
     * Only stores the drawable for getThumb; drawing always uses thumbImage and thumbPressedImage.
     */
    public void setThumb(Drawable drawable) {
        mThumb = drawable;
    }

    /**
     * Both drawables are cast to BitmapDrawable. The thumb sizes and padding are not recomputed,
     * and the bar is not redrawn.
     */
    public void setThumb(Drawable drawable, Drawable drawablePressed) {
        thumbImage = ((BitmapDrawable) drawable).getBitmap();
        thumbPressedImage = ((BitmapDrawable) drawablePressed).getBitmap();
    }

    public Drawable getThumb() {
        return mThumb;
    }

    public int getProgress() {
        // The cast truncates toward zero, so -49.6 reports -49.
        return (int) normalizedToValue(normalizedThumbValue);
    }

    protected double getNormalizedThumbValue() {
        return normalizedThumbValue;
    }

    public int getMax() {
        // Adds the absolute bounds, so -100..100 gives 200.
        return (int) (Math.abs(absoluteMaxValue) + Math.abs(absoluteMinValue));
    }

    public void setThumbString(String value) {
        // From this call on, drawThumb draws the text on every frame; no redraw is requested.
        mIsShowThumbText = true;
        mInputString = value;
    }

    public void setLineHeight(int height) {
        // Takes dp and stores pixels; the new thickness appears on the next draw.
        lineHeight = DisplayHelper.getInstance(getContext()).scaleDpToPx(height);
    }

    /**
     * Swaps both thumb bitmaps and both track colors between the beauty set and the default set.
     * Thumb sizes stay as measured in the constructor, and nothing is redrawn.
     */
    public void isBeauty(boolean value) {
        if (value) {
            thumbImage = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(),
                R.drawable.thumb_zoom_beauty, null)).getBitmap();
            thumbPressedImage = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(),
                R.drawable.thumb_zoom_beauty_sel, null)).getBitmap();

            defaultBackgroundColor = BEAUTY_BACKGROUND_COLOR;
            defaultRangeColor = BEAUTY_RANGE_COLOR;
        } else {
            thumbImage = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(),
                R.drawable.thumb_zoom, null)).getBitmap();
            thumbPressedImage = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(),
                R.drawable.thumb_zoom_sel, null)).getBitmap();

            defaultBackgroundColor = DEFAULT_BACKGROUND_COLOR;
            defaultRangeColor = DEFAULT_RANGE_COLOR;
        }
    }

    public void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
    }

    public void setDefaultRangeColor(int color) {
        defaultRangeColor = color;
    }

    public double getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public double getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }
}
