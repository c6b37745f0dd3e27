/*
 * Holds the given text as its unit id; prepare and destroy do nothing, as there is nothing to load
 * or release.
 */
package com.cysavan.android.gpulumera.ad.manager;

import android.content.Context;

/**
 * A placement with a text ad (type 0 in the ad data): the ad data's id is the text.
 */
public class TextAdManager implements BaseAdManager {
    private final String adUnitId;

    public TextAdManager(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public void prepare(Context context) {
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void destroy() {
    }
}
