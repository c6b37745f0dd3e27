/*
 * Adds one alpha animation, from 1 to 0, to the animator set that the ViewAnimator base supplies.
 */
package com.elvaren.base.anim.effect;

import android.animation.ObjectAnimator;
import android.view.View;

import com.elvaren.base.animation.ViewAnimator;

/** Fades a view out from opaque to transparent. */
public class FadeOutAnimator extends ViewAnimator {
    @Override
    protected void animateView(View target) {
        getAnimatorSet().playTogether(ObjectAnimator.ofFloat(target, "alpha", 1f, 0f));
    }
}
