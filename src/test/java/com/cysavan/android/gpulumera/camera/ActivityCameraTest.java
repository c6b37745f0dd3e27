/*
 * Checks that ActivityCamera starts one other screen and finishes. With no extras it opens
 * HomeActivity. With a market extra naming a package, it opens that package's launcher activity
 * when the package is installed, and a market details URI otherwise. A stored forceMinimumVersion
 * makes it show a CandyDialog and start nothing. The cases run in order inside one test because
 * each later case adds state, first an installed package and then a stored pref, that would change
 * the earlier ones.
 */
package com.cysavan.android.gpulumera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.home.HomeActivity;
import com.cysavan.android.gpulumera.ui.CandyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The launcher only routes: to home, to another app or its store page, or to a forced update. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCameraTest {

    private static ActivityCamera launch(Intent intent) {
        // setup drives the activity through its start, so its routing has already happened when
        // this returns.
        return Robolectric.buildActivity(ActivityCamera.class, intent).setup().get();
    }

    @Test
    public void startRoutesToHomeOrTheMarketPackageOrTheForcedUpdate() {
        ActivityCamera launcher = launch(new Intent());
        assertEquals(HomeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // A package that isn't installed opens its store page.
        launcher = launch(new Intent().putExtra("market", "com.example.other"));
        // The package is not installed yet at this point, so the store URI is built from the
        // extra's package name.
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.other", store.getDataString());
        assertTrue(launcher.isFinishing());

        // An installed one is opened.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        pm.installPackage(info);
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        // Beyond installing the package, an activity with a MAIN/LAUNCHER filter is registered so
        // that a launch activity can be resolved for the package.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        launcher = launch(new Intent().putExtra("market", "com.example.other"));
        // The started component must be exactly the launcher activity registered above.
        assertEquals(main, shadowOf(launcher).getNextStartedActivity().getComponent());

        // A minimum version above the installed one asks for the update and goes nowhere.
        RuntimeEnvironment.getApplication().getSharedPreferences(CameraAppState.prefsName, Context.MODE_PRIVATE)
                .edit().putInt("forceMinimumVersion", 1000).commit();
        // There is no market extra here, so only the stored minimum stands between this launch and
        // the route to home.
        launcher = launch(new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CandyDialog && dialog.isShowing());
        // Null means the launcher started nothing while its dialog shows.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
