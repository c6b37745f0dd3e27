/*
 * Shows an EUGDPRFragment subclass in a bare AppCompatActivity and checks the consent panel's
 * texts, its agree button and its learn-more link. The subclass adds no content and only supplies
 * a title, so the four text rows asserted come from the base fragment. The test sets the agree
 * listener the way the home screen sets it, storing consent and then detaching.
 */
package com.elvaren.base.eugdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.R;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EUGDPRFragmentTest {

    /**
     * A minimal subclass with an empty setupContent and a fixed title to assert on.
     */
    public static class ConsentFragment extends EUGDPRFragment {
        @Override
        protected void setupContent() {
        }

        @Override
        protected String getTitle() {
            return "Consent";
        }
    }

    private AppCompatActivity activity;
    private ConsentFragment fragment;

    /** Shown the way the home screen shows it: agreeing stores consent and closes the panel. */
    private void show() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new ConsentFragment();
        fragment.setAgreeListener(v -> {
            ConsentManager.setStatus(activity, ConsentStatus.PERSONALIZED);
            fragment.detachFragment();
        });
        // Added into the activity's content view and committed synchronously; the idle then runs
        // anything the fragment posted.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "eu").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheConsentTexts() {
        show();
        assertEquals("Consent", ((TextView) fragment.getView().findViewById(R.id.tv_title)).getText().toString());
        LinearLayout content = fragment.getView().findViewById(R.id.layout_content);
        // Four rows: the first is the first section's title and the fourth is the second section's
        // content.
        assertEquals(4, content.getChildCount());
        assertEquals(activity.getString(R.string.eu_1_title), ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.eu_2_content), ((TextView) content.getChildAt(3)).getText().toString());
    }

    @Test
    public void agreeStoresConsentAndCloses() {
        show();
        assertTrue(ConsentManager.isUnknown(activity));

        fragment.getView().findViewById(R.id.btn_agree).performClick();
        // The clock is advanced a second so any delayed removal finishes before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(ConsentManager.isPersonalized(activity));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("eu"));
    }

    @Test
    public void learnMoreOpensThePolicyPage() {
        show();

        fragment.getView().findViewById(R.id.tv_learn_more).performClick();

        // The click starts a view intent that carries the policy page address as its data.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://policy.example/privacy-policy", intent.getDataString());
    }
}
