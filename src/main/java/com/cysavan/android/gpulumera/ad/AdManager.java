/*
 * Process-wide singleton that routes ad calls, by string key, to BaseAdManager slots of native,
 * banner or interstitial kind. addSlots and initialize only act while CameraAppState.isFirstLaunch
 * is set. For native ads, preloadNativeAds attaches a loader from buildNativeAdLoader; when an ad
 * arrives, onNativeAdLoaded hands it to the matching slots and posts a PlaceEvent, and
 * createNativeView can then build its view. destroyAll tears down every slot and clears the
 * singleton, so the next getInstance starts fresh.
 */
package com.cysavan.android.gpulumera.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AdSettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.cysavan.android.gpulumera.a.a.BannerAdManager;
import com.cysavan.android.gpulumera.a.a.InterstitialAdManager;
import com.cysavan.android.gpulumera.a.a.NativeAdManager;
import com.cysavan.android.gpulumera.ad.manager.BaseAdManager;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.Log2.Logger2;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 광고 모델을 관리하고 추가할 수 있는 Facade
 */
public class AdManager {

    /**
     * Created on first use; destroyAll sets it back to null.
     */
    private static AdManager instance;
    private boolean initialized = false;
    /**
     * Passed to the AdMob adapter by buildAdRequest; setPersonalizedAds fills it.
     */
    private Bundle requestExtras = new Bundle();
    /**
     * Keys are slot or placement names. destroyAll sets this map to null, which is why several
     * methods check it.
     */
    private ConcurrentHashMap<String, BaseAdManager> slots = new ConcurrentHashMap<>();

    private AdManager() {
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * putAll replaces any existing slot under the same key. When isFirstLaunch is false the map is
     * left unchanged, and the method returns the singleton so calls can be chained.
     */
    public AdManager addSlots(ConcurrentHashMap<String, BaseAdManager> slots) {
        if (this.slots == null) {
            this.slots = new ConcurrentHashMap<>();
        }

        if (CameraAppState.isFirstLaunch && slots != null) {
            this.slots.putAll(slots);
        }

        return instance;
    }

    public void initialize(Context context) {
        // Runs at most once per instance and only on first launch. After destroyAll, a new
        // instance can run it again.
        if (!initialized && CameraAppState.isFirstLaunch) {
            initialized = true;

            MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");

            List<String> testDeviceIds = new ArrayList<>();

            testDeviceIds.add("84729c3f-0bc6-40bf-964d-fd6b4eb51a84");
            testDeviceIds.add("3434dd70-e16c-473e-93de-99ff60f50b91");
            testDeviceIds.add("3192e26a-e0af-4340-8fc2-3b4c7fdeef65");
            testDeviceIds.add("5ed517d2-1314-4f0d-ac30-e043494170ea");

            // Registers these IDs as test devices with the Facebook Audience Network AdSettings.
            AdSettings.addTestDevices(testDeviceIds);

            // Signals on the EventBus that SDK setup has run.
            EventBus.getInstance().post(new PlacementReadyEvent());

        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Null, unknown and non-native keys are skipped, as is a null varargs array. Each native key
     * gets a freshly built loader through attachLoader.
     */
    public void preloadNativeAds(Context context, String... slotIds) {
        if (context == null) return;

        if (slotIds != null) {
            for (String key : slotIds) {
                if (key != null && slots.containsKey(key)) {
                    BaseAdManager slot = slots.get(key);
                    if (slot != null && slot instanceof NativeAdManager) {
                        ((NativeAdManager) slot).attachLoader(buildNativeAdLoader(context, slot.getUnitId()));
                    }
                }
            }
        }
    }

    /**
     * Reuses the loader the slot already holds. Otherwise it builds one here and passes it only to
     * requestAd, not to attachLoader.
     */
    public void loadNativeAd(Context context, String slotId) {
        if (context == null) return;

        BaseAdManager slot = slots.get(slotId);
        if (slot != null && slot instanceof NativeAdManager) {
            NativeAdManager manager = (NativeAdManager) slot;
            AdLoader loader = manager.getAdLoader();
            if (loader == null) {
                loader = buildNativeAdLoader(context, slot.getUnitId());
            }

            manager.requestAd(loader);
        }

    }

    public boolean hasSlot(String slotId) {
        return slotId != null && slots != null && slots.containsKey(slotId);
    }

    public void loadBannerAd(Context context, String slotId) {
        // Builds a new AdView on every call and hands it to bindAdView, so a second call binds a
        // second view.
        if (slotId == null || !slots.containsKey(slotId)) return;

        BaseAdManager slot = slots.get(slotId);
        if (slot != null && slot instanceof BannerAdManager) {
            AdView adView = new AdView(context);
            ((BannerAdManager) slot).bindAdView(adView);
        }
    }

    public View createNativeView(Context context, String slotId) {
        if (context == null || slots == null) return null;
        if (slotId != null && slots.containsKey(slotId)) {
            BaseAdManager slot = slots.get(slotId);
            if (slot != null && slot instanceof NativeAdManager) {

                // Any exception from createView is logged to Crashlytics, and the method returns
                // null instead of throwing.
                try {
                    return ((NativeAdManager) slot).createView(context);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

            }
        }
        return null;
    }

    public View getBannerView(String slotId) {
        if (slotId == null || !slots.containsKey(slotId)) return null;

        BaseAdManager slot = slots.get(slotId);
        if (slot != null && slot instanceof BannerAdManager) {
            return ((BannerAdManager) slot).getAdView();
        }

        return null;
    }

    /**
     * For an interstitial slot this calls the slot's load(activity); keys of any other kind do
     * nothing.
     */
    public void showInterstitialAd(Activity activity, String slotId) {
        if (activity == null) return;

        if (slotId != null && slots.containsKey(slotId)) {
            BaseAdManager slot = slots.get(slotId);
            if (slot != null && slot instanceof InterstitialAdManager) {
                ((InterstitialAdManager) slot).load(activity);
            }
        }
    }

    /**
     * Starts slots of every kind; null and unknown keys are skipped.
     */
    public void startSlots(Context context, String... slotKeys) {
        if (context == null || slots == null) return;
        for (String key :
                slotKeys) {
            if (key != null && slots.containsKey(key)) {
                BaseAdManager slot = slots.get(key);
                if (slot != null) {
                    slot.start(context);
                }
            }
        }
    }

    public void setPersonalizedAds(boolean value) {
        if (requestExtras != null) {
            // Clearing first means that passing true again removes "npa". Passing false sets "npa"
            // to "1", AdMob's extra for non-personalized ads. The change only affects requests
            // built afterwards by buildAdRequest.
            requestExtras.clear();
            if (!value) {
                requestExtras.putString("npa", "1");
            }
        }
    }


    /**
     * Calls show() on the interstitial slot; other kinds are ignored.
     */
    public void reloadInterstitialAd(String slotId) {
        if (slotId != null && slots.containsKey(slotId)) {
            BaseAdManager slot = slots.get(slotId);
            if (slot != null && slot instanceof InterstitialAdManager) {
                ((InterstitialAdManager) slot).show();
            }
        }
    }

    /**
     * Returns false for null, unknown or non-interstitial keys.
     */
    public boolean isInterstitialReady(String slotId) {
        if (slotId != null && slots.containsKey(slotId)) {
            BaseAdManager slot = slots.get(slotId);
            if (slot != null && slot instanceof InterstitialAdManager) {
                return ((InterstitialAdManager) slot).isLoaded();
            }

        }

        return false;
    }

    /**
     * The callback captures unitId, so a loaded ad is routed by unit ID and not by the slot that
     * asked for it. A failed load is only logged with its error code.
     */
    private AdLoader buildNativeAdLoader(Context context, String unitId) {

        return new AdLoader.Builder(context, unitId)
                .forUnifiedNativeAd(unifiedNativeAd -> {
                    onNativeAdLoaded(unitId, unifiedNativeAd);
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        Logger2.e("robin onAdFailedToLoad : " + errorCode);
                    }
                })
                .build();
    }

    private void onNativeAdLoaded(String unitId, UnifiedNativeAd ad) {
        if (ad == null || slots == null) return;

        // One loaded ad goes to every live native slot (one holding a loader, so neither destroyed
        // nor never loaded) whose unit ID matches, ignoring case. A PlaceEvent is posted for each
        // matching key; an ad that no live slot takes is freed.
        boolean delivered = false;
        for (String slotKey :
                ((AbstractMap<String, BaseAdManager>) slots).keySet()) {
            BaseAdManager slot = slots.get(slotKey);
            if (slot != null && slot.getUnitId().equalsIgnoreCase(unitId) && slot instanceof NativeAdManager
                    && ((NativeAdManager) slot).getAdLoader() != null) {
                ((NativeAdManager) slot).setNativeAd(ad);
                delivered = true;
                EventBus.getInstance().post(new PlaceEvent(slotKey));
            }
        }
        if (!delivered) {
            ad.destroy();
        }
    }

    /**
     * Unlike destroyAll, this leaves the destroyed slots in the map, so later calls still find
     * them by key.
     */
    public void destroySlots(String... slotKeys) {
        if (slotKeys == null || slots == null) return;
        for (String key :
                slotKeys) {
            if (key != null && slots.containsKey(key)) {
                BaseAdManager slot = slots.get(key);
                if (slot != null) {
                    slot.destroy();
                }
            }
        }
    }

    public void destroyAll() {
        if (slots != null) {
            for (BaseAdManager slot :
                    slots.values()) {
                // Each destroy runs in its own try, so one failing slot does not stop the rest
                // from being destroyed.
                try {
                    slot.destroy();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            slots.clear();
            // Callers that kept this object are left holding a manager with no map, which the null
            // checks on slots guard against. getInstance will return a new, uninitialized manager.
            slots = null;
        }
        instance = null;
    }

    /**
     * Builds a new request on each call, so it carries the current requestExtras and the fixed
     * test devices.
     */
    public AdRequest buildAdRequest() {
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, requestExtras)
                .addTestDevice("B90F017949C1B160598585C76B2784BB")
                .addTestDevice("29BD1DE875EF974E2A968FEB5C2C7263")
                .addTestDevice("02E3E21DB7391622D923F75F8A80A994")
                .addTestDevice("05B2E1ADB79F285C65C8424FB325CE8A")
                .build();
    }

    // Placement-style names the screens call, each mapped onto the members above.

    public boolean isAdFree() {
        // Only reports the global flag; none of the load or show methods here checks it.
        return CameraAppState.isAdFree;
    }

    public AdManager setAdManagers(ConcurrentHashMap<String, BaseAdManager> managers) {
        return addSlots(managers);
    }

    public void prepare(Context context) {
        initialize(context);
    }

    public boolean isReady() {
        return isInitialized();
    }

    public void preload(Context context, String place) {
        preloadNativeAds(context, place);
    }

    /** Loads the placement's ad, whatever its kind: native, banner or (from an Activity) interstitial. */
    public void load(Context context, String place) {
        // Each helper ignores keys of other kinds, so only the one matching this slot's kind acts.
        // A non-Activity context skips the interstitial step.
        loadNativeAd(context, place);
        loadBannerAd(context, place);
        if (context instanceof Activity) {
            showInterstitialAd((Activity) context, place);
        }
    }

    public void loadAd(Context context, String place) {
        load(context, place);
    }

    public void loadAds(Context context, String... places) {
        // places must not be null, since the loop iterates it directly.
        for (String place : places) {
            load(context, place);
        }
    }

    /** The placement's ad view: its native view, else its banner; null while none has loaded. */
    public View getAdView(Context context, String place) {
        // Tries the native view first. For a banner key createNativeView returns null, so the
        // banner view is used instead.
        View view = createNativeView(context, place);
        return view != null ? view : getBannerView(place);
    }

    /**
     * The one-argument form only looks at banners and never at native slots.
     */
    public View getAdView(String place) {
        return getBannerView(place);
    }

    public View getView(Context context, String place) {
        return getAdView(context, place);
    }

    /** The placement's interstitial has loaded. */
    public boolean isReady(String place) {
        return isInterstitialReady(place);
    }

    /** Shows the placement's interstitial once it has loaded. */
    public void show(String place) {
        reloadInterstitialAd(place);
    }

    public void showAd(String place) {
        show(place);
    }

    public void showAd(Context context, String place) {
        // The context is not used.
        show(place);
    }

    public void setEnabled(boolean enabled) {
        // The flag controls ad personalization, not whether ads are shown.
        setPersonalizedAds(enabled);
    }

    public void release() {
        destroyAll();
    }

    public AdRequest getAdRequest() {
        return buildAdRequest();
    }
}
