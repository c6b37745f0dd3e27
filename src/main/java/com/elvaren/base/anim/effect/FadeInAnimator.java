/*
 * Adds a single alpha tween to the animator set that the ViewAnimator base supplies.
 */
package com.elvaren.base.anim.effect;

import android.animation.ObjectAnimator;
import android.view.View;

import com.elvaren.base.animation.ViewAnimator;

/** Fades a view in from transparent to the target alpha (opaque unless set). */
public class FadeInAnimator extends ViewAnimator {
    private float targetAlpha = 1f;

    public void setTargetAlpha(float targetAlpha) {
        this.targetAlpha = targetAlpha;
    }

    @Override
    protected void animateView(View target) {
        // The alpha always starts from 0, whatever the view showed: a view at 0.5 with target 0.8
        // drops to 0 and rises to 0.8.
        getAnimatorSet().playTogether(ObjectAnimator.ofFloat(target, "alpha", 0f, targetAlpha));
    }
}
