// Stand-in for Google Mobile Ads' UnifiedNativeAd (the SDK is not served): the assets of a loaded
// native ad. No ad ever loads here, so nothing creates one outside a test.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract void destroy();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
