/*
 * Drives HomeActivity under Robolectric from start to finish. Each test builds the activity,
 * answers its permission requests by feeding results back through the shadow activity, and checks
 * which screen, request code and extra each tap starts. start, settle, answerPermissions and click
 * are the shared steps, and settle runs after every action so posted and delayed work lands before
 * any assertion. setUp and tearDown reset process-wide state so one test's choices never reach the
 * next. That state is the offerwall SDK's stored context, the Rx schedulers, the CameraAppState
 * statics, the ad facade, the offerwall user and the remote config file property. Tests that
 * imitate a restart reset the statics by hand while shared preferences persist.
 */
package com.cysavan.android.gpulumera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.auth.OfferwallUser;
import com.cysavan.android.gpulumera.auth.SignUpExtraActivity;
import com.cysavan.android.gpulumera.base.CandyActivityTest;
import com.cysavan.android.gpulumera.camera.CameraActivity;
import com.cysavan.android.gpulumera.camera.CandyEUGDPRFragment;
import com.cysavan.android.gpulumera.camera.setting.FragmentSetting;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.filter.FilterExActivity;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.store.StoreActivity;
import com.cysavan.camerapi.CameraApi;
import com.elvaren.base.eugdpr.ConsentManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import co.vellezo.offerwall.VellezoManager;
import co.vellezo.offerwall.ui.activity.offerwalllist.OfferwallListActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Home: its permissions, the feed, the screens each entry opens, their results, and the exit overlay. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Holds the remote config file property as setUp found it, and tearDown writes it back, so a
     * test that changes it leaves the original for the next test.
     */
    private String servedConfig;

    @Before
    public void setUp() throws Exception {
        // The offerwall SDK is a process singleton; each test has a new application, so it starts again.
        Field sdkContext = VellezoManager.class.getDeclaredField("applicationContext");
        // The field is private and static, so it needs setAccessible and is set with a null
        // receiver.
        sdkContext.setAccessible(true);
        sdkContext.set(null, null);
        // Background work runs in place; its results still reach the main thread through the looper.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Tests off the first-launch path by default, and a test that needs that path sets the
        // flag to true itself.
        CameraAppState.isFirstLaunch = false;
        servedConfig = System.getProperty(FirebaseRemoteConfig.FILE_PROPERTY);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, servedConfig);
        // Puts back the values the tests treat as a fresh process, with the video save path
        // pointing at the photo path again.
        CameraAppState.isFirstLaunch = true;
        CameraAppState.isKoreanLocale = false;
        CameraAppState.videoSavePath = CameraAppState.photoSavePath;
        CameraAppState.previewQuality = CameraAppState.QualityLevel.HIGH;
        CameraAppState.startPage = CameraAppState.StartPage.START_PAGE_MAIN;
        CameraAppState.isGpsEnabled = false;
        CameraAppState.saveOriginal = CameraAppState.isDebugMode = false;
        AdManager.getInstance().release();
        if (OfferwallUser.Companion.getInstance() != null) OfferwallUser.Companion.getInstance().clearInstance();
    }

    static HomeActivity start() {
        // setup() drives the activity through create, start, resume and visible, and settle then
        // drains what those steps posted.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return home;
    }

    static void settle() {
        // Runs main-looper tasks due within the next second of fake time, including delayed ones,
        // not just those already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Answers a permission request the way the system's dialog does, granting or denying all. */
    static void answerPermissions(HomeActivity home, ShadowActivity.IntentForResult request, boolean grant) {
        // The permission request arrives as a started-for-result intent carrying the names, and
        // the reply is one result per name, all granted or all denied. Granting on the application
        // first means permission checks inside home's callback already see the new state.
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        settle();
    }

    /** Starts home with the permissions it asks for when it is created granted. */
    static HomeActivity startGranted() {
        HomeActivity home = start();
        // Assumes home's first started-for-result is its permission request, and it fails with a
        // NullPointerException if home asked for nothing.
        answerPermissions(home, shadowOf(home).getNextStartedActivityForResult(), true);
        return home;
    }

    static void grantMediaPermissions() {
        // With camera and storage granted ahead of time, the entries open their screens directly
        // instead of first asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static ShadowActivity.IntentForResult click(HomeActivity home, View view) {
        view.performClick();
        settle();
        // Returns null when the click started nothing for a result.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    private static void assertOpens(ShadowActivity.IntentForResult started, Class<?> screen, int requestCode, String extra, int value) {
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // -99 is the fallback for a missing extra, so passing -99 as the value asserts that the
        // extra is absent, as for the album opened from the gallery button.
        assertEquals(value, started.intent.getIntExtra(extra, -99));
    }

    @Test
    public void homeAsksItsPermissionsShowsTheFeedAndOpensEachScreen() {
        HomeActivity home = start();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        // Request code 10 marks the permission request home makes as it is created.
        assertEquals(10, asked.requestCode);
        answerPermissions(home, asked, true);

        RecyclerView feed = home.findViewById(R.id.recycler_home);
        List<String> titles = new ArrayList<>();
        // Only attached children are read, and rows without a title view are skipped, so the
        // expected list covers the titled rows on screen.
        for (int i = 0; i < feed.getChildCount(); i++) {
            TextView title = feed.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null) titles.add(title.getText().toString());
        }
        assertEquals("[Features, Face lift, Softening, Waist, Long legs, Nose, Whitening]", titles.toString());

        // Without the media permissions an entry asks for them first, then opens once granted.
        asked = click(home, home.findViewById(R.id.btn_gallery));
        // The gallery entry asks with code 12 and the camera entry with code 3, and the grant
        // itself opens the screen without a second tap.
        assertEquals(12, asked.requestCode);
        answerPermissions(home, asked, true);
        ShadowActivity.IntentForResult album = shadowOf(home).getNextStartedActivityForResult();
        assertOpens(album, ActivityAlbum.class, 1001, "navigation", -99);
        assertTrue(album.intent.getBooleanExtra("isFromCamera", false));

        asked = click(home, home.findViewById(R.id.btn_camera));
        assertEquals(3, asked.requestCode);
        answerPermissions(home, asked, true);
        assertOpens(shadowOf(home).getNextStartedActivityForResult(), CameraActivity.class, 1000, "manualFilter", -1);
        // The third attached child of the feed opens the album with navigation 101.
        assertOpens(click(home, feed.getChildAt(2)), ActivityAlbum.class, 1001, "navigation", 101);
        assertOpens(click(home, home.findViewById(R.id.btn_filter_edit)), ActivityAlbum.class, 1001, "navigation", 200);
        assertOpens(click(home, home.findViewById(R.id.btn_beauty_edit)), ActivityAlbum.class, 1001, "navigation", 100);
        assertOpens(click(home, home.findViewById(R.id.btn_body_edit)), ActivityAlbum.class, 1001, "navigation", 112);

        // Registers a mail-compose activity for SENDTO mailto so the inquiry intent resolves to a
        // handler. Clearing the queue first makes the mail intent the next started activity.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.btn_ad_inquiry).performClick();
        settle();
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("ads@contact.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void homeHandlesWhatTheScreensItOpensAnswer() {
        grantMediaPermissions();
        HomeActivity home = startGranted();

        ShadowActivity.IntentForResult camera = click(home, home.findViewById(R.id.btn_camera));
        // Result code 2001 carries a message, which home shows in its own toast view.
        shadowOf(home).receiveResult(camera.intent, 2001, new Intent().putExtra("msg", "Saved to the album"));
        settle();
        assertEquals("Saved to the album", ((TextView) home.findViewById(R.id.toast_tv)).getText().toString());

        // The default curation card opens the filter store; the filter it returns opens the camera with it.
        ShadowActivity.IntentForResult store = click(home, home.findViewById(R.id.view_click));
        assertEquals(StoreActivity.class.getName(), store.intent.getComponent().getClassName());
        assertEquals(1003, store.requestCode);
        // Result code 2002 with a filterId makes home open the camera with that filter as
        // manualFilter, here 7.
        shadowOf(home).receiveResult(store.intent, 2002, new Intent().putExtra("filterId", 7));
        settle();
        assertOpens(shadowOf(home).getNextStartedActivityForResult(), CameraActivity.class, 1000, "manualFilter", 7);

        // The offerwall asks for a sign-up first; once signed up, the OK result opens it.
        CameraAppState.isKoreanLocale = true;
        ShadowActivity.IntentForResult signUp = click(home, home.findViewById(R.id.btn_offerwall));
        assertOpens(signUp, SignUpExtraActivity.class, 1004, "requestCode", 1004);
        // The login must happen before the sign-up result is delivered, so home finds a signed-up
        // user. The list start is then read from the application's started activities rather than
        // the activity's.
        OfferwallUser.Companion.login("uid-1", null, "Mina", "mina@example.com", 2, 1995, 0, true, new JSONArray());
        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).receiveResult(signUp.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(OfferwallListActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backShowsTheExitOverlayWhereCancelStaysAndExitFinishes() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        HomeActivity home = startGranted();

        home.onBackPressed();
        settle();
        // The overlay is a fragment found by ExitFragment.TAG. Cancel removes it and leaves home
        // running, while confirm finishes home with no looper settle needed.
        View overlay = home.getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG).getView();
        assertEquals("Do you want to exit?", ((TextView) overlay.findViewById(R.id.tv_msg)).getText().toString());
        overlay.findViewById(R.id.btn_cancel).performClick();
        settle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG));
        assertFalse(home.isFinishing());

        home.onBackPressed();
        settle();
        home.getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG).getView().findViewById(R.id.btn_confirm).performClick();
        assertTrue(home.isFinishing());
    }

    /** Taps the settings row with the given title, scrolling the list to it. */
    private static void tapSetting(RecyclerView list, String title) {
        // Scrolls to each position in turn and idles so the row is bound before the holder is
        // looked up. An unbound holder is null and is skipped.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
            TextView text = row == null ? null : row.itemView.findViewById(R.id.tv_setting_item_title);
            if (text != null && title.contentEquals(text.getText())) {
                View item = row.itemView.findViewById(R.id.btn_item);
                long now = SystemClock.uptimeMillis();
                // Delivers the tap as a down then an up touch at (5,5) on btn_item, 50 ms apart.
                // When no row matches after every position, the loop ends in an AssertionError.
                item.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
                item.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
                settle();
                return;
            }
        }
        throw new AssertionError("no setting " + title);
    }

    @Test
    public void settingsFromHomeKeepAToggleAndTakeTheChosenFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Picked");
        // Either result is acceptable, since the folder may already exist from an earlier run in
        // the same storage.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        HomeActivity home = startGranted();
        home.findViewById(R.id.btn_settings).performClick();
        settle();
        FragmentSetting settings = (FragmentSetting) home.getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG);
        RecyclerView list = settings.getView().findViewById(R.id.lv_navigation);
        SharedPreferences prefs = home.getSharedPreferences(CameraAppState.prefsName, Context.MODE_PRIVATE);

        tapSetting(list, "Start at the camera");
        assertTrue(prefs.getBoolean("isStartAtCamera", false));

        tapSetting(list, "Choose a folder");
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The tree URI names DCIM/Picked on primary storage, and home must store the matching
        // absolute path under external storage in imageSavePathVisible. The settings fragment must
        // still be added afterwards.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FPicked")));
        assertEquals(folder.getAbsolutePath(), prefs.getString("imageSavePathVisible", ""));
        assertTrue(settings.isAdded());

        tapSetting(list, "Try the filters");
        assertOpens(shadowOf(home).getNextStartedActivityForResult(), FilterExActivity.class, 1002, "navigation", -99);

        // Start at the camera: the next home opens the camera first and lays itself out when it returns.
        grantMediaPermissions();
        HomeActivity next = start();
        ShadowActivity.IntentForResult camera = shadowOf(next).getNextStartedActivityForResult();
        assertOpens(camera, CameraActivity.class, 1000, "manualFilter", -1);
        assertNull(next.findViewById(R.id.recycler_home));
        shadowOf(next).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertNotNull(next.findViewById(R.id.recycler_home));
    }

    @Test
    public void deniedCameraAtACameraFirstStartShowsTheHomeLayout() {
        // Starting at the camera and denying its permission left the user on an empty screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK);
        // commit writes synchronously, so the preference is in place before start() creates home
        // and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(CameraAppState.prefsName, Context.MODE_PRIVATE)
                .edit().putBoolean("isStartAtCamera", true).commit();
        HomeActivity home = start();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(3, asked.requestCode);
        answerPermissions(home, asked, false);
        assertNotNull(home.findViewById(R.id.recycler_home));
    }

    @Test
    public void settingsFromHomeComeBackAfterARestartAndTheLocationTagTurnsOn() {
        CameraAppState.isSaveOrigSupported = false; // a new process, where the camera hasn't been opened
        HomeActivity home = startGranted();
        home.findViewById(R.id.btn_settings).performClick();
        settle();
        RecyclerView list = home.getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG).getView().findViewById(R.id.lv_navigation);
        // Settings are matched by their string resources, and each tap writes its choice to both
        // the statics and the preferences.
        tapSetting(list, home.getString(R.string.setting_pic_quality_medium));
        tapSetting(list, home.getString(R.string.setting_start_page_filter));
        tapSetting(list, home.getString(R.string.setting_save_orig));

        // The location tag asks for location (tag 9) first; once granted, the next tap turns it on.
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tapSetting(list, home.getString(R.string.setting_geotag));
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(9, asked.requestCode);
        answerPermissions(home, asked, true);
        tapSetting(list, home.getString(R.string.setting_geotag));
        assertTrue(CameraAppState.isGpsEnabled);

        // A restart: the prefs stay, the static state is fresh.
        CameraAppState.previewQuality = CameraAppState.QualityLevel.HIGH;
        CameraAppState.startPage = CameraAppState.StartPage.START_PAGE_MAIN;
        CameraAppState.isGpsEnabled = false;
        CameraAppState.saveOriginal = CameraAppState.isSaveOrigSupported = false;
        start();
        assertEquals(CameraAppState.QualityLevel.MEDIUM, CameraAppState.previewQuality);
        assertEquals(CameraAppState.StartPage.FILTER_CAMERA_BACK, CameraAppState.startPage);
        assertTrue(CameraAppState.isGpsEnabled);
        assertTrue(CameraAppState.saveOriginal);
    }

    @Test
    public void theNextStartRequestsTheAdPlacementsOfTheRemoteConfig() {
        CameraAppState.isFirstLaunch = true;
        startGranted();
        AdManager.getInstance().release(); // a restart: a new process has a new ad facade
        // The second start uses the remote config the first start obtained, and the fresh facade
        // must then hold the place_home_top placement.
        start();
        assertTrue(AdManager.getInstance().hasSlot("place_home_top"));
        assertEquals(100, CameraAppState.jpegQuality); // the saved photos' JPEG quality is served too
    }

    @Test
    public void firstLaunchInTheEeaAsksConsentAndAgreeingStoresItAndStartsTheBackgroundSdk() throws Exception {
        CameraAppState.isFirstLaunch = true;
        // Serves a remote config with simil set to true for this test.
        CandyActivityTest.remoteConfig(Collections.singletonMap("simil", true));
        // The consent stand-in reports an unknown location, which counts as the EEA.
        ConsentManager.init(RuntimeEnvironment.getApplication());
        // Settling after init lets the consent lookup finish before home starts.
        settle();
        HomeActivity home = startGranted();
        CandyEUGDPRFragment consent = (CandyEUGDPRFragment) home.getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG);
        // The consent fragment must sit inside home's frame_event container.
        assertEquals(R.id.frame_event, ((View) consent.getView().getParent()).getId());
        // Home has started the background SDK already; stopped, the agreement has to start it again.
        CameraApi.stop(home);

        consent.getView().findViewById(R.id.btn_agree).performClick();
        settle();
        // Agreeing must record personalized consent, start the background SDK again and remove the
        // consent fragment.
        assertTrue(ConsentManager.isPersonalized(home));
        assertTrue(CameraApi.isRunning(home));
        assertNull(home.getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG));
    }
}
