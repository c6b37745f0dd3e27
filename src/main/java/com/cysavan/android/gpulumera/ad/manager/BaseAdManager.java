/*
 * Contract for a placement: prepare it with a context, report its unit id, and release it with
 * destroy.
 */
package com.cysavan.android.gpulumera.ad.manager;

import android.content.Context;

/**
 * One ad placement's manager, as AdManager keeps them by placement name. getUnitId and start are
 * the same members under the names AdManager calls.
 */
public interface BaseAdManager {
    void prepare(Context context);

    String getAdUnitId();

    void destroy();

    /**
     * Starting a placement only prepares it, unless an implementation overrides this.
     */
    default void start(Context context) {
        prepare(context);
    }

    default String getUnitId() {
        return getAdUnitId();
    }
}
