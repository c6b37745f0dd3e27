/*
 * Checks ConsentManager's stored consent status in the test application. While the status is still
 * unknown, toggling changes nothing and returns false. Once NON_PERSONALIZED is stored, each
 * toggle flips the choice, returning true and then false.
 */
package com.elvaren.base.eugdpr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
}
