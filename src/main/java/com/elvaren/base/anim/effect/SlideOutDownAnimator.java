/*
 * Puts a drop of one view height and a fade to alpha 0 together in the base's animator set.
 */
package com.elvaren.base.anim.effect;

import android.animation.ObjectAnimator;
import android.view.View;

import com.elvaren.base.animation.ViewAnimator;

/** Slides a view down by its height, fading it out. */
public class SlideOutDownAnimator extends ViewAnimator {
    @Override
    protected void animateView(View target) {
        // The height is read when animateView runs; for example, a 200 px view ends 200 px lower
        // and fully transparent.
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(target, "translationY", 0f, target.getHeight()),
                ObjectAnimator.ofFloat(target, "alpha", 1f, 0f));
    }
}
