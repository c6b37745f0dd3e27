package com.elvaren.base.eugdpr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {

    @Test
    public void toggleFlipsOnlyAStatusThatWasChosen() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(ConsentManager.toggleConsent(context));
        assertTrue(ConsentManager.isUnknown(context));

        ConsentManager.setStatus(context, ConsentStatus.NON_PERSONALIZED);
        assertTrue(ConsentManager.toggleConsent(context));
        assertFalse(ConsentManager.toggleConsent(context));
    }

    @Test
    public void anUnknownLocationCountsAsEeaAndAsksAgain() {
        Context context = RuntimeEnvironment.getApplication();
        ConsentManager.setStatus(context, ConsentStatus.PERSONALIZED);

        ConsentManager.init(context);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ConsentManager.isEeaUser());
        assertTrue(ConsentManager.isUnknown(context));
    }
}
