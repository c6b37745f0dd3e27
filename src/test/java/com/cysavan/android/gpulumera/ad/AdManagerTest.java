/*
 * Tests the AdManager singleton as a facade over per-placement managers, under Robolectric. A map
 * of placement names to BaseAdManager instances is installed with setAdManagers, and prepare
 * raises a PlacementReadyEvent on EventBus. Each placement is then asked for its ad through
 * loadAds, preload, getView, isReady, show and getAdView, with no ad network fill. The facade is
 * one shared instance, so tearDown releases it after every test, and the second test checks that
 * release makes getInstance build a new, empty facade.
 */
package com.cysavan.android.gpulumera.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cysavan.android.gpulumera.a.a.BannerAdManager;
import com.cysavan.android.gpulumera.a.a.InterstitialAdManager;
import com.cysavan.android.gpulumera.a.a.NativeAdManager;
import com.cysavan.android.gpulumera.ad.manager.BaseAdManager;
import com.cysavan.android.gpulumera.ad.manager.EmptyAdManager;
import com.elvaren.base.util.EventBus;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.disposables.Disposable;

/** The placement facade: placements asked for their ads run the no-fill paths, and ready events reach subscribers. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @After
    public void tearDown() {
        // Releasing after each test stops one test's managers from reaching the next through the
        // shared instance.
        AdManager.getInstance().release();
    }

    @Test
    public void placementsRunTheNoFillPathsAndTellSubscribers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> events = new ArrayList<>();
        // Both subscriptions add to one list, so its size counts events of either type.
        Disposable ready = EventBus.getInstance().subscribe(PlacementReadyEvent.class, events::add);
        Disposable placed = EventBus.getInstance().subscribe(PlaceEvent.class, events::add);

        ConcurrentHashMap<String, BaseAdManager> managers = new ConcurrentHashMap<>();
        managers.put("place_home_top", new BannerAdManager("place_home_top", "banner-unit"));
        managers.put("place_save", new NativeAdManager("place_save", "native-unit"));
        // The interstitial manager takes only a unit id, while the banner and native ones also
        // take their placement name.
        managers.put("place_home_ad", new InterstitialAdManager("interstitial-unit"));
        managers.put("place_finish", new EmptyAdManager());
        AdManager.getInstance().setAdManagers(managers).prepare(activity);
        assertTrue(AdManager.getInstance().isReady());
        assertTrue(events.get(0) instanceof PlacementReadyEvent);

        // place_unknown has no manager in the map, so loadAds must pass over an unknown name
        // without failing.
        AdManager.getInstance().loadAds(activity, "place_home_top", "place_save", "place_home_ad", "place_finish", "place_unknown");
        AdManager.getInstance().preload(activity, "place_save");
        // Idling the main looper runs the callbacks the load calls posted before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull("no native ad arrives", AdManager.getInstance().getView(activity, "place_save"));
        assertFalse("no interstitial arrives", AdManager.getInstance().isReady("place_home_ad"));
        AdManager.getInstance().show("place_home_ad");
        AdView banner = (AdView) AdManager.getInstance().getAdView(activity, "place_home_top");
        assertNotNull("the banner's empty view is bound", banner);
        assertEquals("banner-unit", banner.getAdUnitId());
        // No child view means no banner content was loaded into the bound AdView.
        assertEquals(0, banner.getChildCount());
        // Exactly one event means the loads, the preload and the show raised no PlaceEvent; the
        // single event is the ready event from prepare.
        assertEquals(1, events.size());

        // EventBus is a singleton, so these list-collecting subscribers are disposed to keep them
        // out of later tests.
        ready.dispose();
        placed.dispose();
    }

    @Test
    public void releaseStartsAFreshFacade() {
        AdManager first = AdManager.getInstance();
        ConcurrentHashMap<String, BaseAdManager> managers = new ConcurrentHashMap<>();
        managers.put("place_finish", new EmptyAdManager());
        first.setAdManagers(managers);
        assertTrue(first.hasSlot("place_finish"));

        first.release();
        AdManager second = AdManager.getInstance();
        // A reference comparison: after release, getInstance must build a new object rather than
        // return the old one.
        assertTrue(first != second);
        assertFalse(second.hasSlot("place_finish"));
        assertNull(second.getAdView("place_finish"));
    }
}
