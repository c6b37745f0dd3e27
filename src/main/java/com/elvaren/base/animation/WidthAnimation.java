package com.elvaren.base.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.elvaren.base.util.Log2.Logger2;

/**
 * Animates a view's layout width from 0 toward maxWidth, ending at WRAP_CONTENT.
 */
final class WidthAnimation extends Animation {

    /**
     * Both fields must be set before start. A null view or missing layout params is logged and
     * cancels the animation.
     */
    View view;
    int maxWidth;
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        try {
            view.getLayoutParams().width = interpolatedTime == 1
                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : (int)(maxWidth * interpolatedTime);
            view.requestLayout();
        } catch (Exception e) {
            Logger2.debug("HJ","Exception : "+ e.toString());

            cancel();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
