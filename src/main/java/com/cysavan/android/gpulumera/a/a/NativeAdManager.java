/*
 * Stores native ads delivered by an AdLoader built elsewhere and renders one of them into an
 * inflated UnifiedNativeAdView. The expected order is requestAd (or attachLoader), then the
 * loader's callback passes the ad to setNativeAd, then createView builds the view once and caches
 * it. The held loader acts as a liveness flag: destroy clears it first, so an ad arriving after
 * destroy is destroyed on receipt instead of stored. destroy also releases the cached view and the
 * ad.
 */
package com.cysavan.android.gpulumera.a.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.elvaren.base.util.Log2;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.ad.manager.BaseAdManager;

public class NativeAdManager implements BaseAdManager {
    private final String adUnitId;
    private final String analyticsTag;
    private AdLoader adLoader;
    private UnifiedNativeAd nativeAd;
    private UnifiedNativeAdView adView;

    public NativeAdManager(String tag, String adUnitId) {
        this.adUnitId = adUnitId;
        this.analyticsTag = tag;
    }

    @Override
    public void prepare(Context context) {

    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    public void attachLoader(AdLoader adLoader) {
        // Has the same effect as requestAd.
        requestAd(adLoader);
    }

    public void requestAd(AdLoader adLoader) {
        this.adLoader = adLoader;
        // The loader is stored before loading so that ads delivered from this request are accepted
        // by setNativeAd.
        adLoader.loadAd(AdManager.getInstance().getAdRequest());
    }

    public AdLoader getAdLoader() {
        return adLoader;
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        // A null loader means no request was made or destroy already ran, so the late ad is
        // released immediately.
        if (adLoader == null) {
            Log2.Logger2.log("This ad is destroyed");
            nativeAd.destroy();
            return;
        }
        this.nativeAd = nativeAd;
    }

    public View createView(Context context) {
        // The view is inflated and filled only on the first call that has an ad, and a null is
        // returned until an ad arrives. An ad set later does not refill an existing view.
        if (adView == null && nativeAd != null) {
            adView = (UnifiedNativeAdView) LayoutInflater.from(context).inflate(R.layout.layout_unified_native_adview, null);
            populateView(nativeAd, adView);
        }
        return adView;
    }

    private void populateView(UnifiedNativeAd ad, UnifiedNativeAdView adView) {
        if(ad != null) {
            // These ids map children of layout_unified_native_adview to the ad's media, headline,
            // body, call-to-action and icon roles, and the casts below depend on their widget
            // types.
            adView.setMediaView((MediaView) adView.findViewById(R.id.mv_content));
            adView.setHeadlineView(adView.findViewById(R.id.tv_title));
            adView.setBodyView(adView.findViewById(R.id.tv_text));
            adView.setCallToActionView(adView.findViewById(R.id.btn_cta));
            adView.setIconView(adView.findViewById(R.id.iv_user_photo));
            if(ad.getHeadline() != null) ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
            // A missing body or call to action becomes INVISIBLE and keeps its space, while a
            // missing icon below uses GONE and collapses.
            if ((ad.getBody()) == null) {
                adView.getBodyView().setVisibility(View.INVISIBLE);
            } else {
                adView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) adView.getBodyView()).setText((ad.getBody()));
            }
            if (ad.getCallToAction() == null) {
                adView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                adView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
            }
            if (ad.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }
            // The ad is attached after its assets are filled into the registered views.
            adView.setNativeAd(ad);
        }
    }

    @Override
    public void destroy() {
        // The loader is cleared first so that setNativeAd rejects any ad still on its way.
        adLoader = null;
        if(adView != null) {
            adView.destroy();
            adView = null;
        }
        if(nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}
