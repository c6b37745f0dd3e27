/*
 * open and participate are helpers that other tests reuse. open builds the detail Activity for an
 * ad id and waits for its title, and participate presses the call-to-action and waits for the
 * Activity it starts. The tests check the landing intent, the refusal dialogs for ads 6, 7 and 8,
 * and the flow when no user id is set.
 */
package co.vellezo.offerwall.ui.activity.offerwalldetail;

import static co.vellezo.offerwall.OfferwallTesting.await;
import static co.vellezo.offerwall.OfferwallTesting.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import co.vellezo.offerwall.OfferwallListener;
import co.vellezo.offerwall.OfferwallTesting;
import co.vellezo.offerwall.R;
import co.vellezo.offerwall.VellezoOfferwall;
import co.vellezo.offerwall.data.VellezoError;
import co.vellezo.offerwall.data.source.local.InstallPackages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OfferwallDetailTest {

    public static ActivityController<OfferwallDetailActivity> open(int adId) throws InterruptedException {
        ActivityController<OfferwallDetailActivity> detail = Robolectric.buildActivity(OfferwallDetailActivity.class,
                new Intent().putExtra("AD_ID", adId)).setup();
        TextView title = detail.get().findViewById(R.id.title);
        await(() -> title.getText().length() > 0);
        return detail;
    }

    public static Intent participate(Application app, OfferwallDetailActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_call_to_action).performClick();
        Intent[] landing = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so it is kept in an array that
        // the lambda can write to.
        await(() -> (landing[0] = shadowOf(app).getNextStartedActivity()) != null);
        return landing[0];
    }

    @Test
    public void participateKeepsTheClickKeyAndOpensTheLandingUrl() throws Exception {
        Application app = OfferwallTesting.start("test-app", "user-1");
        OfferwallDetailActivity activity = open(6).get();
        // Ad 6's button label includes its reward of 500.
        assertEquals("설치하고 리워드 500 받기", ((Button) activity.findViewById(R.id.btn_call_to_action)).getText().toString());

        Intent landing = participate(app, activity);
        String clickKey = InstallPackages.INSTANCE.getClickKey(app, "com.example.game");
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        // The landing URL carries the user id and the click key just stored for the package.
        assertEquals("https://offer.invalid/install?uid=user-1&ck=" + clickKey, landing.getDataString());
    }

    @Test
    public void participateTellsWhyItCannotGoOn() throws Exception {
        Application app = OfferwallTesting.start("test-app", "user-1");
        // With com.example.game installed, taking part in ad 6 opens a dialog instead of a landing
        // page.
        OfferwallTesting.install(app, "com.example.game");
        open(6).get().findViewById(R.id.btn_call_to_action).performClick();
        await(() -> "앱이 이미 설치되어 있습니다.".equals(dialogMessage()));

        open(8).get().findViewById(R.id.btn_call_to_action).performClick();
        await(() -> "최신버전의 google play가 설치되어 있어야 참여가 가능합니다.".equals(dialogMessage()));

        // Ad 7's button shows its not-ready label before any click, and the click only opens a
        // dialog.
        OfferwallDetailActivity soldOut = open(7).get();
        assertTrue(((Button) soldOut.findViewById(R.id.btn_call_to_action)).getText().toString().startsWith("준비 중"));
        soldOut.findViewById(R.id.btn_call_to_action).performClick();
        await(() -> "준비된 수량이 모두 소진되었습니다.\n리워드 준비가 완료되면\n다시 참여 하실 수 있습니다.".equals(dialogMessage()));
    }

    @Test
    public void withoutAUserIdTheHostSignsInAndAnOfferDoneBeforeSaysSo() throws Exception {
        OfferwallTesting.start("test-app", null);
        // The listener supplies the user id when the SDK calls onSuccess.
        VellezoOfferwall.setOfferwallListener(new OfferwallListener() {
            @Override public void onSuccess(Context value) { VellezoOfferwall.setUserId("user-1"); }
            @Override public void onError(VellezoError error) {}
            @Override public void onFailure(Throwable throwable) {}
        });
        ActivityController<OfferwallDetailActivity> detail = open(9);
        detail.get().findViewById(R.id.btn_call_to_action).performClick();
        // Clicking without a user id calls the listener, which shows in the user id being set.
        await(() -> "user-1".equals(VellezoOfferwall.getUserId()));

        detail.pause().resume(); // back from the host's sign-in screen
        await(() -> "이미 참여한 이벤트입니다.".equals(dialogMessage()));
        // After resuming with a user id, the dialog appears and the button takes the same label
        // the install test waits for.
        assertEquals("받기완료", ((Button) detail.get().findViewById(R.id.btn_call_to_action)).getText().toString());
    }
}
