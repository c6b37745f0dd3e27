/*
 * Turns a picture ratio, display angle and tile count into a collage spec (CollageInfo): an output
 * frame size, one rectangle per tile, and a recording command for each tile. prepareCollage builds
 * the spec and queues its commands, then starts the first one on the GPUImageView. Each later
 * consumeNext checks free space and starts the next queued clip. Once the queue is empty,
 * exportCollage either mixes the per-tile audio and encodes the tile files into one video, or
 * takes the single clip already written to the gallery path, and inserts the result into
 * MediaStore. The singleton keeps collageInfo, clipQueue and targetMaxSizeMB between these calls
 * and reads and writes static EncodeSettings fields, so initOutputPaths must run before
 * prepareCollage, and prepareCollage before consumeNext or exportCollage.
 */
package com.elvaren.android.engine.video;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Rect;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.elvaren.android.engine.base.common.DeviceInfo;
import com.elvaren.android.engine.video.model.ClipCommand;
import com.elvaren.android.engine.video.model.CollageInfo;
import com.elvaren.android.engine.video.model.EncodeSettings;
import com.elvaren.android.engine.video.model.FrameSize;
import com.elvaren.android.engine.video.model.LogoOffset;
import com.elvaren.android.engine.video.model.Rotation;
import com.elvaren.android.engine.video.model.StopMode;
import com.elvaren.android.engine.video.FFmpegMuxThread.MuxMode;
import com.elvaren.android.engine.video.model.TexFrameStorage;
import com.elvaren.android.engine.view.GPUImageView;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.Log2.Logger2;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.List;
import java.util.Queue;

/**
 * builds collage commands
 */
public class CollageExporter {
    /**
     * Created lazily by getInstance, so the queue and collage spec survive from prepareCollage
     * through each consumeNext to exportCollage.
     */
    private static CollageExporter instance;

    public static CollageExporter getInstance() {
        if (instance == null) {
            instance = new CollageExporter();
        }
        return instance;
    }

    /**
     * create output paths under the work directory.
     *
     * @param workDir
     *            work directory to contain video files
     */
    public static void initOutputPaths(File workDir) {
        // When INIT_OUTPUT_PATHS is false the paths keep their previous values, but
        // CURRENT_SETTING below is still reset to the default.
        if (EncodeSettings.INIT_OUTPUT_PATHS) {
            EncodeSettings.WORK_DIR = workDir.getAbsolutePath();
            EncodeSettings.OUTPUT_VIDEO_PATH = EncodeSettings.WORK_DIR + "/candy.mp4";
            EncodeSettings.OUTPUT_AUDIO_PATH = EncodeSettings.WORK_DIR + "/candy.pcm";

            EncodeSettings.PNG_DIR = EncodeSettings.WORK_DIR + "/png";

            EncodeSettings.TEMP_AUDIO_PATH = EncodeSettings.WORK_DIR + "/temp_audio.mp4";
            EncodeSettings.BGM_DIR = EncodeSettings.WORK_DIR + "/bgm";
        }

        EncodeSettings.CURRENT_SETTING = EncodeSettings.DEFAULT_SETTING;
    }

    /**
     * FIFO of the tile commands still to record, filled in prepareCollage and drained one per
     * consumeNext; null before the first prepare, which getQueueSize reports as 0.
     */
    private Queue<ClipCommand> clipQueue;

    /**
     * 콜라주 먹싱을 하기 위해 필요한 스펙이 들어있다.
     */
    private CollageInfo collageInfo;

    /**
     * @param imgSize
     *            only used when PIC_FULL is given
     */
    public boolean prepareCollage(GPUImageView renderView, PictureRatio pictureRatio, int displayAngle, boolean bUseRightAngle, MessageHandler mh, int imgSize, int cameraFullWidth, int zoomHeightPadding) {
        // The display angle in degrees picks a Rotation; any other value, including negatives or
        // 360, falls through to CW_0.
        Rotation angle;
        switch (displayAngle) {
            case 90:
                angle = Rotation.CW_90;
                break;
            case 180:
                angle = Rotation.CW_180;
                break;
            case 270:
                angle = Rotation.CW_270;
                break;
            case 0:
            default:
                angle = Rotation.CW_0;
                break;
        }

        // The tile count picks the grid: 1 gives 1x1, 2 gives 2x1 at 0° and 1x2 at 90°, 3 the
        // reverse, 4 a 2x2 in MIN_SIZE, 16 a 4x4 in FIT_IN_OUTSIZE. collageCount starts at 1,
        // which gives the single-tile layout.
        if (collageCount == 1) {
            collageInfo = buildCollageInfo(pictureRatio, angle, 1, 1, bUseRightAngle, SizeMode.MULTIPLE_OF_OUTSIZE, imgSize, cameraFullWidth, zoomHeightPadding);
        } else if (collageCount == 2) {
            if (angle == Rotation.CW_0) {
                collageInfo = buildCollageInfo(pictureRatio, angle, 2, 1, bUseRightAngle, SizeMode.MULTIPLE_OF_OUTSIZE, imgSize, cameraFullWidth, zoomHeightPadding);
            } else if (angle == Rotation.CW_90) {
                collageInfo = buildCollageInfo(pictureRatio, angle, 1, 2, bUseRightAngle, SizeMode.MULTIPLE_OF_OUTSIZE, imgSize, cameraFullWidth, zoomHeightPadding);
            }
        } else if (collageCount == 3) {
            if (angle == Rotation.CW_0) {
                collageInfo = buildCollageInfo(pictureRatio, angle, 1, 2, bUseRightAngle, SizeMode.MULTIPLE_OF_OUTSIZE, imgSize, cameraFullWidth, zoomHeightPadding);
            } else if (angle == Rotation.CW_90) {
                collageInfo = buildCollageInfo(pictureRatio, angle, 2, 1, bUseRightAngle, SizeMode.MULTIPLE_OF_OUTSIZE, imgSize, cameraFullWidth, zoomHeightPadding);
            }
        } else if (collageCount == 4) {
            collageInfo = buildCollageInfo(pictureRatio, angle, 2, 2, bUseRightAngle, SizeMode.MIN_SIZE, imgSize, cameraFullWidth, zoomHeightPadding);
        } else if (collageCount == 16) {
            collageInfo = buildCollageInfo(pictureRatio, angle, 4, 4, bUseRightAngle, SizeMode.FIT_IN_OUTSIZE, imgSize, cameraFullWidth, zoomHeightPadding);
        }

        // The check runs before any queue is built, so on failure clipQueue still holds whatever
        // it held before and nothing is recorded.
        if (!collageInfo.checkCoordinateIntegrity()) {
            Logger2.error("mRecInfo.checkCoordinateIntegrity() failed");
            return false;
        }
        // then consume them one by one
        clipQueue = new ArrayDeque<ClipCommand>();
        // Commands are copied in list order, so tile 0 records first; collageInfo.commands itself
        // stays whole because exportCollage later reads every tile's paths from it.
        for (int i = 0; i < collageInfo.commands.size(); i++) {
            Logger2.debug("command:add:videoPath:" + collageInfo.commands.get(i).videoPath);
            clipQueue.add(collageInfo.commands.get(i));
        }
        // The returned statistics string is discarded here.
        describeStats();
        // Recording of the first tile starts right away; the result is whether it started.
        return consumeNext(renderView, mh);
    }

    /**
     * 録画を中止して終了させる。
     */
    public void cancel(GPUImageView renderView) {
        // A null view is ignored; CANCEL differs from finish only in the StopMode passed.
        if (renderView != null) {
            renderView.stopRecording(StopMode.CANCEL);
        }
    }

    public void finish(GPUImageView renderView) {
        if (renderView != null) {
            renderView.stopRecording(StopMode.FINISH);
        }
    }

    /** The user's save: ends the recording so that the clip is kept and exported. */
    public void stop(GPUImageView renderView) {
        // Uses the same FINISH mode as finish.
        finish(renderView);
    }

    public int getQueueSize() {
        if (clipQueue != null) {
            return clipQueue.size();
        } else {
            return 0;
        }
    }

    /**
     * Holds the value from the last consumeNext; 0 until one has passed the free-space check.
     */
    public int getTargetMaxSizeMB() {
        return targetMaxSizeMB;
    }

    private int targetMaxSizeMB;

    /**
     * Initializes variables used by renderer. Needs to be called for every clip
     */
    public boolean consumeNext(GPUImageView renderView, MessageHandler mh) {
        // Returns before polling, so the queued clip is not lost.
        if (renderView == null) {
            return false;
        }

        // Free space is measured on WORK_DIR, so initOutputPaths must have set it.
        int freespaceMB = (int) DeviceInfo.getAvailableMegabytes(new File(EncodeSettings.WORK_DIR));
        if (freespaceMB < EncodeSettings.MIN_FREE_SPACE_MB) {
            // Message 6051 reports low space; the queue is not polled, so the same clip stays
            // next.
            mh.sendEmptyMessage(6051);
            return false;
        }

        // For example, 1000 MB free gives 900 MB, then the line below caps it at
        // MAX_TARGET_SIZE_MB.
        targetMaxSizeMB = (int) (freespaceMB * 0.9); // set limit to 90% of free space
        targetMaxSizeMB = Math.min(EncodeSettings.MAX_TARGET_SIZE_MB, targetMaxSizeMB);
        Logger2.info("mTargetMaxSizeMB:" + targetMaxSizeMB);

        // Frame rate is set up again before every clip.
        VideoRenderer.setupFps();

        // peek only reads for the log; poll removes the clip handed to startRecording. The codec
        // choice comes from buildCollageInfo.
        if (clipQueue.peek() != null) {
            Logger2.debug("command:consume:videoPath:" + clipQueue.peek().videoPath + " mUseMediaCodec:" + collageInfo.useMediaCodec);
            return renderView.startRecording(clipQueue.poll(), collageInfo.useMediaCodec);
        } else {
            Logger2.warn("mCollageCommandQueue is empty");
            return false;
        }
    }

    public void exportCollage(final GPUImageView renderView, final MessageHandler mh, final ContentResolver resolver, final Observer observer, int bitmapWidth, final Location loc) {
        // While clips remain, each call starts the next one; only with an empty queue does it
        // produce the final video.
        if (getQueueSize() > 0) {
            consumeNext(renderView, mh);
        } else { // queue is empty
            // More than one command means separate tile files in WORK_DIR that must be combined; a
            // single command means one clip already written to the saved path.
            if (collageInfo.commands.size() > 1) {

                if (mh != null) {
                    // 5882 is sent before mixing starts and 5883 after a successful encode.
                    mh.sendEmptyMessage(5882);
                }

                // The path strings are read now, so later changes to EncodeSettings do not move
                // this export.
                final String outputPath = EncodeSettings.OUTPUT_VIDEO_PATH;

                final String audioPath = EncodeSettings.OUTPUT_AUDIO_PATH;

                // The work runs on the io scheduler and the observer receives the Uri on the main
                // thread.
                Observable.create(new ObservableOnSubscribe<Uri>() {
                    @Override
                    public void subscribe(final ObservableEmitter<Uri> emitter) throws Exception {
                        // loop through collage list
                        int sampleCount;
                        List<ClipCommand> collageList = collageInfo.commands;
                        String[] audioPaths = new String[collageList.size()];
                        for (int q = 0; q < collageList.size(); q++) {
                            audioPaths[q] = collageList.get(q).audioPath;
                        }
                        // mixCollages writes the mixed audio to audioPath and returns a sample
                        // total, turned into milliseconds here: 441000 samples at 44100 Hz give
                        // 10000.
                        long sampleSum = AudioRecorderThread.mixCollages(audioPaths, audioPath);
                        sampleCount = (int) (sampleSum * 1000 / EncodeSettings.sampleRate);

                        // The LogoOffset's run emits the save result; the encoder is given only
                        // video muxing and the spec's codec choice.
                        new VideoEncodeThread(collageInfo, outputPath, sampleCount, EncodeSettings.fps, mh, new LogoOffset() {

                            @Override
                            public void run() {
                                Uri saveUri = null;
                                // Result code 1000 counts as success; for any other code saveUri
                                // stays null and nothing is inserted.
                                if (getResultCode() == 1000) {
                                    Logger2.debug("collageSynth:size " + collageInfo.commands.size());

                                    if (mh != null) {
                                        mh.sendEmptyMessage(5883);
                                    }
                                    // add to content provider
                                    File vfile = new File(outputPath);
                                    // Only an existing output file is inserted into MediaStore.
                                    if (vfile.exists()) {

                                        Logger2.error("content resolve save!! : " + vfile.getName());
                                        saveUri = insertVideoIntoMediaStore(resolver, vfile.getName(), vfile.getName(), System.currentTimeMillis(), 0, vfile.getPath(), vfile.length(), loc);
                                    }
                                }
                                emitter.onNext(saveUri);
                            }
                        }, null, null, null, MuxMode.VIDEO_ONLY, collageInfo.useMediaCodec).start();
                    }

                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
            } else {
                // Scale of output width to bitmap width: 720 over 1080 gives about 0.667; a
                // bitmapWidth of 0 gives infinity, since this is float division.
                EncodeSettings.OUTPUT_SCALE = (float) collageInfo.outSize.getWidth() / bitmapWidth;

                // With one command this is the gallery path that buildCollageInfo put into
                // SAVED_VIDEO_PATH.
                EncodeSettings.OUTPUT_VIDEO_PATH = collageInfo.commands.get(0).videoPath;

                Observable.create(new ObservableOnSubscribe<Uri>() {
                    @Override
                    public void subscribe(final ObservableEmitter<Uri> emitter) throws Exception {
                        Uri saveUri = null;
                        // SAVED_VIDEO_PATH is set only in buildCollageInfo's gallery branch.
                        File vfile = new File(EncodeSettings.SAVED_VIDEO_PATH);
                        if (vfile.exists()) {

                            Logger2.error("content resolve save!! : " + vfile.getName());
                            saveUri = insertVideoIntoMediaStore(resolver, vfile.getName(), vfile.getName(), System.currentTimeMillis(), 0, vfile.getPath(), vfile.length(), loc);
                        }

                        emitter.onNext(saveUri);
                    }

                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
            }

        }
    }

    /**
     * 로그 남기기
     */
    public String describeStats() {
        // Without a spec or output size both stay 0, so the memory estimate is 0.
        int info_w = 0;
        int info_h = 0;
        if (collageInfo != null) {
            if (collageInfo.outSize != null) {
                info_w = collageInfo.outSize.getWidth();
                info_h = collageInfo.outSize.getHeight();
            }
        }

        int numTex = TexFrameStorage.getInstance().getFrameCount();
        // Four bytes per pixel, then two integer divisions by 1024: 10 frames at 720x720 give
        // 20736000 bytes, shown as 19 MB.
        int memTex = numTex * (info_w * info_h * 4);
        memTex /= 1024;
        memTex /= 1024;
        // A count of 3 prints as "2V". FRAME_LOSS packs two numbers: 3005 shows In 5 and Gap 3.
        return "numTex:" + numTex + " Mem:" + memTex + "\nColNum:" + (collageCount == 3 ? "2V" : "" + collageCount) + " GL_THD:" + EncodeSettings.GL_THREAD + " FPS:" + EncodeSettings.fps + " MediaCodec:" + EncodeSettings.USE_MEDIA_CODEC + "\n DLev:" + DeviceInfo.getLevel() + "\nFLoss:In/Gap(" + EncodeSettings.FRAME_LOSS % 1000 + "/" + (EncodeSettings.FRAME_LOSS / 1000) + ") Enc TX" + EncodeSettings.ENCODE_TX + " TS" + EncodeSettings.ENCODE_TS;
    }

    /** 콘텐트 화면에서 보여지는 이미지 개수. */
    private int collageCount = 1;

    /**
     * @return true if videos are saved to the public movies directory
     */
    public static boolean isSaveToGallery() {
        return EncodeSettings.isSaveToGallery();
    }

    public static String getWorkDir() {
        return EncodeSettings.WORK_DIR;
    }

    public static String getVideoDir() {
        return EncodeSettings.getVideoDir();
    }

    /**
     * @return minimum free space in MB
     */
    public static long getMinFreeSpace() {
        // The same threshold consumeNext checks before each clip.
        return EncodeSettings.MIN_FREE_SPACE_MB;
    }

    /**
     * Builds a MediaStore video row, using one timestamp for the taken, added and modified dates,
     * and returns the Uri from insert.
     */
    private Uri insertVideoIntoMediaStore(ContentResolver resolver, String title, String disName, long time, int orientation, String path, long size, Location loc) {
        ContentValues values = new ContentValues();

        values.put(MediaStore.Video.Media.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, disName);

        values.put(MediaStore.Video.Media.DATE_TAKEN, Long.valueOf(time));
        values.put(MediaStore.Video.Media.DATE_ADDED, Long.valueOf(time));
        values.put(MediaStore.Video.Media.DATE_MODIFIED, Long.valueOf(time));
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.SIZE, size);

        // Any RuntimeException from reading metadata, including parsing a null duration, is
        // swallowed, so the row is still inserted with the basic fields.
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            long dur = Long.parseLong(duration);
            // Duration and resolution are added only for a positive duration; the resolution text
            // comes from the file's metadata, but only when the spec has an output size.
            if (dur > 0) {
                values.put(MediaStore.Video.Media.DURATION, dur);
                if (collageInfo != null)
                    if (collageInfo.outSize != null)
                        values.put(MediaStore.Video.Media.RESOLUTION, width + 'x' + height);
                Logger2.error("query video : " + dur + " " + width + " " + height + " " + rotation);
            }
        } catch (RuntimeException ex) {

        }

        // Width and height come from the collage spec, not from the file metadata.
        if (collageInfo != null)
            if (collageInfo.outSize != null) {
                values.put(MediaStore.Video.Media.WIDTH, collageInfo.outSize.getWidth());
                values.put(MediaStore.Video.Media.HEIGHT, collageInfo.outSize.getHeight());
            }
        // Location is optional; without one no coordinates are stored.
        if (loc != null) {
            values.put(MediaStore.Video.Media.LATITUDE, loc.getLatitude());
            values.put(MediaStore.Video.Media.LONGITUDE, loc.getLongitude());
        }
        return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Steps run in order: base encoder size, a swap for non-portrait angles, resizing by mode,
     * tile rectangles, codec choice, then one command for the gallery or one per tile.
     */
    public static CollageInfo buildCollageInfo(PictureRatio pictureRatio, Rotation rotationAngle, int collX, int collY, boolean bUseRightAngle, SizeMode sizeMode, int hintSize, int cameraFullWidth, int zoomHeightPadding) {

        CollageInfo info = new CollageInfo();
        // The base size is always computed for CW_0; the swap below applies the angle.
        info.outSize = VideoRenderer.computeEncodeSize(Rotation.CW_0, pictureRatio == PictureRatio.PIC_FULL);

        float desiredRatio;
        if (pictureRatio == PictureRatio.PIC_FULL) {
            // Full frame takes its ratio from the camera: 1080 / (1440 + 0) gives 0.75. A zero
            // denominator gives infinity or NaN, not an exception.
            desiredRatio = (float) hintSize / (cameraFullWidth + zoomHeightPadding);
        } else if (pictureRatio == PictureRatio.PIC_4X3) {
            desiredRatio = 0.75f;
        } else {
            desiredRatio = 1f;
        }

        // prepare variables
        int SDK_INT = Build.VERSION.SDK_INT;
        // API level 16 or lower counts as a low-SDK device.
        boolean bLowSDK = SDK_INT <= 16;
        // True for any grid larger than 1x1, since 2x1 already sums to 3.
        boolean isMultiCollage = (collX + collY) > 2;
        boolean isPortraitAngle = Rotation.isPortrait(rotationAngle);

        // decide size of collage
        SizeMode realSizeMode;
        // This flag forces FIT_IN_OUTSIZE whatever mode was requested.
        if (EncodeSettings.COLLAGE_FORCE_MIN_SIZE_MODE) {
            Logger2.info("Coll:change collage mode to FIT_IN_OUTSIZE due to VideoGlobal.COLLAGE_FORCE_MIN_SIZE_MODE:true");
            realSizeMode = SizeMode.FIT_IN_OUTSIZE;
        } else {
            realSizeMode = sizeMode;
        }

        // Non-portrait angles swap the dimensions, so 1280x720 becomes 720x1280.
        if (!isPortraitAngle) {
            // swap width and height
            int t = info.outSize.width;
            info.outSize.width = info.outSize.height;
            info.outSize.height = t;
        }

        // 640 for full frame and 480 otherwise; the height uses the same value.
        int futureWidth = pictureRatio == PictureRatio.PIC_FULL ? 640 : 480;
        int futureHeight = futureWidth;

        // On low-SDK multi-tile devices the whole collage becomes 360 by futureHeight, not
        // multiplied by the grid.
        if (bLowSDK && isMultiCollage && !EncodeSettings.COLLAGE_FORCE_MIN_SIZE_MODE) {
            Logger2.info("Coll:this is minDevice, change to small size");
            info.outSize = new FrameSize(360, futureHeight);
        } else if (realSizeMode == SizeMode.MULTIPLE_OF_OUTSIZE) {

            // For example, 720x1280 in a 2x1 grid: ratio 1.777…, width 480, height round(853.3) =
            // 853, then 960x853 after the multiplication below.
            if (EncodeSettings.RESTRICT_LARGE_COLLAGE_SIZE && (info.outSize.width > futureHeight && isMultiCollage)) {
                Logger2.info("Coll:restrict too large size due to irregular media player error");
                float expansionRatio = (float) info.outSize.height / info.outSize.width;
                info.outSize.width = 480;
                info.outSize.height = Math.round(info.outSize.width * expansionRatio);
            }
            info.outSize.width *= collX;
            info.outSize.height *= collY;
        } else if (realSizeMode == SizeMode.MIN_SIZE) {
            // 360 pixels wide per column and futureHeight per row: 2x2 at ratio 4:3 gives 720x960.
            // FIT_IN_OUTSIZE keeps the base size unchanged.
            info.outSize.width = 360 * collX;
            info.outSize.height = futureHeight * collY;
        }

        // compute rects from out size
        Rect[] rects = VideoRenderer.computeCollageRects(info.outSize, collX, collY, desiredRatio, rotationAngle);

        // small tiles are always recorded with FFmpeg
        boolean forceUseFFmpeg = (rects[0].width() > 360
                ? false
                : true);
        // Only the first rectangle's width decides: 360 or less forces FFmpeg, otherwise the
        // global MediaCodec setting applies.
        if (forceUseFFmpeg) {
            Logger2.warn("forceUseFFmpeg = true");
            info.useMediaCodec = false;
        } else {
            info.useMediaCodec = EncodeSettings.USE_MEDIA_CODEC;
        }

        Logger2.info("Coll:outSize:" + info.outSize + " collX:" + collX + " collY:" + collY + " sizeMode:" + realSizeMode + " mCollageSquare: USE_MEDIA_CODEC:" + EncodeSettings.USE_MEDIA_CODEC);

        // create coll commands
        if (EncodeSettings.isSaveToGallery()) {
            // Gallery mode records only rects[0] as one command with no audio path, into a
            // timestamp-named file under the public Movies directory; that path is left in
            // SAVED_VIDEO_PATH for exportCollage.
            long timeStamp = System.currentTimeMillis();
            String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CandyCam";
            File dr = new File(dirPath);
            if (!dr.exists()) {
                dr.mkdirs();
            }
            EncodeSettings.SAVED_VIDEO_PATH = dirPath + "/" + createTimestampName(timeStamp) + ".mp4";
            info.commands.add(new ClipCommand(EncodeSettings.SAVED_VIDEO_PATH, null, rects[0], rotationAngle, bUseRightAngle)); // collage
        } else {
            // Otherwise each tile gets WORK_DIR/coll<i>.mp4 and coll<i>.pcm, which exportCollage
            // later mixes and encodes.
            for (int i = 0; i < rects.length; i++) {
                info.commands.add(new ClipCommand(EncodeSettings.WORK_DIR + "/coll" + i + ".mp4", EncodeSettings.WORK_DIR + "/coll" + i + ".pcm", rects[i], rotationAngle,
                        bUseRightAngle));
            }
        }

        return info;
    }

    /**
     * @param timeStamp
     *            file timestamp in milliseconds
     */
    @SuppressLint("SimpleDateFormat")
    public static String createTimestampName(long timeStamp) {
        // Formats as IMG_ plus yyyyMMdd_HHmmssSSS in the default time zone; the milliseconds keep
        // names made in the same second apart.
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeStamp);
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(c.getTime());
    }

    /**
     * FIT_IN_OUTSIZE keeps the base encode size, MULTIPLE_OF_OUTSIZE scales it by the grid, and
     * MIN_SIZE uses fixed 360-wide tiles.
     */
    enum SizeMode {
        FIT_IN_OUTSIZE,
        /** {@code nX*nY*outSize} */
        MULTIPLE_OF_OUTSIZE,
        /** Used for 2x2 collage */
        MIN_SIZE
    }
}
