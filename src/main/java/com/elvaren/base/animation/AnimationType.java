/*
 * Maps each effect name to a factory for its ViewAnimator subclass, so callers choose an effect by
 * enum constant and get a ready animator.
 */
package com.elvaren.base.animation;

import com.elvaren.base.anim.effect.FadeInAnimator;
import com.elvaren.base.anim.effect.FadeOutAnimator;
import com.elvaren.base.anim.effect.SlideInUpAnimator;
import com.elvaren.base.anim.effect.SlideOutDownAnimator;

/**
 * The view animations AnimatorBuilder plays; each makes a new ViewAnimator.
 */
public enum AnimationType {
    FadeIn {
        @Override
        public ViewAnimator createAnimator() {
            return new FadeInAnimator();
        }
    },
    FadeOut {
        @Override
        public ViewAnimator createAnimator() {
            return new FadeOutAnimator();
        }
    },
    SlideInUp {
        @Override
        public ViewAnimator createAnimator() {
            return new SlideInUpAnimator();
        }
    },
    SlideOutDown {
        @Override
        public ViewAnimator createAnimator() {
            return new SlideOutDownAnimator();
        }
    };

    /**
     * Each constant overrides this to build a new instance on every call; no animator is cached or
     * shared between plays.
     */
    public abstract ViewAnimator createAnimator();

    /**
     * Same as createAnimator(): every call makes a new animator.
     */
    public ViewAnimator getAnimator() {
        return createAnimator();
    }
}
