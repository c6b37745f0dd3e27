/*
 * Base for view animations built on one AnimatorSet per instance. Subclasses fill the set in
 * animateView, animate() resets the view first, and start() applies the stored duration and runs
 * it. Delay, interpolator and listeners go straight onto the set, so they persist across runs.
 */
package com.elvaren.base.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;
import android.view.animation.Interpolator;

public abstract class ViewAnimator {

  private long duration = 1000;
  private AnimatorSet animatorSet = new AnimatorSet();

  /**
   * Calls view animation
   *
   * @param target - view should be animated
   */
  public ViewAnimator animate(View target) {
    if( target == null ) return this;
    // Exceptions from reset or animateView are swallowed, and start() still runs whatever the set
    // holds.
    try {
      reset(target);
      animateView(target);
    } catch( Exception e ) {
    }
    return this;
  }

  public void start() {
    startAnimators();
  }

  protected abstract void animateView(View target);

  public void reset(View target) {
    target.setAlpha(1);
    target.setScaleX(1);
    target.setScaleY(1);
    target.setTranslationX(0);
    target.setTranslationY(0);
    target.setRotation(0);
    target.setRotationY(0);
    target.setRotationX(0);
    // The centre comes from the measured size, which is 0 before the first measure.
    target.setPivotX(target.getMeasuredWidth() / 2.0f);
    target.setPivotY(target.getMeasuredHeight() / 2.0f);
  }

  public void startAnimators() {
    // setDuration only stores the value; it reaches the set here.
    animatorSet.setDuration(duration);
    animatorSet.start();
  }

  public ViewAnimator setDuration(long duration) {
    this.duration = duration;
    return this;
  }

  public ViewAnimator setStartDelay(long startDelay) {
    animatorSet.setStartDelay(startDelay);
    return this;
  }

  public ViewAnimator addListener(Animator.AnimatorListener listener) {
    animatorSet.addListener(listener);
    return this;
  }

  public ViewAnimator setInterpolator(Interpolator interpolator) {
    animatorSet.setInterpolator(interpolator);
    return this;
  }

  public long getDuration() {
    return duration;
  }

  public AnimatorSet getAnimatorSet() {
    return this.animatorSet;
  }
}
