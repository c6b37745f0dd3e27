/*
 * Checks the whole install path. After the user takes part in ad 6, the package-added broadcast
 * for that package makes the SDK send one postback. The SDK then announces it with a local
 * postback_complete broadcast, drops the stored click key and relabels the detail button.
 */
package co.vellezo.offerwall.receivers;

import static co.vellezo.offerwall.OfferwallTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import co.vellezo.offerwall.OfferwallTesting;
import co.vellezo.offerwall.R;
import co.vellezo.offerwall.data.source.local.InstallPackages;
import co.vellezo.offerwall.ui.activity.offerwalldetail.OfferwallDetailActivity;
import co.vellezo.offerwall.ui.activity.offerwalldetail.OfferwallDetailTest;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    @Test
    public void installingAClickedAppSendsThePostbackAndTheDetailShowsItDone() throws Exception {
        Application app = OfferwallTesting.start("test-app", "user-2");
        OfferwallDetailActivity detail = OfferwallDetailTest.open(6).get();
        OfferwallDetailTest.participate(app, detail);
        // The click key must exist beforehand; its removal at the end shows it was used.
        assertNotNull(InstallPackages.INSTANCE.getClickKey(app, "com.example.game"));
        AtomicInteger completes = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { completes.incrementAndGet(); }
        }, new IntentFilter("postback_complete"));

        // The package is registered in the shadow package manager before the broadcast, so it
        // reads as installed when the broadcast arrives.
        OfferwallTesting.install(app, "com.example.game");
        // Sent to the application like the system's broadcast, with the package name in a package:
        // URI.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        Button button = detail.findViewById(R.id.btn_call_to_action);
        await(() -> "받기완료".equals(button.getText().toString()));
        // Exactly one postback_complete, so the install was not reported twice.
        assertEquals(1, completes.get());
        assertNull(InstallPackages.INSTANCE.getClickKey(app, "com.example.game"));
    }
}
