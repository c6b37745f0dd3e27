/*
 * start brings up the local ad server on the first call, serving the ads.json resource. It then
 * resets the SDK's static state and initializes the SDK on a fresh Robolectric application with a
 * fixed user profile. install, await and dialogMessage are shared helpers that tests use to fake
 * installs, wait for asynchronous work and read the dialog on screen.
 */
package co.vellezo.offerwall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import co.vellezo.offerwall.server.OfferwallServerStandIn;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in ad server (once) and sets the SDK up for each test's application. */
public final class OfferwallTesting {
    public static OfferwallServerStandIn server;

    /** The SDK initialized for a female user aged 25 on the app, as the host app would do it. */
    public static Application start(String appId, String uid) throws Exception {
        // The server is static, so every test in the JVM shares it and the property below is set
        // once.
        if (server == null) {
            try (InputStream data = OfferwallTesting.class.getResourceAsStream("ads.json")) {
                server = OfferwallServerStandIn.start(new String(data.readAllBytes(), StandardCharsets.UTF_8));
            }
            System.setProperty("vellezo.server.production", server.url());
        }
        // The SDK is a process singleton; each test gets a new application, so it starts again.
        Field context = VellezoManager.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        // set(null, null) writes null into the static field; the listener is cleared too, so one
        // left by an earlier test does not fire.
        context.set(null, null);
        VellezoManager.INSTANCE.setListener(null);
        Application app = RuntimeEnvironment.getApplication();
        VellezoOfferwall.initialize(app, appId);
        VellezoOfferwall.setUserId(uid);
        VellezoOfferwall.setGender(Gender.FEMALE);
        // The current year minus 25, so the user's age stays 25 whenever the tests run.
        VellezoOfferwall.setBirthYear(Calendar.getInstance().get(Calendar.YEAR) - 25);
        return app;
    }

    public static void install(Application app, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds (server answers come from other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of idling plus a 25 ms sleep, about ten seconds, before failing; the
        // condition is checked after each idle so results posted to the main thread have already
        // run.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    public static String dialogMessage() {
        if (ShadowDialog.getLatestDialog() == null) return null;
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
