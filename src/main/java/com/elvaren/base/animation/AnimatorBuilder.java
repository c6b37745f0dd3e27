/*
 * Runs property animations on a view through a fluent builder, plus standalone height expand and
 * collapse animations. with(...) wraps a ViewAnimator, either given directly or taken from an
 * AnimationType. Duration, delay and listeners collect on the Builder, and into(view) copies them
 * into an AnimatorBuilder. Its apply() prepares that view and starts the animator. expand and
 * collapse use view Animations instead of ViewAnimator.
 */
package com.elvaren.base.animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import com.elvaren.base.util.Log2.Logger2;

import java.util.ArrayList;
import java.util.List;

public class AnimatorBuilder {

  private ViewAnimator animator;
  private long duration;
  private long delay;

  private Interpolator interpolator;
  private List<Animator.AnimatorListener> listeners;
  private View target;

  private AnimatorBuilder(Builder builder) {
    this.animator = builder.animator;
    this.duration = builder.duration;
    this.delay = builder.delay;

    this.interpolator = builder.interpolator;
    this.listeners = builder.listeners;
    this.target = builder.target;

  }

  public static Builder with(AnimationType animationType) {
    return new Builder(animationType);
  }

  public static Builder with(ViewAnimator animator) {
    return new Builder(animator);
  }

  public static Builder withType(AnimationType animationType) {
    return with(animationType);
  }


  /**
   * With a null target nothing is set up or started. Otherwise animate() resets the view and
   * builds the animators before the settings reach the AnimatorSet.
   */
  private ViewAnimator apply() {
    if( target == null ) return animator;
    animator.animate(target);
    animator.setDuration(duration)
        .setInterpolator(interpolator)
        .setStartDelay(delay);

    // Listeners are added to the animator's single AnimatorSet and stay there; into() then clears
    // the builder's list so a later run of the same builder does not add them again.
    if( listeners.size() > 0 ) {
      for( Animator.AnimatorListener listener : listeners ) {
        animator.addListener(listener);
      }
    }
    animator.start();
    return animator;
  }

  public static final class Builder {

    private Interpolator interpolator;
    private ViewAnimator animator;

    private View target;
    private List<Animator.AnimatorListener> listeners = new ArrayList<>();

    /**
     * Defaults when not set: one second and no delay.
     */
    private long duration = 1000;
    private long delay = 0;

    private Builder(ViewAnimator animator) {
      this.animator = animator;
    }

    private Builder(AnimationType animationType) {
      this.animator = animationType.getAnimator();
    }

    public Builder duration(long duration) {
      this.duration = duration;
      return this;
    }

    public Builder durationMs(long duration) {
      return duration(duration);
    }

    public Builder delay(long delay) {
      this.delay = delay;
      return this;
    }

    public Builder addListener(Animator.AnimatorListener listener) {
      listeners.add(listener);
      return this;
    }

    public Builder listener(Animator.AnimatorListener listener) {
      return addListener(listener);
    }

    public Builder withListener(Animator.AnimatorListener listener) {
      return addListener(listener);
    }

    /**
     * Starts at once. Calling into again reuses the same ViewAnimator with the same duration and
     * delay on the new target.
     */
    public Result into(View target) {
      this.target = target;
      AnimatorBuilder build = new AnimatorBuilder(this);
      Result result = new Result(build.apply(), this.target);
      listeners.clear();
      return result;
    }

    public Result playOn(View target) {
      return into(target);
    }

    public Result start(View target) {
      return into(target);
    }


  }

  public static final class Result {

    private View view;
    private ViewAnimator animator;

    private Result(ViewAnimator animator, View view) {
      this.view = view;
      this.animator = animator;
    }


  }

  /**
   * Grows v from height 1 to its natural height over 300 ms. The height is measured at the
   * parent's inner width exactly and unbounded height, or fully unbounded without a View parent.
   * childs become visible at the start.
   */
  public static void expand(final View v, final View... childs) {
    if (v == null) return;

    View parent = v.getParent() instanceof View ? (View) v.getParent() : null;
    int widthSpec = parent != null
            ? View.MeasureSpec.makeMeasureSpec(Math.max(0, parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()), View.MeasureSpec.EXACTLY)
            : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    final int targetHeight = v.getMeasuredHeight();

    v.getLayoutParams().height = 1;
    v.setVisibility(View.VISIBLE);
    setVisibility(View.VISIBLE, childs);
    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        try {
          // A 200 px target at 0.5 gives 100 px. At exactly 1 the height becomes WRAP_CONTENT, so
          // later content can resize v.
          v.getLayoutParams().height = interpolatedTime == 1
                  ? ViewGroup.LayoutParams.WRAP_CONTENT
                  : (int)(targetHeight * interpolatedTime);
          v.requestLayout();
        } catch (Exception e) {
          // A failure in a frame, such as missing layout params, is logged and ends the animation
          // instead of propagating.
          Logger2.debug("HJ","Exception : "+ e.toString());

          cancel();
        }
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    a.setDuration(300);
    v.startAnimation(a);
  }

  /**
   * Shrinks v from its last measured height over 300 ms, then sets v and childs to GONE. The final
   * frame leaves the height at the previous frame's value.
   */
  public static void collapse(final View v, final View... childs) {
    if (v == null) return;

    final int initialHeight = v.getMeasuredHeight();

    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {

        try {
          if (interpolatedTime == 1) {
            v.setVisibility(View.GONE);
            setVisibility(View.GONE, childs);

          } else {
            // A 200 px start at 0.25 gives 200 - 50 = 150 px.
            v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
            v.requestLayout();
          }
        } catch (Exception e) {
          Logger2.debug("HJ","Exception : "+ e.toString());

          cancel();
        }
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    a.setDuration(300);
    v.startAnimation(a);
  }

  public static void setVisibility(int visibilityType, View... views) {
    // Null or empty arrays and null elements are skipped.
    if (views == null || views.length <= 0) return;

    for (View v : views) {
      if (v == null) continue;
      v.setVisibility(visibilityType);
    }
  }
}
