package com.cysavan.android.gpulumera.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;

import com.cysavan.android.gpulumera.camera.FlashMode;
import com.cysavan.android.gpulumera.e.DetectResult;
import com.cysavan.android.gpulumera.text.header.HeaderLineMode;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.fragment.BaseConfig;

import java.util.ArrayList;

/**
 * Process-wide camera and UI state held in mutable static fields, so every screen reads and writes
 * the same values with no synchronization; keep writes on the main thread.
 */
public class CameraAppState extends com.elvaren.android.engine.settings.EngineState {

    /**
     * Check variables about the locale and the preview
     *
     * @return true in a Korean locale while the preview is not paused (the offerwall and the
     * filter store show then)
     */
    public static boolean isCameraReadyToCapture() {
        // Both flags must agree: the locale has to be Korean and the preview must not be paused.
        return CameraAppState.isKoreanLocale && !CameraAppState.isPreviewPaused;
    }

    /** The same check under the name the home screen and the filter strip call. */
    public static boolean isReadyToCapture() {
        return isCameraReadyToCapture();
    }

    /**
     * The one shared preferences file of the app; every name the screens use for it is this
     * same constant.
     */
    public static final String prefsName = BaseConfig.PREFERENCE_NAME;
    public static final String PREFERENCE_NAME = prefsName;
    public static final String PREFERENCES_NAME = prefsName;
    public static final String PREF_NAME = prefsName;
    public static final String PREFS_NAME = prefsName;

    /** Screen size in px; CandyActivity measures it when it is still null. */
    public static Point screenSize;

    /** Layout sizes in px that the screens share; initLayoutSizes sets them from the screen. */
    public static int statusBarHeight, softKeyHeight, bottomInset, heightOffset, topBarHeight,
            bottomBarHeight, topAreaHeight, bottomAreaHeight, bottomMenuHeight, subMenuHeight,
            bottomLayoutHeight, bottomLayoutSize, bottomPanelHeight, bottomButtonsHeight,
            bottomMarginHeight, bottomSpaceHeight, bottomPaddingHeight, bottomOxHeight,
            bottomMargin, topMargin, panelBaseHeight, panelExtraHeight, cropPanelHeight,
            editMenuHeight, editLayoutHeight, fullLayoutHeight, thumbListHeight, footerHeight,
            shutterSize, sideMargin, tallMargin, extraHeight, stickerOffset,
            dialogExtraHeight, dialogPaddingBottom, rateDialogPadding;

    /** Dialog heights: their content's own height (the added extras and paddings stay 0). */
    public static int rateDialogHeight = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            baseHeight = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            dialogHeight = android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            dialogPaddingTop = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

    public static float iconSize, squareExtraHeight, toastHeight;

    public static boolean isTallScreen;

    /** The camera's label colours where its buttons are dark: the app's dark text colour. */
    public static int textColor = 0xFF454545, labelColor = 0xFF454545;

    public static boolean labelTinted;

    /** Where the guide hint sits above the bottom inset. */
    public static class GuideSettings {
        public int offsetY;
    }

    public static GuideSettings guideSettings = new GuideSettings();

    /**
     * Sets the layout sizes from the screen that CandyActivity has measured: bars and buttons at
     * the sizes their layouts give them, the areas above and below the 4:3 preview, and the system
     * bars. The GL view, sticker layer and edit filter list fill their containers, so topMargin,
     * bottomMargin, stickerOffset and editLayoutHeight stay 0.
     */
    public static void initLayoutSizes(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = screenSize.x, height = screenSize.y;
        int statusBarId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = statusBarId > 0 ? context.getResources().getDimensionPixelSize(statusBarId) : 0;
        // The soft keys (navigation bar) are the screen's bottom inset and the padding below a bar.
        softKeyHeight = bottomInset = bottomPaddingHeight = DisplayHelper.getInstance(context).getNavigationBarHeight();
        isTallScreen = height * 9 > width * 16;

        // 48dp icons and top bars, 56dp bars, 72dp thumbnail lists, 96dp tool panels, 8dp spaces.
        topBarHeight = topAreaHeight = Math.round(48 * density);
        iconSize = toastHeight = squareExtraHeight = topBarHeight;
        footerHeight = bottomOxHeight = bottomButtonsHeight = editMenuHeight = subMenuHeight = Math.round(56 * density);
        thumbListHeight = Math.round(72 * density);
        bottomPanelHeight = cropPanelHeight = Math.round(96 * density);
        bottomMarginHeight = bottomSpaceHeight = tallMargin = Math.round(8 * density);
        // The shot button is half the shutter; the mode pager shows one 80dp label between its paddings.
        shutterSize = fullLayoutHeight = Math.round(160 * density);
        sideMargin = Math.round(80 * density);

        // Below the top area and the 4:3 preview, at least the room the camera keeps for its
        // controls (half the shutter and 126dp).
        bottomAreaHeight = Math.max(height - topAreaHeight - width * 4 / 3, shutterSize / 2 + Math.round(126 * density));
        bottomBarHeight = bottomLayoutHeight = bottomLayoutSize = heightOffset = panelExtraHeight = bottomAreaHeight;
        panelBaseHeight = topAreaHeight + bottomAreaHeight;
        bottomMenuHeight = panelBaseHeight / 2;
        // The guide dims the screen down to the camera's controls.
        guideSettings.offsetY = height - bottomAreaHeight - bottomInset;
    }

    /** Remote-config flags. */
    public static boolean isNoah, isRateAlert, isAdFree, useTStore, skipUpdateCheck;

    public static int previewPictureFadeTime;

    public static boolean isNotLdu, isNotLduAvailable;

    /** Camera and capture settings. */
    public static boolean isFlashOn, isFlipLeft, saveOriginal, isSaveOrigSupported,
            isBeautyOnBack, isAlbumMode, isCaptureIntent, externalRequest, isUiHidden,
            isDebugLogOn, tutorialShown;

    public static int sampleMax, pagerMode;

    public static float cameraFocalLength;

    public static String cameraWhiteBalance, cameraIso, cameraAperture;

    /** The image being edited and the last save of it. */
    public static Uri originalImage, lastUri, lastSavedUri;

    public static String imagePath, imageName, dateTaken, lastSavedTime;

    public static int imageId;

    public static boolean imageSaved, needRefreshGallery, showLogo;

    public static int logoIndex = -1;

    public static Point lastPosition;

    public static boolean isFirstLaunch = true;

    public static boolean isAnimationEnabled = true;

    /**
     * start page enum type
     */
    public enum StartPage {
        START_PAGE_MAIN,
        FILTER_CAMERA_BACK,
        BEAUTY_CAMERA_FRONT,
    }

    /**
     * Built once at class load from external storage; unlike the photo path, this one ends with a
     * slash, so append a file name directly.
     */
    public static final String gifSavePath = Environment.getExternalStorageDirectory() + "/" +
            Environment.DIRECTORY_DCIM + "/CandyCamGIF/";

    /**
     * No trailing slash here, so callers must add a separator before a file name.
     */
    public static final String photoSavePath = Environment.getExternalStorageDirectory() +
            "/" + Environment.DIRECTORY_DCIM + "/CandyCam";

    /**
     * Not final, so it can be redirected at runtime, while the photo path stays fixed even though
     * both start with the same value.
     */
    public static String videoSavePath = Environment.getExternalStorageDirectory() +
            "/" + Environment.DIRECTORY_DCIM + "/CandyCam";

    public static ArrayList<DetectResult> galleryItems = null;

    public static ArrayList<String> recentFilterNames;

    public static boolean isVideoMode;

    public static Uri outputUri;

    public static StartPage startPage = StartPage.START_PAGE_MAIN;

    public static boolean isFrontCamera = false;

    public static boolean soundEnabled = true;

    /** A Korean locale: Korean ad art, share order and title font, the offerwall and filter store. */
    public static boolean isKoreanLocale = "ko".equals(java.util.Locale.getDefault().getLanguage());

    public static boolean isRecording;

    public static boolean isSaving;

    public static int sampleSize;

    public static int jpegQuality = 100;

    public static boolean isPremium;

    public static boolean isSplitMode;

    public static boolean isTimerRunning;

    public static boolean isGridOn;

    public static Location lastLocation;

    public static boolean isEditing;


    public static boolean isGpsEnabled;

    public enum QualityLevel {
        HIGH, MEDIUM, NORMAL
    }

    public static QualityLevel previewQuality = QualityLevel.HIGH;

    /**
     * -1 means no filter is selected yet.
     */
    public static int selectedFilterIndex = -1;

    public static int galleryColumns;

    public static boolean isDebugMode = false;

    public static float brightness;

    public static String lastFilterName;

    public static String defaultSavePath;

    public static String shareText;

    public static int cameraWidth;

    public static int cameraHeight;

    public static Bitmap lastBitmap;

    public static Uri lastImageUri;

    public static String lastImagePath;

    public static int timerSeconds;

    public static String facebookText;

    public static String instagramText;

    public static String hashtagText;

    public static boolean isBusy;

    public static boolean isLocked = false;

    public static int frameCount;

    public static int recordCount;

    public static int cameraIndex = -1;

    public static int filterIndex = -1;

    public static boolean isShutterEnabled = true;

    /**
     * Stored as the ordinal, not the enum, so reordering HeaderLineMode constants changes what
     * this value means.
     */
    public static int headerInsertMode = HeaderLineMode.ADD_WITH_LINE_FRONT_OF_HEADER.ordinal();

    public static int maxRecordSeconds = 4;

    public static boolean isWatermarkOn = false;

    public static final String keyCodeA = String.valueOf(33205);

    public static final String keyCodeB = String.valueOf(11221);

    public static boolean isHdrOn = false;

    public static boolean isNightMode = false;

    public static int beautyLevel = 0;

    public static int skinLevel = 0;

    public static float zoomScale = 0.f;

    public static boolean isFaceDetected = false;

    public static int faceCount = 0;

    /**
     * Colors are packed ARGB ints; negative values come from the alpha byte being 0xFF.
     */
    public static int primaryColor = -14755643;

    public static int accentColor = -12237499;

    public static int highlightColor = 2135246149;

    public static boolean isTextureOn = false;

    public static int autoSaveInterval = 3000;

    public static int shotCount = 0;

    public static boolean isAutoSave = false;

    public static boolean isLoading = false;

    public static FlashMode flashMode = FlashMode.OFF;

    public static int captureCount = 0;

    public static boolean isInitialized;

    public static int lastResultCode = -1;

    @Deprecated
    public static boolean isLegacyMode = false;

    public static boolean isPreviewPaused = false;

    @Deprecated
    public static String legacyTag = "";
}
