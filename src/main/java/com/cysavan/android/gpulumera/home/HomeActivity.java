/*
 * Home screen of the camera app. onCreate asks for network and wake-lock permissions under code
 * 10, copies saved preferences into the static CameraAppState, and then either opens the camera at
 * once or inflates the home layout; when the layout is ready, showLayout adds the home UI
 * fragment, the consent check and the ad placements. The gallery, feature, filter-edit, item and
 * camera entry points share one pattern: a permissionRequestPending guard, then a permission
 * check; on a miss they park their arguments in fields and request under a per-method code, and
 * onPermissionsGranted replays the call with those fields. Child screens report back through
 * onActivityResult by request code, and a background CameraApi service is started or stopped on
 * the io scheduler.
 */
package com.cysavan.android.gpulumera.home;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;

import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.ConsentStatus;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.ad.PlacementReadyEvent;
import com.cysavan.android.gpulumera.base.CandyActivity;
import com.cysavan.android.gpulumera.camera.CameraActivity;
import com.cysavan.android.gpulumera.camera.CameraData;
import com.cysavan.android.gpulumera.camera.CandyEUGDPRFragment;
import com.cysavan.android.gpulumera.camera.setting.FragmentSetting;
import com.cysavan.android.gpulumera.camera.setting.SettingCallback;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.filter.FilterRenderer;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.imaging.RequestQueueManager;
import com.cysavan.android.gpulumera.util.AppUtil;
import com.cysavan.android.gpulumera.util.PrepareStackNextEvent;
import com.cysavan.camerapi.CameraApi;
import com.elvaren.android.sticker.loader.StickerLoader;
import com.elvaren.base.JPActivity;
import com.elvaren.base.PermissionDialog;
import com.elvaren.base.eugdpr.ConsentManager;
import com.elvaren.base.ui2.AnalyticsTracker;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.Log2;
import com.portray.PortrayActivity;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Stack;

public class HomeActivity extends CandyActivity implements SettingCallback, HomeView {
    /**
     * Created in onCreate and handed over whole in a PrepareStackNextEvent, both after the home UI
     * is shown and after consent is accepted; the activity itself never pushes or pops it.
     */
    private Stack<Runnable> pendingActions;
    /**
     * Built with this activity as its view; its save and compose methods return Singles that
     * onRefresh, setChecked and sendAdvertisementMail subscribe to.
     */
    private HomeRepository presenter;
    /**
     * Holds only the PlacementReadyEvent subscription from setupAdPlacements; clearing it in
     * onDestroy stops the event from reaching registerAdPlacements after the activity is gone.
     */
    private CompositeDisposable disposables3 = new CompositeDisposable();
    /**
     * Item name parked across a permission request. Each open* method resets it to "" once
     * permissions pass; a denial leaves it for the permission dialog's retry, which asks again
     * under the same code.
     */
    private String pendingItemName = "";
    /**
     * A second ad manager, separate from the imported AdManager singleton and so written fully
     * qualified; init, loadSettings, showOfferwall and destroy are called on it over the
     * activity's life.
     */
    private com.cysavan.android.gpulumera.d.AdManager adManager = new com.cysavan.android.gpulumera.d.AdManager();
    /**
     * Together with skipAdFlag, these hold openCameraWithFilter's arguments across a code-3
     * request. Only the denial path writes them, so a later grant replays the last parked values.
     */
    private int manualFilterId = -1;
    private boolean skipAdFlag = false;
    private boolean startAtCamera = false;
    private PermissionDialog permissionDialog2;
    /**
     * Set just before each storage or camera request. While it is true, every open* method returns
     * at once, so taps made during the system dialog are dropped rather than queued. It is cleared
     * on both grant and rationale.
     */
    private boolean permissionRequestPending = false;
    /**
     * Parks openItem's selectAd flag for the code-17 replay.
     */
    private boolean pendingBooleanFlag = false;
    /**
     * True only when onCreate goes straight to the camera without inflating a layout. A return
     * from the camera (1000) or a camera-permission rationale (code 3) then inflates
     * activity_home. showLayout sets it back to false.
     */
    private boolean showLayoutPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PortrayActivity.attach(this);

        // If everything is already granted, the orientation listener is turned off here; otherwise
        // onPermissionsGranted case 10 does it once the user grants. The returned state is only
        // compared with ALL_GRANTED.
        JPActivity.PermissionState ps = requestPermissionsIfNeeded(new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.WAKE_LOCK
        }, 10);
        if (ps == JPActivity.PermissionState.ALL_GRANTED) disableOrientationListener();

        CookieSyncManager.createInstance(this);

        DisplayHelper.getInstance(this).init();
        // The stack must exist before showLayout or the consent button posts it in a
        // PrepareStackNextEvent.
        pendingActions = new Stack<>();
        presenter = new HomeRepository(this);

        // This must run before the branch below, because it sets startAtCamera from the saved
        // "isStartAtCamera".
        loadPreferences();

        adManager.init(this);

        // When the app starts at the camera, no content view is set here. openCamera(true) skips
        // the ad and the click event, and showLayoutPending makes the camera's return inflate the
        // home layout.
        if (startAtCamera || "playStore".equals("ldu")) {
            showLayoutPending = true;
            openCamera(true);
        } else {
            setContentView(R.layout.activity_home);
        }

        // Analytics failures are sent to the crash logger instead of aborting onCreate; every
        // later analytics call follows the same pattern.
        try {
            AnalyticsTracker.getInstance(this).logTypedEvent("app_start", AnalyticsTracker.EventType.ACTION, "start_mode", startAtCamera ? "camera" : "main");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Copies saved values into the static CameraAppState fields, with the defaults 1, 100, the
     * current photoSavePath and true, before the ad manager reads its own settings.
     */
    private void loadPreferences() {
        CameraAppState.frameCount = prefs.getInt("adBoxType", 1);
        CameraAppState.jpegQuality = prefs.getInt("adTypeShowRatio", 100);
        CameraAppState.videoSavePath = prefs.getString("imageSavePath", CameraAppState.photoSavePath);
        CameraAppState.isAnimationEnabled = prefs.getBoolean("isPreloadAdx", true);
        loadSettingRows();
        // p2 is true when "isCameraFirst" is false or "isPreviewPicture3" is already true. It is
        // the default for "isPreviewPicture2", and once true it is persisted in
        // "isPreviewPicture3". Example: a first launch with isCameraFirst false writes
        // isPreviewPicture3=true, so a later launch with isCameraFirst true still defaults to
        // true.
        boolean p2 = false;
        if (!prefs.getBoolean("isCameraFirst", false) || prefs.getBoolean("isPreviewPicture3", false)) p2 = true;
        CameraAppState.isTextureOn = prefs.getBoolean("isPreviewPicture2", p2);
        if (p2) prefs.edit().putBoolean("isPreviewPicture3", true).apply();
        startAtCamera = prefs.getBoolean("isStartAtCamera", false);
        adManager.loadSettings(this);
        // The offerwall is shown and refreshed with the application context only when the capture
        // state reports ready.
        if (CameraAppState.isReadyToCapture()) {
            adManager.showOfferwall(getApplicationContext());
            adManager.refresh(getApplicationContext());
        }
    }

    /**
     * The null check makes repeated onLayoutReady calls harmless: the fragment,
     * super.onLayoutReady, the consent check, the ad setup and the stack event each run once per
     * missing home fragment.
     */
    private void showLayout() {
        if (findHomeUiFragment() == null) {
            showLayoutPending = false;
            super.onLayoutReady();
            // commitNow makes the fragment findable by tag right away, which onBackPressed and the
            // analytics lookups depend on.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_main_ui, HomeUIFragment.newInstance(this), HomeUIFragment.TAG)
                    .commitNowAllowingStateLoss();
            checkEugdprConsent();
            setupAdPlacements();

            // The background camera starts only when the app did not start at the camera, the
            // device passes isNotSupportedSimilar, "simil" is true (default true) and sound is
            // enabled. The start runs on an io thread.
            if (!startAtCamera && !AppUtil.isNotSupportedSimilar() && prefs.getBoolean("simil", true) && CameraAppState.soundEnabled)
                Completable.create(c -> startCameraInBackground(c)).subscribeOn(Schedulers.io()).subscribe();

            EventBus.getInstance().post(new PrepareStackNextEvent(pendingActions));
        }
    }

    /**
     * Body of the Completable created in showLayout; it runs on the io scheduler given by
     * subscribeOn, not on the main thread.
     */
    private void startCameraInBackground(CompletableEmitter c) throws Exception {
        CameraApi.start(getApplicationContext());
    }

    /**
     * The override routes to showLayout, which calls super.onLayoutReady itself inside its guard.
     */
    @Override
    protected void onLayoutReady() {
        showLayout();
    }

    /**
     * The consent fragment appears only on a first launch, for a user the consent manager treats
     * as EEA, whose status is still unknown.
     */
    private void checkEugdprConsent() {
        if (CameraAppState.isFirstLaunch && ConsentManager.isEeaUser() && ConsentManager.isUnknown(this)) {
            showEugdprFragment(true);
        }
    }

    /**
     * true replaces frame_event with a new consent fragment; false detaches the existing one found
     * by tag, and does nothing if there is none.
     */
    private void showEugdprFragment(boolean isAttach) {
        if (isAttach) {
            final CandyEUGDPRFragment frg = CandyEUGDPRFragment.newInstance(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_event, frg, CandyEUGDPRFragment.TAG).commitAllowingStateLoss();
        } else {
            if (findEugdprFragment() != null) findEugdprFragment().detachFragment();
        }
    }

    /**
     * Back is handled by priority: consent fragment, then the settings' own back handling, then
     * the home UI if it consumes the press, then a visible exit fragment. With no exit fragment
     * yet, the first press only shows one whose callback finishes the activity. A press while it
     * is shown releases the filter controller, if any, and goes back.
     */
    @Override
    public void onBackPressed() {
        if (findEugdprFragment() != null) {
            super.onBackPressed();
        }
        else if (findSettingFragment() != null) {
            findSettingFragment().handleBack();
        }
        else if (findHomeUiFragment() != null && findHomeUiFragment().onBackPressed()) {
            return;
        }
        else if (findExitFragment() != null) {
            if (FilterRenderer.Companion.getController() != null) FilterRenderer.Companion.getController().release();
            super.onBackPressed();
        }
        else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_exit, ExitFragment.newInstance(this::finish), ExitFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * A plain cast by tag, without the try/catch the other finders use.
     */
    private ExitFragment findExitFragment() {
        return (ExitFragment) getSupportFragmentManager().findFragmentByTag(ExitFragment.TAG);
    }

    /**
     * Accepting consent hides the consent fragment, records PERSONALIZED, sets user properties,
     * may start the background camera under the same conditions as showLayout, and posts the
     * pending stack again.
     */
    @Override
    protected void onViewClicked(View v) {
        super.onViewClicked(v);
        if (v.getId() == R.id.btn_agree) {
            if (findEugdprFragment() != null) showEugdprFragment(false);
            ConsentManager.setStatus(this, ConsentStatus.PERSONALIZED);
            AnalyticsTracker.getInstance(getApplicationContext()).setUserProperties();

            if (!AppUtil.isNotSupportedSimilar() && prefs.getBoolean("simil", true) && CameraAppState.soundEnabled) {
                Completable.create(c -> startCameraAfterConsent(c)).subscribeOn(Schedulers.io()).subscribe();
            }
            EventBus.getInstance().post(new PrepareStackNextEvent(pendingActions));
        }
    }

    private void startCameraAfterConsent(CompletableEmitter c) throws Exception {
        CameraApi.start(getApplicationContext());
    }

    /**
     * No arguments to park: code 12 simply calls openGallery again. The album opens under request
     * 1001, which onActivityResult ignores.
     */
    @Override
    public void openGallery() {
        if (permissionRequestPending) return;
        // checkPermissions only tests; requestPermissionsIfNeeded shows the system dialog, whose
        // answer comes back through onPermissionsGranted or onPermissionsRationale.
        if (!checkPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) {
            permissionRequestPending = true;
            requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
            return;
        }

        try {
            AnalyticsTracker.getInstance(this).logTypedEvent("gallery_click", AnalyticsTracker.EventType.ACTION, "click_source", "home");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        try {
            AnalyticsTracker.getInstance(this).logTypedEvent("main_item_click", AnalyticsTracker.EventType.ACTION, "item_no", "1", "item_name", "gallery");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        Intent intent = new Intent(HomeActivity.this, ActivityAlbum.class);
        intent.putExtra("isFromCamera", true);
        startActivityForResult(intent, 1001);
    }

    /**
     * When capture is ready, the offerwall opens through the instance ad manager; otherwise the
     * "place_home_ad" placement of the singleton is shown. Neither branch asks for permissions.
     */
    @Override
    public void openOfferwall() {
        if (CameraAppState.isReadyToCapture()) {
            try {
                AnalyticsTracker.getInstance(this).logTypedEvent("offerwall_click", AnalyticsTracker.EventType.ACTION);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            adManager.showOfferwall(HomeActivity.this);
        }
        else {
            try {
                AnalyticsTracker.getInstance(this).logTypedEvent("main_item_click", AnalyticsTracker.EventType.ACTION, "item_no", "3", "item_name", "ad");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            AdManager.getInstance().show("place_home_ad");
        }
    }

    /**
     * Uses code 16. The itemName is parked only on denial and reset to "" once permissions pass.
     */
    @Override
    public void openFeature(String itemName) {
        if (permissionRequestPending) return;
        if (!checkPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) {
            permissionRequestPending = true;
            pendingItemName = itemName;
            requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 16);
            return;
        } else {
            pendingItemName = "";
        }

        // A null name maps to 112, which is both the album navigation value and the choice of the
        // "body_edit" event. Any other name is converted by ItemCodes and logged with its code
        // from the home UI, or -1 if that fragment is absent.
        int item = itemName != null ? ItemCodes.toItemCode(itemName) : 112;
        if (item == 112) {
            try {
                AnalyticsTracker.getInstance(this).logTypedEvent("main_item_click", AnalyticsTracker.EventType.ACTION, "item_no", "4", "item_name", "body_edit");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        else {
            try {
                int itemNo = findHomeUiFragment() != null ? findHomeUiFragment().getItemCode(itemName) : -1;
                // The name is lower-cased with spaces turned to underscores, so "Hair Color" is
                // logged as "hair_color".
                AnalyticsTracker.getInstance(this).logTypedEvent("main_feature_click", AnalyticsTracker.EventType.ACTION, "item_no", String.valueOf(itemNo), "item_name", itemName.toLowerCase().replace(" ", "_"));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        Intent intent = new Intent(HomeActivity.this, ActivityAlbum.class);
        intent.putExtra("isFromCamera", true);
        intent.putExtra("navigation", item);
        startActivityForResult(intent, 1001);
    }

    /**
     * Uses code 15. A null name navigates with 200, and the event is always item 2 "filter_edit",
     * whatever the name.
     */
    @Override
    public void openFilterEdit(String itemName) {
        if (permissionRequestPending) return;
        if (!checkPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) {
            permissionRequestPending = true;
            pendingItemName = itemName;
            requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 15);
            return;
        } else {
            pendingItemName = "";
        }

        try {
            AnalyticsTracker.getInstance(this).logTypedEvent("main_item_click", AnalyticsTracker.EventType.ACTION, "item_no", "2", "item_name", "filter_edit");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        Intent intent = new Intent(HomeActivity.this, ActivityAlbum.class);
        intent.putExtra("isFromCamera", true);
        intent.putExtra("navigation", itemName != null ? ItemCodes.toItemCode(itemName) : 200);
        startActivityForResult(intent, 1001);
    }

    /**
     * Uses code 17 and parks both arguments. selectAd picks the item-0 event first; otherwise a
     * name that maps to 100 (null included) logs "beauty_edit", and any other name logs a feature
     * event with its home-UI code.
     */
    @Override
    public void openItem(String itemName, boolean selectAd) {
        if (permissionRequestPending) return;
        if (!checkPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) {
            permissionRequestPending = true;
            pendingItemName = itemName;
            pendingBooleanFlag = selectAd;
            requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 17);
            return;
        } else {
            pendingItemName = "";
            pendingBooleanFlag = false;
        }

        int item = itemName != null ? ItemCodes.toItemCode(itemName) : 100;
        if (selectAd) {
            try {
                // A null name is logged as "unknown" instead of being normalized.
                AnalyticsTracker.getInstance(this).logTypedEvent("main_item_click", AnalyticsTracker.EventType.ACTION, "item_no", "0", "item_name", itemName != null ? itemName.toLowerCase().replace(" ", "_") : "unknown");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        else if (item == 100) {
            try {
                AnalyticsTracker.getInstance(this).logTypedEvent("main_item_click", AnalyticsTracker.EventType.ACTION, "item_no", "5", "item_name", "beauty_edit");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        else {
            try {
                int itemCode = -1;
                if (findHomeUiFragment() != null) itemCode = findHomeUiFragment().getItemCode(itemName);
                Log2.Logger2.e("Robin : " + itemCode + " / " + itemName.toLowerCase().replace(" ", "_"));
                AnalyticsTracker.getInstance(this).logTypedEvent("main_feature_click", AnalyticsTracker.EventType.ACTION, "item_no", String.valueOf(itemCode), "item_name", itemName.toLowerCase().replace(" ", "_"));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        Intent intent = new Intent(HomeActivity.this, ActivityAlbum.class);
        intent.putExtra("isFromCamera", true);
        intent.putExtra("navigation", item);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void openCamera(boolean skipAd) {
        // Names no item: pendingItemName may still hold the name of a denied request, kept for
        // the permission dialog's retry.
        openCameraWithFilter(skipAd, -1, "");
    }

    /**
     * It needs CAMERA on top of storage and uses code 3, parking skipAd, filterId and itemName.
     * When skipAd is false, it logs the click and shows the "place_shot_btn" ad before the camera
     * opens under request 1000.
     */
    @Override
    public void openCameraWithFilter(boolean skipAd, int filterId, final String itemName) {
        if (permissionRequestPending) return;
        if (!checkPermissions(new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) {
            permissionRequestPending = true;
            skipAdFlag = skipAd;
            manualFilterId = filterId;
            pendingItemName = itemName;
            requestPermissionsIfNeeded(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            return;
        } else {
            // Only the name is reset here; skipAdFlag and manualFilterId keep their last parked
            // values until the next denial overwrites them.
            pendingItemName = "";
        }

        if (!skipAd) {
            try {
                AnalyticsTracker.getInstance(this).logTypedEvent("main_item_click", AnalyticsTracker.EventType.ACTION, "item_no", "6", "item_name", "camera");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            AdManager.getInstance().show("place_shot_btn");
        }
        // The navigation value is taken from the name even when it is empty, as it is from
        // openCamera.
        int item = ItemCodes.toItemCode(itemName);
        startActivityForResult(new Intent(this, CameraActivity.class).putExtra("manualFilter", filterId).putExtra("navigation", item), 1000);
    }

    /**
     * Opens settings in camera mode in frame_setting, committed at once. Its permission requests
     * go through requestPermissionsOrAlert, and its state changes turn the singleton AdManager and
     * the analytics user properties on or off.
     */
    @Override
    public void openSettings() {
        FragmentSetting fs = FragmentSetting.newInstance(this);
        fs.setMode(FragmentSetting.SettingMode.CAMERA);
        fs.setPermissionCallback((permission, requestCodeForPermission) -> requestPermissionsOrAlert(permission, requestCodeForPermission));
        fs.setListener(new FragmentSetting.SettingListener() {
            @Override
            public void onChanged() {
                EventBus.getInstance().post(new CameraData.SwitchEvent());
            }

            @Override
            public void onChangedState(boolean isCamera) {
                // Ads follow camera mode. Entering it may also restart the background camera,
                // under the same conditions as showLayout.
                AdManager.getInstance().setEnabled(isCamera);
                if (isCamera) {
                    if (!AppUtil.isNotSupportedSimilar() && prefs.getBoolean("simil", true) && CameraAppState.soundEnabled)
                        Completable.create(c -> startCamera(c)).subscribeOn(Schedulers.io()).subscribe();
                    AnalyticsTracker.getInstance(HomeActivity.this).setUserProperties();
                }
                else {
                    AnalyticsTracker.getInstance(HomeActivity.this).clear();
                }
            }

            private void startCamera(CompletableEmitter c) throws Exception {
                CameraApi.start(getApplicationContext());
            }
        });
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_setting, fs, FragmentSetting.class.getSimpleName()).commitNowAllowingStateLoss();
    }

    /**
     * When the first requested permission is SYSTEM_ALERT_WINDOW, only a PermissionDialog for that
     * one is shown, and both of its buttons just dismiss it; the request code is not used then.
     * Any other array, null or empty included, goes to the normal request.
     */
    private void requestPermissionsOrAlert(final String[] perms, final int request) {
        if (perms != null && perms.length > 0 && perms[0].equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            final String[] permissions = new String[1];
            permissions[0] = Manifest.permission.SYSTEM_ALERT_WINDOW;
            permissionDialog2 = new PermissionDialog(this, permissions, this::dismissDialogOnConfirm, this::dismissDialogOnCancel);
            permissionDialog2.show();
        }
        else {
            requestPermissionsIfNeeded(perms, request);
        }
    }

    private void dismissDialogOnConfirm(View v) {
        if (permissionDialog2 != null) permissionDialog2.dismiss();
    }

    private void dismissDialogOnCancel(View v) {
        if (permissionDialog2 != null) permissionDialog2.dismiss();
    }

    /**
     * Codes: 1000 is the camera, 1003 a filter pick, 1001 the album (ignored) and 1004 the
     * offerwall. Any other code is forwarded to the settings fragment when it is open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000:
                // Result 2001 from the camera carries a "msg" extra, shown as a toast; the pending
                // home layout is inflated whatever the result.
                if (resultCode == 2001) {
                    if (data != null) showToast(true, data.getStringExtra("msg"));
                }
                if (showLayoutPending) setContentView(R.layout.activity_home);
                break;
            case 1003:
                // Result 2002 with a filterId other than -1 reopens the camera with that filter
                // and without skipping the ad. Example: filterId 5 leads to
                // openCameraWithFilter(false, 5, null).
                if (resultCode == 2002) {
                    int filterId = data.getIntExtra("filterId", -1);
                    if (filterId != -1) {
                        openCameraWithFilter(false, filterId, null);
                    }
                }
                break;
            case 1001:
                break;
            case 1004:
                // -1 is RESULT_OK: the offerwall is shown again only after a successful return.
                if (resultCode == -1) adManager.showOfferwall(HomeActivity.this);
                break;
            default:
                if (findSettingFragment() != null) findSettingFragment().onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Replays the call that was parked under the granted code, using the fields that call filled
     * in.
     */
    @Override
    protected void onPermissionsGranted(int code) {
        super.onPermissionsGranted(code);
        // This must be cleared before the replay, or the replayed open* method would return at its
        // own guard.
        permissionRequestPending = false;
        switch (code) {
            case 3:
                openCameraWithFilter(skipAdFlag, manualFilterId, pendingItemName);
                break;
            case 12:
                openGallery();
                break;
            case 10:
                disableOrientationListener();
                break;
            case 15:
                openFilterEdit(pendingItemName);
                break;
            case 16:
                openFeature(pendingItemName);
                break;
            case 17:
                openItem(pendingItemName, pendingBooleanFlag);
                break;
            case 9:
                // the settings drawer's location tag asked for its permission: back to its page
                if (findSettingFragment() != null) findSettingFragment().onActivityResult(code, RESULT_OK, null);
                break;
        }
    }

    @Override
    protected void onPermissionsRationale(int code, ArrayList<String> denied, ArrayList<String> granted, boolean oneOrMoreDeniedHasAlwaysDeny) {
        super.onPermissionsRationale(code, denied, granted, oneOrMoreDeniedHasAlwaysDeny);
        // Clearing the flag lets later taps try again, while the parked arguments stay for the
        // dialog's retry. A refused camera (code 3) on a camera-first start never opens the
        // camera, so the home layout is inflated here instead.
        permissionRequestPending = false;
        if (code == 3 && showLayoutPending) setContentView(R.layout.activity_home);
    }

    /**
     * A failed cast or lookup returns null, so callers only check for null. The same holds for the
     * two finders below.
     */
    private FragmentSetting findSettingFragment() {
        try {
            return (FragmentSetting) getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the fragment through its HomeNavigator interface, which supplies back handling and
     * item codes.
     */
    private HomeNavigator findHomeUiFragment() {
        try {
            return (HomeNavigator) getSupportFragmentManager().findFragmentByTag(HomeUIFragment.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    private CandyEUGDPRFragment findEugdprFragment() {
        try {
            return (CandyEUGDPRFragment) getSupportFragmentManager().findFragmentByTag(CandyEUGDPRFragment.TAG);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Saves the current texture flag through the repository and writes the emitted value back to
     * CameraAppState. Errors are only logged, and the subscription is not kept for disposal.
     */
    @Override
    public void onRefresh() {
        presenter.savePreviewPicture(CameraAppState.isTextureOn, prefs).subscribe(new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                Log2.Logger2.b("changeShowResult onSubscribe");
            }

            @Override
            public void onSuccess(Boolean result) {
                Log2.Logger2.b("changeShowResult onSuccess : " + result);
                CameraAppState.isTextureOn = result;
            }

            @Override
            public void onError(Throwable e) {
                Log2.Logger2.e("changeShowResult onError : " + e.toString());
            }
        });
    }

    /**
     * Saves the start-at-camera choice. The emitted value updates the field in place, which
     * showLayout reads for the background-camera check.
     */
    @Override
    public void setChecked(boolean checked) {
        presenter.saveStartAtCamera(checked, prefs).subscribe(new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                Log2.Logger2.b("changeStartActivity onSubscribe");
            }

            @Override
            public void onSuccess(Boolean result) {
                Log2.Logger2.b("changeStartActivity onSuccess : " + result);
                startAtCamera = result;
            }

            @Override
            public void onError(Throwable e) {
                Log2.Logger2.e("changeStartActivity onError : " + e.toString());
            }
        });
    }

    @Override
    public void sendAdvertisementMail() {
        try {
            AnalyticsTracker.getInstance(this).logTypedEvent("main_item_click", AnalyticsTracker.EventType.ACTION, "item_no", "0", "item_name", "advertise");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // The mail intent is started only when some activity can resolve it; with no mail handler,
        // nothing happens.
        presenter.composeContactEmail().subscribe(new SingleObserver<Intent>() {
            @Override
            public void onSubscribe(Disposable d) {
                Log2.Logger2.b("sendAdvertisementMail onSubscribe");
            }

            @Override
            public void onSuccess(Intent result) {
                Log2.Logger2.b("sendAdvertisementMail onSuccess");
                if (result.resolveActivity(getPackageManager()) != null) {
                    startActivity(result);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log2.Logger2.e("sendAdvertisementMail onError : " + e.toString());
            }
        });
    }

    /**
     * The PlacementReadyEvent subscription is cleared first, then the ad, sticker and request
     * resources are released before the base teardown.
     */
    @Override
    protected void onDestroy() {
        disposables3.clear();
        AdManager.getInstance().release();
        StickerLoader.clear();
        RequestQueueManager.getInstance().cancelAll();
        adManager.destroy(this);
        super.onDestroy();
    }

    /**
     * When the base class resets the storage path, the open settings fragment hides its displayed
     * path.
     */
    @Override
    protected void onStoragePathReset() {
        super.onStoragePathReset();

        if (findSettingFragment() != null) {
            findSettingFragment().hideSavePath();
        }
    }

    @Override
    public void onSavePathChanged(String path) {
        if (findSettingFragment() != null) {
            findSettingFragment().setSavePath(path);
        }
    }

    /**
     * Registers the placements at once when the singleton is ready; otherwise it waits for a
     * PlacementReadyEvent, held in disposables3 so onDestroy can drop it.
     */
    private void setupAdPlacements() {
        if (AdManager.getInstance().isReady()) {
            registerAdPlacements();
        } else {
            // wait until the ad manager reports it is ready
            disposables3.add(EventBus.getInstance().subscribe(PlacementReadyEvent.class, this::onRemoteUpdateEvent));
        }
    }

    private void onRemoteUpdateEvent(PlacementReadyEvent event) throws Exception {
        registerAdPlacements();
    }

    /**
     * "place_home_feed" is preloaded and the other three placements are loaded. "place_shot_btn"
     * and "place_home_ad" are the ones shown by openCameraWithFilter and openOfferwall.
     */
    private void registerAdPlacements() {
        AdManager.getInstance().preload(HomeActivity.this, "place_home_feed");
        AdManager.getInstance().load(HomeActivity.this, "place_home_menu");
        AdManager.getInstance().load(HomeActivity.this, "place_shot_btn");
        AdManager.getInstance().load(HomeActivity.this, "place_home_ad");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The background camera is stopped on pause only when "similstop" is set (default false)
        // and CameraApi reports it running; the stop runs on an io thread.
        if (prefs != null && prefs.getBoolean("similstop", false) && CameraApi.isRunning(this)) {
            Completable.create(c -> stopCameraInBackground(c)).subscribeOn(Schedulers.io()).subscribe();
        }
    }

    private void stopCameraInBackground(CompletableEmitter c) throws Exception {
        CameraApi.stop(getApplicationContext());
    }
}
