/*
 * Robolectric tests that build a plain Activity, show a CustomDialog with a fixed title, message
 * and listener, and check its text views and its two buttons. Each test clicks one button, lets
 * the main looper run for a second, then reads the result field that the shared listener wrote and
 * whether the dialog is still showing.
 */
package com.elvaren.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.elvaren.base.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {
    private Activity activity;
    /**
     * Set by the listener to "positive" or "negative"; it stays null until a button callback runs,
     * and JUnit makes a new test instance per test, so nothing carries over.
     */
    private String result;

    private final CustomDialog.OnDialogResultListener listener = new CustomDialog.OnDialogResultListener() {
        @Override
        public void onResultPositive(CustomDialog dialog) {
            result = "positive";
            // The test's listener does the dismissing here, so the isShowing checks pass only if
            // the button click reaches this callback.
            dialog.dismiss();
        }

        @Override
        public void onResultNegative(CustomDialog dialog) {
            result = "negative";
            dialog.dismiss();
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private CustomDialog show() {
        CustomDialog dialog = new CustomDialog(activity, "Title", "Message", listener);
        dialog.show();
        // Runs the tasks queued on Robolectric's paused main looper, so the dialog is laid out and
        // shown before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void finishAnimations() {
        // Moves the main looper's clock on one second and runs the delayed tasks due by then; a
        // callback held back longer than that would leave result unset and fail the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void showsTitleAndMessageAndPositiveCallsBackAndDismisses() {
        CustomDialog dialog = show();
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        // The positive button's label comes from a string resource, not from the constructor's
        // arguments.
        assertEquals(activity.getString(R.string.dialog_button_posi), ((TextView) dialog.findViewById(R.id.btn_posi)).getText().toString());

        dialog.findViewById(R.id.btn_posi).performClick();
        finishAnimations();

        assertEquals("positive", result);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void negativeCallsBackAndDismisses() {
        CustomDialog dialog = show();

        dialog.findViewById(R.id.btn_nega).performClick();
        finishAnimations();

        assertEquals("negative", result);
        assertFalse(dialog.isShowing());
    }
}
