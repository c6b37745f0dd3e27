/*
 * Runs the camera screen. onCreate reads the launch intent and the saved preferences, loads the
 * filter packs and the renderer, builds the preview view around the shared MessageHandler, and
 * commits CameraFragment and CameraUIFragment at once. The controls call back through
 * CameraCallback and CameraEvents; each request becomes a CameraWorker Rx job held in disposables,
 * and the results are posted on the EventBus as CameraData events that the fragments listen to. A
 * shot flows from the camera's JPEG or the preview frame through onCaptured, into either a collage
 * tile or a filtered picture, then through saveShot to storage and, when enabled, to
 * FragmentLanding.
 */
package com.cysavan.android.gpulumera.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyActivity;
import com.cysavan.android.gpulumera.camera.setting.FragmentSetting;
import com.cysavan.android.gpulumera.camera.setting.SettingCallback;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.e.DetectResult;
import com.cysavan.android.gpulumera.edit.sticker.FragmentSticker;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.filter.FilterItem;
import com.cysavan.android.gpulumera.filter.FilterRenderer;
import com.cysavan.android.gpulumera.filter.FilterSetLoader;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.video.CollageExporter;
import com.elvaren.android.engine.view.CameraPreviewView;
import com.elvaren.android.filter.model.FilterInfo;
import com.elvaren.android.filter.pack.FilterPackManager;
import com.elvaren.android.sticker.base.StickerListenerAdapter;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.AssetReader;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.Log2.Logger2;
import com.elvaren.base.util.MessageHandler;

import java.io.File;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The camera screen. It builds the camera view and hosts CameraFragment (preview and camera
 * control) under CameraUIFragment (controls); it owns the CameraWorker jobs and the filter list,
 * turns the controls' requests into camera work and CameraData events, shows the shot in
 * FragmentLanding and the settings in FragmentSetting. Started for result 1000 from home
 * (extras manualFilter, navigation), or by other apps for IMAGE_CAPTURE / VIDEO_CAPTURE.
 */
public class CameraActivity extends CandyActivity implements CameraEvents, CameraCallback, MessageHandler.Callback {
    /**
     * onCameraError returns this result code, with the error text in the "msg" extra.
     */
    public static final int RESULT_MESSAGE = 2001;
    /**
     * The countdown's what-code; handleMessage uses it to tell countdown messages from the
     * camera's own messages on the same handler.
     */
    private static final int MESSAGE_TIMER = 112;
    private static final String PREF_RATIO = "pictureRatio";
    private static final String PREF_CAMERA_ID = "cameraId";
    private static final String PREF_TOUCH_SHOT = "isTouchShot";
    private static final String PREF_VIGNETTE = "isVignette";
    /**
     * onCreate reads these assets in this order and passes them all together to
     * FilterPackManager.load.
     */
    private static final String[] FILTER_PACKS = {"filter_pack_premium.json", "filter_pack_selfie.json",
            "filter_pack_basic.json", "filter_pack_yummy.json", "filter_pack_bluehawaii.json",
            "filter_pack_limitededition.json", "filter_pack_newyork.json"};

    /**
     * Holds the worker subscriptions so onDestroy can dispose them all at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The handler is shared with the preview view and CameraFragment, and the timer countdown runs
     * on it as well.
     */
    MessageHandler handler;
    CameraPreviewView cameraView;
    private CameraWorker worker;
    CandyFilterManager filterManager;
    private FilterRenderer renderer;
    private CameraFragment cameraFragment;
    private CameraUIFragment uiFragment;

    private boolean isImageCaptureIntent;
    private boolean isVideoCaptureIntent;
    private int navigation;
    private PictureRatio pictureRatio;
    /**
     * The collage layout in use, or null for a single shot; onRatioChanged sets it and onCaptured
     * branches on it.
     */
    private DetectResult collage;
    private CaptureMode captureMode = CaptureMode.PICTURE;
    private FlashMode flashMode = FlashMode.OFF;
    private int timer;
    private int gridType;
    private FilterItem currentFilter;
    private boolean filterLoaded;

    /**
     * The time the shutter request arrived; the same value goes to the landing screen and to the
     * saver for that shot.
     */
    private long shotTime;
    /**
     * The collage's merge target and its canvas, built on the first tile and cleared by
     * resetCollage.
     */
    private Bitmap collageBitmap;
    private Canvas collageCanvas;
    private Point collageSize;

    /**
     * Takes the JPEG of a shot from the camera.
     */
    final Camera.PictureCallback pictureCallback = (data, camera) -> onPictureTaken(data);

    /**
     * Takes the frame of a muted shot from the preview's GL thread: the filtered frame, upright.
     * The renderer hands it over on the main thread, and the grab then stops a back camera's
     * preview; the preview starts again after that, which lets the shutter act again (807).
     */
    final CameraPreviewView.CaptureFilter muteFilter = new CameraPreviewView.CaptureFilter() {
        @Override
        public boolean accept(Bitmap input, Bitmap inputResult) {
            CaptureData captureData = new CaptureData(null, inputResult, null);
            captureData.preRotated = true;
            // onCaptured touches fragments and views, so it is sent to the UI thread.
            runOnUiThread(() -> onCaptured(captureData));
            handler.post(cameraView::restartPreview);
            return false;
        }

        @Override
        public boolean reject(Bitmap input, Bitmap inputResult) {
            runOnUiThread(() -> onShotFailed(new IllegalStateException("no preview frame")));
            handler.post(cameraView::restartPreview);
            return false;
        }
    };

    private final CandyFilterManager.FilterCallback filterCallback = new CandyFilterManager.FilterCallback() {
        @Override
        public void onFilterSelected(FilterItem filter, int index) {
            // The stored currentFilter is what later shots and the vignette toggle use to rebuild
            // the shader.
            currentFilter = filter;
            EventBus.getInstance().post(new CameraData.PageState(buildShader(filter), filter, index, true));
        }

        @Override
        public void onFilterChanged(FilterItem filter, int index) {
            onFilterSelected(filter, index);
        }

        @Override
        public void onFilterPreview(FilterItem filter, int index) {
            // This is a preview only: the shader is posted but currentFilter is not changed, so a
            // shot still uses the selected filter.
            EventBus.getInstance().post(new CameraData.PageHolder(buildShader(filter)));
        }
    };

    private final SettingCallback settingCallback = new SettingCallback() {
        @Override
        public void setChecked(boolean check) {
            // The worker stores the choice in prefs; its value is ignored and errors are only
            // printed.
            disposables.add(worker.setStartAtCamera(check, prefs).subscribe(value -> { }, Throwable::printStackTrace));
        }

        /**
         * The show-result row (pref isPreviewPicture2), as the controls' own toggle.
         */
        @Override
        public void onRefresh() {
            onShowResultToggle();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        Intent intent = getIntent();
        // The intent counts as an image capture either from the system action or from the extra
        // written back by an earlier start.
        isImageCaptureIntent = MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) || intent.getBooleanExtra("isImageCaptureIntent", false);
        isVideoCaptureIntent = MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction()) || intent.getBooleanExtra("isVideoCaptureIntent", false);
        // CameraFragment and CameraUIFragment read the capture kind from the intent extras.
        intent.putExtra("isImageCaptureIntent", isImageCaptureIntent);
        intent.putExtra("isVideoCaptureIntent", isVideoCaptureIntent);
        // -1 when home sent no navigation; it is passed on to the album unchanged.
        navigation = intent.getIntExtra("navigation", -1);
        if (isImageCaptureIntent) {
            // The output is the caller's Uri, or capture.jpg in the cache dir; saveShot returns
            // this Uri as the result.
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            CameraAppState.lastImageUri = output != null ? output : Uri.fromFile(new File(getCacheDir(), "capture.jpg"));
        }
        // The screen size is measured only while CameraAppState has none, and then kept there.
        if (CameraAppState.screenSize == null) {
            CameraAppState.screenSize = DisplayHelper.getInstance(this).getScreenSize();
        }
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files dir is the fallback.
        CollageExporter.initOutputPaths(getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir());

        handler = new MessageHandler(this);
        // The callback posts a ScanEvent on the bus each time the renderer calls it.
        renderer = FilterRenderer.Companion.obtain(() -> EventBus.getInstance().post(new CameraData.ScanEvent()));
        try {
            renderer.initFilters(this);
        } catch (UnsatisfiedLinkError e) {
            // The shader key comes from the native library; without it the filters keep empty
            // shaders.
            Logger2.e("filter shaders not loaded : " + e.getMessage());
        }
        // The packs load once per process, and later CameraActivity instances reuse them. Any
        // unreadable asset ends onCreate with an IllegalStateException before anything is loaded.
        if (!FilterPackManager.isLoaded()) {
            String[] packs = new String[FILTER_PACKS.length];
            try {
                for (int i = 0; i < packs.length; i++) {
                    packs[i] = AssetReader.readAsset(this, FILTER_PACKS[i]);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            FilterPackManager.load(this, packs);
        }
        // -1 when the intent has no manualFilter extra.
        filterManager = FilterSetLoader.INSTANCE.createFilterManager(this, filterCallback, intent.getIntExtra("manualFilter", -1));

        // The ratio is stored as an enum ordinal with 4:3 as the default, so the stored value must
        // stay within PictureRatio's range.
        pictureRatio = PictureRatio.values()[prefs.getInt(PREF_RATIO, PictureRatio.PIC_4X3.ordinal())];
        // The timer and the grid type are mirrored into CameraAppState.shotCount and filterIndex;
        // each later toggle updates both the field and the mirror.
        timer = prefs.getInt("timer", 0);
        gridType = prefs.getInt("mGridType", -1);
        CameraAppState.shotCount = timer;
        CameraAppState.filterIndex = gridType;
        CameraAppState.isEditing = prefs.getBoolean("isBrightnessVisible", false);
        CameraAppState.isTextureOn = prefs.getBoolean("isPreviewPicture2", CameraAppState.isTextureOn);
        // The drawer's settings the shot follows.
        loadSettingRows();
        // The collage tile index starts at 0.
        CameraAppState.cameraWidth = 0;
        if (isVideoCaptureIntent) {
            captureMode = CaptureMode.VIDEO;
        }

        // Camera id 0 opens unless a switch has stored another id.
        cameraView = new CameraPreviewView(this, prefs.getInt(PREF_CAMERA_ID, 0), handler);
        worker = new CameraWorker(cameraView);
        cameraFragment = CameraFragment.newInstance(cameraView, handler, this).setAspectMode(pictureRatio);
        // The beauty control is enabled when the stored camera id is not 0.
        uiFragment = CameraUIFragment.newInstance(intent, filterManager, this)
                .setCameraListener(pictureRatio)
                .setBeautyEnabled(prefs.getInt(PREF_CAMERA_ID, 0) != 0);
        // commitNow attaches both fragments before onCreate continues, so they exist when the
        // collage config result is posted.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_camera_preview, cameraFragment, CameraFragment.TAG)
                .replace(R.id.frame_camera_control, uiFragment, CameraUIFragment.TAG)
                .commitNow();

        // Once the collage config has loaded, the current capture mode is posted as a SessionState
        // with false.
        disposables.add(worker.loadCollageConfig(this).subscribe(
                () -> EventBus.getInstance().post(new CameraData.SessionState(captureMode, false)),
                Throwable::printStackTrace));
    }

    /**
     * The date stamp follows today's date each time the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        disposables.add(worker.clearLogoData(this).subscribe(() -> { }, Throwable::printStackTrace));
    }

    @Override
    protected void onDestroy() {
        // Disposing first keeps worker results from reaching a destroyed screen. The handler then
        // drops every pending callback and message, the countdown included.
        disposables.dispose();
        handler.removeCallbacksAndMessages(null);
        if (filterManager != null) filterManager.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back press goes first to settings, then to the landing screen, then to the sticker
        // panel, then to the controls; the activity closes only when none of them takes it.
        FragmentSetting setting = findSetting();
        if (setting != null) {
            if (!setting.handleBack()) setting.detachFragment();
            return;
        }
        FragmentLanding landing = findLanding();
        if (landing != null) {
            // A busy landing screen takes the press without closing.
            if (!landing.isBusy()) landing.remove();
            return;
        }
        FragmentSticker sticker = findSticker();
        if (sticker != null && sticker.isVisible() && sticker.handleBackPress()) return;
        if (uiFragment != null && uiFragment.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_ZOOM_IN:
            case KeyEvent.KEYCODE_ZOOM_OUT:
                // Only the first press posts, and held-key repeats are dropped. Returning true for
                // all these keys keeps the system from acting on them, for example by changing the
                // volume.
                if (event.getRepeatCount() == 0) {
                    EventBus.getInstance().post(new CameraData.LevelHolder(keyCode));
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The timer countdown (112) goes to the controls; every other message is the camera's.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MESSAGE_TIMER) {
            // A copy is posted, so the bus listener holds its own message rather than the one
            // being handled.
            EventBus.getInstance().post(new CameraData.MessageHolder(Message.obtain(msg)));
            if (msg.arg1 > 0) {
                // For example, timer 3 posts ticks 3, 2, 1 and 0 one second apart, and after the 0
                // tick it posts ReadyHolder(true).
                handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TIMER, msg.arg1 - 1, 0), 1000);
            } else {
                EventBus.getInstance().post(new CameraData.ReadyHolder(true));
            }
        } else if (cameraFragment != null) {
            cameraFragment.handleCameraMessage(msg);
        }
    }

    private AdjustShader buildShader(FilterItem filter) {
        FilterInfo info = filter.getFilter();
        // A new shader is built on every call from the filter's info and the item's own strength.
        return renderer.buildFilter(this, info.getType(), info.getResource(), filter.getStrength(), info.getBlend(), info.getOption(), true);
    }

    // region CameraEvents

    /**
     * Once the camera and the controls have started (and listen to the bus), the start filter is
     * selected.
     */
    @Override
    public void onFragmentStart() {
        // The guard makes the filter list load only once, even if the fragments start again;
        // posting it lets the load run after the current callback returns.
        if (!filterLoaded) {
            filterLoaded = true;
            handler.post(() -> filterManager.load());
        }
    }

    @Override
    public void onSavingChanged(boolean saving) {
        EventBus.getInstance().post(new CameraData.ActiveHolder(saving));
    }

    @Override
    public void onCaptureRequested() {
        // The time is taken before the readiness check, so the landing screen and the saved file
        // share it.
        shotTime = System.currentTimeMillis();
        // true: a muted shot (the NORMAL "mute" quality, a timer shot, or a device that needs it)
        // takes the preview's filtered frame instead of the camera's picture. The timer's flag is
        // cleared once the check has read it.
        disposables.add(worker.verifyCaptureReady(this, captureMode, 0)
                .doFinally(() -> CameraAppState.isTimerRunning = false).subscribe(mute -> {
            // A muted shot hands the preview frame to muteFilter; otherwise pictureCallback
            // receives the camera's JPEG. Errors from the check go to onShotFailed.
            if (mute) {
                worker.captureMuted(muteFilter, 1).subscribe();
            } else {
                worker.captureProcessNew(null, pictureCallback).subscribe();
            }
        }, this::onShotFailed));
    }

    @Override
    public void onCameraSetupStart() {
        int facing = cameraView.getCameraHelper().getCameraFacing();
        // The flash mode is stored per facing, e.g. under the key "flash_1" for facing 1; the
        // stored ordinal must stay within FlashMode's range.
        flashMode = FlashMode.values()[prefs.getInt("flash_" + facing, FlashMode.OFF.ordinal())];
        worker.setFlashMode(flashMode);
        EventBus.getInstance().post(new CameraData.FlashState(flashMode, cameraView.getCameraHelper().isFrontCamera()));
        // The controls get the max zoom when zoom is supported, otherwise 0.
        EventBus.getInstance().post(new CameraData.TimeHolder(cameraView.getCameraHelper().isZoomSupported() ? cameraView.getCameraHelper().getMaxZoom() : 0));
    }

    @Override
    public void onCameraError(String message) {
        // The result is set before finish, so the caller receives the message.
        setResult(RESULT_MESSAGE, new Intent().putExtra("msg", message));
        finish();
    }

    @Override
    public void onRatioNotSupported() {
        // An unsupported ratio falls back to 4:3 with no collage, since isRatio is true.
        onRatioChanged(PictureRatio.PIC_4X3, null, true);
    }

    @Override
    public void onCameraReady() {
    }

    @Override
    public void onRecordingStarted() {
        EventBus.getInstance().post(new CameraData.StartEvent());
    }

    @Override
    public void onRecordingStopped() {
        EventBus.getInstance().post(new CameraData.StopEvent());
    }

    @Override
    public void onCapturePaused() {
        EventBus.getInstance().post(new CameraData.ErrorEvent());
    }

    @Override
    public void onCaptureStarted() {
        EventBus.getInstance().post(new CameraData.SaveEvent());
    }

    // endregion

    // region CameraCallback

    @Override
    public void onRatioChanged(PictureRatio ratio, DetectResult collage, boolean isRatio) {
        pictureRatio = ratio;
        // isRatio true means a plain ratio, so any collage is dropped; false keeps the given
        // layout.
        this.collage = isRatio ? null : collage;
        // Tiles already taken for the previous layout are thrown away before the new layout is
        // prepared.
        resetCollage();
        prefs.edit().putInt(PREF_RATIO, ratio.ordinal()).apply();
        disposables.add(worker.prepareCollage(ratio, this.collage).subscribe(
                binding -> EventBus.getInstance().post(binding), Throwable::printStackTrace));
    }

    @Override
    public void onCaptureModeChanged(CaptureMode mode, boolean fromLongPress) {
        // The worker may answer with a different mode than the one asked for, and that answer is
        // what gets stored and posted. On error captureMode stays as it was and an error toast
        // shows.
        disposables.add(worker.checkVideoSupport(mode).subscribe(checked -> {
            captureMode = checked;
            EventBus.getInstance().post(new CameraData.SessionState(checked, true));
        }, e -> showToast(true, getString(R.string.problem_retry))));
    }

    @Override
    public void onSeekBarAction(int viewId, int value, CameraAction action) {
        // Only CHANGE actions are handled; any other action is ignored.
        if (action != CameraAction.CHANGE) return;
        if (viewId == R.id.sb_beauty) {
            // The beauty level is stored separately for the back and front cameras, and the
            // renderer gets it as a fraction: 75 becomes 0.75.
            prefs.edit().putInt(cameraView.getCameraHelper().isBackFacing() ? "newBeautyLevelBack" : "newBeautyLevel", value).apply();
            renderer.setBeautyLevel(value / 100f);
        } else if (viewId == R.id.sb_cykik) {
            // Any positive value turns cykik on, and 0 turns it off.
            renderer.setCykikEnabled(value > 0);
        } else if (viewId == R.id.sb_exposure) {
            renderer.setExposure(value);
        }
    }

    /**
     * The switch-camera button: the other camera opens with the same ratio.
     */
    @Override
    public void onClose() {
        // Id 0 switches to 1 and any other id to 0. The id is stored so the next start opens the
        // same camera.
        int cameraId = cameraView.getCameraHelper().getCameraId() == 0 ? 1 : 0;
        prefs.edit().putInt(PREF_CAMERA_ID, cameraId).apply();
        // The second field is true only for camera 0.
        EventBus.getInstance().post(new CameraData.ModeConfig(cameraId, cameraId == 0, pictureRatio));
    }

    /**
     * The album button opens the album, which opens the editor item that home asked for.
     */
    @Override
    public void onZoomReset(boolean facing) {
        // navigation is passed through unchanged, and is -1 when home sent none.
        startActivity(new Intent(this, ActivityAlbum.class).putExtra("isFromCamera", true).putExtra("navigation", navigation));
    }

    /**
     * The sticker button: the sticker panel (FragmentSticker) shows again, or opens with its
     * stickers on the controls' camera frame, over the preview. Back slides it away: with stickers
     * it is hidden (they stay, and go over shots and recordings), without any it is removed.
     */
    @Override
    public void onRecordingEnabled(boolean enabled) {
        FragmentSticker sticker = findSticker();
        // An existing panel is shown again, so a second one is never added.
        if (sticker != null) {
            sticker.showOnParent();
            return;
        }
        ViewGroup frame = findViewById(R.id.frame_camera);
        FragmentSticker panel = FragmentSticker.newInstance(pictureRatio != PictureRatio.PIC_FULL, false);
        // The panel is sized from the camera frame's current layout, so the frame must already be
        // laid out.
        panel.setSize(frame.getWidth(), frame.getHeight());
        panel.setContainer(frame);
        panel.setOnSwitchCamListener(this::onClose);
        panel.setListener2(new StickerListenerAdapter() {
            @Override
            public void onShow() {
                panel.hideOnParent();
            }

            @Override
            public void onDetachEnd() {
                // Allowing state loss lets the panel be removed even after the activity has saved
                // its state.
                getSupportFragmentManager().beginTransaction().remove(panel).commitNowAllowingStateLoss();
            }
        });
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_sticker, panel, FragmentSticker.TAG)
                .commitNowAllowingStateLoss();
    }

    /**
     * The shutter: a picture now, or after the timer's countdown.
     */
    @Override
    public void onPanelsClosed() {
        // Video mode ignores this request.
        if (captureMode.isVideo()) return;
        if (timer > 0) {
            // isTimerRunning stays set until the readiness check in onCaptureRequested clears it.
            CameraAppState.isTimerRunning = true;
            // arg1 carries the seconds left, and handleMessage counts it down.
            handler.sendMessage(handler.obtainMessage(MESSAGE_TIMER, timer, 0));
        } else {
            // With no timer the shot is ready at once.
            EventBus.getInstance().post(new CameraData.ReadyHolder(true));
        }
    }

    @Override
    public void onStartRecording() {
        // Only the start of a recording gets the sticker layer; resume and pause pass null.
        cameraFragment.onImageCaptured(stickerLayer(), 0);
    }

    @Override
    public void onResumeRecording() {
        cameraFragment.onImageCaptured(null, 0);
    }

    @Override
    public void onPauseRecording() {
        cameraFragment.onImageCaptured(null, 0);
    }

    @Override
    public void onZoomChanged(int zoom) {
        cameraView.getCameraHelper().setZoom(zoom);
    }

    @Override
    public void refreshCollage() {
        resetCollage();
    }

    @Override
    public boolean isZoomEnabled() {
        return cameraView.getCameraHelper() != null && cameraView.getCameraHelper().isZoomSupported();
    }

    @Override
    public void onFocusTap(int x, int y) {
        EventBus.getInstance().post(new CameraData.TripleInt(0, x, y));
    }

    @Override
    public void onCameraChangeGuide() {
        onClose();
    }

    @Override
    public void onFilterHint() {
    }

    @Override
    public void onControllerReady() {
    }

    @Override
    public void onUiReady() {
    }

    /**
     * The side panel's OK: the recording is dropped.
     */
    @Override
    public void onRecordingCancelled() {
        // Cancels the export tied to the current preview, then tells the controls through an
        // ErrorEvent.
        CollageExporter.getInstance().cancel(cameraView.getPreview());
        EventBus.getInstance().post(new CameraData.ErrorEvent());
    }

    @Override
    public void onSaveRecording() {
        cameraFragment.resumeCapture();
    }

    @Override
    public void onTouchShotToggle() {
        // Reads the stored flag (off by default), flips it, stores it, then posts the new value.
        boolean on = !prefs.getBoolean(PREF_TOUCH_SHOT, false);
        prefs.edit().putBoolean(PREF_TOUCH_SHOT, on).apply();
        EventBus.getInstance().post(new CameraData.ToggleHolder(on));
    }

    @Override
    public void onFlashToggle() {
        // The worker works out the next mode from the current one and stores it; the field and the
        // bus both follow its answer.
        disposables.add(worker.cycleFlashMode(flashMode, prefs).subscribe(mode -> {
            flashMode = mode;
            EventBus.getInstance().post(new CameraData.FlashState(mode, cameraView.getCameraHelper().isFrontCamera()));
        }, Throwable::printStackTrace));
    }

    @Override
    public void onBrightnessToggle() {
        // The worker returns the flipped visibility, and CameraAppState.isEditing keeps it for the
        // next toggle.
        disposables.add(worker.toggleBrightnessVisible(CameraAppState.isEditing, prefs).subscribe(visible -> {
            CameraAppState.isEditing = visible;
            EventBus.getInstance().post(new CameraData.EnabledHolder(visible));
        }, Throwable::printStackTrace));
    }

    @Override
    public void onTimerToggle() {
        // The worker returns the next timer length in seconds; shotCount mirrors it for other
        // readers.
        disposables.add(worker.cycleTimer(timer, false, prefs).subscribe(seconds -> {
            timer = seconds;
            CameraAppState.shotCount = seconds;
            EventBus.getInstance().post(new CameraData.SizeHolder(seconds));
        }, Throwable::printStackTrace));
    }

    @Override
    public void onGridToggle() {
        // The grid type is mirrored into CameraAppState.filterIndex the same way.
        disposables.add(worker.cycleGridType(gridType, prefs).subscribe(type -> {
            gridType = type;
            CameraAppState.filterIndex = type;
            EventBus.getInstance().post(new CameraData.OrientationHolder(type));
        }, Throwable::printStackTrace));
    }

    @Override
    public void onVignetteToggle() {
        boolean on = !prefs.getBoolean(PREF_VIGNETTE, false);
        prefs.edit().putBoolean(PREF_VIGNETTE, on).apply();
        // The preview mode is 0 when on and -1 when off. The current filter's shader is then
        // rebuilt after the mode change and posted again.
        renderer.setPreviewMode(on ? 0 : -1);
        if (currentFilter != null) {
            EventBus.getInstance().post(new CameraData.PageHolder(buildShader(currentFilter)));
        }
        EventBus.getInstance().post(new CameraData.VisibleHolder(on));
    }

    @Override
    public void onRandomFilter() {
        filterManager.randomFilter();
    }

    @Override
    public void onShowResultToggle() {
        // The worker flips the isPreviewPicture2 preference and returns the new value, which also
        // decides whether saveShot opens FragmentLanding.
        disposables.add(worker.setPreviewPicture(CameraAppState.isTextureOn, prefs).subscribe(on -> {
            CameraAppState.isTextureOn = on;
            EventBus.getInstance().post(new CameraData.LockHolder(on));
        }, Throwable::printStackTrace));
    }

    @Override
    public void onSettings() {
        FragmentSetting setting = FragmentSetting.newInstance(settingCallback);
        // The page opens in camera mode, and each change it reports posts a SwitchEvent.
        setting.setMode(FragmentSetting.SettingMode.CAMERA);
        setting.setListener(new FragmentSetting.SettingListener() {
            @Override
            public void onChanged() {
                EventBus.getInstance().post(new CameraData.SwitchEvent());
            }

            @Override
            public void onChangedState(boolean isCamera) {
            }
        });
        // A row that needs a permission (geotag) asks through the activity; tag 9 comes back to
        // the page as its result once granted.
        setting.setPermissionCallback((permissions, tag) -> {
            // Only an immediate all-granted answer passes the tag on from here; any other answer
            // ends this callback without further action.
            if (requestPermissionsIfNeeded(permissions, tag) == PermissionState.ALL_GRANTED) {
                onPermissionsGranted(tag);
            }
        });
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_setting, setting, FragmentSetting.TAG)
                .commitNowAllowingStateLoss();
    }

    @Override
    protected void onPermissionsGranted(int code) {
        super.onPermissionsGranted(code);
        FragmentSetting setting = findSetting();
        if (setting != null) {
            // The grant code is passed to the page as its request code, with RESULT_OK and no
            // data.
            setting.onActivityResult(code, RESULT_OK, null);
        }
    }

    @Override
    public void onHome() {
        // RESULT_CANCELED tells home that no shot came back.
        setResult(RESULT_CANCELED);
        finish();
    }

    // endregion

    // region shot

    /**
     * The camera stopped its preview for the picture: it starts again, then decode, then as any
     * shot.
     */
    private void onPictureTaken(byte[] data) {
        // The preview restarts before decoding, so the camera is live again while the JPEG
        // decodes.
        cameraView.restartPreview();
        disposables.add(worker.decodeCapture(data, pictureRatio, null).subscribe(this::onCaptured, this::onShotFailed));
    }

    /**
     * the placed stickers over a single shot (a collage gets them once, over the merge), crop to
     * the ratio, then a collage tile or the filtered picture; a pre-rotated (muted) frame is
     * already filtered, and the worker keeps it as it is.
     */
    private void onCaptured(CaptureData captureData) {
        // Stickers go only on single shots; a collage gets them once, when the tiles are merged.
        if (collage == null) captureData.overlayBitmap = stickerLayer();
        worker.adjustCapturedBitmaps(pictureRatio, captureData);
        if (collage != null) {
            onCollageTile(captureData);
        } else {
            // With no selected filter no shader is passed.
            AdjustShader shader = currentFilter != null ? buildShader(currentFilter) : null;
            disposables.add(worker.createCapturedImage(false, captureData, shader).subscribe(
                    bitmap -> saveShot(bitmap, false), this::onShotFailed));
        }
    }

    private void onCollageTile(CaptureData captureData) {
        // CameraAppState.cameraWidth holds the current tile index. With 4 rects, tile 0 is FIRST,
        // tiles 1 and 2 are BETWEEN and tile 3 is LAST; with 1 rect, tile 0 is LAST because that
        // test comes first.
        int tile = CameraAppState.cameraWidth;
        int count = collage.rects.size();
        CollageLayout layout = worker.computeCollageLayout(collage, new PictureSize(pictureRatio), collageSize,
                captureData.mainBitmap.getWidth(), captureData.mainBitmap.getHeight());
        // With no slot the shot fails without moving the index, so the same tile can be shot
        // again.
        if (layout == null) {
            onShotFailed(new IllegalStateException("no collage slot " + tile));
            return;
        }
        // On the first tile the canvas is sized from the layout; collageSize stays null until
        // then.
        if (collageBitmap == null) {
            collageSize = layout.getCameraSize();
            collageBitmap = Bitmap.createBitmap(collageSize.x, collageSize.y, Bitmap.Config.ARGB_8888);
            collageCanvas = new Canvas(collageBitmap);
        }
        worker.drawCollage(captureData, layout, collageCanvas, null);
        // The tile's bitmap is recycled once it is drawn, so captureData.mainBitmap must not be
        // used after this point.
        captureData.mainBitmap.recycle();
        FocusStep step = tile == count - 1 ? FocusStep.LAST : tile == 0 ? FocusStep.FIRST : FocusStep.BETWEEN;
        EventBus.getInstance().post(new CameraData.StepInfo(step, tile, count));
        if (step != FocusStep.LAST) {
            // Any tile but the last moves the index on and waits for the next shot.
            CameraAppState.cameraWidth = tile + 1;
            return;
        }
        // The merge adds the sticker layer over all tiles. State is reset before the result is
        // checked, so after a failed merge the collage starts again from tile 0.
        CaptureData merged = worker.mergeCollageImages(null, collageBitmap, stickerLayer());
        collageBitmap = null;
        resetCollage();
        if (merged == null) {
            onShotFailed(new IllegalStateException("collage merge failed"));
            return;
        }
        // true marks a collage, and no filter shader is passed here.
        disposables.add(worker.createCapturedImage(true, merged, null).subscribe(
                bitmap -> saveShot(bitmap, true), this::onShotFailed));
    }

    private void resetCollage() {
        // The index goes back to 0 and the canvas is dropped, so the next first tile allocates a
        // new one.
        CameraAppState.cameraWidth = 0;
        collageBitmap = null;
        collageCanvas = null;
        collageSize = null;
    }

    /**
     * Progress events go to the controls (20, 60, 100); the shot shows in FragmentLanding when
     * show-result is on; an IMAGE_CAPTURE caller gets the file's Uri back.
     */
    private void saveShot(Bitmap bitmap, boolean isCollage) {
        EventBus.getInstance().post(new CameraData.ConfigHolder(new CameraConfig(bitmap)));
        FragmentLanding landing = null;
        // The landing screen opens only when show-result is on, and never for an IMAGE_CAPTURE
        // caller.
        if (CameraAppState.isTextureOn && !isImageCaptureIntent) {
            landing = showLanding();
            landing.showBitmap(bitmap, shotTime);
        }
        EventBus.getInstance().post(new CameraData.BitmapHolder(bitmap));
        // landing is reassigned above, so the lambdas need an effectively final copy.
        final FragmentLanding shown = landing;
        // A location is attached only when geotagging is enabled.
        disposables.add(worker.saveCapturedImage(this, handler, shotTime, null, bitmap, false,
                CameraAppState.isGpsEnabled ? CameraAppState.lastLocation : null, new PictureSize(pictureRatio),
                isCollage, isImageCaptureIntent).subscribe(uris -> {
            EventBus.getInstance().post(uris);
            if (shown != null) shown.showSaved();
            if (isImageCaptureIntent) {
                // The caller gets back the lastImageUri chosen in onCreate, and the screen closes
                // after the first saved shot.
                setResult(RESULT_OK, new Intent().setData(CameraAppState.lastImageUri));
                finish();
            }
        }, e -> {
            // The landing screen shows the error, and the failure is also reported as with any
            // failed shot.
            if (shown != null) shown.showSaveError();
            onShotFailed(e);
        }));
    }

    /**
     * A failed shot can be taken again; the collage tiles already taken are kept.
     */
    private void onShotFailed(Throwable e) {
        Logger2.e("shot failed : " + e);
        // The controls receive IntHolder(3000) on the bus.
        EventBus.getInstance().post(new CameraData.IntHolder(3000));
    }

    private FragmentLanding showLanding() {
        FragmentLanding landing = FragmentLanding.newInstance();
        // Share sends the saved file as a share Uri through a chooser; any other button closes the
        // landing screen.
        landing.setListener((vid, fileName, filePath) -> {
            if (vid == R.id.btn_share) {
                Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, ImageUtils.toShareUri(this, Uri.fromFile(new File(fileName))));
                startActivity(Intent.createChooser(share, getString(R.string.app_name)));
            } else {
                landing.remove();
            }
        });
        // The commit happens now, so saveShot can call showBitmap on the returned fragment right
        // away.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_landing, landing, FragmentLanding.TAG)
                .commitNowAllowingStateLoss();
        return landing;
    }

    private FragmentLanding findLanding() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentLanding.TAG);
        // Returns null when no fragment has the tag or it is of another type.
        return fragment instanceof FragmentLanding ? (FragmentLanding) fragment : null;
    }

    private FragmentSticker findSticker() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentSticker.TAG);
        return fragment instanceof FragmentSticker ? (FragmentSticker) fragment : null;
    }

    /**
     * The stickers placed over the preview, drawn the size of the camera frame (the worker and the
     * recorder stretch it over the picture); null when there are none.
     */
    private Bitmap stickerLayer() {
        FragmentSticker sticker = findSticker();
        // Returns null when there is no panel or its sort view is not shown.
        if (sticker == null || !sticker.isSortViewShown()) return null;
        View frame = findViewById(R.id.frame_camera);
        // Each call makes a new bitmap that the caller owns. The frame's width and height must be
        // above 0, or createBitmap throws.
        Bitmap layer = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        sticker.drawSortView(new Canvas(layer));
        return layer;
    }

    private FragmentSetting findSetting() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentSetting.TAG);
        return fragment instanceof FragmentSetting ? (FragmentSetting) fragment : null;
    }

    // endregion
}
