/*
 * Draws a bitmap clipped to a rounded rectangle or an oval, with an optional border, as an Android
 * Drawable. The bitmap is painted through a clamped BitmapShader whose local matrix maps bitmap
 * pixels onto fillRect. onBoundsChange and setScaleType run updateMatrix, which places fillRect
 * and strokeRect for the current ScaleType and border width; draw then strokes strokeRect and
 * fills fillRect. The static helpers convert other drawables, going down into LayerDrawable
 * layers, so a layered image can be rounded in place. The border color follows the drawable state
 * through a ColorStateList.
 */
package com.elvaren.base.ui;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView.ScaleType;

import com.elvaren.base.util.Log2;

public class RoundedBitmapDrawable extends Drawable {

	private final RectF boundsRect = new RectF(); // Drawable bounds.
	private final RectF fillRect = new RectF(); // Fill bounds.
	private final RectF bitmapRect = new RectF(); // Bitmap bounds.
	private final RectF strokeRect = new RectF(); // Stroke bounds.

	/**
	 * Shader of the fill paint; it samples the bitmap through shaderMatrix, and CLAMP repeats edge
	 * pixels wherever the mapped bitmap does not reach.
	 */
	private final BitmapShader shader;

	private final Matrix shaderMatrix = new Matrix();
	private float cornerRadius = 0;

	private boolean oval = false;

	private float borderWidth = 0;
	/**
	 * Starts as plain black; a stateful list passed to setBorderColor makes the whole drawable
	 * stateful.
	 */
	private ColorStateList borderColor = ColorStateList.valueOf(Color.BLACK);

	private final int bitmapWidth;
	private final int bitmapHeight;

	/**
	 * FIT_XY has no case of its own in updateMatrix and is handled by the default branch.
	 */
	private ScaleType scaleType = ScaleType.FIT_XY;

	private final Paint fillPaint;
	private final Paint strokePaint;

	/* ***********************************************************
	 * For generating drawables
	 * ********************************************************* */

	public static Drawable fromBitmap(Bitmap bitmap) {
		// Null in gives null out, so callers can pass an absent bitmap straight through.
		if (bitmap == null)
			return null;
		return new RoundedBitmapDrawable(bitmap);
	}

	public static Drawable fromDrawable(Drawable drawable) {
		if (drawable == null)
			return null;
		// Drawables that are already rounded, and plain color drawables, have no bitmap to shade
		// and are returned unchanged.
		if (drawable instanceof RoundedBitmapDrawable)
			return drawable;

		if (drawable instanceof ColorDrawable)
			return drawable;

		// Check for LayerDrawable
		if (drawable instanceof LayerDrawable) {
			LayerDrawable layer = (LayerDrawable) drawable;
			int numberOfLayer = layer.getNumberOfLayers();
			// Layers get their index as a temporary id so each replacement hits its own layer.
			int[] ids = new int[numberOfLayer];
			for (int i = 0; i < numberOfLayer; i++) {
				ids[i] = layer.getId(i);
				layer.setId(i, i);
			}
			// Each layer is converted recursively, so layer drawables nested inside layers are
			// handled as well.
			for (int i = 0; i < numberOfLayer; i++) {
				Drawable layerDrawable = layer.getDrawable(i);
				layer.setDrawableByLayerId(i, fromDrawable(layerDrawable));
			}
			// The original ids are put back so id lookups on the layer drawable keep working after
			// the swap.
			for (int i = 0; i < numberOfLayer; i++) {
				layer.setId(i, ids[i]);
			}
			return layer;
		}

		// Anything else is rasterised; if that gives no bitmap, the failure is logged and the
		// original drawable is returned as is.
		Bitmap bm = toBitmap(drawable);
		if (bm != null) {
			return new RoundedBitmapDrawable(bm);
		}
		Log2.Logger2.d("Failed to create bitmap from drawable!");
		return drawable;
	}

	public static Bitmap toBitmap(Drawable drawable) {
		// A BitmapDrawable hands back its own bitmap, at the bitmap's size rather than the
		// drawable's bounds.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		// force bitmap of desired type, regardless of original
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = null;
		// Drawables without a positive intrinsic size (Drawable reports -1 by default) give null
		// instead of a bitmap.
		if (width > 0 && height > 0) {
			bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The drawable is stretched over the whole bitmap before drawing, which changes its
			// bounds as a side effect.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	public RoundedBitmapDrawable(Bitmap bitmap) {

		this.bitmapWidth = bitmap.getWidth();
		this.bitmapHeight = bitmap.getHeight();
		bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);

		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setShader(shader);

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		// The current state is read so a stateful list starts on the matching color; borderWidth
		// is still 0, so no border shows until setBorderWidth.
		strokePaint.setColor(borderColor.getColorForState(getState(), Color.BLACK));
		strokePaint.setStrokeWidth(borderWidth);
	}

	/* ***********************************************************
	 * Border color
	 * ********************************************************* */

	@Override
	public boolean isStateful() {
		return borderColor.isStateful();
	}

	@Override
	protected boolean onStateChange(int[] state) {
		// Returning true when the color changed tells the framework to redraw; an unchanged color
		// defers to the base class.
		int newColor = borderColor.getColorForState(state, 0);
		if (strokePaint.getColor() != newColor) {
			strokePaint.setColor(newColor);
			return true;
		}
		else {
			return super.onStateChange(state);
		}
	}

	private void updateMatrix() {
		float dx, dy;
		float scale = 1.0f;
		// Defaults for the cases that do not set their own: the stroke covers the bounds, and the
		// fill is the bounds shrunk by the border on each side.
		strokeRect.set(boundsRect);
		fillRect.set(borderWidth, borderWidth, strokeRect.width() - borderWidth, strokeRect.height() - borderWidth);

		switch (scaleType) {
			case CENTER:

				strokeRect.set(boundsRect);
				fillRect.set(borderWidth, borderWidth, strokeRect.width() - borderWidth, strokeRect.height() - borderWidth);

				shaderMatrix.set(null);

				// Center the bitmap without scaling
				dx = (fillRect.width() - bitmapWidth) * 0.5f;
				dy = (fillRect.height() - bitmapHeight) * 0.5f;
				shaderMatrix.setTranslate((int) (dx + 0.5f),
					(int) (dy + 0.5f));
				break;
			case CENTER_CROP:
				strokeRect.set(boundsRect);
				fillRect.set(borderWidth, borderWidth, strokeRect.width() - borderWidth, strokeRect.height() - borderWidth);

				shaderMatrix.set(null);

				dx = 0;
				dy = 0;

				// Scale to cover the fill area and center the overflow
				if (bitmapWidth * fillRect.height() > fillRect.width() * bitmapHeight) {
					scale = fillRect.height() / (float) bitmapHeight;
					dx = (fillRect.width() - bitmapWidth * scale) * 0.5f;
				}
				else {
					scale = fillRect.width() / (float) bitmapWidth;
					dy = (fillRect.height() - bitmapHeight * scale) * 0.5f;
				}

				shaderMatrix.setScale(scale, scale);
				shaderMatrix.postTranslate((int) (dx + 0.5f) + borderWidth,
					(int) (dy + 0.5f) + borderWidth);

				break;
			case CENTER_INSIDE:
				shaderMatrix.set(null);

				// The bitmap is only ever shrunk. Example: 400x200 in 100x100 bounds gives scale
				// min(0.25, 0.5) = 0.25, a 100x50 image, dx 0 and dy (50 * 0.5 + 0.5) cast to 25.
				if (bitmapWidth <= boundsRect.width() && bitmapHeight <= boundsRect.height()) {
					scale = 1.0f;
				}
				else {
					scale = Math.min((float) boundsRect.width() / (float) bitmapWidth,
						(float) boundsRect.height() / (float) bitmapHeight);
				}
				dx = (int) ((boundsRect.width() - bitmapWidth * scale) * 0.5f + 0.5f);
				dy = (int) ((boundsRect.height() - bitmapHeight * scale) * 0.5f + 0.5f);

				shaderMatrix.setScale(scale, scale);
				shaderMatrix.postTranslate(dx, dy);

				// The border follows the placed image (0,25,100,75 in the example), the fill sits
				// inside it by the border width, and the matrix is rebuilt to map the whole bitmap
				// onto that fill.
				strokeRect.set(bitmapRect);
				shaderMatrix.mapRect(strokeRect);
				fillRect.set(strokeRect.left + borderWidth, strokeRect.top + borderWidth,
					strokeRect.right - borderWidth, strokeRect.bottom - borderWidth);
				shaderMatrix.setRectToRect(bitmapRect, fillRect, Matrix.ScaleToFit.FILL);

				break;
			case FIT_CENTER:
				// The bitmap's aspect ratio is kept and the image is centred to find the frame;
				// the bitmap is then refit into the inset fill, so the border sits around the
				// image instead of over it.
				strokeRect.set(bitmapRect);

				shaderMatrix.setRectToRect(bitmapRect, boundsRect, Matrix.ScaleToFit.CENTER);
				shaderMatrix.mapRect(strokeRect);

				fillRect.set(strokeRect.left + borderWidth, strokeRect.top + borderWidth,
					strokeRect.right - borderWidth, strokeRect.bottom - borderWidth);

				shaderMatrix.setRectToRect(bitmapRect, fillRect, Matrix.ScaleToFit.FILL);

				break;
			case FIT_END:
				strokeRect.set(bitmapRect);
				// Same as FIT_CENTER, but aligned to the right and bottom edges.
				shaderMatrix.setRectToRect(bitmapRect, boundsRect, Matrix.ScaleToFit.END);
				shaderMatrix.mapRect(strokeRect);

				fillRect.set(strokeRect.left + borderWidth, strokeRect.top + borderWidth,
					strokeRect.right - borderWidth, strokeRect.bottom - borderWidth);

				shaderMatrix.setRectToRect(bitmapRect, fillRect, Matrix.ScaleToFit.FILL);

				break;
			case FIT_START:
				strokeRect.set(bitmapRect);
				// Same as FIT_CENTER, but aligned to the left and top edges.
				shaderMatrix.setRectToRect(bitmapRect, boundsRect, Matrix.ScaleToFit.START);
				shaderMatrix.mapRect(strokeRect);

				fillRect.set(strokeRect.left + borderWidth, strokeRect.top + borderWidth,
					strokeRect.right - borderWidth, strokeRect.bottom - borderWidth);

				shaderMatrix.setRectToRect(bitmapRect, fillRect, Matrix.ScaleToFit.FILL);
				break;
			default:
				// The bitmap is stretched over the whole fill, ignoring its aspect ratio.
				strokeRect.set(boundsRect);
				fillRect.set(borderWidth + 0, borderWidth + 0, strokeRect.width() - borderWidth, strokeRect.height() - borderWidth);

				shaderMatrix.set(null);
				shaderMatrix.setRectToRect(bitmapRect, fillRect, Matrix.ScaleToFit.FILL);
				break;
		}
		// A stroke is centred on its path, so with a border of 4 the path is inset by 2; the
		// stroke then covers 0..4 from the edge and meets the fill at 4.
		strokeRect.inset(borderWidth / 2.0f, borderWidth / 2.0f);
		shader.setLocalMatrix(shaderMatrix);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Every branch of updateMatrix reads boundsRect, so it must be copied first.
		boundsRect.set(bounds);
		updateMatrix();
	}

	/* ***********************************************************
	 * Drawing
	 * ********************************************************* */

	@Override
	public void draw(Canvas canvas) {
		if (oval) {
			// The border ring is drawn first, then the image inside it.
			if (borderWidth > 0) {
				canvas.drawOval(strokeRect, strokePaint);
				canvas.drawOval(fillRect, fillPaint);
			}
			else {
				canvas.drawOval(fillRect, fillPaint);
			}

		}
		else {
			if (borderWidth > 0) {
				canvas.drawRoundRect(strokeRect, cornerRadius, cornerRadius, strokePaint);
				// The inner radius shrinks by the border so the curves stay concentric: radius 10
				// with border 4 gives 6, and it is clamped at 0.
				canvas.drawRoundRect(fillRect, Math.max(cornerRadius - borderWidth, 0), Math.max(cornerRadius - borderWidth, 0), fillPaint);
			}
			else {
				canvas.drawRoundRect(fillRect, cornerRadius, cornerRadius, fillPaint);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// Alpha, color filter, dither and filtering go to the fill paint only; the border paint
		// keeps its own settings.
		fillPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		fillPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Rounded corners leave transparent pixels, so the drawable reports itself as translucent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setDither(boolean dither) {
		fillPaint.setDither(dither);
		invalidateSelf();
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		fillPaint.setFilterBitmap(filter);
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		// The intrinsic size is the bitmap's own size, whatever the scale type.
		return bitmapWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmapHeight;
	}

	public RoundedBitmapDrawable setCornerRadius(float radius) {
		// cornerRadius is read only in draw, so the shader matrix does not change.
		cornerRadius = radius;
		return this;
	}

	public RoundedBitmapDrawable setBorderWidth(int width) {
		// Only the paint width changes here; fillRect and strokeRect are recomputed by
		// updateMatrix, which runs from onBoundsChange and setScaleType.
		borderWidth = width;

		strokePaint.setStrokeWidth(borderWidth);

		return this;
	}

	public RoundedBitmapDrawable setBorderColor(ColorStateList colors) {
		// A null list becomes a single-color list of color 0.
		borderColor = colors == null ? ColorStateList.valueOf(0) : colors;

		strokePaint.setColor(borderColor.getColorForState(getState(), Color.BLACK));

		return this;
	}

	public RoundedBitmapDrawable setOval(boolean oval) {
		this.oval = oval;
		return this;
	}

	public RoundedBitmapDrawable setScaleType(ScaleType scaleType) {
		// Null is treated as FIT_XY, and the matrix is recomputed only when the type actually
		// changes.
		if (scaleType == null) {
			scaleType = ScaleType.FIT_XY;
		}
		if (this.scaleType != scaleType) {
			this.scaleType = scaleType;
			updateMatrix();
		}
		return this;
	}

}
