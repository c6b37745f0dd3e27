/*
 * Robolectric tests of ConsentManager's static consent state. One checks that toggling changes
 * nothing while the status is unknown and alternates once a status is set. The other checks that a
 * non-personalized choice survives a simulated restart: the cached isEea field is cleared, init
 * reruns, and the main looper is idled.
 */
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

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {

    @Test
    public void toggleFlipsOnlyAStatusThatWasChosen() {
        Context context = RuntimeEnvironment.getApplication();
        // With no status chosen, toggleConsent returns false and the status stays unknown.
        assertFalse(ConsentManager.toggleConsent(context));
        assertTrue(ConsentManager.isUnknown(context));

        ConsentManager.setStatus(context, ConsentStatus.NON_PERSONALIZED);
        // Once NON_PERSONALIZED is set, successive toggles return true and then false.
        assertTrue(ConsentManager.toggleConsent(context));
        assertFalse(ConsentManager.toggleConsent(context));
    }

    @Test
    public void theNextStartKeepsTheChoiceMadeInTheEea() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConsentManager.setStatus(context, ConsentStatus.NON_PERSONALIZED);
        // a new process: nothing loaded yet
        Field isEea = ConsentManager.class.getDeclaredField("isEea");
        isEea.setAccessible(true);
        // Setting the static isEea field to null by reflection drops the cached flag, as in a
        // fresh process.
        isEea.set(null, null);

        ConsentManager.init(context);
        // Idling the main looper runs anything init posted there before the checks read the state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConsentManager.isInEea());
        assertFalse(ConsentManager.isUnknown(context));
        assertFalse(ConsentManager.isPersonalized(context));
    }
}
