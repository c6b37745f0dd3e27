/*
 * Puts two animations in the base's set so they run together: a rise to translationY 0 and a fade
 * up to alpha 1.
 */
package com.elvaren.base.anim.effect;

import android.animation.ObjectAnimator;
import android.view.View;

import com.elvaren.base.animation.ViewAnimator;

/** Slides a view up into place from one view height below, fading it in. */
public class SlideInUpAnimator extends ViewAnimator {
    @Override
    protected void animateView(View target) {
        // The start offset is the height read at this moment, so the view must already be laid
        // out; a height of 0 leaves only the fade.
        getAnimatorSet().playTogether(
                ObjectAnimator.ofFloat(target, "translationY", target.getHeight(), 0f),
                ObjectAnimator.ofFloat(target, "alpha", 0f, 1f));
    }
}
