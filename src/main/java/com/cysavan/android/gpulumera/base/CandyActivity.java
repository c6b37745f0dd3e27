/*
 * Base screen for the app's activities. On create it loads prefs and display sizes, and it adds
 * slide transitions to activity starts and finish. It fetches remote config and copies the values
 * into prefs and shared state before calling the onConfigLoaded hook. On each resume it
 * re-registers a removable-media receiver and checks that the saved image folder is still
 * writable, showing at most one storage dialog at a time under storageCheckInProgress; new folders
 * come from the SAF picker (request 2488) or a chooser fragment and are reported through
 * onSavePathChanged. showToast queues messages so each in-layout toast fades fully in and out
 * before the next, and once layout is ready, ad placements are turned into per-placement managers.
 */
package com.cysavan.android.gpulumera.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ad.AdItem;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.ad.PlacementReadyEvent;
import com.cysavan.android.gpulumera.a.a.BannerAdManager;
import com.cysavan.android.gpulumera.ad.manager.BaseAdManager;
import com.cysavan.android.gpulumera.ad.manager.EmptyAdManager;
import com.cysavan.android.gpulumera.a.a.InterstitialAdManager;
import com.cysavan.android.gpulumera.a.a.NativeAdManager;
import com.cysavan.android.gpulumera.ad.manager.TextAdManager;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.home.HomeRepository;
import com.cysavan.android.gpulumera.imaging.RemoteConfigManager;
import com.cysavan.android.gpulumera.imaging.StorageUtil;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.cysavan.android.gpulumera.ui.directory.DirectoryChooserConfig;
import com.cysavan.android.gpulumera.ui.directory.DirectoryChooserFragment;
import com.cysavan.android.gpulumera.ui.directory.SAFFileWriter;
import com.cysavan.android.gpulumera.util.GlideApp;
import com.elvaren.android.ad.AdController;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements the DirectoryChooserFragment listener itself and passes this to newInstance, so
 * chooser results come back to onSelectDirectory, onCancelChooser or CancelListener without any
 * separate registration.
 */
public class CandyActivity extends JPActivity implements View.OnClickListener, DirectoryChooserFragment.OnFragmentInteractionListener, RippleClickListener {

	/**
	 * Holds subscriptions that must end when the screen stops; onStop calls clear(), which
	 * disposes them but leaves the container usable, so onLayoutReady can add a new event
	 * subscription afterwards.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set while a storage problem is being handled so a later resume does not stack a second
     * check; it returns to false either when the path turns out usable or when the shown storage
     * dialog is dismissed.
     */
    private boolean storageCheckInProgress = false;
    /**
     * Set only at the end of applyRemoteConfig, after the prefs commit, so a subclass can tell
     * whether config values have reached prefs yet.
     */
    protected boolean serverDataLoaded = false;
    /**
     * True only after a successful fetch; the failure path may still apply a cached config but
     * leaves this false.
     */
    protected boolean remoteConfigFetched = false;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    /**
     * Version floor for the update prompt until the remote minimumVersion key overrides it; it is
     * also the value the "don't show again" choice records in isLastMinimumVersion.
     */
    private int minimumVersion = 50320;
    /**
     * Stays -1 unless the firstCameraId config key reads successfully.
     */
    protected int firstCameraId = -1;
    /**
     * Defaults to true and is replaced by enabledCacheAdmob when the config has it;
     * applyRemoteConfig also stores it in prefs.
     */
    protected boolean cacheAdmobEnabled = true;

    /**
     * Bound to the update dialog's checkbox and read only when the user cancels, to decide whether
     * the prompt is suppressed for the current minimumVersion.
     */
    private boolean dontShowUpdateAgain = false;

    /**
     * The single storage dialog currently shown; its buttons close it through this field, and
     * checkStoragePath closes a leftover one before deciding again.
     */
    private CandyDialog storageDialog;
    private DirectoryChooserFragment directoryChooser;
    private CustomDialog updateDialog;
    private CandyDialog googleUpdateDialog;

    /**
     * Receiver and flag are paired so registration happens once per resume and unregisterReceiver,
     * which throws for a receiver that is not registered, is only called after a registration.
     */
    private BroadcastReceiver mediaReceiver = null;
    private boolean receiverRegistered = false;

    /**
     * The toast view found in the content layout, the flag that says a toast is animating, and the
     * queue of toasts waiting behind it; the queue is created lazily on the first showToast.
     */
    private ConstraintLayout toastLayout;
    private boolean toastShowing;
    private ConcurrentLinkedQueue<Completable> toastQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs and a single shared editor are created first; every later read and write in this
        // class goes through these two fields.
        prefs = getSharedPreferences(CameraAppState.prefsName, MODE_PRIVATE);
        prefsEditor = prefs.edit();

        setTouchEnabled(false);

        DisplayHelper.getInstance(CandyActivity.this).init();
        // Screen size lives in static CameraAppState, so it is measured only while still null;
        // later activities reuse the first value.
        if (CameraAppState.screenSize == null) {
            CameraAppState.screenSize = DisplayHelper.getInstance(CandyActivity.this).getScreenSize();
        }
        CameraAppState.initLayoutSizes(CandyActivity.this);
        setDialogLayouts(R.layout.candy_dialog_permission, R.layout.candy_dialog_permission_item);
    }

    /**
     * Only this int overload is overridden. After inflation it looks up R.id.layout_toast, and a
     * layout without that view leaves toastLayout null, in which case showToast logs and returns.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toastLayout = (ConstraintLayout) findViewById(R.id.layout_toast);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

	    // Clearing here ends the PlacementReadyEvent subscription added in onLayoutReady, so that
	    // event no longer triggers ad loads while the screen is stopped.
	    disposables.clear();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Runs after super.onResume so each return to the screen re-registers the media receiver
        // that onPause removed and rechecks that the saved folder is still writable.
        onResumeStorageCheck();
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, pairing with the registration in onResume, so the
        // receiver is live only while the screen is resumed.
        unregisterMediaReceiver();

        super.onPause();
    }

    @Override
    public void finish() {
        // Clears the shared AdController listener before finishing so it no longer points at this
        // activity.
        AdController.getInstance().setListener((AdController.Listener) null);

        super.finish();
        // overridePendingTransition must directly follow finish() or a start call to take effect,
        // which is why each of the four start overrides below also calls it right after super.
        overridePendingTransition(R.anim.act_slide_out, R.anim.act_slide_out_exit);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_exit);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the directory chooser only while it is still attached, then drops the
        // reference.
        if (directoryChooser != null && !directoryChooser.isDetached()) {
            directoryChooser.dismiss();
            directoryChooser = null;
        }

        // GlideApp's instance is shared app-wide, so this empties the in-memory image cache for
        // every screen, not just this one.
        GlideApp.get(this).clearMemory();

        super.onDestroy();
    }

    /**
     * Starts a remote config fetch; the outcome arrives in onRemoteConfigSuccess or
     * onRemoteConfigFailure, and either can end in applyRemoteConfig and the onConfigLoaded hook.
     */
    protected void disableOrientationListener() {
        RemoteConfigManager.getInstance().fetch(
                this::onRemoteConfigSuccess,
                this::onRemoteConfigFailure);
    }

    private void onRemoteConfigSuccess(Void unused) {
        // activate() runs before the values are read so applyRemoteConfig sees the newly fetched
        // set rather than the previously active one.
        RemoteConfigManager.getInstance().activate();

        remoteConfigFetched = true;

        if (RemoteConfigManager.getInstance().getConfig() != null) {
            applyRemoteConfig(RemoteConfigManager.getInstance().getConfig());
        }
    }

    /**
     * On failure the last active config, if one exists, is still applied, so prefs and the
     * onConfigLoaded hook are refreshed from cached values.
     */
    private void onRemoteConfigFailure(Exception exception) {
        if (RemoteConfigManager.getInstance().getConfig() != null) {
            applyRemoteConfig(RemoteConfigManager.getInstance().getConfig());
        }
    }

    /**
     * The settings drawer's rows that the screens read from CameraAppState, loaded from the prefs
     * that the rows save (home and the camera both start with them); the location tag stays off
     * without the location permission. Save-original is offered on both: the camera's worker saves
     * the full-size original (ImageSaver.saveOriginalImage) when isDebugMode is on.
     */
    protected void loadSettingRows() {
        CameraAppState.isSaveOrigSupported = true;
        // Stored ints index straight into the enum values, defaulting to the first constant; an
        // index outside the enum's range would throw ArrayIndexOutOfBoundsException.
        CameraAppState.previewQuality = CameraAppState.QualityLevel.values()[prefs.getInt("isPicQuality", 0)];
        CameraAppState.startPage = CameraAppState.StartPage.values()[prefs.getInt("isStartPage", 0)];
        CameraAppState.isDebugMode = prefs.getBoolean("isSaveOrig", false);
        CameraAppState.saveOriginal = CameraAppState.isDebugMode;
        CameraAppState.isFlipLeft = prefs.getBoolean("isFlipLeft", false);
        // Geotagging is on only when the saved toggle is set and fine location is granted at load
        // time, so a revoked permission turns it off without touching the pref.
        CameraAppState.isGpsEnabled = prefs.getBoolean("isGeoTag", false)
                && checkPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /**
     * Copies remote config values into locals, some fields and CameraAppState, shows the update
     * prompt when needed, then writes most values to prefs in one commit and calls onConfigLoaded.
     * Locals start at defaults, so a key that is missing or has the wrong type keeps its default.
     */
    private void applyRemoteConfig(FirebaseRemoteConfig config) {
        int forceMinimumVersion = -1;
        boolean simil = false;
        boolean similStop = false;
        boolean preloadAdx = true;
        int adBoxType = 1;
        int albumGridAdType = 0;
        int albumGridAdBySection = 0;
        String proposeTimingRandom = null;
        String proposeTimingSwipe = null;
        int storePreloadCount = -1;
        int storeMoreCount = -1;
        String proposeNewFilter = null;
        String firstFilter = null;
        int premiumServerLoadCount = -1;
        int premiumServerLoadLowerLimit = -1;
        int premiumServerLoadMore = -1;
        int filterAnimationGuideLimit = 0;
        int filterForceShowCount = 0;
        boolean splitMode = false;
        boolean isFilterAdEvent = false;
        int filterRandomPRatio = 50;
        int candyFilmMiniEvent = 0;
        boolean isJuneBugEvent = false;
        boolean snapkikEventDialog = false;
        boolean isYummyEvent = false;
        int blueHawaiiEvent = -1;
        boolean isPreviewPicture = false;
        int adGifVersion = 1;
        boolean isShareAdOn = false;
        boolean onlyFrontBeauty = true;
        int adTypeShowRatio = 50;
        boolean candycallNoti = false;
        int candycallImg = 0;
        int candycallNotiVer = 0;
        String stickerServer = null;
        String paymentEventUrl = "";
        String paymentBannerUrl = "";
        int babygram_ad_percent = 0;
        int beauty_level = 1;
        int flash_bright = 50;
        boolean flash_saved = true;
        String ad_data = "";
        int pref_main_feed_ad_index = 0;
        String pref_home_feature = "";
        String pref_home_curation_data = "";
        boolean is_enable_abs_guide = true;
        String pref_share_data = "";
        boolean is_fast_flash = false;
        String pref_disable_edison = "";

        // Each key is read in its own try so one failing read cannot stop the rest; longs are cast
        // to int, which keeps only the low 32 bits of an out-of-range value.
        try { forceMinimumVersion = (int) config.getLong("forceMinimumVersion"); } catch(Exception e) { }
        try { simil = config.getBoolean("simil"); } catch(Exception e) { }
        try { similStop = config.getBoolean("similstop"); } catch(Exception e) { }
        try { CameraAppState.isNoah = config.getBoolean("isNoah"); } catch(Exception e) { }
        try { cacheAdmobEnabled = config.getBoolean("enabledCacheAdmob"); } catch(Exception e) { }
        try { CameraAppState.isRateAlert = config.getBoolean("isRateAlert"); } catch(Exception e) { }
        try { proposeTimingRandom = config.getString("filterProposeTimingWithRandom"); } catch(Exception e) { }
        try { proposeTimingSwipe = config.getString("filterProposeTimingWithSwipe"); } catch(Exception e) { }
        try { storePreloadCount = (int) config.getLong("storePremiumContentPreLoadCount"); } catch(Exception e) { }
        try { storeMoreCount = (int) config.getLong("storePremiumContentMoreLoadCount"); } catch(Exception e) { }
        try { filterForceShowCount = (int) config.getLong("filterForceShowCount"); } catch(Exception e) { }
        try { premiumServerLoadCount = (int) config.getLong("premiumServerLoadCount"); } catch(Exception e) { }
        try { premiumServerLoadLowerLimit = (int) config.getLong("premiumServerLoadLowerLimit"); } catch(Exception e) { }
        try { premiumServerLoadMore = (int) config.getLong("premiumServerLoadMore"); } catch(Exception e) { }
        try { CameraAppState.selectedFilterIndex = (int) config.getLong("picQuality"); } catch(Exception e) { }
        try { splitMode = config.getBoolean("isConShot"); CameraAppState.isSplitMode = splitMode; } catch(Exception e) { }
        try { preloadAdx = config.getBoolean("preloadAdx"); } catch(Exception e) { }
        try { firstFilter = config.getString("firstFilter"); } catch(Exception e) { }
        try { proposeNewFilter = config.getString("proposeNewFilter"); } catch(Exception e) { }
        // A zero from the config is replaced: headerInsertMode falls back to 4 here and
        // maxRecordSeconds to 8 on the next line, while the locals keep the raw value.
        try { albumGridAdType = (int) config.getLong("albumGridADType"); CameraAppState.headerInsertMode = albumGridAdType; if(CameraAppState.headerInsertMode == 0) CameraAppState.headerInsertMode = 4;} catch(Exception e) { }
        try { albumGridAdBySection = (int) config.getLong("albumGridADBySection"); CameraAppState.maxRecordSeconds = albumGridAdBySection; if(CameraAppState.maxRecordSeconds == 0) CameraAppState.maxRecordSeconds = 8;} catch(Exception e) { }
        try { filterAnimationGuideLimit = (int) config.getLong("filterAnimationGuideLimit"); } catch(Exception e) { }
        try { isFilterAdEvent = config.getBoolean("isFilterAdEvent"); } catch(Exception e) { }
        try { filterRandomPRatio = (int) config.getLong("filterRandomPRatio"); } catch(Exception e) { }
        // Overwrites the field, so the update check below and the negative button's opt-out record
        // this remote value instead of the 50320 default.
        try { minimumVersion = (int) config.getLong("minimumVersion"); } catch(Exception e) { }
        try { candyFilmMiniEvent = (int) config.getLong("candy_film_mini_event"); } catch(Exception e) { }
        try { isJuneBugEvent = config.getBoolean("juneBugEvent"); } catch(Exception e) { }
        try { snapkikEventDialog = config.getBoolean("snapkikEventDialog"); } catch(Exception e) { }
        try { blueHawaiiEvent = (int) config.getLong("blueHawaiiEvent"); } catch(Exception e) { }
        try { firstCameraId = (int) config.getLong("firstCameraId"); } catch(Exception e) { }
        try { isPreviewPicture = config.getBoolean("isPreviewPicture"); } catch(Exception e) { }
        try { CameraAppState.previewPictureFadeTime = (int) config.getLong("previewPictureFadeTime"); } catch(Exception e) { }
        try { isYummyEvent = config.getBoolean("isYummyEvent"); } catch(Exception e) { }

        int currentVersion = 0;
        
		// Get the package info
        try {
            // The installed versionCode is compared strictly below minimumVersion; e.g.
            // versionCode 50310 against 50320 qualifies for the prompt, while 50320 itself does
            // not.
            PackageManager pm = getPackageManager();
            PackageInfo packInfo = pm.getPackageInfo(getPackageName(), 0);
            currentVersion = packInfo.versionCode;

            // An ad-free install never gets the update prompt.
            if (currentVersion < minimumVersion && !CameraAppState.isAdFree &&
                    !("playStore".equals("ldu"))) {
            	if (prefs != null) {
					// The prompt is suppressed only if the user opted out and the opt-out was
					// recorded at a minimumVersion at least as high as the current one; e.g.
					// opting out at 50400 hides it for 50400, but raising the remote value to
					// 50500 shows it again.
					boolean isShowRecommandUpdate = prefs.getBoolean("isShowRecommandUpdate",true);
					if (!isShowRecommandUpdate) {
						int isLastMinimumVersion = prefs.getInt("isLastMinimumVersion",0);
						if(isLastMinimumVersion < minimumVersion) isShowRecommandUpdate = true;
					}

					if(isShowRecommandUpdate) showUpdateDialog();
				}
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        try { adBoxType = (int) config.getLong("adBoxType"); }
        catch (Exception e) { e.printStackTrace(); }

        try {
            adGifVersion = (int) config.getLong("ad_gif_version");
            // The GIF update flag is raised only when the remote ad_gif_version exceeds the stored
            // one, and the new value is stored in the commit below; e.g. going from 2 to 3 flags
            // once, and the next run with 3 does not.
            if(prefs != null && adGifVersion > prefs.getInt("adGifVersion", 0)) {
                AdController.getInstance().setGifUpdateNeeded(true);
            }
        } catch (Exception e) { e.printStackTrace(); }

        try {
        	 config.getBoolean("isShareAD");
        } catch (Exception e) { e.printStackTrace(); }

        try { isShareAdOn = config.getBoolean("isShareAdOn"); }
        catch (Exception e) { e.printStackTrace(); }

        try { onlyFrontBeauty = config.getBoolean("onlyFrontBeauty"); }
        catch (Exception e) { e.printStackTrace(); }

        try { adTypeShowRatio = (int) config.getLong("adTypeShowRatio"); }
        catch (Exception e) { }
        
        try { candycallNoti = config.getBoolean("candycallNoti"); }
        catch (Exception e) { e.printStackTrace(); }

        try { candycallNotiVer = (int) config.getLong("candycallNotiVer"); }
        catch (Exception e) { e.printStackTrace(); }

        try { candycallImg = (int) config.getLong("candycallImg"); }
        catch (Exception e) { e.printStackTrace(); }

        try {

            stickerServer = config.getString("stickerServer");
        } catch (Exception e) { }

        try { paymentEventUrl = config.getString("payment_event_url"); } catch (Exception e) { }
        try { paymentBannerUrl = config.getString("payment_event_banner"); } catch (Exception e) { }

        try { babygram_ad_percent = (int) config.getLong("babygram_ad_percent"); } catch(Exception e) { }
		try { beauty_level = (int) config.getLong("beauty_level"); } catch(Exception e) { }
        try { flash_bright = (int) config.getLong("flash_bright"); } catch(Exception e) { }
        try { flash_saved = config.getBoolean("flash_save"); } catch(Exception e) { }
        try { ad_data = config.getString("ad_data"); } catch (Exception e) { }
        try { pref_main_feed_ad_index = (int) config.getLong("main_feed_ad_index"); } catch (Exception e) { }
        try { pref_home_feature = config.getString("home_feature"); } catch (Exception e) { }
        try { pref_home_curation_data = config.getString("home_curation_data"); } catch (Exception e) { }
        try { is_enable_abs_guide = config.getBoolean("is_enable_abs_guide"); } catch (Exception e) { }
        try { pref_share_data = config.getString("share_data"); } catch (Exception e) { }
        try { is_fast_flash = config.getBoolean("is_fast_flash"); } catch (Exception e) { }
        try { pref_disable_edison = config.getString("edison_disable"); } catch (Exception e) { }

    	// Every write goes through the shared editor and lands in the single commit at the end;
    	// values are written whether they came from the config or are defaults after a failed
    	// read, unless a guard below says otherwise.
    	if (prefsEditor != null) {
			prefsEditor.putInt("forceMinimumVersion", forceMinimumVersion);
			prefsEditor.putBoolean("simil", simil);
			prefsEditor.putBoolean("similstop", similStop);
			prefsEditor.putBoolean("isPreloadAdx", preloadAdx);
			prefsEditor.putBoolean("enabledCacheAdmob", cacheAdmobEnabled);
			prefsEditor.putInt("blueHawaiiEvent", blueHawaiiEvent);

            prefsEditor.putInt("isPicQualityFromFirebase", CameraAppState.selectedFilterIndex);

			prefsEditor.putInt("filterForceShowCount", filterForceShowCount);
			prefsEditor.putBoolean("candycallNoti", candycallNoti);
			prefsEditor.putInt("candycallNotiVer", candycallNotiVer);
			prefsEditor.putInt("candycallImg", candycallImg);
            prefsEditor.putInt("babygram_ad_percent", babygram_ad_percent);

			// putString with null removes the key, so an empty or absent proposeNewFilter clears
			// an earlier proposal instead of leaving it stored.
			if (proposeNewFilter != null && !proposeNewFilter.isEmpty()) {
				prefsEditor.putString("proposeNewFilter", proposeNewFilter);
			} else {
				prefsEditor.putString("proposeNewFilter", null);
			}
			// These counts default to -1, so a missing key skips the write and the previously
			// stored count survives; the three premiumServerLoad values below work the same way.
			if (storePreloadCount >= 0) prefsEditor.putInt("storePremiumContentPreLoadCount", storePreloadCount);
			if (storeMoreCount >= 0) prefsEditor.putInt("storePremiumContentMoreLoadCount", storeMoreCount);
			// The timing strings and firstFilter are written only when non-empty, so an empty
			// remote value keeps the older stored one.
			if (proposeTimingRandom != null && !proposeTimingRandom.isEmpty()) {
				prefsEditor.putString("proposeTimingRandom", proposeTimingRandom);
			}
			if (proposeTimingSwipe != null && !proposeTimingSwipe.isEmpty()) {
				prefsEditor.putString("proposeTimingSwipe", proposeTimingSwipe);
			}
			prefsEditor.putInt("minVersion", minimumVersion);
            if(firstFilter != null && !firstFilter.equals("")) prefsEditor.putString("firstFilter", firstFilter);
			prefsEditor.putInt("adBoxType", adBoxType);

			if (premiumServerLoadCount >= 0) prefsEditor.putInt("premiumServerLoadCount", premiumServerLoadCount);
			if (premiumServerLoadLowerLimit >= 0) prefsEditor.putInt("premiumServerLoadLowerLimit", premiumServerLoadLowerLimit);
			if (premiumServerLoadMore >= 0) prefsEditor.putInt("premiumServerLoadMore",  premiumServerLoadMore);

            prefsEditor.putInt("filterAnimationGuideLimit", filterAnimationGuideLimit);
			prefsEditor.putInt("adGifVersion", adGifVersion);

			prefsEditor.putBoolean("isShareAD", true);
			prefsEditor.putBoolean("isShareAdOn", isShareAdOn);
			prefsEditor.putBoolean("onlyFrontBeauty", onlyFrontBeauty);
			prefsEditor.putInt("adTypeShowRatio", adTypeShowRatio);
			prefsEditor.putBoolean("isFilterAdEvent", isFilterAdEvent);
			prefsEditor.putInt("filterRandomPRatio", filterRandomPRatio);
			// isPreviewPicture is seeded only when prefs have no value yet; after that first write
			// the remote value no longer changes it here.
			if (prefs != null && !prefs.contains("isPreviewPicture")) prefsEditor.putBoolean("isPreviewPicture", isPreviewPicture);

			prefsEditor.putInt("candy_film_mini_event", candyFilmMiniEvent);
			prefsEditor.putBoolean("isJuneBugEvent", isJuneBugEvent);
            prefsEditor.putBoolean("snapkikEventDialog", snapkikEventDialog);

            prefsEditor.putBoolean("isYummyEvent", isYummyEvent);
			prefsEditor.putString("stickerServer", stickerServer);
			prefsEditor.putString("paymentBannerUrl", paymentBannerUrl);
			prefsEditor.putString("paymentEventUrl", paymentEventUrl);
			prefsEditor.putInt("beauty_level", beauty_level);
            prefsEditor.putInt("flash_bright", flash_bright);
            prefsEditor.putBoolean("flash_save", flash_saved);
            prefsEditor.putString("ad_data", ad_data);
            prefsEditor.putInt("pref_main_feed_ad_index", pref_main_feed_ad_index);
            prefsEditor.putString("pref_home_feature", pref_home_feature);
            prefsEditor.putString("pref_home_curation_data", pref_home_curation_data);
            prefsEditor.putBoolean("is_enable_abs_guide", is_enable_abs_guide);
            prefsEditor.putString("pref_share_data", pref_share_data);
            prefsEditor.putBoolean("pref_is_fast_flash", is_fast_flash);
            prefsEditor.putString("pref_disable_edison", pref_disable_edison);


            // commit() writes synchronously, so the prefs already hold the new values when
            // serverDataLoaded is set and a subclass reads them in onConfigLoaded.
            prefsEditor.commit();
		}

    	Log2.Logger2.e("serverdata end "+ this.minimumVersion +" - "+currentVersion + " " +similStop);

		// Never reached when no config was applied, e.g. a failed fetch with no cached config, so
		// serverDataLoaded stays false in that case.
		serverDataLoaded = true;
		onConfigLoaded();
    }

    /**
     * Builds and shows the update prompt with a "don't show again" checkbox. The positive button
     * bumps mRateInitCount, sets mIsRate and opens the store; the negative button records an
     * opt-out only when the box is ticked.
     */
    private void showUpdateDialog() {
        CustomDialog.OnDialogResultListener listener = new CustomDialog.OnDialogResultListener() {

            @Override
            public void onResultPositive(CustomDialog dialog) {
                // The current count is read first so the stored value grows by one, e.g. 2 becomes
                // 3; without prefs it starts from 0.
                int count = 0;
                if (prefs != null) count = prefs.getInt("mRateInitCount", 0);

                if (prefsEditor != null) {
                    prefsEditor.putBoolean("mIsRate", true);
                    prefsEditor.putInt("mRateInitCount", count+1);
                    prefsEditor.apply();
                }
                if (updateDialog != null) {
                    updateDialog.cancel();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // The alternate store is chosen by the store flag. getLaunchIntentForPackage
                // returns null when that store app isn't installed, and the next line would then
                // throw.
                if (CameraAppState.useTStore) {
                    intent = getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction("COLLAB_ACTION");
                    // 요청하는 스토어의 ID
                    intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                    intent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/0000648679/0".getBytes());
                } else {
                    // The default branch opens the store listing for this app's own package
                    // through a market: URI.
                    intent.setData(Uri.parse("market://details?id="
                            + CandyActivity.this.getPackageName()));
                }
                startActivity(intent);
            }

            @Override
            public void onResultNegative(CustomDialog dialog) {
                // 업데이트 취소 버튼 클릭시 다시 보여줄 지 결정한다.
                if (prefsEditor != null && dontShowUpdateAgain) {
                    // 버전마다 다시 보여줄 수 있도록 적용한다. 버전을 올려야 remoteconfig에서
                    //  새롭게 업데이트 작업을 받을 수 있다.
                    prefsEditor.putBoolean("isShowRecommandUpdate", false);
                    prefsEditor.putInt("isLastMinimumVersion",minimumVersion);
                    prefsEditor.apply();
                }
                // Closed in either case; without the ticked box nothing is stored, so the prompt
                // comes back the next time a config is applied.
                dialog.dismiss();
            }
        };

        // An anonymous CandyDialog subclass adjusts sizes and wires the checkbox; ly_dialog and
        // mDisHelper are inherited from the dialog classes.
        updateDialog = new CandyDialog(CandyActivity.this,
                getString(R.string.plz_update), listener) {
            @Override
            protected void resizeCustomResizeLayout(View layout) {
                // Sets text sizes from dimension resources, the checkbox indent and scaled
                // heights; layout is the custom update layout, while the title and buttons are
                // found in ly_dialog.
                TextView tv_dont_again = (TextView) layout.findViewById(R.id.tv_dont_show_again);
                TextView tv_title = (TextView) ly_dialog.findViewById(R.id.tv_title);
                TextView tv_ok = (TextView) ly_dialog.findViewById(R.id.btn_posi);
                TextView tv_cancel = (TextView) ly_dialog.findViewById(R.id.btn_nega);

                mDisHelper.applyTextStyle(CandyActivity.this.getTypeface(), R.dimen.custom_dialog_rate_btn_again_text_size,
                        new TextView[] {tv_dont_again});
                mDisHelper.applyTextStyle(CandyActivity.this.getTypeface(), R.dimen.custom_dialog_rate_btn_posi_text_size,
                        new TextView[] {tv_ok, tv_cancel});
                // The title keeps the activity typeface only for the Korean locale; every other
                // locale gets FontHelper's default typeface.
                if (CameraAppState.isKoreanLocale) {
                    mDisHelper.applyTextStyle(CandyActivity.this.getTypeface(), R.dimen.custom_dialog_rate_btn_title_text_size,
                            new TextView[] {tv_title});
                } else {
                    mDisHelper.applyTextStyle(FontHelper.getDefaultTypeface(CandyActivity.this),
                            R.dimen.custom_dialog_rate_btn_title_text_size, new TextView[]{tv_title});
                }

                // One dimension drives both the row's left padding and the label's left margin.
                int loc = (int) mDisHelper.getDimension(R.dimen.custom_dialog_rate_btn_again_space_left);

                ConstraintLayout again = (ConstraintLayout) ly_dialog.findViewById(R.id.btn_dont_show_again);
                again.setPadding(loc, again.getPaddingTop(), again.getPaddingRight(), again.getPaddingBottom());
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) tv_dont_again.getLayoutParams();
                mlp.leftMargin = loc;
                tv_dont_again.setLayoutParams(mlp);

                ViewGroup tenp_again = (ViewGroup) layout.findViewById(R.id.ly_button_wrapper);
                tenp_again.getLayoutParams().height = mDisHelper.getScaledSize(80);

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tv_title.getLayoutParams();
                params.bottomMargin = mDisHelper.getScaledSize(4);

                // Zeroes the dialog root's margins; the cast throws ClassCastException if
                // ly_dialog's params are not ConstraintLayout params.
                ConstraintLayout.MarginLayoutParams margin = (ConstraintLayout.LayoutParams) ly_dialog.getLayoutParams();
                margin.setMargins(0, 0, 0, 0);
                ly_dialog.setLayoutParams(margin);
            }

            @Override
            protected void onInitLayout() {
                super.onInitLayout();

                // The checkbox is an ImageView swapped between two Drawable instances loaded once
                // here; the click handler tells the state apart by comparing the view's drawable
                // against these same objects.
                View view_again = ly_dialog.findViewById(R.id.btn_dont_show_again);
                final ImageView iv_again = (ImageView) ly_dialog.findViewById(R.id.iv_dont_show_again);
                final Drawable uncheck = CandyActivity.this.getResources().getDrawable(R.drawable.pic_ic_cb);
                final Drawable check = CandyActivity.this.getResources().getDrawable(R.drawable.pic_ic_cb_sel);
                iv_again.setImageDrawable(uncheck);
                view_again.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 다시는 보여주지 않은 여부를 선택하는 토글이다.
                        if (iv_again != null) {
                            if (iv_again.getDrawable() == uncheck) {
                                iv_again.setImageDrawable(check);
                                dontShowUpdateAgain = true;
                            } else if (iv_again.getDrawable() == check) {
                                iv_again.setImageDrawable(uncheck);
                                dontShowUpdateAgain = false;
                            }
                        }
                    }
                });

                // The root height is the shared rate-dialog height plus its padding from
                // CameraAppState.
                if (ly_dialog != null)
                    ly_dialog.getLayoutParams().height =
                            CameraAppState.rateDialogHeight + CameraAppState.rateDialogPadding;
            }
        }.setLayoutView(R.layout.custom_dialog_update)
                .setDialogType(CustomDialog.AlertType.CUSTOM)
                .setAlertButtonPosi(R.string.update)
                .setAlertButtonNega(R.string.cancel);

        updateDialog.show();
    }

    /**
     * Registers the receiver only if onPause removed it, then runs the storage check.
     */
    private void onResumeStorageCheck() {
        if (!receiverRegistered)  {
            registerMediaReceiver();
        }

        checkStoragePath();
    }

    /**
     * On API 21 and up it opens the SAF picker with request code 2488, answered in
     * onActivityResult; on API 19 it does nothing; on older versions it shows a
     * DirectoryChooserFragment whose results arrive at onSelectDirectory or the cancel callbacks.
     */
    public void showDirectoryChooser() {
        if(Build.VERSION.SDK_INT >= 21) SAFFileWriter.getInstance(this).show(2488);
        else if(Build.VERSION.SDK_INT == 19) return;
        else {
            directoryChooser = DirectoryChooserFragment.newInstance(
                    DirectoryChooserConfig.builder()
                            .newDirectoryName("CandyCam")
                            .allowReadOnlyDirectory(false)
                            .allowNewDirectoryNameModification(true)
                            .build(), CandyActivity.this);
            directoryChooser.show(getSupportFragmentManager(), null);
        }
    }

    @SuppressLint("NewApi")
    private void checkStoragePath() {
        // While a storage dialog is being handled, later resumes skip the check entirely.
        if (storageCheckInProgress) return;

        boolean internal, volume;
        String path = "";

        if (prefs != null) path = prefs.getString("imageSavePath", "");

        // A leftover storage dialog is closed before the new decision.
        if (storageDialog != null && storageDialog.isShowing()) {
            storageDialog.dismiss();
            storageDialog = null;
        }

        // An empty path means no custom folder is stored, so there is nothing to check and the
        // in-progress flag is left untouched.
        if(path.isEmpty()) return;
        Uri originalPath = Uri.parse(path);

        // From here every branch either resets the flag directly when the path is usable or shows
        // a dialog whose dismiss listener resets it.
        storageCheckInProgress = true;

        Log2.Logger2.e("sdeek check storage " + originalPath);

        // internal holds StorageUtil.isExternalStorageWritable() and volume holds
        // isSdCardWritable(this); each branch below tests the one for the storage the path lives
        // on, then the other.
        internal = StorageUtil.isExternalStorageWritable();
        volume = StorageUtil.isSdCardWritable(this);

        Log2.Logger2.e("sdeek check storage2 " + internal + " " + volume + " " + StorageUtil.isSafUri(originalPath));

        // All four branches share one table: if the path's own storage is writable nothing
        // happens; otherwise, if the other storage is writable, a switch dialog appears, and if
        // neither is, the clear-storage dialog. For primary paths the switch dialog is
        // showInsufficientSpaceDialog, for card paths showMoveToExternalDialog.
        if(StorageUtil.isSafUri(originalPath)) {
            // SAF document IDs have the form volume:path, so the part before the colon names the
            // volume; e.g. primary:DCIM/CandyCam gives primary, while 1234-5678:DCIM gives
            // 1234-5678 and goes to the card branch.
            String id = DocumentsContract.getDocumentId(originalPath).split(":")[0];
            Log2.Logger2.e("sdeek check storage3 " + id);

            if("primary".equalsIgnoreCase(id)) {
                if(!internal) {
                    if(volume){
                        Log2.Logger2.e("sdeek check storage4 ");
                        showInsufficientSpaceDialog();
                    } else {
                        Log2.Logger2.e("sdeek check storage4-1 ");
                        showClearStorageDialog();
                    }
                } else storageCheckInProgress = false;
            } else {
                if(!volume) {
                    if(internal){
                        Log2.Logger2.e("sdeek check storage5 ");
                        showMoveToExternalDialog();
                    } else {
                        Log2.Logger2.e("sdeek check storage6 ");
                        showClearStorageDialog();
                    }
                } else storageCheckInProgress = false;
            }
        } else {
            // Plain paths are classed by substring match: a path containing the card's root counts
            // as card storage, and anything else, including when no card path is known, counts as
            // primary.
            String externalPath = StorageUtil.getSdCardPath(this);
            if(externalPath != null && !externalPath.isEmpty() && path.contains(externalPath)) {
                if(!volume) {
                    if(internal){
                        Log2.Logger2.e("sdeek check storage7 ");
                        showMoveToExternalDialog();
                    } else {
                        Log2.Logger2.e("sdeek check storage8 ");
                        showClearStorageDialog();
                    }
                } else storageCheckInProgress = false;
            } else {
                if(!internal) {
                    if(volume) {
                        Log2.Logger2.e("sdeek check storage9 ");
                        showInsufficientSpaceDialog();
                    } else {
                        Log2.Logger2.e("sdeek check storage10 ");
                        showClearStorageDialog();
                    }
                } else storageCheckInProgress = false;
            }
        }
    }

    /**
     * Shown when a primary-storage path is no longer writable but the card is; its message is
     * written inline rather than taken from a string resource, and its positive button opens the
     * same picker as showDirectoryChooser.
     */
    private void showInsufficientSpaceDialog() {
        storageDialog = new CandyDialog(this, "",
                "저장공간이 부족합니다.\n외장메모리로 경로를 변경해주세요.", new CustomDialog.OnDialogResultListener() {
            @Override
            public void onResultPositive(CustomDialog dialog) {
                // Repeats showDirectoryChooser's version switch inline; on API 19 the button does
                // nothing and the dialog stays open.
                if(Build.VERSION.SDK_INT >= 21) SAFFileWriter.getInstance(CandyActivity.this).show(2488);
                else if(Build.VERSION.SDK_INT == 19) return;
                else {
                    directoryChooser = DirectoryChooserFragment.newInstance(
                            DirectoryChooserConfig.builder()
                                    .newDirectoryName("CandyCam")
                                    .allowReadOnlyDirectory(false)
                                    .allowNewDirectoryNameModification(true)
                                    .build(), CandyActivity.this);
                    directoryChooser.show(getSupportFragmentManager(), null);
                }
            }

            @Override
            public void onResultNegative(CustomDialog dialog) {
                storageDialog.dismiss();
            }
        });
        // This dismiss listener is what releases storageCheckInProgress for the dialog, whichever
        // button or cancel closed it.
        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                storageCheckInProgress = false;
            }
        });
        storageDialog.show();
    }

    /**
     * Shown when the card path is not writable but primary storage is. Positive switches to
     * recentSavePath, the last non-card folder the SAF flow stored, or photoSavePath if none was
     * stored, persists it with commit and notifies onSavePathChanged.
     */
    private void showMoveToExternalDialog() {
        storageDialog = new CandyDialog(this, "", getString(R.string.move_to_external_alert), new CustomDialog.OnDialogResultListener() {
            @Override
            public void onResultPositive(CustomDialog dialog) {
                if(prefs != null) {
                    CameraAppState.videoSavePath = prefs.getString("recentSavePath", CameraAppState.photoSavePath);
                    if(prefsEditor != null) {
                        prefsEditor.putString("imageSavePath", CameraAppState.videoSavePath);
                        prefsEditor.commit();
                    }

                    onSavePathChanged(CameraAppState.videoSavePath);
                }

                storageDialog.dismiss();
            }

            @Override
            public void onResultNegative(CustomDialog dialog) {
                storageDialog.dismiss();
            }
        });
        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                storageCheckInProgress = false;
            }
        });
        storageDialog.show();
    }

    /**
     * Shown when neither storage is writable; both buttons only close it, and the dismiss listener
     * lets the next resume check again.
     */
    private void showClearStorageDialog() {
        storageDialog = new CandyDialog(this, "", getString(R.string.clear_storage_alert), new CustomDialog.OnDialogResultListener() {
            @Override
            public void onResultPositive(CustomDialog dialog) {
                storageDialog.dismiss();
            }

            @Override
            public void onResultNegative(CustomDialog dialog) {
                storageDialog.dismiss();
            }
        });
        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                storageCheckInProgress = false;
            }
        });
        storageDialog.show();
    }

    private boolean canWriteToDirectory(String path) {
        if (Build.VERSION.SDK_INT >= 21) {
            if (path.contains("content://")) {
                try {
                    DocumentFile root = SAFFileWriter.getInstance(CandyActivity.this).getAppDirectory(path);
                    // If createFile throws, or returns null so delete() throws, the catch turns it
                    // into false.
                    SAFFileWriter.getInstance(CandyActivity.this).createFile(root, ".check", "text/plain").delete();
                    return true;
                } catch (Exception e) {
                    Log2.Logger2.e("SAFileWriter e: " + e.getLocalizedMessage());
                }
                return false;
            } else {
                OutputStream out = null;
                try {
                    File temp = new File(path, ".check");
                    out = new FileOutputStream(temp);
                    temp.delete();
                    return true;
                } catch (Exception e) {
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return false;
            }
        } else if(Build.VERSION.SDK_INT == 19){
            return false;
        } else {
            OutputStream out = null;
            try {
                File temp = new File(path, ".check");
                out = new FileOutputStream(temp);
                temp.delete();
                return true;
            } catch (Exception e) {
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Builds a new receiver for card removal, bad removal and eject. When the stored path points
     * anywhere other than photoSavePath, both videoSavePath and the pref fall back to
     * photoSavePath and onStoragePathReset lets the screen react.
     */
    private void registerMediaReceiver() {
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equalsIgnoreCase("android.intent.action.MEDIA_REMOVED") ||
                        action.equalsIgnoreCase("android.intent.action.MEDIA_BAD_REMOVAL") ||
                        action.equalsIgnoreCase("android.intent.action.MEDIA_EJECT")) {

                    if (prefs != null) {
                        String prefsSavePath = prefs.getString("imageSavePath", "");

                        // An empty stored path, or one already equal to photoSavePath ignoring
                        // case, needs no reset, so the hook is not called.
                        if (!prefsSavePath.isEmpty() &&
                                !prefsSavePath.equalsIgnoreCase(CameraAppState.photoSavePath)) {

                            // 내장 메모리로 변경
                            CameraAppState.videoSavePath = CameraAppState.photoSavePath;

                            if (prefsEditor != null) {
                                prefsEditor.putString("imageSavePath", CameraAppState.photoSavePath);
                                prefsEditor.apply();
                            }

                            onStoragePathReset();
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
        intentFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
        intentFilter.addAction("android.intent.action.MEDIA_EJECT");
        // Media broadcasts carry a file: URI for the mount point, and a filter with no data scheme
        // does not match intents that carry data, so without this scheme none of the three actions
        // would arrive.
        intentFilter.addDataScheme("file");

        registerReceiver(mediaReceiver, intentFilter);
        receiverRegistered = true;
    }

    private void unregisterMediaReceiver() {
        // The flag makes a second pause in a row, or a pause before any registration, a no-op.
        if (receiverRegistered) {
            unregisterReceiver(mediaReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Only request 2488, the SAF folder picker, is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2488:
                // On cancel or failure the stored choice decides: an empty stored path or one
                // equal to photoSavePath resets videoSavePath to photoSavePath, otherwise the
                // current videoSavePath is kept; either way onSavePathChanged is called.
                if(resultCode != RESULT_OK) {
                    boolean isSame = true;

                    if(prefs != null) {
                        String prefsSavePath = prefs.getString("imageSavePath", "");
                        if(!prefsSavePath.isEmpty() &&
                                !prefsSavePath.equalsIgnoreCase(CameraAppState.photoSavePath)) {
                            isSame = false;
                        }
                    }

                    if(isSame) CameraAppState.videoSavePath = CameraAppState.photoSavePath;

                    onSavePathChanged(CameraAppState.videoSavePath);
                } else {
                    if(Build.VERSION.SDK_INT >= 21) {
                        Log2.Logger2.e("sdeek 1");
                        try {
                            Uri uri = data.getData();
                            // Keeps access to the picked tree across restarts by passing only the
                            // read and write bits of the result flags to
                            // takePersistableUriPermission; a failure is logged and the flow
                            // continues.
                            CandyActivity.this.grantUriPermission(CandyActivity.this.getPackageName(), uri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            final int takeFlags = data.getFlags() &
                                    (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            getContentResolver().takePersistableUriPermission(uri, takeFlags);
                        } catch(Exception e) {
                            Log2.Logger2.e("jayden e : " + e.getLocalizedMessage());
                        }

                        // handleResult yields the picked URI; a null or non-SAF URI skips
                        // everything below and leaves the stored path unchanged.
                        Uri uri = SAFFileWriter.getInstance(CandyActivity.this).handleResult(requestCode, resultCode, data);
                        String realPath;

                        if(uri != null && StorageUtil.isSafUri(uri)) {
                            String id = DocumentsContract.getDocumentId(uri).split(":")[0];

                            realPath = StorageUtil.getPathFromUri(CandyActivity.this, uri);
                            String savePath = uri.toString();

                            if("primary".equalsIgnoreCase(id)) {
                                savePath = realPath;
                            }

                            if(canWriteToDirectory(savePath)) {
                                Log2.Logger2.e("sdeek 8 " +realPath+ " / " + savePath);
                                CameraAppState.videoSavePath = savePath; // 변경경로를 적용시킨다.
                                if (prefsEditor != null) {
                                    prefsEditor.putString("imageSavePath", savePath);
                                    prefsEditor.commit();
                                }
                                // Only non-card folders become recentSavePath, the fallback that
                                // showMoveToExternalDialog restores when the card fails.
                                if(!StorageUtil.isSdCardPath(CandyActivity.this, savePath)) {
                                    if (prefsEditor != null) {
                                        prefsEditor.putString("recentSavePath", savePath);
                                        prefsEditor.commit();
                                    }
                                }
                                onSavePathChanged(realPath);
                            } else {
                                // An unwritable pick is rejected with an error toast whose text is
                                // written inline, and prefs stay unchanged.
                                showToast(true, "해당 경로는 이용할 수 없습니다.");
                            }

                            // The stored path is validated again after every SAF pick, whether or
                            // not it was accepted.
                            checkStoragePath();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onSelectDirectory(@NonNull String path) {
        // @NonNull is not enforced at runtime, so a null path is still ignored here, without
        // dismissing the chooser.
        if(path == null) return;

        // Result from the chooser fragment: the path is applied to videoSavePath, the chooser
        // closed, the path saved asynchronously with apply and then reported.
        CameraAppState.videoSavePath = path;

        directoryChooser.dismiss();

        if (prefsEditor != null) {
            prefsEditor.putString("imageSavePath", path);
            prefsEditor.apply();
        }

        onSavePathChanged(CameraAppState.videoSavePath);
    }

    /**
     * Both cancel callbacks close the chooser and pass null to onSavePathChanged.
     */
    @Override
    public void onCancelChooser() {
        directoryChooser.dismiss();
        onSavePathChanged((String) null);
    }

    @Override
    public void CancelListener() {
        directoryChooser.dismiss();
        onSavePathChanged((String) null);
    }

    /** The settings screen's name for showDirectoryChooser. */
    public void selectSavePath() {
        showDirectoryChooser();
    }

    /** A hosted editor was cancelled; screens that host one override this. */
    public void onEditCancel() {}

    /**
     * Empty hooks for subclasses: a save-path change, the end of applyRemoteConfig and the
     * media-removal reset; LoadingListener satisfies the chooser listener and does nothing.
     */
    public void onSavePathChanged(String path) {}
    protected void onConfigLoaded() {}
    protected void onStoragePathReset() {}
    @Override
    public void LoadingListener() {}


    /**
     * If no toast is animating, the new one starts at once; otherwise it waits in toastQueue, and
     * the end of the running animation starts the next, so toasts play one after another in call
     * order. error picks the error or info background.
     */
    protected void showToast(boolean error, String msg){
        if (toastLayout == null) {
            Log2.Logger2.e("showToast error, need include toast layout");
            return;
        }

        if (toastQueue == null)
            toastQueue = new ConcurrentLinkedQueue<>();

        if (!toastShowing) {
            createToastObservable(error, msg).subscribe();
        } else {
            toastQueue.offer(createToastObservable(error, msg));
        }
    }

    /**
     * Builds a deferred toast: no view changes happen until subscribe, so a queued toast stays
     * inert until it is polled; subscription runs on the main thread because it touches views.
     */
    private Completable createToastObservable(boolean error, String msg) {
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter c) throws Exception {
                // Marked busy when the toast is subscribed, not when it is queued; the AnimatorSet
                // end listener clears the flag.
                toastShowing = true;
                // GONE becomes INVISIBLE so the view is measured and laid out before animateToast,
                // posted to run after that layout pass, makes it visible.
                if (toastLayout.getVisibility() == View.GONE) {
                    toastLayout.setVisibility(View.INVISIBLE);
                }

                View bg = toastLayout.findViewById(R.id.toast_background);
                if (bg != null) bg.setBackgroundResource(error ?
                        R.drawable.toast_error : R.drawable.toast_info);
                TextView tv = (TextView) toastLayout.findViewById(R.id.toast_tv);
                if (tv != null) tv.setText(msg);
                toastLayout.post(() -> animateToast());
            }

            private void animateToast() {
                if (toastLayout != null) {
                    toastLayout.setVisibility(View.VISIBLE);

                    // One ConstraintSet serves both animators; each update clones the parent's
                    // current constraints, changes only the toast's alpha and applies them back.
                    ConstraintSet set = new ConstraintSet();

                    // The fade in runs from the current alpha to 1 over 250 ms, then a 1500 ms
                    // hold and a 250 ms fade out to 0, about 2 seconds per toast; e.g. three
                    // toasts shown together finish roughly 6 seconds later.
                    ValueAnimator incAnim = ValueAnimator.ofFloat(
                            toastLayout.getAlpha(), 1.f);
                    incAnim.setDuration(250);
                    incAnim.addUpdateListener(animation ->
                            onFadeInUpdate(set, animation));

                    ValueAnimator decAnim = ValueAnimator.ofFloat(1.f, 0);
                    decAnim.setDuration(250);
                    decAnim.setStartDelay(1500);
                    decAnim.addUpdateListener(animation ->
                            onFadeOutUpdate(set, animation));

                    AnimatorSet animSet = new AnimatorSet();
                    // When the whole sequence ends, the busy flag is cleared and the next queued
                    // toast, if any, is subscribed, which chains the queue until it is empty.
                    animSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            toastShowing = false;
                            if (toastQueue != null && !toastQueue.isEmpty()){
                                toastQueue.poll().subscribe();
                            }
                        }
                    });
                    animSet.playSequentially(incAnim, decAnim);
                    animSet.start();
                }
            }

            // Alpha goes through the parent's ConstraintSet, so it only works when the toast's
            // parent is a ConstraintLayout; otherwise each update returns early and the fade has
            // no visible effect.
            private void onFadeInUpdate(ConstraintSet set, ValueAnimator animation) {
                if (toastLayout == null ||
                        toastLayout.getParent() == null ||
                        !(toastLayout.getParent() instanceof ConstraintLayout)) {
                    return;
                }

                float value = (Float) animation.getAnimatedValue();
                set.clone((ConstraintLayout) toastLayout.getParent());
                set.setAlpha(toastLayout.getId(), value);
                set.applyTo((ConstraintLayout) toastLayout.getParent());
            }
            // Mirror of onFadeInUpdate for the falling value from 1 to 0, with the same parent
            // check.
            private void onFadeOutUpdate(ConstraintSet set, ValueAnimator animation) {
                if (toastLayout == null ||
                        toastLayout.getParent() == null ||
                        !(toastLayout.getParent() instanceof ConstraintLayout)) {
                    return;
                }

                float value = (Float) animation.getAnimatedValue();
                set.clone((ConstraintLayout) toastLayout.getParent());
                set.setAlpha(toastLayout.getId(), value);
                set.applyTo((ConstraintLayout) toastLayout.getParent());
            }

        }).subscribeOn(AndroidSchedulers.mainThread());

    }

    /**
     * functionRelated picks the message text. Positive calls openPlayServicesStore and closes the
     * dialog; negative closes it and calls onPlayServicesUpdated; cancelling by back or outside
     * tap closes it and calls onPlayServicesUnavailable.
     */
    @Override
    protected void onPlayServicesCheck(boolean functionRelated) {
        googleUpdateDialog = new CandyDialog(this,
                getString(functionRelated ? R.string.plese_update_google_func : R.string.plese_update_google),
                new CustomDialog.OnDialogResultListener() {
            @Override
            public void onResultPositive(CustomDialog dialog) {
                openPlayServicesStore();
                if (googleUpdateDialog != null) googleUpdateDialog.dismiss();
            }

            @Override
            public void onResultNegative(CustomDialog dialog) {
                if (googleUpdateDialog != null) googleUpdateDialog.dismiss();
                onPlayServicesUpdated();
            }
        });
        googleUpdateDialog.setDialogType(CustomDialog.AlertType.CUSTOM);
        googleUpdateDialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        googleUpdateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (googleUpdateDialog != null) googleUpdateDialog.dismiss();
                onPlayServicesUnavailable();
            }
        });

        googleUpdateDialog.setAlertButtonPosi(R.string.update);
        googleUpdateDialog.setAlertButtonNega(R.string.later);
        googleUpdateDialog.setCautionIcon(R.drawable.alert_ic_caution);

        googleUpdateDialog.show();
    }

    /**
     * After layout, an install that is not ad-free asks HomeRepository for ad items for the listed
     * placements, builds a manager for each, then hands the whole map to AdManager and prepares
     * it.
     */
    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();

        if (!AdManager.getInstance().isAdFree()) {
            new HomeRepository(this).loadAdItems(
                    this, "place_home_top",
                    "place_album_line", "place_home_ad", "place_home_menu",
                    "place_save", "place_share", "place_save_done",
                    "place_finish", "place_home_feed", "place_edit_abs_sticker_download",
                    "place_shot_landing", "place_shot_btn")
                    .subscribe(new Observer() {

                        // Filled as items arrive; it is created in onSubscribe, which RxJava calls
                        // before any onNext, so onItem never sees null.
                        ConcurrentHashMap<String, BaseAdManager> adManagers;

                        @Override
                        public void onNext(Object o) {
                            onItem((AdItem) o);
                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {
                            Log2.Logger2.debug("getRemoteData onSubscribe");
                            adManagers = new ConcurrentHashMap<>();
                        }

                        public void onItem(AdItem item) {
                            Log2.Logger2.debug("getRemoteData onNext : " + item.getPlacement() + " / " + item.getType() + " / " + item.getUnitId());
                            // Type codes map to managers: -1 empty, 0 text, 6 banner, 7 native, 8
                            // interstitial. Any other type adds nothing, so that placement gets no
                            // manager, and a repeated placement replaces its earlier entry.
                            if (item.getType() == -1) {
                                adManagers.put(item.getPlacement(), new EmptyAdManager());
                            } else if (item.getType() == 0) {
                                adManagers.put(item.getPlacement(), new TextAdManager(item.getUnitId()));
                            } else if (item.getType() == 6) {
                                adManagers.put(item.getPlacement(), new BannerAdManager(item.getPlacement(), item.getUnitId()));
                            } else if (item.getType() == 7) {
                                adManagers.put(item.getPlacement(), new NativeAdManager(item.getPlacement(), item.getUnitId()));
                            } else if (item.getType() == 8) {
                                adManagers.put(item.getPlacement(), new InterstitialAdManager(item.getUnitId()));
                            }
                        }

                        // An error still installs and prepares the managers collected so far, so
                        // placements that arrived before the failure keep working.
                        @Override
                        public void onError(Throwable throwable) {
                            throwable.printStackTrace();
                            Log2.Logger2.e("getRemoteData onError : " + throwable);
                            AdManager.getInstance().setAdManagers(adManagers).prepare(CandyActivity.this);
                        }

                        @Override
                        public void onComplete() {
                            Log2.Logger2.debug("getRemoteData onComplete");
                            AdManager.getInstance().setAdManagers(adManagers).prepare(CandyActivity.this);
                        }
                    });

            if (AdManager.getInstance().isAdFree()) {
                AdManager.getInstance().loadAds(getApplicationContext(),
                        "place_album_line", "place_finish","place_edit_abs_sticker_download");
            } else {
                // Each PlacementReadyEvent reloads the album-line, finish and sticker-download
                // placements; the subscription sits in disposables and ends at onStop.
                disposables.add(EventBus.getInstance().subscribe(PlacementReadyEvent.class, this::onRemoteUpdateEvent));
            }
        }
    }

    /**
     * The event's content is not read; its arrival alone is the signal to load the three
     * placements.
     */
    private void onRemoteUpdateEvent(PlacementReadyEvent event) throws Exception {
        AdManager.getInstance().loadAds(getApplicationContext(),
                "place_album_line", "place_finish", "place_edit_abs_sticker_download");
    }
}
