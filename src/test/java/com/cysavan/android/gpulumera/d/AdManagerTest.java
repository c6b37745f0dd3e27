package com.cysavan.android.gpulumera.d;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cysavan.android.gpulumera.auth.OfferwallUser;
import com.cysavan.android.gpulumera.auth.SignUpExtraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    @Test
    public void showOfferwallWithoutUserAsksForSignIn() {
        if (OfferwallUser.Companion.getInstance() != null) OfferwallUser.Companion.getInstance().clearInstance();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager adManager = new AdManager();

        adManager.showOfferwall(home);

        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SignUpExtraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1004, started.requestCode);
        assertEquals(1004, started.intent.getIntExtra("requestCode", -1));
    }
}
