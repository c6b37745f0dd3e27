/*
 * Checks the two outcomes of AdManager opening the offerwall. Without a logged-in OfferwallUser it
 * starts SignUpExtraActivity for a result with request code 1004, and the SDK's own listener
 * callback asks the same way. With a user, init hands the user id to the SDK and showOfferwall
 * opens the SDK's list screen. setUp clears the user singleton and restarts the SDK's test
 * harness, so one test's login never reaches the next.
 */
package com.cysavan.android.gpulumera.d;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import co.vellezo.offerwall.OfferwallTesting;
import co.vellezo.offerwall.VellezoOfferwall;
import co.vellezo.offerwall.ui.activity.offerwalllist.OfferwallListActivity;

import com.cysavan.android.gpulumera.auth.OfferwallUser;
import com.cysavan.android.gpulumera.auth.SignUpExtraActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The bridge between the app and the offerwall SDK. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private Application app;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // The user singleton can outlive a test. Clearing it first keeps the no-user test from
        // seeing an earlier login.
        if (OfferwallUser.Companion.getInstance() != null) OfferwallUser.Companion.getInstance().clearInstance();
        // OfferwallTesting.start returns the application the SDK runs in. The signed-in test reads
        // its started activities from that application rather than from home.
        app = OfferwallTesting.start("com.cysavan.android.gpulumera", null);
        home = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void showOfferwallWithoutUserAsksForSignIn() {
        AdManager adManager = new AdManager();
        adManager.init(home);

        adManager.showOfferwall(home);
        assertSignInRequested();
        // The SDK asks the same way when an offer needs a user.
        VellezoOfferwall.getOfferwallListener().onSuccess(home);
        // getNextStartedActivityForResult removes the intent it returns, so this second check
        // passes only if the callback made a second request of its own.
        assertSignInRequested();
    }

    @Test
    public void signedInUserGoesToTheSdkAndOpensTheOfferwall() {
        // The login comes before init, because init is where the user id reaches the SDK, as the
        // next assertion shows.
        OfferwallUser.Companion.login("u7", null, "Amy", "amy@example.com", 2, 1990, 0, true, new JSONArray());
        AdManager adManager = new AdManager();
        adManager.init(home);
        assertEquals("u7", VellezoOfferwall.getUserId());

        adManager.showOfferwall(home);
        // The list screen is started through the application, not through home, so it is the
        // application's shadow that holds the intent.
        assertEquals(OfferwallListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertSignInRequested() {
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SignUpExtraActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code is checked both as the code passed to the start and as an extra in the
        // intent. The default of -1 makes a missing extra fail.
        assertEquals(1004, started.requestCode);
        assertEquals(1004, started.intent.getIntExtra("requestCode", -1));
    }
}
