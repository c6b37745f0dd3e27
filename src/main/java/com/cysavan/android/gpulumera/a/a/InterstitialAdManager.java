/*
 * Keeps one full-screen interstitial for a fixed unit id. load creates and requests it unless a
 * ready ad already exists, and show displays it only once it has loaded. Closing the ad starts a
 * new load on the same instance, so a later show can find a ready ad without another load call.
 * destroy only drops the reference.
 */
package com.cysavan.android.gpulumera.a.a;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.ad.manager.BaseAdManager;

public class InterstitialAdManager implements BaseAdManager {
    private final String adUnitId;
    private InterstitialAd interstitialAd;

    public InterstitialAdManager(String adUnitId) {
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
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    public void load(Context context) {
        // Only a fully loaded ad is kept; one still loading reports false here and is replaced by
        // a new instance.
        if (isLoaded()) return;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.loadAd(AdManager.getInstance().getAdRequest());
        // The listener is attached after loadAd, and on close it reuses this instance for the next
        // request.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (interstitialAd != null && !interstitialAd.isLoading())
                    interstitialAd.loadAd(AdManager.getInstance().getAdRequest());
            }
        });
    }

    public void show() {
        // Calling show before the ad is ready silently does nothing.
        if (interstitialAd != null && interstitialAd.isLoaded())
            interstitialAd.show();
    }

    public boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }
}
