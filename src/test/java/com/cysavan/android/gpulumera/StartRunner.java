/*
 * Launches the app's launcher Activity under Robolectric and builds each Activity of the app's own
 * package that the current one starts. It stops at the first intent that is missing or belongs to
 * another package. After each start, settle lets background work and animations finish. The last
 * Activity's decor view is then drawn to a PNG, and its visible texts are written one per line
 * after the Activity's class name.
 */
package com.cysavan.android.gpulumera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app from its launcher Activity, follows each Activity
 * that it starts, and writes target/start/screen.png and target/start/texts.txt of the last
 * screen. Left out of the normal test run; run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null if the app has no launcher Activity, in which case the loop never runs.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null && isOwnActivity(context, intent)) {
            System.out.println("start: " + intent.getComponent().getClassName());
            // Robolectric does not follow started intents, so each Activity is built by class name
            // from the intent and set up to the resumed state.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            settle();
            // The next intent is taken from the Activity just built; null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        if (intent != null) System.out.println("last intent (not an Activity of the app): " + intent);

        File dir = new File("target/start");
        dir.mkdirs();
        View screen = activity.getWindow().getDecorView();
        // The qualifiers give 360 by 640 dp at xhdpi, 2 px per dp, so a full-screen decor view is
        // 720 by 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        try (PrintWriter out = new PrintWriter(new File(dir, "texts.txt"), "UTF-8")) {
            out.println(activity.getClass().getName());
            for (String text : texts) out.println(text);
        }
        System.out.println("screen: " + activity.getClass().getName() + " -> " + dir.getAbsolutePath() + "/screen.png, texts.txt: " + texts);
    }

    private static boolean isOwnActivity(Context context, Intent intent) {
        ComponentName component = intent.getComponent();
        return component != null && component.getPackageName().equals(context.getPackageName());
    }

    /**
     * Lets background loads (Rx io, Glide) finish and their results reach the main thread, and
     * runs the main thread's clock on so that animations end.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            // Each of the 30 rounds moves the looper clock 100 ms and waits 50 ms of real time for
            // other threads: 3 seconds of main-thread time and at least 1.5 seconds of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // Views not shown or fully off screen are skipped along with their whole subtree, so only
        // what the screenshot could show is listed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
