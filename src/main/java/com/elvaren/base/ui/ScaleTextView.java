/*
 * Makes a TextView that scales around its center while touched and fires its stored click listener
 * only when the touch is released inside the view. The constructors read a direction and an
 * optional target scale from XML. onSizeChanged records the local bounds and centers the pivot.
 * onTouchEvent applies the pressed scale on down and restores the normal scale when the finger
 * leaves the bounds, lifts or is cancelled. Because setOnClickListener keeps the listener in a
 * field, clicks come only from this touch path.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elvaren.base.R;

public class ScaleTextView extends TextView {

  /**
   * Default pressed scale for UP. downScale is the default for DOWN, and normalScale is what every
   * release returns to.
   */
  private final float upScale = 1.1f;
  private final float normalScale = 1.0f;
  private final float downScale = 0.9f;

  public enum ScaleDirection {
    UP,
    DOWN
  }

  private final Rect bounds = new Rect();
  /**
   * Scale applied while pressed. It is fixed in the constructor from the scale_dest attribute, or
   * from the direction when that attribute is absent.
   */
  private float pressScale;
  /**
   * Separate switch from isEnabled(). When false, touches are still consumed, but nothing scales
   * and no click fires.
   */
  private boolean buttonEnabled = true;
  private OnClickListener clickListener;
  /**
   * Target of restoreNormalScale(). Nothing in this class reassigns it, so it stays at 1.0.
   */
  private float restoreScale = normalScale;
  /**
   * Reassigning this after construction does not change pressScale, which was already derived from
   * the direction.
   */
  public ScaleDirection scaleDirection = ScaleDirection.UP;

  public ScaleTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaleTextView);
    final int scaleDirection =
        typedArray.getInt(R.styleable.ScaleTextView_scale_text_view_scale_direction, 0);
    // Attribute value 0 means UP and 1 means DOWN. Any other value keeps the field's UP default.
    if (scaleDirection == 0) {
      this.scaleDirection = ScaleDirection.UP;
    } else if (scaleDirection == 1) {
      this.scaleDirection = ScaleDirection.DOWN;
    }
    // For example, DOWN with no scale_dest attribute presses to 0.9; an explicit scale_dest wins
    // in either direction.
    this.pressScale =
        typedArray.getFloat(R.styleable.ScaleTextView_scale_text_view_scale_dest,
            (this.scaleDirection == ScaleDirection.UP ? upScale : downScale));
    typedArray.recycle();
  }

  /**
   * Repeats the two-argument constructor's attribute handling, adding the default style attribute.
   */
  public ScaleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaleTextView);
    final int scaleDirection =
        typedArray.getInt(R.styleable.ScaleTextView_scale_text_view_scale_direction, 0);
    if (scaleDirection == 0) {
      this.scaleDirection = ScaleDirection.UP;
    } else if (scaleDirection == 1) {
      this.scaleDirection = ScaleDirection.DOWN;
    }
    this.pressScale =
        typedArray.getFloat(R.styleable.ScaleTextView_scale_text_view_scale_dest,
            (this.scaleDirection == ScaleDirection.UP ? upScale : downScale));
    typedArray.recycle();
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Bounds are in view-local coordinates, the same space as event.getX()/getY(), so onTouchEvent
    // can hit-test without offsets.
    this.bounds.set(0, 0, w, h);
    // A centered pivot makes the scale grow or shrink evenly on all sides; the integer division
    // means a width of 101 gives pivot 50.
    setPivotX(w / 2);
    setPivotY(h / 2);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Returning true even when disabled consumes the gesture, so views underneath never receive
    // it.
    if (!isEnabled()) return true;
    if (!buttonEnabled) return true;
    final boolean contains = bounds.contains((int) event.getX(), (int) event.getY());
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        applyPressedScale();
        break;
      case MotionEvent.ACTION_MOVE:
        // Leaving the bounds restores the size, but moving back inside does not re-apply the
        // pressed scale.
        if (!contains) {
          restoreNormalScale();
        }
        break;

      case MotionEvent.ACTION_UP:
        restoreNormalScale();
        // A release outside the bounds only restores the scale and fires no click.
        if (contains && this.clickListener != null) {
          this.clickListener.onClick(this);
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        restoreNormalScale();
        break;
    }
    return true;
  }

  /**
   * TextView's own click handling is bypassed because onTouchEvent never calls super. The listener
   * is invoked only from ACTION_UP.
   */
  @Override
  public void setOnClickListener(@Nullable OnClickListener l) {
    this.clickListener = l;
  }

  private void applyPressedScale() {
    setScaleX(pressScale);
    setScaleY(pressScale);
  }

  private void restoreNormalScale() {
    setScaleX(restoreScale);
    setScaleY(restoreScale);
  }

  public void setButtonEnabled(boolean buttonEnabled) {
    this.buttonEnabled = buttonEnabled;
  }
}
