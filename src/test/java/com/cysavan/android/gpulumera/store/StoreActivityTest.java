/*
 * Runs StoreActivity against AccountServer with user u1 signed up and logged in. setUp starts the
 * server, clears any OfferwallUser left from an earlier test, signs u1 up through AuthApi, waits
 * until the server has the user, logs u1 in locally, and initializes the offerwall SDK again after
 * clearing its static context. The first test follows the first pack from its detail through the
 * charge alert, the terms and the offerwall, then comes back with candy and buys the pack. The
 * second checks what a rotation does to an open alert. tearDown drains pending work and then stops
 * the server.
 */
package com.cysavan.android.gpulumera.store;

import static com.cysavan.android.gpulumera.auth.SignUpTest.drain;
import static com.cysavan.android.gpulumera.auth.SignUpTest.tap;
import static com.cysavan.android.gpulumera.auth.SignUpTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.auth.AuthApi;
import com.cysavan.android.gpulumera.auth.OfferwallUser;
import com.cysavan.android.gpulumera.auth.TermsActivity;
import com.cysavan.android.gpulumera.auth.server.AccountServer;
import com.cysavan.android.gpulumera.d.AdManager;

import co.vellezo.offerwall.VellezoManager;
import co.vellezo.offerwall.VellezoOfferwall;
import co.vellezo.offerwall.ui.activity.offerwalllist.OfferwallListActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

/** The filter store against the account-server stand-in: a pack's detail, the charge alert and terms, a purchase. */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start();
        // OfferwallUser's instance is static, and a user left over from an earlier test would
        // carry its own reward and filters.
        if (OfferwallUser.Companion.getInstance() != null) OfferwallUser.Companion.getInstance().clearInstance();
        AuthApi.AuthApiFactory.INSTANCE.create(RuntimeEnvironment.getApplication())
                .signUp("u1", "Amy", "amy@example.com", 2, 1990, "", new AuthApi.AuthCallback() {});
        waitFor(() -> server.getUser("u1") != null);
        OfferwallUser.Companion.login("u1", null, "Amy", "amy@example.com", 2, 1990, 0, true, new JSONArray());
        // Home has started the offerwall SDK (home -> New filters -> store); it is a process singleton
        // and each test has a new application.
        Field sdkContext = VellezoManager.class.getDeclaredField("applicationContext");
        sdkContext.setAccessible(true);
        // Set to null so initialize doesn't keep a context from an earlier test's application.
        sdkContext.set(null, null);
        VellezoOfferwall.initialize(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageName());
    }

    @After
    public void tearDown() {
        // Runs pending work while the server is still up, so no call in flight reaches a stopped
        // server.
        drain();
        server.stop();
    }

    @Test
    public void packDetailChargeAlertThenPurchaseReturnsFilterId() throws Exception {
        // The store loads the user's reward as it comes to the front.
        AdManager.Companion.setRewardLoaded(false);
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class).setup();
        StoreActivity store = controller.get();
        waitFor(() -> AdManager.Companion.getRewardLoaded());
        RecyclerView packs = store.findViewById(R.id.rv_store);
        // Taps the first row, the pack whose detail then opens.
        packs.getChildAt(0).findViewById(R.id.layout_item).performClick();
        shadowOf(store.getMainLooper()).idle();
        assertEquals("Blue Hawaii", ((TextView) store.findViewById(R.id.tv_name)).getText().toString());

        store.findViewById(R.id.btn_download).performClick();
        shadowOf(store.getMainLooper()).idle();
        // The first download press, before any candy is given, shows the charge alert and not the
        // buy alert.
        assertEquals(store.getString(R.string.alert_charge_title), ((TextView) store.findViewById(R.id.tv_title)).getText().toString());
        // The account hasn't agreed to the offer terms (the store loaded them): charging asks, then the offerwall opens.
        store.findViewById(R.id.btn_ok).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(store).getNextStartedActivityForResult();
        assertEquals(TermsActivity.class.getName(), asked.intent.getComponent().getClassName());
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, asked.intent).setup().get();
        tap(terms.findViewById(R.id.btn_agree));
        waitFor(terms::isFinishing);
        // Clears the terms launch so that the next started activity read below is the offerwall.
        shadowOf(store).clearNextStartedActivities();
        // Hands the terms result back as the system would, so the store goes on to open the
        // offerwall.
        shadowOf(store).receiveResult(asked.intent, shadowOf(terms).getResultCode(), null);
        // The offerwall is started through the application context, so it is found on the
        // application's shadow.
        assertEquals(OfferwallListActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Charging leaves the store; candy earned meanwhile is there when it comes back.
        controller.pause().stop();
        server.giveCandy("u1", 30);
        controller.restart().resume();
        // Coming back to the front reloads the reward from the server.
        waitFor(() -> OfferwallUser.Companion.getInstance().getReward() == 30);
        store.findViewById(R.id.btn_download).performClick();
        shadowOf(store.getMainLooper()).idle();
        assertEquals(store.getString(R.string.alert_buy_title, "Blue Hawaii"), ((TextView) store.findViewById(R.id.tv_title)).getText().toString());
        store.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> OfferwallUser.Companion.getInstance().getFilterIds().contains(103));
        // The purchase spends all 30 candies on the server.
        assertEquals(0, server.getUser("u1").getInt("reward"));
        // The rows show the pack owned and its purchase in the history.
        RecyclerView history = store.findViewById(R.id.rv_history);
        // The history list and the owned badge update asynchronously after the purchase, so the
        // test polls for both.
        waitFor(() -> history.getAdapter().getItemCount() == 1
                && packs.getChildAt(0).findViewById(R.id.layout_downloaded).getVisibility() == View.VISIBLE);

        // A press on a pack the user now owns no longer buys it. It closes the store with the
        // result code and filter id asserted below.
        store.findViewById(R.id.btn_download).performClick();
        assertTrue(store.isFinishing());
        assertEquals(2002, shadowOf(store).getResultCode());
        assertEquals(10041, shadowOf(store).getResultIntent().getIntExtra("filterId", -1));
    }

    @Test
    public void anAlertOpenAcrossARotationCloses() throws Exception {
        AdManager.Companion.setRewardLoaded(false);
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class).setup();
        StoreActivity store = controller.get();
        waitFor(() -> AdManager.Companion.getRewardLoaded());
        ((RecyclerView) store.findViewById(R.id.rv_store)).getChildAt(0).findViewById(R.id.layout_item).performClick();
        shadowOf(store.getMainLooper()).idle();
        store.findViewById(R.id.btn_download).performClick();
        shadowOf(store.getMainLooper()).idle();

        // Rebuilds the activity and its fragments while the charge alert is open.
        controller.recreate();
        shadowOf(store.getMainLooper()).idle();
        FilterDetailFragment detail = (FilterDetailFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(FilterDetailFragment.class.getSimpleName());
        // The detail comes back after the rotation, but the alert that was open does not.
        assertNull(detail.findAlertFragment());
    }
}
