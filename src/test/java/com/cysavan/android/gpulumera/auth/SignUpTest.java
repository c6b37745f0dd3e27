/*
 * Drives sign-up end to end. SignUpExtraActivity is launched with request code 1004, its form is
 * filled and a button pressed, and the test waits for it to start TermsActivity for a result. That
 * activity is then built from the started intent and its agree or deny button is pressed. An
 * AccountServer started for each test records what the app sent, keyed by the anonymous Firebase
 * uid, so the tests read the stored email, gender, year and terms flag back from it. The server
 * answers on another thread, so waitFor alternates main-looper idling with real sleeps, and
 * tearDown drains calls still under way before stopping the server.
 */
package com.cysavan.android.gpulumera.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.auth.server.AccountServer;
import com.cysavan.android.gpulumera.d.AdManager;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Sign-up through SignUpExtraActivity and TermsActivity against the account-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private AccountServer server;
    private String uid;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start();
        // Clearing the offerwall user singleton keeps account state from a previous test out of
        // this one.
        if (OfferwallUser.Companion.getInstance() != null) OfferwallUser.Companion.getInstance().clearInstance();
        // The anonymous sign-in gives a current user, and its uid is the key the server stores the
        // account under.
        FirebaseAuth.getInstance().signInAnonymously();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @After
    public void tearDown() {
        drain();
        server.stop();
    }

    @Test
    public void signUpSendsEmailGenderYearAndAgreedTermsReturnOk() throws Exception {
        SignUpExtraActivity signUp = start();
        ((EditText) signUp.findViewById(R.id.edt_email)).setText("amy@example.com");
        // The female button is stored on the server as gender 2, as the assertion below checks.
        signUp.findViewById(R.id.btn_gender_f).performClick();
        ((EditText) signUp.findViewById(R.id.edt_age)).setText("1990");
        signUp.findViewById(R.id.btn_ok).performClick();

        TermsActivity terms = terms(signUp);
        JSONObject account = server.getUser(uid);
        assertEquals("amy@example.com", account.getString("email"));
        assertEquals(2, account.getInt("gender"));
        assertEquals(1990, account.getInt("year"));

        tap(terms.findViewById(R.id.btn_agree));
        // Saving the agreement goes through the server, so the test waits until the activity
        // finishes before reading its result.
        waitFor(terms::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertTrue(server.getUser(uid).getBoolean("terms"));
        assertResultRelayed(signUp, Activity.RESULT_OK);
    }

    @Test
    public void skipSendsEmailOnlyAndDeniedTermsReturnCanceled() throws Exception {
        SignUpExtraActivity signUp = start();
        ((EditText) signUp.findViewById(R.id.edt_email)).setText("bob@example.com");
        // Skip sends the email alone, so the server record gets no gender or year key.
        signUp.findViewById(R.id.btn_skip).performClick();

        TermsActivity terms = terms(signUp);
        JSONObject account = server.getUser(uid);
        assertEquals("bob@example.com", account.getString("email"));
        assertFalse(account.has("gender"));
        assertFalse(account.has("year"));

        // Unlike agree, deny's result and flag are checked right after the tap, with no wait.
        tap(terms.findViewById(R.id.btn_deny));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
        assertFalse(server.getUser(uid).getBoolean("terms"));
        assertResultRelayed(signUp, Activity.RESULT_CANCELED);

        // The offerwall asks for the denied terms again before it opens.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The stored terms flag is false, so a fresh AdManager starts TermsActivity for a result
        // with request code 1004 instead of opening the offerwall.
        new AdManager().showOfferwall(home);
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(TermsActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(1004, asked.requestCode);
    }

    @Test
    public void signUpWithoutServerShowsOfflineMessage() {
        // With the server stopped before the request, the call fails; the activity must report
        // this in a dialog and not finish.
        server.stop();
        SignUpExtraActivity signUp = start();
        ((EditText) signUp.findViewById(R.id.edt_email)).setText("amy@example.com");
        signUp.findViewById(R.id.btn_skip).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg);
        assertEquals(signUp.getString(R.string.err_offline), message.getText().toString());
        // The progress overlay must be hidden again after the failure so the form stays usable.
        assertEquals(View.GONE, signUp.findViewById(R.id.ly_progress).getVisibility());
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void failedTermsAgreementHidesTheProgressAndBackClosesTheScreen() {
        // When saving the agreement failed, the terms screen stayed behind its spinner and ignored Back.
        SignUpExtraActivity signUp = start();
        ((EditText) signUp.findViewById(R.id.edt_email)).setText("amy@example.com");
        signUp.findViewById(R.id.btn_skip).performClick();
        TermsActivity terms = terms(signUp);
        // The server stops only after TermsActivity has opened, so sign-up itself succeeded and
        // only the agreement save fails.
        server.stop();

        tap(terms.findViewById(R.id.btn_agree));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(View.GONE, terms.findViewById(R.id.ly_progress).getVisibility());
        // Once the spinner is gone, Back must close the screen with RESULT_CANCELED.
        terms.onBackPressed();
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
    }

    private SignUpExtraActivity start() {
        // The request code travels as the requestCode extra; the terms helper checks that sign-up
        // forwards 1004 to TermsActivity.
        Intent intent = new Intent().putExtra("requestCode", 1004);
        return Robolectric.buildActivity(SignUpExtraActivity.class, intent).setup().get();
    }

    /** Terms are not agreed yet, so sign-up opens TermsActivity with the caller's request code. */
    private TermsActivity terms(SignUpExtraActivity signUp) {
        ShadowActivity shadow = shadowOf(signUp);
        // peek leaves the intent queued, so the get on the next line can still take it.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(TermsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1004, started.requestCode);
        // TermsActivity is built from the exact intent that was started, so it sees every extra
        // sign-up put in it.
        return Robolectric.buildActivity(TermsActivity.class, started.intent).setup().get();
    }

    private void assertResultRelayed(SignUpExtraActivity signUp, int resultCode) {
        // receiveResult plays the terms screen's answer back into sign-up, which must then finish
        // with the same result code.
        shadowOf(signUp).receiveResult(new Intent(signUp, TermsActivity.class), resultCode, null);
        assertTrue(signUp.isFinishing());
        assertEquals(resultCode, shadowOf(signUp).getResultCode());
    }

    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down event and then an up event at point 1,1 in the view's own coordinates, with one
        // timestamp, form a tap through the view's touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Waits until the calls still under way (e.g. the token registration) have answered. */
    public static void drain() {
        // A one-element array lets the anonymous callback set a flag that the lambda passed to
        // waitFor can read.
        boolean[] answered = {false};
        // Only onError is overridden, so the wait ends when this empty-id lookup comes back with
        // an error.
        AuthApi.AuthApiFactory.INSTANCE.create(RuntimeEnvironment.getApplication()).loadUser("", new AuthApi.AuthCallback() {
            @Override
            public void onError(int statusCode) {
                answered[0] = true;
            }
        });
        waitFor(() -> answered[0]);
    }

    /** Runs the main looper until the condition holds (the server answers on another thread). */
    public static void waitFor(BooleanSupplier condition) {
        // The ten-second deadline uses the wall clock, because the looper's clock is simulated and
        // does not move with the server thread.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round advances the simulated main looper by 10 ms, running posted callbacks,
            // before the condition is tested.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // A real 10 ms sleep gives the server thread time to answer before the next round.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
