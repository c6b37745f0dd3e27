/*
 * Tests Ad against a started SDK. They cover macro replacement in titles from the reward types
 * loaded by RewardTypeManager, the expiry the repository stores after loading the ad list, and the
 * failure callback when the server answers with an error.
 */
package co.vellezo.offerwall.data;

import static co.vellezo.offerwall.OfferwallTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.vellezo.offerwall.Environment2;
import co.vellezo.offerwall.OfferwallTesting;
import co.vellezo.offerwall.Prefs;
import co.vellezo.offerwall.Prefs.Companion.PrefKey;
import co.vellezo.offerwall.VellezoManager;
import co.vellezo.offerwall.VellezoOfferwall;
import co.vellezo.offerwall.data.source.AdDataSource;
import co.vellezo.offerwall.data.source.AdRepository;
import co.vellezo.offerwall.utils.RewardTypeManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

    @Test
    public void rewardMacrosTakeTheNameAndUnitOfTheAdsRewardType() throws Exception {
        OfferwallTesting.start("test-app", "user-1");
        RewardTypeManager.INSTANCE.updateFromJson(
                "[{\"id\":1,\"name\":\"캔디\",\"priority\":1,\"unit\":\"개\"},{\"id\":2,\"name\":\"P\",\"priority\":5,\"unit\":\"P\"}]");
        // Type 2 has priority 5 against type 1's 1, so the higher number ranks first.
        assertEquals("P", RewardTypeManager.INSTANCE.getTopPriorityRewardType().getName());

        Ad ad = new Ad();
        ad.setReward(1234);
        ad.setRewardTypeId(1);
        ad.setTitle("{REWARD_STR_MARK} 받기");
        // 1234 is shown with a thousands separator as 1,234, between type 1's name and its unit,
        // inside a colored font tag.
        assertEquals("<font color='#e65100'>캔디 1,234개</font> 받기", ad.getTitle());
        ad.setRewardTypeId(2); // a name equal to the unit is not repeated
        assertEquals("1,234P", ad.replaceMacro("{REWARD_STR}").trim());
    }

    @Test
    public void theAdListIsLoadedAgainOnceItsXExpiredAtHasPassed() throws Exception {
        OfferwallTesting.start("test-app", "user-1");
        AdRepository repository = VellezoManager.INSTANCE.getRepository();
        List<Ad> loaded = new ArrayList<>();
        repository.getAdList("ad_list", new AdDataSource.LoadAdListCallback() {
            @Override public void onAdListLoaded(List<? extends Ad> adList) { loaded.addAll(adList); }
            @Override public void onDataNotAvailable(Throwable throwable) {}
        });
        // The list loads off the main thread; await runs the main looper until the callback has
        // added items.
        await(() -> !loaded.isEmpty());
        long expiredAt = Prefs.Companion.getLong(PrefKey.AD_LIST_EXPIRED_AT, 0L);
        // The expiry should be about ten minutes (600 000 ms) after now, with 5 seconds of slack
        // for the time the load took.
        assertTrue(Math.abs(expiredAt - (System.currentTimeMillis() + 600_000)) < 5_000);
        assertFalse(repository.getCacheIsDirty());

        // A gap of 601 000 ms puts server time at now + 601 000, one second past the stored now +
        // 600 000, so the cache reads as dirty.
        Prefs.Companion.putLong(Prefs.Keys.Key.SERVER_TIME_GAP, 601_000); // the server's clock is past the expiry
        assertTrue(repository.getCacheIsDirty());
    }

    @Test
    public void anErrorAnswerToTheAdListReportsNoData() throws Exception {
        // A 404 from the server left the offerwall list waiting for ads forever.
        OfferwallTesting.start("test-app", "user-1");
        // Staging then points below the server's URL, at a path it has no answers for.
        System.setProperty("vellezo.server.staging", OfferwallTesting.server.url() + "none/");
        VellezoOfferwall.setServer(Environment2.Staging); // a base path the server answers 404 to
        // Restored in finally because the server and the SDK settings are shared with the tests
        // that run after this one.
        try {
            Throwable[] failed = {null};
            VellezoManager.INSTANCE.getRepository().getAdList("ad_list", new AdDataSource.LoadAdListCallback() {
                @Override public void onAdListLoaded(List<? extends Ad> adList) {}
                @Override public void onDataNotAvailable(Throwable throwable) { failed[0] = throwable; }
            });
            await(() -> failed[0] != null);
        } finally {
            VellezoOfferwall.setServer(Environment2.Production);
            System.clearProperty("vellezo.server.staging");
        }
    }
}
