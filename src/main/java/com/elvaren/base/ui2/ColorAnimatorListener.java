/*
 * Forwards each animated color int to its HtmlColors, storing currentColor first; colors must be
 * assigned before animating.
 */
package com.elvaren.base.ui2;

import android.animation.ValueAnimator;

class ColorAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    HtmlColors colors;

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int color = (int) animation.getAnimatedValue();
        colors.currentColor = color;
        colors.applyColor(color);
    }
}
