/*
 * Renders either a live camera feed or a loaded still bitmap with OpenGL ES. Each frame is drawn
 * into an offscreen sourceBuffer, passed through the replaceable AdjustShader into previewBuffer,
 * and then drawn to the window; in video mode the previewBuffer texture also goes to the
 * VideoRenderer. Camera frames arrive on another thread through onFrameAvailable, which only
 * raises matrixDirty under the object lock and requests a render; the GL thread latches the image
 * later in drawFrame. Other threads queue GL work through runOnGlThread. Setup runs in order:
 * onSurfaceCreated builds textures and buffers, onSurfaceChanged sizes them and the projection,
 * and applyCameraConfig builds the rotation and attaches the camera, while integer handler
 * messages report progress.
 */
package com.elvaren.android.engine.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineBase;
import com.elvaren.android.engine.base.common.GlUtils;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.base.common.TextureCoords;
import com.elvaren.android.engine.base.ogles.GlThread;
import com.elvaren.android.engine.camera.CameraController;
import com.elvaren.android.engine.settings.EngineSettings;
import com.elvaren.android.engine.display.FpsMonitor;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.filter.TextureRenderer;
import com.elvaren.android.engine.texture.CameraTexture;
import com.elvaren.android.engine.texture.Viewport;
import com.elvaren.android.engine.video.VideoRenderer;
import com.elvaren.android.engine.video.model.ClipCommand;
import com.elvaren.android.engine.video.model.FrameSize;
import com.elvaren.android.engine.video.model.StopMode;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.MessageHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 프리뷰/스틸 이미지를 렌더링하는 렌더러.
 * <p>
 * {@link GlThread}와 {@link GLSurfaceView.Renderer} 콜백을 통해 OpenGL ES 파이프라인을 구성하고,
 * 외부 UI 스레드에서는 {@link #runOnGlThread(Runnable)} 또는 비트맵 획득 메서드를 이용해 GL 스레드와 안전하게 상호작용한다.
 * </p>
 */
public class CameraPreviewRenderer implements GLSurfaceView.Renderer, FrameSource.FrameListener {
    /**
     * Created in onSurfaceCreated around inputTexture; its update() and setTransform() are called
     * only from drawFrame on the GL thread.
     */
    private FrameSource cameraTextureView;
    private ImageFilter previewFilter;
    private TextureRenderer previewRenderer;
    protected AdjustShader renderFilter;
    private GlThread glView;
    private CameraController cameraHelper;

    // projection에 적용하여 최종 버텍스 좌표에 사용되는 행렬
    private float[] mvpMatrix = new float[16];
    // 화면 크기와 비율에 따라 적용되는 projection 행렬
    private float[] projectionMatrix = new float[16];
    // 이미지를 회전하기 위한 행렬
    private float[] rotationMatrix = new float[16];
    // view를 중심으로 행렬이 적용되기 때문에 camera의 위치를 정해 줌
    private float[] viewMatrix = new float[16];
    // view × rotation, kept apart from mvpMatrix so multiplyMM never writes into an operand
    private float[] viewRotationMatrix = new float[16];
    // camera texture의 변환 행렬
    private float[] textureMatrix = new float[16];
    // 카메라 프리뷰 크기의 비율
    private float aspectRatio = 1f;
    // 카메라 프리뷰에 적용하는 scale
    private float viewScale = 1f;
    // 새 카메라 프레임 수신 여부
    private boolean matrixDirty = false;
    // camera frame이 몇 개 호출되었는지 counter
    private int frameCounter = 0;
    // 카메라 프레임을 받는 텍스처 id
    private int inputTexture;
    // 미리보기 화면의 감소된 비율
    private float textureScale = 1f;
    // 비디오 렌더링 시 전달되는 scale
    private float videoScale = 1f;
    private boolean pendingFlag = false;
    protected ImageFilter secondaryFilter;
    // frame buffer
    protected Viewport previewBuffer, sourceBuffer;
    // fbo에 출력된 preivew 사각형의 position 좌표
    private final float[] vertexCoords = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f,};
    /**
     * Quad positions rewritten by updateVertices to letterbox or crop a still image; they are used
     * only in the second pass when imageLoaded is true.
     */
    private final FloatBuffer vertexBuffer;
    // 필터에 적용되는 source 이미지 텍스처 좌표
    private final FloatBuffer textureBuffer;
    /**
     * secondaryVertexBuffer keeps the full ±1 quad for drawing the bitmap into sourceBuffer, and
     * mirrorTexBuffer holds the coordinates for the still-image filter pass.
     */
    private FloatBuffer secondaryVertexBuffer, mirrorTexBuffer, mirrorTexBufferAlt;
    // 텍스처 이미지 id
    private int textureId = -1;
    /**
     * When true, onSurfaceCreated in video mode and onSurfaceChanged return early without building
     * or sizing GL objects; setMode clears it when switching away from STILL_IMAGE.
     */
    private boolean skipRendering;
    private Rotation imageRotation = Rotation.NORMAL;
    private boolean flipHorizontal;
    private boolean flipVertical;
    // gl view의 크기
    private int surfaceWidth, surfaceHeight;
    // 이미지 크기
    private int imageWidth, imageHeight;
    // 이미지 크기 조절 타입
    private GLTextureBase.ScaleType scaleType = GLTextureBase.ScaleType.CENTER_INSIDE;
    // 렌더링 크기
    protected int viewWidth, viewHeight;
    private int previewWidth, previewHeight;
    // 에디터 이미지인 경우 텍스처 이미지 생성 여부
    protected boolean imageLoaded;
    /**
     * Still-image mode is the default, so video-only paths (updatePreviewSize, recording calls)
     * stay inactive until setMode(VIDEO).
     */
    private Mode mode = Mode.STILL_IMAGE;
    private long lastFrameTime;
    private long timestamp = -1L;
    protected MessageHandler handler;
    private FpsMonitor effectFilter;
    // 카메라 설정 재적용 필요 여부
    private boolean needsReset;

    private CameraPreviewRenderer.FaceListener faceListener;
    /**
     * Reads faceListener at callback time, so a listener can be set or cleared later; faces are
     * dropped while it is null.
     */
    private Camera.FaceDetectionListener faceDetectionListener = new Camera.FaceDetectionListener() {
        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            if (faceListener != null) {
                faceListener.onFaces(faces);
            }
        }
    };

    // 비디오 렌더러
    private VideoRenderer videoRenderer;

    /**
     * CameraPreviewRenderer 생성자.
     *
     * @param filter 기본 렌더 필터
     * @param glView GLSurface 스레드를 제어하는 GlThread
     */
    public CameraPreviewRenderer(AdjustShader filter, GlThread glView) {
        // Every buffer below is a direct, native-ordered buffer (4 bytes per float), the form
        // GLES20 needs for client-side vertex arrays.
        this.glView = glView;
        // 기본 필터
        this.renderFilter = filter;

        // 필터에 적용되는 수신할 이미지 vertex 좌표
        vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // position(0) rewinds the buffer so GL reads the coordinates from the first element.
        vertexBuffer.put(vertexCoords).position(0);
        // 필터에 적용되는 source 이미지 텍스처 좌표
        textureBuffer = ByteBuffer.allocateDirect(TextureCoords.coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // 이미지 렌더링용 버텍스
        secondaryVertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        secondaryVertexBuffer.clear();
        secondaryVertexBuffer.put(vertexCoords).position(0);

        // 180도 회전 및 좌우 반전된 텍스쳐 버퍼
        mirrorTexBuffer = ByteBuffer.allocateDirect(TextureCoords.coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mirrorTexBuffer.clear();
        // Coordinates for a 180° rotation with a horizontal flip, used when rendering a loaded
        // still image through renderFilter.
        mirrorTexBuffer.put(TextureCoords.getCoords(Rotation.fromInt(180), true, false)).position(0);

        // 180도 회전 및 좌우 반전된 텍스쳐 버퍼 2
        mirrorTexBufferAlt = ByteBuffer.allocateDirect(TextureCoords.coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mirrorTexBufferAlt.clear();
        mirrorTexBufferAlt.put(TextureCoords.getCoords(Rotation.fromInt(180), true, false)).position(0);

        // 비디오 렌더러 생성
        videoRenderer = new VideoRenderer();
        skipRendering = false;

        // An identity texture matrix lets a draw that happens before the first camera frame sample
        // the texture unchanged.
        Matrix.setIdentityM(textureMatrix, 0);
    }

    /**
     * 동작 모드(미리보기/녹화) 설정.
     *
     * @param mode 모드
     */
    public void setMode(final Mode mode) {
        // The field changes at once on the caller's thread, but the GL work is queued; the
        // runnable reads the field again, so after two quick calls both runnables see the latest
        // mode.
        this.mode = mode;
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                Log2.Logger2.e("width " + surfaceWidth);
                // Leaving still-image mode drops any bitmap texture and pushes the current camera
                // preview size to the video renderer.
                if (CameraPreviewRenderer.this.mode != Mode.STILL_IMAGE) {
                    skipRendering = false;

                    deleteTexture();

                    updatePreviewSize();
                }
            }
        });
    }

    /**
     * 렌더러 초기화 및 텍스처/프레임 버퍼 생성.
     */
    @Override
    public void onSurfaceCreated(GL10 arg0, EGLConfig arg1) {
        GlUtils.detectGpuTier();
        // With a bitmap texture already loaded in still mode, the existing buffers and filters are
        // kept and only the shader is marked for re-init on the next draw.
        if (mode == Mode.STILL_IMAGE) {
            Log2.Logger2.e("onSurfaceCreated " + hasTexture() + " gpu level : " + GlUtils.gpuTier);
            if (hasTexture()) {
                if (renderFilter != null) {
                    shaderDirty = true;
                }
                return;
            }
        } else {
            Log2.Logger2.e("onSurfaceCreated  gpu level : " + GlUtils.gpuTier);
            if (skipRendering) {
                return;
            }
        }

        // set the background clear color to black.
        GLES20.glClearColor(0f, 0f, 0f, 1);
        // disable depth testing
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        // disable culling
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // Create the input texture and pass it to cameraTextureView
        int[] textures = new int[1];
        // A single texture name receives camera frames; CameraTexture binds it to its own texture
        // target.
        GLES20.glGenTextures(textures.length, textures, 0);
        inputTexture = textures[0];
        cameraTextureView = new CameraTexture(inputTexture);
        cameraTextureView.setFrameListener(this);

        // Linear min/mag filtering is set on the camera texture so scaled preview draws are
        // smoothed.
        GLES20.glBindTexture(cameraTextureView.getTextureTarget(), inputTexture);
        GlUtils.setTextureFilter(cameraTextureView.getTextureTarget(), GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Preview buffer: 필터가 적용되는 viewport
        previewBuffer = new Viewport();
        previewFilter = new ImageFilter();
        previewFilter.init();

        // 렌더링한 이미지를 저장할 viewport
        sourceBuffer = new Viewport();

        // renderer 생성
        previewRenderer = new TextureRenderer(cameraTextureView.getTextureTarget());
        previewRenderer.init();

        // matrixDirty is shared with onFrameAvailable on the camera thread, so it is reset under
        // the same lock.
        synchronized (this) {
            matrixDirty = false;
        }

        if (effectFilter != null) {
            effectFilter.start();
        }

        // set the filter dirty (will update upon the first onDrawFrame() call)
        if (renderFilter != null) {
            // renderFilter is not initialised here; drawFrame does it on the next frame, after
            // previewBuffer has been sized.
            shaderDirty = true;
        }

        // Max sizes are queried from GL only while the device level is still 0.
        if (EngineBase.deviceLevel == 0) {
            GlUtils.initMaxSizes();
        }

        EngineSettings.load();

        // initialize viewMatrix
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f);

        secondaryFilter = new ImageFilter();
        secondaryFilter.init();

        if (videoRenderer != null) {
            videoRenderer.prepareEncoder();
        }

        // Removing pending 5858 messages first leaves a single notification queued.
        if (handler != null) {
            handler.removeMessages(5858);
            handler.sendEmptyMessage(5858);
        }
    }

    /**
     * surface 크기 변경 시 뷰포트와 프로젝션/텍스처 매트릭스 재구성.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onSurfaceChanged(GL10 arg0, int width, int height) {
        Log2.Logger2.e("onSurfaceChanged " + hasTexture() + " surface size : " + width + " x " + height);
        // While a bitmap texture exists the buffers and projection keep their old sizes; listeners
        // still receive 5859.
        if (hasTexture()) {
            if (handler != null) {
                handler.sendEmptyMessage(5859);
            }
            return;
        }

        if (skipRendering) {
            if (handler != null) {
                handler.sendEmptyMessage(5859);
            }
            return;
        }

        // All offscreen buffers and filters take the full surface size, which is why onDrawFrame
        // can reuse previewBuffer's size for the window viewport.
        if (previewBuffer != null) {
            previewBuffer.setSize(width, height);
        }

        if (sourceBuffer != null) {
            sourceBuffer.setSize(width, height);
        }


        if (previewFilter != null) {
            previewFilter.setSize(width, height);
        }

        // 필터에 전달되는 width, height 설정
        if (renderFilter != null) {
            renderFilter.setSize(width, height);
        }

        surfaceWidth = width;
        surfaceHeight = height;

        updateVertices();

        // initialize and update the projection matrix with the size of the surface
        float ratio = height / (float) width;
        // the near plane (5.0f) is same with the distance of camera
        Matrix.frustumM(projectionMatrix, 0, -1, 1, -ratio, ratio, 5, 7);

        // With the eye at z=5 and near plane 5, a vertex at z=0 keeps its x and has y divided by
        // ratio; for a 1080x1920 surface ratio is about 1.78, so y=1 maps to about 0.56 in device
        // coordinates.
        if (handler != null) {
            handler.removeMessages(5859);
            handler.sendEmptyMessage(5859);
        }

        // A pending markDirty rebuilds rotation and projection and reattaches the camera;
        // otherwise only the video size is refreshed.
        if (needsReset) {
            applyCameraConfig();
        } else {
            Log2.Logger2.e("TexFrameStorage mode " + mode);
            updatePreviewSize();
        }
    }

    /**
     * Acts only in video mode with a camera set; null or non-positive preview sizes are skipped,
     * and any exception from the camera is swallowed so a surface change never fails on it.
     */
    private void updatePreviewSize() {
        if (mode == Mode.VIDEO && cameraHelper != null) {
            try {
                Camera.Size cs = cameraHelper.getPreviewSize();
                if (cs != null && cs.width > 0 && cs.height > 0) {
                    Log2.Logger2.e("TexFrameStorage mode2 " + mode);
                    setupPreview(cs, surfaceWidth, surfaceHeight);
                }
            } catch (Exception e1) {

            }
        }
    }


    /**
     * Takes the object lock shared with onFrameAvailable. The preview size is swapped (w from
     * height, h from width). With textureScale 0, fixSize is h; otherwise it is w / textureScale,
     * e.g. a 1280x720 preview at scale 0.5 gives w=720 and fixSize=1440.
     */
    private synchronized void setupPreview(Camera.Size tcs, int vw, int vh) {
        Log2.Logger2.e("TexFrameStorage mode3 " + mode);
        int w = tcs.height;
        int h = tcs.width;

        int fixSize;
        if (textureScale == 0f) {
            fixSize = h;
        } else {
            fixSize = (int) (w / textureScale);
        }

        int fixSize2 = fixSize;

        // The call to videoRenderer.onSurfaceChanged2 happens inside this log string, so removing
        // or editing the log line would also drop the video renderer's resize.
        Log2.Logger2.e("setup b612 preview size: w:" + fixSize2 + " h:" + fixSize2 + " " + videoRenderer.onSurfaceChanged2(vw, vh, fixSize2, h, glView.getEglHelper()) + " " + imageWidth + " " + imageHeight);
        return;
    }

    /**
     * 프레임 렌더링(새 프레임 업데이트, 필터 적용, 전송(녹화)).
     */
    @Override
    @SuppressLint("WrongCall")
    public void onDrawFrame(GL10 arg0) {
        // After release() previewBuffer reports released, so no further frames are drawn.
        if (previewBuffer == null || previewBuffer.isReleased()) {
            return;
        }

        lastFrameTime = System.currentTimeMillis();

        // previewBuffer is bound before drawFrame so that, with no renderFilter, the first pass
        // draws straight into it.
        previewBuffer.bind();
        GLES20.glViewport(0, 0, previewBuffer.getWidth(), previewBuffer.getHeight());

        // A false result means sourceBuffer is gone and nothing is shown; an exception is
        // swallowed and the frame still goes to screen with whatever previewBuffer holds.
        try {
            if (!drawFrame(previewBuffer)) {
                return;
            }
        } catch (Exception e1) {

        }

        // Switches to the window framebuffer; the previewBuffer size equals the surface size set
        // in onSurfaceChanged.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, previewBuffer.getWidth(), previewBuffer.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        if (previewFilter != null) {
            previewFilter.apply(previewBuffer.getTextureId(), null);
        }

        // The video path encodes the same previewBuffer texture shown on screen, with wall-clock
        // milliseconds and the scale from videoScale.
        if (mode == Mode.VIDEO && videoRenderer != null) {
            videoRenderer.onDrawFrame2(System.currentTimeMillis(), previewBuffer.getTextureId(), videoScale);
        }

        // The monitor is started lazily here, so one set through setEffect after surface creation
        // still begins counting.
        if (effectFilter != null) {
            if (!effectFilter.isRunning()) {
                effectFilter.start();
            }
            effectFilter.countFrame();
        }
    }

    /**
     * Raised by setFilter and onSurfaceCreated and cleared by drawFrame after renderFilter.init(),
     * so shader compilation always happens on the GL thread.
     */
    protected boolean shaderDirty;

    /**
     * First pass draws the camera or bitmap texture into sourceBuffer; second pass runs
     * renderFilter from sourceBuffer into outputBuffer. Returns false only when sourceBuffer is
     * missing or released.
     */
    private boolean drawFrame(Viewport outputBuffer) {
        if (sourceBuffer == null || sourceBuffer.isReleased()) {
            return false;
        }

        // Several frames arriving between two draws cause a single update(), which latches the
        // newest camera image into inputTexture and refreshes textureMatrix.
        synchronized (this) {
            if (matrixDirty) {
                cameraTextureView.update();
                cameraTextureView.setTransform(textureMatrix);
                matrixDirty = false;
            }
        }

        // The filter is sized to previewBuffer because its output lands in the buffer passed as
        // outputBuffer, which onDrawFrame sets to previewBuffer.
        if (shaderDirty) {
            Log2.Logger2.e("GLEncodingWork update shader");
            if (renderFilter != null) {
                renderFilter.init();
                renderFilter.setSize(previewBuffer.getWidth(), previewBuffer.getHeight());
            }

            shaderDirty = false;
        }

        // draw the frame
        if (renderFilter != null) {
            sourceBuffer.bind();
            GLES20.glViewport(0, 0, sourceBuffer.getWidth(), sourceBuffer.getHeight());
        }

        // mvp = projection × view × rotation.
        Matrix.multiplyMM(viewRotationMatrix, 0, viewMatrix, 0, rotationMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewRotationMatrix, 0);

        // final filter: 텍스처를 프레임 버퍼에 그리는 동작
        if (imageLoaded) {
            secondaryFilter.drawWithBuffers(textureId, secondaryVertexBuffer, textureBuffer);
        } else {
            previewRenderer.draw(inputTexture, mvpMatrix, textureMatrix, aspectRatio);
        }

        outputBuffer.bind();
        GLES20.glViewport(0, 0, outputBuffer.getWidth(), outputBuffer.getHeight());
        // The clear uses the colour set before it; the white set next applies from the following
        // clear on, including the window clear in onDrawFrame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glClearColor(1f, 1f, 1f, 1f);

        // draw the filtered frame buffer
        if (renderFilter != null) {
            if (imageLoaded) {
                renderFilter.render(sourceBuffer.getTextureId(), outputBuffer, vertexBuffer, mirrorTexBuffer);
            } else {
                renderFilter.render(sourceBuffer.getTextureId(), outputBuffer);
            }
        }

        return true;
    }


    /**
     * 이펙트 루프(예: FPS 모니터) 설정.
     */
    public void setEffect(FpsMonitor effect) {
        // 기존 루프를 정지함
        if (effectFilter != null) {
            effectFilter.stop();
            effectFilter = null;
        }

        // The new monitor is not started here; onSurfaceCreated or the next onDrawFrame starts it.
        effectFilter = effect;
    }

    /**
     * Reads the scaled image from sourceBuffer, which holds the first-pass result, before
     * renderFilter is applied.
     */
    public Bitmap captureFrame(int maxEdge, boolean sourceOnly, boolean exifRotate) {
        return sourceBuffer.readScaledBitmap(maxEdge, sourceOnly, exifRotate);
    }

    /**
     * GL 리소스 해제(프레임버퍼/셰이더/FPS 모니터 등).
     */
    public void release() {
        // Once previewBuffer is released, onDrawFrame returns at its first check.
        if (previewBuffer != null) {
            previewBuffer.release();
        }

        if (effectFilter != null) {
            effectFilter.stop();
            effectFilter = null;
        }

        if (previewFilter != null) {
            previewFilter.release();
        }

        // With glView null, later runOnGlThread and requestRender calls do nothing.
        glView = null;
        handler = null;


        deleteTexture();

        if (sourceBuffer != null) {
            sourceBuffer.release();
        }

        if (secondaryFilter != null) {
            secondaryFilter.release();
        }

        if (renderFilter != null) {
            renderFilter.release();
        }

        if (videoRenderer != null) {
            videoRenderer.releaseGL2();
        }
    }

    //---------------------------------------------------------------------------------------------------
    // 카메라 프레임 수신 콜백

    /**
     * next frame.
     */
    @Override
    public synchronized void onFrameAvailable(FrameSource aCameraTexture) {
        // frameCounter is checked before it is incremented, so 807 goes out on the second frame
        // after a reset (the first call sees 0, the second sees 1).
        if (frameCounter == 1) {
            if (handler != null) {
                handler.sendEmptyMessage(807);
            }
        }

        frameCounter++;

        // set the dirty flag
        // update will be called from the OpenGL thread
        matrixDirty = true;

        // frame이 변경되어 동작
        requestRender();
    }

    public void resetCounter() {
        frameCounter = 0;
    }

    //---------------------------------------------------------------------------------------------------
    // 카메라 구성 및 설정 메서드

    /**
     * 카메라 설정 재적용 플래그 설정.
     */
    public void markDirty() {
        // Read by onSurfaceChanged, which then calls applyCameraConfig instead of
        // updatePreviewSize.
        needsReset = true;
    }

    /**
     * 현재 카메라 회전/해상도 적용.
     *
     * @return 적용 성공 여부
     */
    public boolean applyCameraConfig() {
        // cameraHelper and cameraTextureView must be set first; getRotation() runs outside the
        // try, so a null camera throws instead of returning false.
        needsReset = false;
        frameCounter = 0;

        // rotationMatrix becomes a rotation about z by the camera's angle followed by a uniform
        // x/y scale of viewScale.
        Matrix.setIdentityM(rotationMatrix, 0);

        // 카메라 회전 적용
        Matrix.rotateM(rotationMatrix, 0, cameraHelper.getRotation(), 0f, 0f, 1f);

        float scaleRatio = viewScale;

        Matrix.scaleM(rotationMatrix, 0, scaleRatio, scaleRatio, 1);

        // The projection is rebuilt only once the surface has a size, matching onSurfaceChanged.
        if (surfaceHeight > 0 && surfaceWidth > 0) {
            float ratio = surfaceHeight / (float) surfaceWidth;
            // the near plane (5.0f) is same with the distance of camera
            Matrix.frustumM(projectionMatrix, 0, -1, 1, -ratio, ratio, 5, 7);

            Matrix.rotateM(projectionMatrix, 0, 0f, 0f, 0f, 1f);
        }

        // A null preview size, or any failure while attaching the camera, lands in the catch and
        // returns false.
        try {
            Camera.Size cs = cameraHelper.getPreviewSize();
            previewWidth = cs.width;
            previewHeight = cs.height;
            cameraTextureView.setSize(previewWidth, previewHeight);
            cameraTextureView.setCamera(cameraHelper);

            Log2.Logger2.e("ggg setCameraPreivew preview : " + previewWidth + " x " + previewHeight);

            // Width over height, e.g. 1280x720 gives about 1.78; it is passed to
            // previewRenderer.draw in drawFrame.
            aspectRatio = previewWidth / (float) previewHeight;

            // The video resize is queued to the GL thread because it needs the EGL helper; 6030 is
            // sent right away, before that runnable has run.
            if (videoRenderer != null) {
                runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePreviewSize();
                    }
                });
                if (handler != null) {
                    handler.sendEmptyMessage(6030);
                }
            }
            return true;
        } catch (Exception e) {
            Log2.Logger2.e("ggg setCameraPreivew error : " + e.getLocalizedMessage());
            return false;
        }
    }

    // Bitmap capture 관련 메서드

    public void captureBitmapsAsync(final boolean captureSource, final int maxEdge, final boolean sourceOnly, final boolean exifRotate, final BitmapCallback callback) {
        final Bitmap sourceBitmap;
        final Bitmap previewBitmap;
        if (captureSource) {
            sourceBitmap = getSourceBitmap(maxEdge, sourceOnly, exifRotate);
        } else {
            sourceBitmap = null;
        }
        previewBitmap = getBitmap(maxEdge, sourceOnly, exifRotate);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBitmapsReady(sourceBitmap, previewBitmap);
                }
            }
        });
    }

    /**
     * Same flow as captureBitmapsAsync but with the scaled reads, exifRotate fixed to false and a
     * different argument order; sourceBitmap is null unless captureSource is true.
     */
    public void captureBitmapAsync(final int maxEdge, final boolean sourceOnly, final boolean captureSource, final BitmapCallback callback) {
        final Bitmap sourceBitmap;
        final Bitmap previewBitmap;
        if (captureSource) {
            sourceBitmap = captureFrame(maxEdge, sourceOnly, false);
        } else {
            sourceBitmap = null;
        }
        previewBitmap = getPreviewBitmap(maxEdge, sourceOnly, false);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBitmapsReady(sourceBitmap, previewBitmap);
                }
            }
        });
    }

    public void setCamera(CameraController camera) {
        this.cameraHelper = camera;
    }

    public void setFaceListener(CameraPreviewRenderer.FaceListener listener) {
        this.faceListener = listener;
    }

    /**
     * GL 스레드에서 안전하게 뷰에 작업을 큐잉하기 위한 헬퍼 메서드.
     *
     * @param command 실행할 작업을 래핑하고 UI 스레드가 GL 스레드와 상호작용할 수 있도록 지원한다.
     */
    protected void runOnGlThread(Runnable command) {
        // Work queued after release() is dropped silently, because glView is then null.
        if (glView != null) {
            glView.runOnGlThread(command);
        }
    }

    //---------------------------------------------------------------------------------------------------
    // 필터 및 텍스처 이미지 설정 메서드

    /**
     * 이미지 필터 설정.
     *
     * @param filter GL 스레드에서 적용할 필터
     */
    public void setFilterAsync(final AdjustShader filter) {
        // setFilter releases the old filter's GL objects, so callers off the GL thread go through
        // this queue.
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                setFilter(filter);
            }
        });
    }

    /**
     * A null filter is ignored and the current one kept. The new filter is not initialised here;
     * drawFrame calls init() on the next frame because shaderDirty is raised.
     */
    public void setFilter(AdjustShader filter) {
        if (filter == null) {
            return;
        }

        if (renderFilter != null) {
            renderFilter.release();
        }

        // 필터 및 필터 플래그 설정
        renderFilter = filter;

        // set the filter dirty.
        shaderDirty = true;
        requestRender();
    }

    public AdjustShader getFilter() {
        return renderFilter;
    }

    /**
     * Deletion is queued, so hasTexture() keeps returning true until the GL thread runs this.
     */
    public void deleteTexture() {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                // already created texture(used by filter)
                int[] mTex = new int[]{textureId};
                GLES20.glDeleteTextures(1, mTex, 0);
                textureId = -1;
                imageLoaded = false;
            }
        });
    }

    public boolean hasTexture() {
        return textureId != -1;
    }

    /**
     * Passes no filter and a null rotation, which keeps the current rotation and flip flags.
     */
    public void setImageBitmap(final Bitmap srcBitmap, final boolean recycleBitmap, final MessageHandler finishHandler) {
        setImageBitmap(srcBitmap, recycleBitmap, finishHandler, null, null, false, false);
    }

    /**
     * texture image.
     */
    public void setImageBitmap(final Bitmap srcBitmap, final boolean recycleBitmap, final MessageHandler finishHandler, final AdjustShader filter, final Rotation rotation, final boolean horizontally, final boolean vertically) {
        // A null bitmap is rejected before anything is queued.
        if (srcBitmap == null) {
            return;
        }

        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                loadBitmapTexture(srcBitmap, recycleBitmap, finishHandler, filter, rotation, horizontally, vertically);
            }
        });
    }

    /**
     * 실질적으로 텍스처 만드는 느린 작업을 실제로 한다.
     */
    private void loadBitmapTexture(Bitmap srcBitmap, boolean recycleBitmap, MessageHandler finishHandler, AdjustShader filter, Rotation rotation, boolean horizontally, boolean vertically) {
        // The old texture is deleted only when the new bitmap is usable; a recycled bitmap leaves
        // the previous image in place.
        if (srcBitmap == null) {
            return;
        } else if (srcBitmap != null && !srcBitmap.isRecycled() && textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
            imageLoaded = false;
        }

        if (srcBitmap == null || srcBitmap.isRecycled()) {
            Log2.Logger2.e("setImageBitmap error : " + (srcBitmap == null) + " " + (srcBitmap == null || srcBitmap.isRecycled()));
            return;
        }

        Bitmap selectBitmap = null;

        Bitmap oriBitmap = srcBitmap;

        Log2.Logger2.e("setImageBitmap start resizeBitmap jni : " + (srcBitmap.getWidth() % 2 == 1) + " " + srcBitmap.getHeight());
        // 가로 크기가 홀수이면 1픽셀 넓힌 비트맵으로 업로드
        if (oriBitmap.getWidth() % 2 == 1) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            selectBitmap = Bitmap.createBitmap(oriBitmap.getWidth() + 1, oriBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(selectBitmap);
            canvas.drawARGB(0, 0, 0, 0);

            canvas.drawBitmap(oriBitmap, 0, 0, paint);
        }

        // Set before the upload, so drawFrame picks the bitmap path from the next frame on.
        imageLoaded = true;

        // The native call uploads the chosen bitmap and returns the texture id used by drawFrame
        // and hasTexture().
        textureId = ImageNativeLibrary.glTexImage2D(selectBitmap != null ? selectBitmap : srcBitmap, -1);

        // 5863 is sent after each recycle, so a padded upload with recycleBitmap true sends it
        // twice.
        if (recycleBitmap && srcBitmap != null && !srcBitmap.isRecycled()) {
            srcBitmap.recycle();
            if (handler != null) {
                handler.sendEmptyMessage(5863);
            }
        }

        if (selectBitmap != null && !selectBitmap.isRecycled()) {
            selectBitmap.recycle();
            if (handler != null) {
                handler.sendEmptyMessage(5863);
            }
        }

        // 806 tells the caller's handler the texture is uploaded; filter and vertex setup below
        // still follow on this thread.
        if (finishHandler != null) {
            finishHandler.sendEmptyMessage(806);
        }

        // A null rotation leaves the previous rotation and both flip flags unchanged.
        if (rotation != null) {
            imageRotation = rotation;
            flipHorizontal = horizontally;
            flipVertical = vertically;
        }

        Log2.Logger2.e("setImageBitmap start resizeBitmap jni2 : " + rotation);
        imageWidth = srcBitmap.getWidth();
        imageHeight = srcBitmap.getHeight();

        updateVertices();

        Log2.Logger2.e("setImageBitmap end : " + imageWidth + " " + imageHeight + " " + textureId + " " + recycleBitmap);

        if (filter != null) {
            setFilter(filter);
        }
    }

    //---------------------------------------------------------------------------------------------------
    // Image 크기 및 회전 관련 메서드

    public void setScaleType(GLTextureBase.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Update vertex info.
     */
    protected void updateVertices() {
        // Does nothing until both the surface and an image have non-zero sizes, so it is called
        // again from onSurfaceChanged and after each bitmap load.
        if (surfaceWidth == 0 || surfaceHeight == 0 || imageWidth == 0 || imageHeight == 0) {
            return;
        }

        float iWidth = imageWidth;
        float iHeight = imageHeight;
        // At 90° or 270° the image's width and height swap for the fit calculation.
        if (imageRotation == Rotation.ROTATION_90 || imageRotation == Rotation.ROTATION_270) {
            iWidth = imageHeight;
            iHeight = imageWidth;
        }
        int vWidth = surfaceWidth;
        // Odd surface sizes are rounded up to even, matching the even-width padding of uploaded
        // bitmaps.
        if (vWidth % 2 == 1) {
            vWidth += 1;
        }
        int vHeight = surfaceHeight;
        if (vHeight % 2 == 1) {
            vHeight += 1;
        }
        // The smaller ratio fits the whole image inside the surface, e.g. a 4000x3000 image on
        // 1080x1920 gives ratioW 0.27 and ratioH 0.64, so the view is 1080x810.
        float ratioW = vWidth / iWidth;
        float ratioH = vHeight / iHeight;
        float viewRatio = Math.min(ratioW, ratioH);
        viewWidth = Math.round(iWidth * viewRatio);
        viewHeight = Math.round(iHeight * viewRatio);
        Log2.Logger2.e("aspect collmode : " + hasTexture() + " imgRotation : " + imageRotation + " - ratioW : " + ratioW + ", " + vWidth + " / " + iWidth + " - ratioH : " + ratioH + ", " + vHeight + " / " + iHeight);
        Log2.Logger2.e("aspect - ratioMax : " + viewRatio + ", sWidth : " + viewWidth + " sHeight" + viewHeight + " " + ((float) vWidth / viewWidth) + " " + (float) vHeight / viewHeight);
        // In the example, ratioSrcX = 1920/810 ≈ 2.37 (a height ratio) and ratioSrcY = 1080/1080 =
        // 1.0 (a width ratio); the names are used below as they stand.
        float ratioSrcX = vHeight / (float) viewHeight;
        float ratioSrcY = vWidth / (float) viewWidth;

        float[] cube = vertexCoords;
        float[] textureCords = TextureCoords.getCoords(imageRotation, flipHorizontal, flipVertical);

        float[] renderCube;
        // In the example, distHorizontal = (1 − 1/2.37)/2 ≈ 0.29 and distVertical = 0, so about
        // 29% of the texture is cut from each side horizontally and none vertically.
        if (scaleType == GLTextureBase.ScaleType.CENTER_CROP) {
            float distHorizontal = (1 - 1f / ratioSrcX) / 2;
            float distVertical = (1 - 1f / ratioSrcY) / 2;

            // source texture crop center area
            textureCords = new float[]{flipCoordinate(textureCords[0], distHorizontal), flipCoordinate(textureCords[1], distVertical), flipCoordinate(textureCords[2], distHorizontal), flipCoordinate(textureCords[3], distVertical), flipCoordinate(textureCords[4], distHorizontal), flipCoordinate(textureCords[5], distVertical), flipCoordinate(textureCords[6], distHorizontal), flipCoordinate(textureCords[7], distVertical),};

            // Quad corners stay at ±1 so the cropped texture fills the whole surface.
            renderCube = new float[]{cube[0], cube[1], cube[2], cube[3], cube[4], cube[5], cube[6], cube[7],};
        } else {
            // CENTER_INSIDE shrinks the quad instead; in the example x is divided by 1.0 and y by
            // 2.37, giving y ≈ ±0.42 with bars above and below.
            renderCube = new float[]{cube[0] / ratioSrcY, cube[1] / ratioSrcX, cube[2] / ratioSrcY, cube[3] / ratioSrcX, cube[4] / ratioSrcY, cube[5] / ratioSrcX, cube[6] / ratioSrcY, cube[7] / ratioSrcX,};
        }

        vertexBuffer.clear();
        vertexBuffer.put(renderCube).position(0);

        textureBuffer.clear();
        textureBuffer.put(textureCords).position(0);
    }

    /**
     * Maps a coordinate of exactly 0 to dist and any other value to 1 − dist, moving both edges of
     * a 0/1 coordinate pair inward by dist.
     */
    private float flipCoordinate(float coordinate, float dist) {
        return coordinate == 0.0f ? dist : 1.0f - dist;
    }

    /**
     * Rebuilds the quad and texture coordinates at once, so the change shows on the next frame.
     */
    public void setRotation(final Rotation rotation) {
        this.imageRotation = rotation;
        updateVertices();
    }

    public void setRotationFlip(final Rotation rotation, final boolean horizontally, final boolean vertically) {
        this.flipHorizontal = horizontally;
        this.flipVertical = vertically;
        setRotation(rotation);
    }

    public Rotation getRotation() {
        return imageRotation;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }


    /**
     * Full-size read from previewBuffer, the filtered image shown on screen.
     */
    public Bitmap getBitmap(int maxEdge, boolean sourceOnly, boolean exifRotate) {
        return previewBuffer.readBitmap(maxEdge, sourceOnly, exifRotate);
    }


    public Bitmap getPreviewBitmap(int maxEdge, boolean sourceOnly, boolean exifRotate) {
        return previewBuffer.readScaledBitmap(maxEdge, sourceOnly, exifRotate);
    }


    public Bitmap getSourceBitmap(int maxEdge, boolean sourceOnly, boolean exifRotate) {
        return sourceBuffer.readBitmap(maxEdge, sourceOnly, exifRotate);
    }

    //---------------------------------------------------------------------------------------------------
    // Getter / Setter

    public void setHandler(MessageHandler handler) {
        // The same handler is handed to the video renderer, so its messages arrive at the same
        // place.
        this.handler = handler;

        if (videoRenderer != null) {
            videoRenderer.setHandler(handler);
        }
    }

    protected void requestRender() {
        if (glView != null) {
            glView.requestRender();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // 비디오 서브프로세서 연동 메서드

    public boolean startRecording(ClipCommand clip, boolean isPIP) {
        if (mode != Mode.VIDEO) {
            return false;
        }

        if (videoRenderer != null) {
            return videoRenderer.startRecording3(clip, isPIP);
        }

        return false;
    }

    /**
     * Returns videoRenderer.isInitDone(), while isVideoActive below returns
     * videoRenderer.isRecording().
     */
    public boolean isRecording() {
        if (mode != Mode.VIDEO) {
            return false;
        }

        if (videoRenderer != null) {
            return videoRenderer.isInitDone();
        }

        return false;
    }

    public boolean isVideoActive() {
        if (mode != Mode.VIDEO) {
            return false;
        }

        if (videoRenderer != null) {
            return videoRenderer.isRecording();
        }

        return false;
    }

    /**
     * The stop listener is attached only while the video renderer reports that it is recording.
     */
    public void setVideoCallback(StopMode record) {
        if (mode != Mode.VIDEO) {
            return;
        }

        if (videoRenderer != null && videoRenderer.isRecording()) {
            videoRenderer.setRecordListener(record);
        }
    }

    public void finishRecording() {
        if (mode != Mode.VIDEO) {
            return;
        }

        if (videoRenderer != null) {
            videoRenderer.finishEncoding();
        }
    }

    /**
     * Outside video mode, or with no video renderer, both size queries report 0x0.
     */
    public FrameSize getVideoInputSize() {
        if (mode != Mode.VIDEO) {
            return new FrameSize(0, 0);
        }

        if (videoRenderer == null) {
            return new FrameSize(0, 0);
        }

        return videoRenderer.getPreviewSize();
    }

    public FrameSize getVideoOutputSize() {
        if (mode != Mode.VIDEO) {
            return new FrameSize(0, 0);
        }

        if (videoRenderer == null) {
            return new FrameSize(0, 0);
        }

        return videoRenderer.getEncodeSize();
    }

    /**
     * Calls videoRenderer.stopRecording() and returns its result.
     */
    public boolean isVideoReady() {
        if (mode != Mode.VIDEO) {
            return false;
        }

        if (videoRenderer != null) {
            return videoRenderer.stopRecording();
        }

        return false;
    }

    public void setSkipRendering(boolean skipRendering) {
        this.skipRendering = skipRendering;
    }

    /**
     * A value of 0 makes setupPreview use the preview's own size instead of dividing by the scale.
     */
    public void setTextureScale(float ratio) {
        this.textureScale = ratio;
    }

    /**
     * Read only by applyCameraConfig, so a new value takes effect on the next camera
     * configuration.
     */
    public void setViewScale(float ratio) {
        this.viewScale = ratio;
    }

    /**
     * 렌더링 모드.
     */
    public enum Mode {
        STILL_IMAGE, VIDEO
    }

    // 이미지 외부 출력을 위한 inner interface
    public interface BitmapCallback {
        /**
         * Delivered on the handler's thread; sourceBitmap is null when the capture call was asked
         * not to read the source buffer.
         */
        void onBitmapsReady(Bitmap sourceBitmap, Bitmap processedBitmap);
    }

    // 얼굴 인식을 위한 listener

    public interface FaceListener {
        /**
         * Called from faceDetectionListener with the camera's face array as received.
         */
        void onFaces(Camera.Face[] faces);
    }

}
