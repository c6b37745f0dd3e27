/*
 * Implements a seek bar whose filled range runs from value 0 to the thumb, on either side of zero,
 * over a min..max range that defaults to -100..100. The position is held in normalizedValue, a
 * 0..1 fraction. Touches reach it through positionToNormalized, callers set it from a real value
 * through setValue2, and onDraw and the listener convert it back with normalizedToScreen and
 * normalizedToValue. Horizontal padding, half the thumb width by default, is taken off both ends
 * in each of those conversions. Touch handling follows one active pointer and reports press, move,
 * release and cancel to the listener.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.elvaren.base.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.FontHelper;

public class CustomStartPointSeekBar extends View {

    /**
     * A callback that notifies clients when the progress level has been
     * changed. This includes changes that were initiated by the user through a
     * touch gesture as well as changes that were initiated programmatically.
     */
    public interface OnSeekChangeListener {
        // Notification that the progress level has changed.
        // @param seekBar The SeekBar whose progress has changed, value The current value. This will be in the range min...max
        void onSeekChanged(CustomStartPointSeekBar seekBar, double value);

        /**
         * Called once per press, right after the first onSeekChanged.
         */
        void onSeekStart(CustomStartPointSeekBar seekBar);

        /**
         * Called on release and on cancel; a cancel sends no final onSeekChanged first.
         */
        void onSeekStop(CustomStartPointSeekBar seekBar);
    }

    /**
     * Shared by every instance; onDraw sets its colour before each use, so a colour never carries
     * over from one bar to another.
     */
    private static final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected static final int DEFAULT_RANGE_COLOR = Color.parseColor("#77cdc9");
    protected static final int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#dddddd");
    private static final int PRESSED_COLOR = Color.parseColor("#f7a8a8");
    private static final int DISABLED_COLOR = Color.parseColor("#dddddd");

    /**
     * setNormalizedValue keeps it at 0 or above; the upper bound of 1 comes from the clamp in
     * positionToNormalized and the range check in setValue2.
     */
    private double normalizedValue = 0;           // normalized (0-1) value
    private Drawable thumb, thumbPressed;
    private double minValue;                      // min value of view.
    private double maxValue;                      // max value of view.
    private int trackColor, rangeColor;

    private float thumbWidth;           // width of the thumb drawable
    private float thumbHeight;          // height of the thumb drawable
    private float thumbHalfWidth;       // 1/2 width of the thumb drawable
    private float thumbHalfHeight;      // 1/2 height of the thumb drawable
    private float lineHeight;           // height of the track
    /**
     * Inset at each end of the track in every screen and normalized conversion; setThumb resets it
     * to half the thumb width, replacing any setLRPadding value.
     */
    private float horizontalPadding;

    private boolean roundedTrack = false;
    private boolean pressed;
    private boolean dragging;
    private float touchX;
    /**
     * Holds 255 until the first touch; each down takes a new id from the event.
     */
    private int activePointerId = 255;
    /**
     * Pixels a pressed but not yet dragging pointer must travel before a move changes the value.
     */
    private int touchSlop;
    protected OnSeekChangeListener listener;
    private boolean notifyWhileMoving = true;

    private boolean showThumbString = false;
    private String thumbString;
    private TextPaint thumbTextPaint;
    private float thumbTextWidth;
    private Path thumbTextPath;
    private int wrapHeight;

    public CustomStartPointSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        final TypedArray s = context.obtainStyledAttributes(attrs, R.styleable.StartPointSeekBar, defStyle, 0);

        thumb = s.getDrawable(R.styleable.StartPointSeekBar_thumbDrawable);
        // Falls back to bundled drawables when the attributes are missing, so both thumbs are
        // non-null after construction.
        thumb = (thumb == null) ? getResources().getDrawable(R.drawable.thumb_zoom) : thumb;

        thumbPressed = s.getDrawable(R.styleable.StartPointSeekBar_thumbPressedDrawable);
        thumbPressed = (thumbPressed == null) ? getResources().getDrawable(R.drawable.thumb_zoom_sel) : thumbPressed;

        // Defaults to -100..100 when the attributes are absent, which puts value 0 at the centre
        // of the track.
        minValue = s.getFloat(R.styleable.StartPointSeekBar_minValue, -100);
        maxValue = s.getFloat(R.styleable.StartPointSeekBar_maxValue, 100);
        trackColor = s.getColor(R.styleable.StartPointSeekBar_defaultBackgroundColor, DEFAULT_BACKGROUND_COLOR);
        rangeColor = s.getColor(R.styleable.StartPointSeekBar_defaultBackgroundRangeColor, DEFAULT_RANGE_COLOR);

        s.recycle();

        thumbWidth = thumb.getIntrinsicWidth();
        thumbHeight = thumb.getIntrinsicHeight();
        thumbHalfWidth = 0.5f * thumbWidth;
        thumbHalfHeight = 0.5f * thumb.getIntrinsicHeight();

        lineHeight = DisplayHelper.getInstance(getContext()).scaleDpToPx(1);
        // With half the thumb width as padding, the thumb's edges meet the view's edges at 0 and
        // 1.
        horizontalPadding = thumbHalfWidth;

        setFocusable(true);
        setFocusableInTouchMode(true);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        thumbTextPaint = new TextPaint();
        thumbTextPaint.setTextSize(DisplayHelper.getInstance(getContext()).scaleDpToPx(8));
        thumbTextPaint.setTypeface(FontHelper.getTypeface(getContext()));
        thumbTextPaint.setColor(Color.parseColor("#454545"));
        thumbTextPath = new Path();

        wrapHeight = (int) DisplayHelper.getInstance(getContext()).scaleDimenIdToPx(R.dimen.start_point_seekbar_wrap_height);

    }

    public void setOnSeekBarChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    public void setLRPadding(int padding) {
        this.horizontalPadding = padding;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // 200 px is used only when the parent imposes no width.
        int mWidth = 200, mHeight = 0;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode != MeasureSpec.UNSPECIFIED) {
            mWidth = MeasureSpec.getSize(widthMeasureSpec);
        }


        // In UNSPECIFIED mode the spec size is usually 0, so the fixed dimen height is used instead.
        mHeight = heightMode == MeasureSpec.UNSPECIFIED ? wrapHeight : MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode != MeasureSpec.UNSPECIFIED) {
            mHeight = Math.min(mHeight, MeasureSpec.getSize(heightMeasureSpec));
        }

        // AT_MOST (wrap_content) always yields wrapHeight, whatever the parent's limit; EXACTLY
        // yields the spec size.
        if (heightMode == MeasureSpec.AT_MOST) {
            mHeight = wrapHeight;
        }
        setMeasuredDimension(mWidth, mHeight);

    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // A disabled bar consumes nothing, leaving the gesture to the parent.
        if (!isEnabled()) {
            return false;
        }

        final int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                // Remember where the motion event started
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                touchX = event.getX(event.findPointerIndex(activePointerId));
                pressed = true;
                setPressed(true);
                invalidate();
                // The thumb jumps to the touch point at once; the slop only applies to later
                // moves.
                beginDrag();
                updateValueFromEvent(event);
                // Stops a scrolling parent from taking over the gesture once the bar is pressed.
                disallowParentIntercept();
                if (listener != null) {
                    // The listener sees the new value before onSeekStart.
                    listener.onSeekChanged(this, normalizedToValue(normalizedValue));
                    listener.onSeekStart(this);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel keeps the last value, and the listener gets onSeekStop without a final
                // onSeekChanged.
                if (dragging) {
                    endDrag();
                    setPressed(false);
                }

                if (listener != null)
                    listener.onSeekStop(this);

                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                // A release applies the pointer's final position before ending the drag.
                if (dragging) {
                    updateValueFromEvent(event);
                    endDrag();
                    setPressed(false);
                } else {
                    // Without an active drag, the release position is still applied, by briefly
                    // marking a drag.
                    beginDrag();
                    updateValueFromEvent(event);
                    endDrag();
                }
                // Clearing pressed stops later move events from changing the value.
                pressed = false;

                invalidate();
                if (listener != null) {
                    listener.onSeekChanged(this, normalizedToValue(normalizedValue));
                    listener.onSeekStop(this);
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // The new finger at the highest index takes over; the value changes only on its
                // next move.
                final int index = event.getPointerCount() - 1;
                touchX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
            }
            break;

            case MotionEvent.ACTION_POINTER_UP:
                reassignPointer(event);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves count only while pressed, which a down sets and an up clears.
                if (pressed) {
                    if (dragging) {
                        updateValueFromEvent(event);
                    } else {
                        final float x = event.getX(event.findPointerIndex(activePointerId));
                        // Until the active pointer moves more than touchSlop from touchX the value
                        // stays put: with a slop of 16, a 10 px wobble is ignored.
                        if (Math.abs(x - touchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            beginDrag();
                            updateValueFromEvent(event);
                            disallowParentIntercept();
                        }
                    }

                    // Reports every move while pressed, even one that left the value unchanged.
                    if (notifyWhileMoving && listener != null) {
                        listener.onSeekChanged(this, normalizedToValue(normalizedValue));

                    }
                }
                break;
            default:
                break;

        }

        // Returning true for every action while enabled keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    /**
     * Try to find another pointer that is down on the screen.
     */
    private void reassignPointer(MotionEvent ev) {
        // Takes the index of the pointer going up from the action bits.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            //The activePointerId is currently not in the down state, so we need to find another "down" pointer to drag around.
            final int reassignIndex
                    = (pointerIndex == 0) ? 1 : 0;
            // Falls back to index 1 if the lifted pointer was at 0, else to index 0: with fingers
            // at 0, 1 and 2, lifting the active one at 2 hands control to index 0.
            touchX = ev.getX(reassignIndex);
            activePointerId = ev.getPointerId(reassignIndex);
        }
    }

    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void updateValueFromEvent(MotionEvent ev) {
        // Uses the active pointer's x rather than the first pointer's, so a second finger can take
        // over.
        double x = positionToNormalized(ev.getX(ev.findPointerIndex(activePointerId)));
        setNormalizedValue(x);
    }

    private double positionToNormalized(float screenCoord) {
        final float width = getWidth();
        if (width <= 2f * horizontalPadding) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            // Clamps to 0..1: a width of 300 and a padding of 20 map x 160 to 140 / 260 ≈ 0.54,
            // and x 10 to 0.
            return Math.min(1d, Math.max(0d, (screenCoord - horizontalPadding) / (width - 2f * horizontalPadding)));
        }
    }

    protected double normalizedToValue(double normalized) {
        // Linear: with -100..100, 0.5 gives 0 and 0.75 gives 50.
        return minValue + normalized * (maxValue - minValue);
    }

    protected double valueToNormalized(double value) {
        if (0 == maxValue - minValue) {
            // prevent division by zero, simply return 0.
            return 0d;
        }
        // Inverse of normalizedToValue: 50 in -100..100 gives 0.75, and values outside the range
        // give results outside 0..1.
        return (value - minValue) / (maxValue - minValue);
    }

    protected void setNormalizedValue(double value) {
        // Only the lower bound is clamped here.
        normalizedValue = Math.max(0, value);
        invalidate();
    }

    public void setValue(double value) {
        // Sets the value without notifying the listener.
        setValue2(value, false);
    }

    public void setValue2(double value, boolean notify) {
        // The value is checked against min and max in its own units.
        if (value > maxValue || value < minValue) {
            // The bounds are inclusive, so min and max themselves are accepted.
            throw new IllegalArgumentException("Value should be in the middle of max and min value");
        }

        double realValue = valueToNormalized(value);

        // Writes the field directly, so an override of setNormalizedValue does not run on this
        // path.
        normalizedValue = realValue;
        invalidate();

        if (notify && listener != null) {
            listener.onSeekChanged(this, normalizedToValue(normalizedValue));
        }
    }

    void beginDrag() {
        dragging = true;
    }

    void endDrag() {
        dragging = false;
    }

    protected float normalizedToScreen(double normalizedCoord) {
        // Inverse of positionToNormalized: 0.5 with a width of 300 and a padding of 20 gives 150.
        return (float) (horizontalPadding + normalizedCoord * (getWidth() - 2f * (horizontalPadding)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw seek bar background line
        final RectF rect = new RectF(horizontalPadding, 0.5f * (getHeight() - lineHeight),
                getWidth() - horizontalPadding, 0.5f * (getHeight() + lineHeight));

        trackPaint.setColor(trackColor);
        if (roundedTrack) {
            canvas.drawRoundRect(rect, 20, 20, trackPaint);
        } else {
            canvas.drawRect(rect, trackPaint);
        }

        // The range spans value 0 and the thumb in whichever order they fall, so it is never
        // inverted: value -50 in -100..100, with a width of 300 and a padding of 20, gives 85 to
        // 150.
        if (normalizedToScreen(valueToNormalized(0)) < normalizedToScreen(normalizedValue)) {
            rect.left = normalizedToScreen(valueToNormalized(0));
            rect.right = normalizedToScreen(normalizedValue);
        } else {
            rect.right = normalizedToScreen(valueToNormalized(0));
            rect.left = normalizedToScreen(normalizedValue);
        }

        trackPaint.setColor(rangeColor);
        if (roundedTrack) {
            canvas.drawRoundRect(rect, 20, 20, trackPaint);
        } else {
            canvas.drawRect(rect, trackPaint);
        }

        final float thumbPos = normalizedToScreen(normalizedValue);
        drawThumb(thumbPos, canvas);
        // Text is drawn only after setThumbString has been called.
        if (showThumbString)
            drawThumbString(thumbPos, canvas);
    }

    protected void drawThumb(float screenCoord, Canvas canvas) {
        final Drawable thumb = this.thumb;
        if (thumb != null) {
            // Centres the thumb on screenCoord and on the view's vertical middle.
            thumb.setBounds((int) (screenCoord - thumbHalfWidth),
                    (int) (0.5f * getHeight() - thumbHalfHeight),
                    (int) (screenCoord + thumbHalfWidth),
                    (int) (0.5f * getHeight() + thumbHalfHeight));
            thumb.draw(canvas);
        }
    }

    private void drawThumbString(float screenCoord, Canvas canvas) {

        if (thumbTextPath == null || thumbTextPaint == null)
            return;

        thumbTextPath.reset();
        // The path is a horizontal segment one text size below the top, as long as the measured
        // text, so the label is centred horizontally on the thumb.
        thumbTextPath.moveTo(screenCoord - thumbTextWidth / 2f, thumbTextPaint.getTextSize());
        thumbTextPath.lineTo(screenCoord + thumbTextWidth / 2f, thumbTextPaint.getTextSize());

        canvas.drawTextOnPath(thumbString, thumbTextPath, 0, 0, thumbTextPaint);

    }

    /**
     * The thumb drawable
     *
     * @param thumb
     */
    public void setThumb(Drawable thumb) {
        // Padding is reset to half the new thumb width, replacing any setLRPadding value; nothing
        // here redraws the view.
        this.thumb = thumb;
        thumbWidth = this.thumb.getIntrinsicWidth();
        thumbHeight = this.thumb.getIntrinsicHeight();
        thumbHalfWidth = 0.5f * thumbWidth;
        thumbHalfHeight = 0.5f * thumbHeight;

        horizontalPadding = thumbHalfWidth;

        updateTextLayoutHeight();
    }

    public void setLineHeight(int newHeight) {
        lineHeight = newHeight;
        invalidate();
    }

    public void setTrackRoundedRectUse(boolean use) {
        roundedTrack = use;
        invalidate();
    }

    public Drawable getThumb() {
        return thumb;
    }

    public int getProgress() {
        // The cast truncates toward zero: -12.7 reports -12 and 12.7 reports 12.
        return (int) normalizedToValue(normalizedValue);
    }

    protected double getNormalizedThumbValue() {
        return normalizedValue;
    }

    public int getMax() {
        // Sum of the absolute bounds: -100..100 gives 200.
        return (int) (Math.abs(maxValue) + Math.abs(minValue));
    }

    private void updateTextLayoutHeight() {
        if (thumbTextPaint != null) {
            ViewGroup.LayoutParams oLayoutParams = getLayoutParams();
            // Nothing changes before the view has layout params.
            if (oLayoutParams == null) {
                return;
            }
            // Leaves room for the thumb plus one line of thumb text.
            oLayoutParams.height = (int) (thumbHeight + thumbTextPaint.getTextSize());
            setLayoutParams(oLayoutParams);
        }
    }

    public void setThumbString(String _thumbText) {

        if (thumbTextPaint != null) {
            showThumbString = true;
            thumbString = _thumbText;
            // The width is measured once with the current paint, and later setFontSize or
            // setTypeface calls do not re-measure it; nothing here redraws the view.
            thumbTextWidth = thumbTextPaint.measureText(_thumbText);
        }
    }

    public void setThumbStringColor(int _color) {
        // Like the other colour, font and typeface setters below, this does not invalidate, so the
        // change shows at the next redraw.
        thumbTextPaint.setColor(_color);
    }

    public void setTrackColor(int _trackColor) {
        trackColor = _trackColor;
    }

    public void setRangeColor(int _rangeColor) {
        rangeColor = _rangeColor;
    }

    public void setTypeface(Typeface _typeface) {
        thumbTextPaint.setTypeface(_typeface);
    }

    public void setFontSize(int _fontSize) {
        thumbTextPaint.setTextSize(_fontSize);
    }
}
