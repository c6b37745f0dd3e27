/*
 * Evaluates numeric animator values through an overridable interpolate() hook, scaling the
 * fraction first and passing each result to UpdateListeners.
 */
package com.elvaren.base.animation;

import android.animation.TypeEvaluator;

import java.util.ArrayList;

public class ObservableEvaluator implements TypeEvaluator {

    public interface UpdateListener {
        public void onUpdate(float fraction, float value, float start, float delta, float scale);
    }

    protected float scale;
    private ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();

    public ObservableEvaluator(float scale) {
        this.scale = scale;
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return evaluateScaled(fraction, (Number) startValue, (Number) endValue);
    }

    /**
     * With scale 2, fraction 0.25, start 10 and end 30, this calls interpolate(0.5, 10, 20, 2).
     * Listeners get the same arguments plus the returned value.
     */
    public final Float evaluateScaled(float fraction, Number startValue, Number endValue) {
        float scaledFraction = fraction * scale;
        float startFloat = startValue.floatValue();
        float delta = endValue.floatValue() - startFloat;
        float scale = this.scale;
        float value = interpolate(scaledFraction, startFloat, delta, scale);
        for (UpdateListener listener : listeners) {
            listener.onUpdate(scaledFraction, value, startFloat, delta, scale);
        }
        return value;
    }

    /**
     * Always 0 here; subclasses override it to produce values.
     */
    public Float interpolate(float fraction, float start, float delta, float scale) {
        return 0f;
    }

}
