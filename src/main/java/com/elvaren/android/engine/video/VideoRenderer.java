/*
 * Records video from GL textures: setupTextureStorage sizes a shared TexFrameStorage pool, and
 * each frame is drawn into a pooled RenderInput by FrameRenderer using recordTexCoordBuffer, then
 * handed to VideoRecorderController. The expected call order is setHandler, then prepareEncoder
 * with a current GL context, then onSurfaceChanged2 (which allocates storage and sets initDone),
 * then startRecording3 to set the crop and rotation coordinates, and then onDrawFrame2 for every
 * frame. The static helpers choose the frame rate, the encode size and the collage tile rectangles
 * from the device level and the SDK. releaseGL2 frees the pool and the recorder, so prepareEncoder
 * must run again before the next recording.
 */
package com.elvaren.android.engine.video;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Build;

import com.elvaren.android.engine.base.ogles.GLContext;
import com.elvaren.android.engine.base.ogles.util.FrameBufferSet;
import com.elvaren.android.engine.base.common.DeviceInfo;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.base.common.TextureCoords;
import com.elvaren.android.engine.video.model.ClipCommand;
import com.elvaren.android.engine.video.model.EncodeSettings;
import com.elvaren.android.engine.video.model.EncoderOptions;
import com.elvaren.android.engine.video.model.FrameSize;
import com.elvaren.android.engine.video.model.StopMode;
import com.elvaren.android.engine.video.model.TexFrameStorage;
import com.elvaren.android.engine.video.gl.render.FrameRenderer;
import com.elvaren.android.engine.video.gl.render.RenderInput;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.MessageHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VideoRenderer {
    /**
     * Each float takes 4 bytes, and the buffer is direct and in native byte order, which is the
     * layout GL vertex attribute pointers read.
     */
    private FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(EncodeSettings.vertexCoords.length * 4).order(ByteOrder
            .nativeOrder()).asFloatBuffer();
    private FloatBuffer flippedTexCoordBuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer previewTexCoordBuffer;
    /**
     * Starts as the plain TextureCoords. startRecording3 replaces it with the rotated, flipped and
     * cropped coordinates, and renderFrameToStorage reads it for every stored frame.
     */
    private FloatBuffer recordTexCoordBuffer;
    private FloatBuffer drawVertexBuffer;
    /**
     * Set only by setupTextureStorage and cleared by resetStorage. While it is false, onDrawFrame2
     * drops frames.
     */
    private boolean initDone;

    private VideoRecorderController recorder;

    private MessageHandler handler;
    private long lastTimestamp;
    /**
     * Holds the last texture id passed to renderFrameToStorage.
     */
    private int pendingFrameIndex;

    /**
     * Counts consecutive frames the recorder reported as NOT_WRITTEN. A WRITTEN_AND_ENCODED result
     * resets it to 0.
     */
    private int notWrittenCount;

    // for preview
    private int previewWidth;
    private int previewHeight;
    private GLContext glSurface;

    private int inputWidth;
    private int inputHeight;


    private FrameRenderer frameRenderer;

    public VideoRenderer() {
        this.frameRenderer = new FrameRenderer();

        vertexBuffer.put(EncodeSettings.vertexCoords).position(0);
        flippedTexCoordBuffer = ByteBuffer.allocateDirect(EncodeSettings.vertexCoords.length * 4).order(ByteOrder
                .nativeOrder()).asFloatBuffer();
        texCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.coords.length * 4).order(ByteOrder
                .nativeOrder()).asFloatBuffer();
        previewTexCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        recordTexCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        drawVertexBuffer = ByteBuffer.allocateDirect(EncodeSettings.vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        drawVertexBuffer.clear();
        drawVertexBuffer.put(EncodeSettings.vertexCoords);

        texCoordBuffer.clear();
        texCoordBuffer.put(TextureCoords.coords).position(0);
        recordTexCoordBuffer.clear();
        recordTexCoordBuffer.put(TextureCoords.coords).position(0);
        previewTexCoordBuffer.clear();
        // The preview coordinates use NORMAL rotation with the last getCoords flag set, so they
        // differ from the plain texCoordBuffer.
        previewTexCoordBuffer.put(TextureCoords.getCoords(Rotation.NORMAL, false, true)).position(0);

        initTexCoords();

        this.lastTimestamp = -1;
        this.initDone = false;

        this.pendingFrameIndex = 0;
        this.notWrittenCount = 0;
    }


    /**
     * Each stage can override the one before it. Device level sets the base (1→10, 2→15, otherwise
     * 20), the media-encoder tables replace it, then hwCamFps wins unless it equals 9999, and
     * Nexus devices are capped at 20. Example: level 3 with a supported media encoder on SDK 23
     * gives 30, a hwCamFps of 9999 keeps 30, and a Nexus device drops it to 20.
     */
    public static void setupFps() {

        int devLevel = DeviceInfo.getLevel();
        if (1 == devLevel) {
            EncodeSettings.fps = 10;
        } else if (2 == devLevel) {
            EncodeSettings.fps = 15;
        } else {
            EncodeSettings.fps = 20;
        }

        if (EncodeSettings.mediaEncoderEnabled) {
            if (EncodeSettings.isMediaEncoderSupported()) {
                if (devLevel == 1) {
                    EncodeSettings.fps = 15;
                } else if (DeviceInfo.getSdkInt() < 21) {
                    EncodeSettings.fps = 15;
                } else if (DeviceInfo.getSdkInt() < 23) {
                    EncodeSettings.fps = 20;
                } else {
                    EncodeSettings.fps = 30;
                }
            } else {
                if (devLevel == 1) {
                    EncodeSettings.fps = 15;
                } else {
                    EncodeSettings.fps = 30;
                }
            }
        }

        if (EncodeSettings.hwCamFps != 9999) {
            if (EncodeSettings.fps != EncodeSettings.hwCamFps) {
                Log2.Logger2.info("update to hw cam fps (" + EncodeSettings.fps + "!=" + EncodeSettings.hwCamFps + "*)");
                EncodeSettings.fps = EncodeSettings.hwCamFps;
            }
        }

        if (DeviceInfo.isNexusDevice()) {
            if (EncodeSettings.fps > 20) {
                Log2.Logger2.info("low cpu device => fps 20");
                EncodeSettings.fps = 20;
            }
        }

        Log2.Logger2.info("SetupFPS: devLevel:" + devLevel + " MedeaEnc:" +
                EncodeSettings.mediaEncoderEnabled + " FPS:" + EncodeSettings.fps);

    }

    /**
     * Creates the recorder only once, so later calls keep the existing one and its handler.
     * frameRenderer.init runs on every call.
     */
    public void prepareEncoder() {

        if (recorder == null) {

            // Reads a GL limit, so a GL context must be current on this thread.
            checkMaxTextureSize();

            EncoderOptions encOpt = new EncoderOptions(EncodeSettings.encoderPreset);

            recorder = new VideoRecorderController(encOpt, handler);
        }

        if (frameRenderer != null) {
            this.frameRenderer.init();
        }

    }

    /**
     * The input size is stored and the storage is reallocated on every call, even when the preview
     * size has not changed.
     */
    public boolean onSurfaceChanged2(int inW, int inH, int width, int height, GLContext glSurface) {

        Log2.Logger2.info("Marek memory w" + width + " h:" + height + " / " + inW + " / " + inH );

        this.inputWidth = inW;
        this.inputHeight = inH;

        setupTextureStorage(inW, inH);


        // setupTextureStorage has just set initDone, so this returns false whenever the preview
        // size is unchanged. The message and the new GLContext are applied only when the size
        // changes.
        if (this.previewWidth == width && this.previewHeight == height && initDone) {
            Log2.Logger2.info("Marek memory: onSurfaceChanged() size is the same => stop init from surface change");
            return false;
        }

        if (handler != null) {
            // Notifies the handler of the new surface size, if a handler is set.
            handler.sendEmptyMessage(6030);
        }

        this.previewWidth = width;
        this.previewHeight = height;
        this.glSurface = glSurface;

        return true;
    }

    public synchronized  void onDrawFrame2(long timestamp, int textureId2, float timeOffsetMillis) {
        if (!initDone) {
            Log2.Logger2.debug("onDrawFrame() initDone false");
            return;
        }

        // Verbose logging stays on only while fewer than 10 consecutive frames have gone
        // unwritten.
        EncodeSettings.debugLog = notWrittenCount < 10;

        renderFrameToStorage(textureId2, timeOffsetMillis);
    }

    /**
     * Returns false when prepareEncoder has not run or a recording is already in progress.
     * Otherwise it fixes the texture coordinates for this clip's rotation, flip and crop, then
     * configures the recorder and starts it.
     */
    public boolean startRecording3(ClipCommand clipCommand, boolean needStopProcess) {
        if (recorder == null) {
            Log2.Logger2.error("mCandyRecorder is null");
            return false;
        }
        if (recorder.isRecording()) {
            Log2.Logger2.debug("Recording is already started. ignore startRecording()");
            return false;
        }

        Rotation crop2DRotation = toRotation(clipCommand.rotation);
        boolean sideways = Rotation.isSideways(crop2DRotation);

        final float[] currTex;

        Log2.Logger2.info("Rotation:" + crop2DRotation + " horzFlip:" + clipCommand.horzFlip);

        // The horizontal flip goes to a different getCoords argument depending on orientation: the
        // negated third flag when upright, the second flag when sideways.
        if (!sideways) {
            currTex = TextureCoords.getCoords(crop2DRotation, false, !clipCommand.horzFlip);
        } else {
            currTex = TextureCoords.getCoords(crop2DRotation, clipCommand.horzFlip, true);
        }


        Log2.Logger2.info("startRecording:RenderPreview WH:" + this.previewWidth + "/" + this.previewHeight + " encoderOutWH:" + clipCommand.encodeRect.width() + "/" + clipCommand.encodeRect.height());

        // The output ratio is width/height when sideways and height/width otherwise. Example:
        // preview 1080x1920 gives 0.5625, and a 720x1280 encodeRect gives 0.5625 when sideways (no
        // crop) but 1.78 when upright (crop).
        final float previewAspectRatio = (float)previewWidth/this.previewHeight;
        float outputAspectRatio = sideways
                ? (float) clipCommand.encodeRect.width() / clipCommand.encodeRect.height()
                : (float) clipCommand.encodeRect.height() / clipCommand.encodeRect.width();

        // When the ratios differ by more than 0.01, dy = (previewHeight - previewWidth) /
        // previewHeight / 2. For 1080x1920 that is 840/1920/2 = 0.21875, and it shifts the y
        // components (odd indices) of the four vertices. A preview wider than it is tall makes dy
        // negative.
        if (Math.abs(previewAspectRatio - outputAspectRatio) > 0.01) {

            //크롭된 이미지 보다 화면을 기준으로 위아래를 잘라 낸다.
            final float dy = ((float) previewHeight - previewWidth) / previewHeight / 2;

            Log2.Logger2.warn("mPreviewSrcVertex:crop:isPortrait:" + sideways + "dy:" + dy);

            // Which vertex pairs get +dy and which get -dy depends on the branch. For sideways
            // CW_0, vertices 0 and 1 get +dy; for the other sideways rotations they get -dy; when
            // upright, vertices 0 and 2 get +dy and vertices 1 and 3 get -dy.
            if (sideways) {

                if (clipCommand.rotation == com.elvaren.android.engine.video.model.Rotation.CW_0) {
                    currTex[1] = currTex[1] + dy;
                    currTex[3] = currTex[3] + dy;

                    currTex[5] = currTex[5] - dy;
                    currTex[7] = currTex[7] - dy;
                }
                else {
                    currTex[1] = currTex[1] - dy;
                    currTex[3] = currTex[3] - dy;

                    currTex[5] = currTex[5] + dy;
                    currTex[7] = currTex[7] + dy;
                }
            }
            else {
                currTex[1] = currTex[1] + dy;
                currTex[3] = currTex[3] - dy;

                currTex[5] = currTex[5] + dy;
                currTex[7] = currTex[7] - dy;
            }

        }

        // Rewinding to position 0 makes the later draw calls read the coordinates from the start.
        recordTexCoordBuffer.clear();
        recordTexCoordBuffer.put(currTex).position(0);

        recorder.setOutput(clipCommand.outputPath, clipCommand.tempPath, clipCommand.encodeRect.width(),
                clipCommand.encodeRect.height());


        recorder.setTotalRecTime(EncodeSettings.totalRecTime);

        recorder.startRecording2(EncodeSettings.recordMode, needStopProcess);
        return true;
    }

    /**
     * Forwards the StopMode to recorder.stopRecording2. It does nothing before prepareEncoder or
     * after releaseGL2.
     */
    public void setRecordListener(StopMode recordingThread) {
        if (recorder != null) {
            recorder.stopRecording2(recordingThread);
        }
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
    }

    /**
     * Toggles the recorder's pause state and expects prepareEncoder to have created a recorder.
     */
    public synchronized void finishEncoding() {
        recorder.togglePause();
    }

    /**
     * Releases the shared pool and clears initDone, so frames are ignored until
     * setupTextureStorage runs again.
     */
    public void resetStorage() {
        TexFrameStorage.getInstance().release();
        this.initDone = false;
    }

    /**
     * The storage is released before the recorder, and handler is nulled. After this,
     * getEncodeSize reports 0x0 and isRecording reports false.
     */
    public void releaseGL2() {
        Log2.Logger2.debug("memory: releaseGL()");

        resetStorage();

        handler = null;

        if (recorder != null) {
            recorder.release3();
            recorder = null;

        }

        FrameBufferSet.checkGlError("releaseGL");
    }

    public boolean isInitDone() {
        return this.initDone;
    }

    public boolean isRecording() {
        return recorder != null ? recorder.isRecording() : false;
    }


    // Chooses the encode size from the SDK level and device; portrait rotations swap the two sides.
    public static FrameSize computeEncodeSize(com.elvaren.android.engine.video.model.Rotation theta, boolean is4x3) {

        // Example: on SDK 21+ with device level above 2 and is4x3 true, the size is 720x1280, and
        // CW_90 returns FrameSize(1280, 720). Below JELLY_BEAN_MR2 the width stays 360 with a
        // height of 480 or 640.
        boolean isPortrait = (theta == com.elvaren.android.engine.video.model.Rotation.CW_90
                || theta == com.elvaren.android.engine.video.model.Rotation.CW_270);

        int w = 360;
        int h;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (Build.VERSION.SDK_INT >= 21 && DeviceInfo.getLevel() > 2) {
                w = 720;

                if (is4x3) {
                    h = 1280;
                } else {
                    h = 960;
                }

            } else if (EncodeSettings.mediaEncoderEnabled && DeviceInfo.isSpecialDevice() && !isPortrait) {
                h = is4x3 ? 640 : 480;
            } else {
                h = is4x3 ? 852 : 640;
                w = 480;
            }
        } else {
            h = is4x3 ? 640 : 480;
        }

        if (isPortrait) {
            return new FrameSize(h, w);
        } else {
            return new FrameSize(w, h);
        }
    }

    /**
     * Modifies output in place: it may swap its sides, and it always ends up as an exact multiple
     * of the tile size. Example: 720x1280, a 2x2 grid, colProp 1, not sideways: the width branch
     * swaps output to 1280x720, tiles become alignUp(640, 8) = 640 by 640, and output becomes
     * 1280x1280.
     */
    public static Rect[] computeCollageRects(FrameSize output, int colWi, int colHe, float colProp, com.elvaren.android.engine.video.model.Rotation manualRot) {

        final FrameSize input = new FrameSize();
        input.width = output.width;
        input.height = output.height;

        boolean isSquare = (output.width == output.height);

        FrameSize col = new FrameSize();
        // invAspect is colProp when sideways and 1/colProp otherwise. The height branch sets width
        // = height * invAspect, and the width branch sets height = width / invAspect.
        final float invAspect = com.elvaren.android.engine.video.model.Rotation.isSideways(manualRot) ? colProp : 1f / colProp;

        if (colHe > colWi || (colHe == colWi && com.elvaren.android.engine.video.model.Rotation.isSideways(manualRot))) {

            // Heights align to 8 for square outputs and to 4 otherwise, while widths always align
            // to 8.
            col.height = alignUp(output.height / colHe, isSquare ? 8 : 4);
            col.width = alignUp(Math.round(col.height * invAspect), 8);

        } else {

            if (output.width < output.height) {
                input.swap();
                output.swap();
            }

            col.width = alignUp(output.width / colWi, 8);
            col.height = alignUp(Math.round(col.width * (1f / invAspect)), isSquare ? 8 : 4);
        }

        output.width = col.width * colWi;
        output.height = col.height * colHe;

        final boolean isSide = com.elvaren.android.engine.video.model.Rotation.isSideways(manualRot);

        Log2.Logger2.warn("Coll:inputOutWH:" + input.width + "/" + input.height + " col:" + colWi + " " + colHe + " rot:" + isSide + " colWH:" + col.width + "/" + col.height + " outWH:" + output.width + "/" + output.height);

        // The rectangles are stored row-major at index y*colWi+x, each given as left, top, right,
        // bottom in output pixels.
        final Rect[] rects = new Rect[(int) (colHe * colWi)];
        int width = col.getWidth();
        int height = col.getHeight();

        for (int y = 0; y < colHe; y++) {
            for (int x = 0; x < colWi; x++) {
                rects[(int) (y * colWi + x)] = new Rect((int) (x + 0) * width, (int) (y + 0) * height, (int) (x + 1) * width, (int) (y + 1) * height);
            }
        }

        return rects;
    }


    public FrameSize getPreviewSize() {
        return new FrameSize(previewWidth, previewHeight);
    }

    public FrameSize getEncodeSize() {
        return recorder == null ? new FrameSize(0, 0) : recorder.getFrameSize();
    }

    /**
     * A texture id of -1 returns before anything else, including glFlush. Exceptions from drawing
     * or recording are logged and swallowed, and glFlush still runs afterwards.
     */
    private synchronized void renderFrameToStorage(int textureId2, float timeOffsetMillis) {

        long timeRender = System.currentTimeMillis();

        long timeStart = System.currentTimeMillis();

        if (textureId2 == -1) {
            return;
        }

        try {


            // When the pool reports zero frames, nothing is drawn and recordFrame receives a null
            // input.
            final boolean previewStoreCond = (TexFrameStorage.getInstance().getFrameCount() != 0);

            if (EncodeSettings.debugLog)
                Log2.Logger2.verbose("Record previewStoreCond(" + previewStoreCond + ")");

            RenderInput currFrameInput = null;

            if (previewStoreCond) {
                currFrameInput = TexFrameStorage.getInstance().acquireInput();
                currFrameInput.lock();

                // The input is locked only while the frame is drawn into it at the storage size,
                // using the record coordinates.
                frameRenderer.draw(textureId2, drawVertexBuffer, recordTexCoordBuffer, TexFrameStorage.getInstance().getWidth(), TexFrameStorage.getInstance().getHeight(),true);

                currFrameInput.unlock();

            }

            pendingFrameIndex = textureId2;

            final VideoRecorderController.FrameWriteResult res = recorder.recordFrame(this.glSurface, currFrameInput, timeRender, timeOffsetMillis);

            if (EncodeSettings.debugLog)
                Log2.Logger2.info("recRet:" + res);

            // An unwritten input goes back to the pool. WRITTEN_AND_ENCODED resets the counter,
            // and any other result leaves both the input and the counter as they are.
            if (currFrameInput != null) {
                if (res == VideoRecorderController.FrameWriteResult.NOT_WRITTEN) {
                    notWrittenCount++;
                    TexFrameStorage.getInstance().returnInput(currFrameInput, true);
                } else if (res == VideoRecorderController.FrameWriteResult.WRITTEN_AND_ENCODED) {
                    notWrittenCount = 0;
                }
            }

            long timeEnd = System.currentTimeMillis();

            if (EncodeSettings.debugLog)
                Log2.Logger2.verbose("onDrawFrameCapture()-Prof " + (timeEnd - timeStart));
        } catch (final Exception e) {
            e.printStackTrace();
            Log2.Logger2.error("error!");

        }

        // Submits the GL commands queued for this frame.
        GLES20.glFlush();

    }

    /**
     * Allocates 10 textures on first use, reallocates them when the size changes, and keeps them
     * otherwise. Every path sets initDone.
     */
    public void setupTextureStorage( int width, int height) {

        if (!TexFrameStorage.getInstance().isAllocated()) {
            Log2.Logger2.info(" TexFrameStorage first make inW:" + width + " inH:" + height + " texNum:10");
            TexFrameStorage.getInstance().allocate(width, height, false, 10);
        } else if (TexFrameStorage.getInstance().getWidth() != width || TexFrameStorage.getInstance().getHeight() != height) {
            Log2.Logger2.info(" TexFrameStorage remake new inW:" + width + " inH:" + height + " / before width :" + TexFrameStorage.getInstance().getWidth() + " height : " + TexFrameStorage.getInstance().getHeight());
            TexFrameStorage.getInstance().release();
            TexFrameStorage.getInstance().allocate(width, height, false, 10);
        }

        initDone = true;
    }

    /**
     * Any value other than CW_0, CW_90 or CW_180, including null, maps to ROTATION_270.
     */
    Rotation toRotation(com.elvaren.android.engine.video.model.Rotation r) {
        if (r == com.elvaren.android.engine.video.model.Rotation.CW_0) {
            return Rotation.NORMAL;
        } else if (r == com.elvaren.android.engine.video.model.Rotation.CW_90) {
            return Rotation.ROTATION_90;
        } else if (r == com.elvaren.android.engine.video.model.Rotation.CW_180) {
            return Rotation.ROTATION_180;
        } else {
            return Rotation.ROTATION_270;
        }
    }

    /**
     * A 0-degree rotation about the centre leaves the points unchanged, so the buffer holds the
     * listed coordinates, with v = 1 on the first vertex. This replaces the buffer allocated in
     * the constructor.
     */
    private void initTexCoords() {

        float[] texCoords = new float[]{
                0.0f, 1.0f,
                1.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 0.0f
        };
        Matrix mtx = new Matrix();
        mtx.postRotate(0, .5f, .5f);
        mtx.mapPoints(texCoords);

        flippedTexCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder
                .nativeOrder()).asFloatBuffer();
        flippedTexCoordBuffer.put(texCoords).position(0);
    }

    /**
     * Passes the device's GL_MAX_TEXTURE_SIZE to DeviceInfo.setMemoryClass.
     */
    private void checkMaxTextureSize() {
        int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        int maxT = maxTextureSize[0];
        DeviceInfo.setMemoryClass(maxT);
    }

    /**
     * Rounds up to the next multiple of align. For example, alignUp(642, 8) has remainder 2 and
     * returns 648, while alignUp(640, 8) returns 640.
     */
    static int alignUp(int value, int align) {
        final int rem = value % align;
        return (rem == 0) ? value : (value + (align - rem));
    }

    /**
     * Returns the recorder's computeFutureIsPaused(true) and expects a recorder to exist.
     */
    public boolean stopRecording() {
        return recorder.computeFutureIsPaused(true);
    }
}
