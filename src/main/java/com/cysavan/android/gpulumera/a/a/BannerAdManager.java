/*
 * Owns at most one banner AdView at a time, supplied by the caller rather than created here. Each
 * bind configures the view's size, unit id and listener, then immediately requests an ad built
 * from the shared AdManager request. Loading is skipped while a request is already in flight or
 * once destroy has cleared the view, so bindAdView must be called again after destroy. prepare
 * does nothing, so binding alone starts the work.
 */
package com.cysavan.android.gpulumera.a.a;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.Log2;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.ad.manager.BaseAdManager;
import com.cysavan.android.gpulumera.ad.PlaceEvent;

/**
 * Holds one AdView bound from outside, loading this placement's unit id; a loaded banner is
 * announced with a PlaceEvent for the placement.
 */
public class BannerAdManager implements BaseAdManager {
    private AdView adView;
    private String adUnitId;
    private final String placement;

    public BannerAdManager(String placement, String adUnitId) {
        this.placement = placement;
        this.adUnitId = adUnitId;
    }

    @Override
    public void prepare(Context context) {

    }

    public void bindAdView(AdView adView) {
        // A null argument is ignored and the currently bound view, if any, stays in use.
        if(adView == null) return;
        // A different previously bound view is destroyed before being replaced, while rebinding
        // the same instance only reconfigures it.
        if(this.adView != null && this.adView != adView) this.adView.destroy();
        this.adView = adView;
        this.adView.setAdSize(AdSize.SMART_BANNER);
        this.adView.setAdUnitId(adUnitId);
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // The integer is the SDK's load error code and is only logged, with no retry.
                Log2.Logger2.e("robin onAdFailedToLoad : " + i);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Listeners on the bus learn that this placement's banner has loaded; failures
                // only log and post nothing.
                EventBus.getInstance().post(new PlaceEvent(placement));
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });
        loadAd();
    }

    private void loadAd() {
        // The isLoading check keeps a second request from stacking on one in progress, and a null
        // view makes this a no-op.
        if(adView != null && !adView.isLoading()) {
            try {
                adView.loadAd(AdManager.getInstance().getAdRequest());
            } catch (Exception e) {
                // Failures while building or sending the request are reported to Crashlytics
                // instead of propagating, so bindAdView still returns normally.
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public void destroy() {
        if(adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    public AdView getAdView() {
        return adView;
    }
}
