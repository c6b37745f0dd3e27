/*
 * Shows a single bitmap on a GLSurfaceView: setImageBitmap uploads it as a texture through
 * ImageNativeLibrary, and updateCrop scales a full-screen quad and fills texture coordinates for
 * the current rotation and flips. Drawing is delegated to an AdjustShader, whose init and output
 * size are applied on the first onDrawFrame after each onSurfaceCreated. Each frame clears the
 * viewport and draws only when an image is loaded and a shader was given.
 */
package com.elvaren.android.engine.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.base.common.TextureCoords;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.Log2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PreviewRenderer implements GLSurfaceView.Renderer {

	/**
	 * Corners in clip space, in the order bottom-left, bottom-right, top-left, top-right;
	 * updateCrop derives the scaled quad from these values and never changes the array.
	 */
	private final float[] vertexCoords = {
			-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f,
	};

	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;

	private int textureId = -1;

	private int imageWidth;
	private int imageHeight;

	private int viewportWidth;
	private int viewportHeight;

	private boolean imageLoaded;
	private boolean surfaceReady;

	private AdjustShader frameCallback;

	private Rotation rotation = Rotation.NORMAL;
	private boolean flipHorizontal = false;
	private boolean flipVertical = false;

	public PreviewRenderer(AdjustShader cb) {
		frameCallback = cb;

		vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vertexBuffer.put(vertexCoords).position(0);

		// Sized for TextureCoords.coords but left empty until updateCrop fills it.
		textureBuffer = ByteBuffer.allocateDirect(TextureCoords.coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// Without a shader the flag stays false, and the first-frame init is skipped.
		if (frameCallback != null) {
			surfaceReady = true;
		}
		Log2.Logger2.e("onSurfaceCreated ");
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		viewportWidth = width;
		viewportHeight = height;
		// Re-scales only when an image exists, because updateCrop divides by the image size.
		if (imageLoaded) {
			updateCrop();
		}
		Log2.Logger2.e("onSurfaceChanged width : " + width + " height : " + height);
	}

	@SuppressLint("WrongCall")
	@Override
	public void onDrawFrame(GL10 unused) {
		if (unused == null)
			return;

		// onOutputSizeChanged is sent only here, so a later onSurfaceChanged on its own does not
		// reach the shader.
		if (surfaceReady && frameCallback != null) {
			frameCallback.init();
			frameCallback.onOutputSizeChanged(viewportWidth, viewportHeight);
			surfaceReady = false;
		}

		GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		if (imageLoaded && frameCallback != null) {
			frameCallback.onDraw(textureId, null, vertexBuffer, textureBuffer);
		}
	}

	/**
	 * Issues GLES20 calls, so it and setImageBitmap must run on the thread that holds the GL
	 * context.
	 */
	public void releaseTexture() {
		GLES20.glDeleteTextures(1, new int[] {
			textureId
		}, 0);
		textureId = -1;
		imageLoaded = false;
	}

	public void setImageBitmap(Bitmap src, boolean recycle) {
		if (src == null || src.isRecycled()) {
			Log2.Logger2.e("setImageBitmap error : " + (src == null) + " " + ((src == null || src.isRecycled()) ? true : false));
			return;
		}

		Log2.Logger2.f("trace crash setImageBitmap0");

		GLES20.glDeleteTextures(1, new int[] {
			textureId
		}, 0);
		textureId = -1;
		imageLoaded = false;

		Bitmap resizeBitmap = null;

		Log2.Logger2.e("setImageBitmap start resizeBitmap jni : " + (src.getWidth() % 2 == 1));
		Log2.Logger2.f("trace crash setImageBitmap1");
		// Pad odd widths by one pixel before uploading the texture
		if (src.getWidth() % 2 == 1) {
			Paint paint = new Paint();
			paint.setDither(false);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			// The copy is one pixel wider and cleared to transparent, with src drawn at the
			// origin, so the extra right column stays transparent; imageWidth below still takes
			// the source width.
			resizeBitmap = Bitmap.createBitmap(src.getWidth() + 1, src.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resizeBitmap);
			canvas.drawARGB(0, 0, 0, 0);
			canvas.drawBitmap(src, 0, 0, paint);
		}
		Log2.Logger2.f("trace crash setImageBitmap2");
		imageLoaded = true;
		// Uploads the padded copy when one was made; the returned id replaces textureId, and the
		// copy is recycled right after the upload.
		textureId = ImageNativeLibrary.glTexImage2D((resizeBitmap != null) ? resizeBitmap : src, -1);
		Log2.Logger2.e("setImageBitmap start resizeBitmap jni end : " + (src.getWidth() % 2 == 1));
		Log2.Logger2.f("trace crash setImageBitmap3");
		if (resizeBitmap != null && !resizeBitmap.isRecycled()) {
			resizeBitmap.recycle();
			BaseUtil.releaseMemory();
		}

		imageWidth = src.getWidth();
		imageHeight = src.getHeight();
		Log2.Logger2.f("trace crash setImageBitmap4");

		updateCrop();
		Log2.Logger2.f("trace crash setImageBitmap5");
	}

	// Scales the vertex coordinates so the image fills the viewport (center crop)
	private void updateCrop() {
		// With rotation 90 or 270 the output sides are swapped before scaling. Example with no
		// rotation, a 1000x1000 image and a 1080x1920 viewport: ratio is max(1.08, 1.92) = 1.92,
		// the scaled size is 1920x1920, ratio1 is about 1.778 and ratio2 is 1, so x stays at ±1
		// and y becomes about ±0.5625, giving a 1080x1080 quad centred vertically.
		float outputWidth = viewportWidth;
		float outputHeight = viewportHeight;
		if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
			outputHeight = viewportWidth;
			outputWidth = viewportHeight;
		}
		float ratio = Math.max(outputWidth / imageWidth, outputHeight / imageHeight);
		int imageWidthNew = Math.round(imageWidth * ratio);
		int imageHeightNew = Math.round(imageHeight * ratio);

		float ratio1 = imageWidthNew / outputWidth;
		float ratio2 = imageHeightNew / outputHeight;

		Log2.Logger2.e("  " + imageWidthNew + " x " + imageHeightNew + "   " + ratio1 + " x " + ratio2);

		float[] cube = vertexCoords;
		float[] textureCords = TextureCoords.getCoords(rotation, flipHorizontal, flipVertical);
		float[] cube2 = new float[8];
		// x values are divided by ratio2, and y values by ratio1.
		cube2[0] = cube[0] / ratio2;
		cube2[1] = cube[1] / ratio1;
		cube2[2] = cube[2] / ratio2;
		cube2[3] = cube[3] / ratio1;
		cube2[4] = cube[4] / ratio2;
		cube2[5] = cube[5] / ratio1;
		cube2[6] = cube[6] / ratio2;
		cube2[7] = cube[7] / ratio1;

		vertexBuffer.clear();
		vertexBuffer.put(cube2).position(0);
		textureBuffer.clear();
		textureBuffer.put(textureCords).position(0);
	}

	/**
	 * Takes effect only at the next updateCrop, which runs from setImageBitmap or from a surface
	 * change while an image is loaded.
	 */
	public void setRotation(final Rotation rotation) {
		this.rotation = rotation;
	}

	public void setRotationAndFlip(Rotation rotation, boolean horizontal, boolean vertical) {
		flipHorizontal = horizontal;
		flipVertical = vertical;
		setRotation(rotation);
	}

	public void release() {
		releaseTexture();
	}
}
