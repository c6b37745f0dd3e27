// Stand-in for Google Mobile Ads' banner AdView (the SDK is not served): an empty FrameLayout that
// keeps its size, unit id and listener; a load ends in no fill, so no banner is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No request stays in flight: each ends at once in no fill. */
    public boolean isLoading() {
        return false;
    }

    /**
     * This stub makes no check, unlike the SDK, which throws IllegalStateException if the size or
     * unit id is unset.
     */
    public void loadAd(AdRequest request) {
        NoFill.report(adListener);
    }

    public void destroy() {
        adListener = null;
        removeAllViews();
    }
}
