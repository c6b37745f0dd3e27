/*
 * Wraps OpenGL ES 2.0 and Android bitmap work: compiling and linking shader programs, uploading
 * float arrays into buffer objects, setting texture parameters, turning int pixel arrays into
 * rotated or mirrored bitmaps, and reading GPU limits into static state. Every GLES20 call needs a
 * current GL context on the calling thread, so detectGpuTier and initMaxSizes should run once one
 * exists and before code reads gpuTier, glRenderer or the EngineBase size fields.
 */
package com.elvaren.android.engine.base.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.os.Build;

import com.elvaren.android.engine.base.EngineBase;
import com.elvaren.base.util.Log2.Logger2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

public class GlUtils {

    /**
     * Ranges from 0 to 2 as set by classifyGpu, and stays 2 until detectGpuTier runs.
     */
    static public int gpuTier = 2;
    static public String glRenderer = "";

    /**
     * Returns the shader name, or 0 after logging the info log when compilation fails; 0 is never
     * a valid name, so callers test for it.
     */
    static public int compileShader(String str, int type) {
        int[] cstatus = new int[1];

        int mShader1 = GLES20.glCreateShader(type);    //인스턴스 생성..
        GLES20.glShaderSource(mShader1, str);
        GLES20.glCompileShader(mShader1);

        GLES20.glGetShaderiv(mShader1, GLES20.GL_COMPILE_STATUS, cstatus, 0);
        if (cstatus[0] == GLES20.GL_FALSE) {
            Logger2.error("Compilation\n" + GLES20.glGetShaderInfoLog(mShader1));
            return 0;
        }
        return mShader1;
    }

    static public int createProgram(String vertex, String pixel) {
        int retValue = 0;

        int[] status = new int[1];
        int vShader, pShader;
        vShader = compileShader(vertex, GLES20.GL_VERTEX_SHADER);
        if (vShader == 0) {
            Logger2.error("Vertex Shader Failed");
            return 0;
        }
        pShader = compileShader(pixel, GLES20.GL_FRAGMENT_SHADER);
        if (pShader == 0) {
            Logger2.error("Fragment Shader Failed");
            return 0;
        }

        retValue = GLES20.glCreateProgram();
        GLES20.glAttachShader(retValue, vShader);
        GLES20.glAttachShader(retValue, pShader);
        GLES20.glLinkProgram(retValue);

        GLES20.glGetProgramiv(retValue, GLES20.GL_LINK_STATUS, status, 0);
        // GL_FALSE is 0, so any non-positive status counts as a failed link.
        if (status[0] <= 0) {
            Logger2.error("Linking Failed");
            retValue = 0;
        } else {
            // A linked program keeps its code, so the shaders can be flagged for deletion; GL
            // frees them when the program is deleted.
            GLES20.glDeleteShader(vShader);
            GLES20.glDeleteShader(pShader);

        }
        return retValue;
    }

    /**
     * Unlike createProgram, this throws a RuntimeException on failure instead of returning 0, and
     * leaves the shaders to the caller.
     */
    static public int linkProgram(int vertexShader, int fragmentShader)
            throws GLException {
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("Could not create program");
        }

        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Logger2.debug("Could not link program detail " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);

            throw new RuntimeException("Could not link program : " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    static public int createVbo(float[] A) {
        return createVbo(toFloatBuffer(A));
    }

    static public int createVbo(FloatBuffer buf) {
        int[] v = new int[1];
        GLES20.glGenBuffers(v.length, v, 0);
        updateBuffer(v[0], buf);
        return v[0];
    }

    static public void updateBuffer(int vbo, float[] A) {
        updateBuffer(vbo, toFloatBuffer(A));
    }

    /**
     * Uploads the whole buffer at 4 bytes per float, sized by capacity, so 12 floats send 48
     * bytes; unbinding afterwards leaves GL_ARRAY_BUFFER at 0.
     */
    static public void updateBuffer(int vbo, FloatBuffer buf) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buf.capacity() * 4, buf, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    static public FloatBuffer toFloatBuffer(float[] A) {
        // GL reads client memory directly, so the buffer must be direct and in native order;
        // position resets to 0 so the upload starts at the first float.
        FloatBuffer buf = ByteBuffer.allocateDirect(A.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) buf.put(A)).position(0);
        return buf;
    }

    public static Bitmap createFlippedBitmap(int[] image, int width, int height, Bitmap.Config argbf, int orientation, boolean flip, boolean shotrealori) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The colour matrix swaps the red and blue channels and keeps green and alpha.
        ColorMatrix matrix = new ColorMatrix(new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        paint.setColorFilter(filter);

        int s = 0;
        Bitmap temp;
        // At 90 or 270 the output is height by width and s recentres the turned image; e.g. 1920
        // by 1080 gives a 1080 by 1920 bitmap and s = 420.
        if (orientation % 180 == 0) {
            temp = Bitmap.createBitmap(width, height, argbf);
        } else {
            temp = Bitmap.createBitmap(height, width, argbf);
            s = (width - height) / 2;
        }

        Logger2.debug("createBitmap ori : " + orientation + " C.shotRealOri : " + shotrealori);
        Canvas canvas = new Canvas(temp);
        Matrix mt = new Matrix();


        // Rotations pivot on the source centre; 0 gets a half turn, while 180 and any unlisted
        // value get none.
        if (orientation == 0) {
            mt.postRotate(180, width / 2, height / 2);
        } else if (orientation == 90) {
            mt.postRotate(90, width / 2, height / 2);

        } else if (orientation == 180) {
        } else if (orientation == 270) {
            mt.postRotate(-90, width / 2, height / 2);
        }

        // The horizontal mirror is applied unless flip is true and shotrealori is false.
        if (flip) {
            if (shotrealori)
                mt.postScale(-1, 1, width / 2, height / 2);
        } else {
            mt.postScale(-1, 1, width / 2, height / 2);
        }
        // A quarter turn of 1920 by 1080 about (960, 540) spans x 420..1500 and y -420..1500;
        // moving by (-420, 420) fills the 1080 by 1920 bitmap exactly.
        if (s != 0)
            mt.postTranslate(-s, s);
        canvas.concat(mt);
        // Reads width pixels per row from offset 0; hasAlpha false draws every pixel opaque.
        canvas.drawBitmap(image, 0, width, 0, 0, width, height, false, paint);
        return temp;
    }

    public static Bitmap createRotatedBitmap(int[] image, int width, int height, Bitmap.Config argbf, int orientation, boolean mirror) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrix matrix = new ColorMatrix(new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        paint.setColorFilter(filter);

        // Output keeps the source size; 270 gets a half turn via scale (-1, -1) about the centre,
        // and other values a vertical flip only.
        Bitmap temp = Bitmap.createBitmap(width, height, argbf);


        Canvas canvas = new Canvas(temp);
        Matrix mt = new Matrix();


        if (orientation == 270) {
            Logger2.debug("createBitmap coll front " + orientation + " " + mirror);
            mt.postScale(-1, -1, width / 2, height / 2);
        } else {
            Logger2.debug("createBitmap coll back " + orientation + " " + mirror);
            mt.postScale(1, -1, width / 2, height / 2);
        }


        canvas.concat(mt);
        canvas.drawBitmap(image, 0, width, 0, 0, width, height, false, paint);
        return temp;
    }

    /**
     * Acts on the texture bound to target: filter1 sets magnification, filter2 minification, and
     * both axes clamp to edge, which ES 2.0 needs for non-power-of-two textures.
     */
    static public void setTextureFilter(int target, int filter1, int filter2) {
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, filter1);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, filter2);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }


    static public void detectGpuTier() {
        glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
        gpuTier = classifyGpu(glRenderer);
    }

    /**
     * Substrings are matched in order, so each listed model must stay above its family's
     * catch-all; e.g. "Mali-T760" gives 1, "Mali-G71" reaches the plain Mali check and gives 0,
     * and an unlisted "Adreno 530" falls through to 1.
     */
    private static int classifyGpu(String renderer) {
        // Mali - listed models are tier 1, any other Mali is tier 0
        if (renderer.contains("Mali-T880")) return 1;
        if (renderer.contains("Mali-T760")) return 1;
        if (renderer.contains("Mali-T628")) return 1;
        if (renderer.contains("Mali-T624")) return 1;
        if (renderer.contains("Mali")) return 0;

        // PowerVR
        if (renderer.contains("PowerVR SGX 544")) return 0;
        if (renderer.contains("PowerVR")) return 1;

        // Exynos
        if (renderer.contains("Exynos 8")) return 2;
        if (renderer.contains("Exynos 7")) return 1;
        if (renderer.contains("Exynos")) return 0;

        // Adreno (Snapdragon)
        if (renderer.contains("Adreno 330")) return 1;
        if (renderer.contains("Adreno 510")) return 1;
        if (renderer.contains("Adreno 320")) return 1;
        if (renderer.contains("Adreno 306")) return 0;
        if (renderer.contains("Adreno 405")) return 0;

        // Any other GPU defaults to tier 1
        return 1;
    }

    static public void initMaxSizes() {
        int[] size = new int[1];
        int max = 0;
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        // The texture limit is capped at 8000 for lowerBound and deviceLevel, while upperBound
        // keeps the raw limit.
        if (Build.MODEL.toUpperCase(Locale.US).contains("SM-N900")) {
            max = Math.min(size[0], 8000);
            EngineBase.lowerBound = (int) Math.min(size[0], max);
        } else {
            max = (int) Math.min(size[0], 8000);
            EngineBase.lowerBound = (int) Math.min(size[0], max);
        }

        EngineBase.deviceLevel = max;
        EngineBase.upperBound = size[0];

        // A query that reported 0 falls back to 3000.
        if (EngineBase.deviceLevel == 0)
            EngineBase.deviceLevel = 3000;
        if (EngineBase.upperBound == 0)
            EngineBase.upperBound = 3000;

        Logger2.debug("maxSize : " + max + "  maxTexture : " + size[0]);

        GLES20.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE, size, 0);
        // The reused array now holds the renderbuffer limit, so deviceLevel ends as the smaller of
        // it and the capped texture size; limits of 16384 and 16384 give upperBound 16384,
        // lowerBound 8000 and deviceLevel 8000.
        EngineBase.deviceLevel = Math.min((int) size[0], max);
        Logger2.debug("maxSize : " + EngineBase.deviceLevel + "  maxTexture : " + size[0]);
    }

}
