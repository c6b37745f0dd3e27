/*
 * Fulfils the placement contract with no-op lifecycle methods, so callers can treat an ad-less
 * slot like any other.
 */
package com.cysavan.android.gpulumera.ad.manager;

import android.content.Context;

/**
 * A placement that shows no ad (type -1 in the ad data).
 */
public class EmptyAdManager implements BaseAdManager {
    @Override
    public void prepare(Context context) {
    }

    @Override
    public String getAdUnitId() {
        return "";
    }

    @Override
    public void destroy() {
    }
}
