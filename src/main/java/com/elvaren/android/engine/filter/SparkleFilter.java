/*
 * Draws additive sparkle sprites over the current image: one textured quad per point, taken from
 * the first sparkle texture and placed relative to the image center. Points and bitmaps are set
 * ahead of time, the aspect ratio sets the quad scale, and onDraw reads all three on each draw.
 * Its enabled flag also tells FilterGroup whether to run the sparkle pass.
 */
package com.elvaren.android.engine.filter;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.elvaren.android.engine.texture.ImageTexture;

import java.util.ArrayList;

public class SparkleFilter extends ImageFilter {

  /**
   * The constructor reads these strings, so they must be assigned before the first instance is
   * made.
   */
  public static String vertexSource = "";
  public static String fragmentSource = "";

  public static int maxSparkles = 500;

  private boolean sparkleEnabled = false;
  private ArrayList<PointF> sparklePoints;
  private long startTime;
  private int textureUnit = 2;
  private ArrayList<Bitmap> sparkleBitmaps = new ArrayList<Bitmap>();
  private PointF lastPoint = new PointF();
  private ArrayList<ImageTexture> sparkleTextures = new ArrayList<ImageTexture>();
  private PointF scaleFactor = new PointF();
  private boolean flipY;

  @Override
  public ImageFilter copy() {
    return copySparkle();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copySparkle();
  }

  public SparkleFilter() {
    super(vertexSource, fragmentSource);
    sizeDependent = false;
  }

  @Override
  public void restart() {
    super.restart();
    startTime = System.currentTimeMillis();
    for (int i = 0; i < sparkleTextures.size(); i++){
      sparkleTextures.get(i).reset();
    }
  }

  public void setSparklePoints(ArrayList<PointF> points) {
    if (points == null) return;
    if (sparklePoints == null) sparklePoints = new ArrayList<PointF>();
    sparklePoints.clear();
    sparklePoints.addAll(points);
  }

  /**
   * Maps a point in 0..1 image space to an offset from the center. X is negated, and y is negated
   * unless flipY is set; for example, (0.75, 0.25) with flipY false becomes (-0.25, 0.25).
   */
  private void updatePoint(PointF p) {
    if (lastPoint == null)
      lastPoint = new PointF(-(p.x - 0.5f), (flipY ? 1 : -1) * (p.y - 0.5f));
    else lastPoint.set(-(p.x - 0.5f), (flipY ? 1 : -1) * (p.y - 0.5f));
  }

  public void setCenters(ArrayList<PointF> points) {
    setSparklePoints(points);
  }

  public void setTextures(ArrayList<Bitmap> bitmaps) {
    setSparkleBitmaps(bitmaps);
  }

  /**
   * The view's width over its height; the sparkle quads are scaled by it.
   */
  public void setDistance(float aspect) {
    setAspectRatio(aspect);
  }

  public void setEnabled(boolean pEnabled) {
    sparkleEnabled = pEnabled;
  }

  public boolean isEnabled() {
    return sparkleEnabled;
  }

  /**
   * A null list leaves the current textures in place. Otherwise every old texture not yet recycled
   * is released, and one texture is made per bitmap, in list order.
   */
  public void setSparkleBitmaps(ArrayList<Bitmap> pBitmaps) {
    sparkleBitmaps = pBitmaps;
    if (sparkleBitmaps != null) {
      for (ImageTexture iTexture : sparkleTextures) {
        if (!iTexture.isRecycled()) {
          iTexture.recycle();
        }
      }
      sparkleTextures.clear();

      for (Bitmap bm : sparkleBitmaps) {
        sparkleTextures.add(new ImageTexture(bm, false));
      }
    }
  }

  @Override
  protected void onDraw() {
    super.onDraw();

    if (sparkleEnabled) {
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
      // Only the first texture is used; when sparkles are enabled, at least one bitmap must
      // already be set, or get(0) throws.
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sparkleTextures.get(0).getId());
      GLES20.glUniform1i(getUniformLocation("sparkleTexture"), textureUnit);

      GLES20.glEnable(GLES20.GL_BLEND);
      // GL_ONE, GL_ONE adds the sparkle color onto what the target already holds.
      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

      if (sparklePoints != null && sparklePoints.size() > 0) {
        GLES20.glUniform1i(getUniformLocation("apply"), 1);

        for (int i = 0; i < sparklePoints.size(); i++){
          updatePoint(sparklePoints.get(i));
          // Example: aspect 0.5 gives scale (16, 32), so a point at (0.75, 0.25) is translated by
          // (-4, 8).
          GLES20.glUniform2f(getUniformLocation("translate"), lastPoint.x * scaleFactor.x, lastPoint.y * scaleFactor.y);
          GLES20.glUniform2f(getUniformLocation("scale"), scaleFactor.x, scaleFactor.y);
          GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
      } else {
        GLES20.glUniform1i(getUniformLocation("apply"), 0);
      }
    } else {
      GLES20.glUniform1i(getUniformLocation("apply"), 0);
    }

    // Blending is turned off on every path, even when this draw never enabled it.
    GLES20.glDisable(GLES20.GL_BLEND);
  }

  /**
   * Only the points are copied, and the list clone is shallow, so the copy shares the PointF
   * objects; the enabled state, bitmaps, textures and scale start fresh.
   */
  public SparkleFilter copySparkle() {
    SparkleFilter sparkleFilter = new SparkleFilter();

    if (sparklePoints != null) {
      sparkleFilter.setSparklePoints((ArrayList<PointF>) sparklePoints.clone());
    }
    return sparkleFilter;
  }

  /**
   * The x scale is fixed at 16 and the y scale is 16 divided by width over height, so taller views
   * get taller quads.
   */
  public void setAspectRatio(float aspect) {
    scaleFactor.set(16, 16f / aspect);
  }


  /**
   * Recycles the bitmaps only; textures built from them stay until the next setSparkleBitmaps
   * call.
   */
  public void recycleBitmaps() {
    if (sparkleBitmaps != null) {
      for (Bitmap bitmap : sparkleBitmaps) {
        if (bitmap != null && !bitmap.isRecycled())
          bitmap.recycle();
      }
    }
  }
}
