/*
 * Feeds a star shader its parameters: up to 25 star positions, two colors, a fixed scale and a
 * pair of 2x2 rotation matrices. onSizeChanged rebuilds the matrices from the ratio of the
 * output's shorter side to its longer side, and applyUniforms uploads them from direct float
 * buffers on every call. Setting points through setStarPoints also turns the shader's apply flag
 * on.
 */
package com.elvaren.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.elvaren.base.util.Log2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class StarFilter extends ImageFilter {

  /**
   * The constructor reads this string, so it must be assigned before an instance is created.
   */
  public static String fragmentSource = "";

  private boolean applyStars = false;
  private ArrayList<PointF> starPoints;
  private double angle = 0.785398;
  private long startTime;
  private int starIndex = -1;
  private float starOffset = -1;
  private float starRed = 1;
  private float starGreen = 1;
  private float starBlue = 1;
  private float secondRed = 1;
  private float secondGreen = 1;
  private float secondBlue = 1;

  private float[] leftMatrixValues = new float[4];
  private float[] rightMatrixValues = new float[4];

  /**
   * Fields initialise in order, so these wrap the still-zero arrays; until onSizeChanged runs,
   * both matrices upload as all zeros.
   */
  FloatBuffer leftMatrixBuffer = createFloatBuffer(leftMatrixValues);
  FloatBuffer rightMatrixBuffer = createFloatBuffer(rightMatrixValues);

  @Override
  public ImageFilter copy() {
    return copyStar();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copyStar();
  }

  public StarFilter() {
    super("attribute vec4 aPosition;\n" +
        "attribute vec4 aTextureCoord;\n" +
        "varying mediump vec2 vTextureCoord;\n" +
        "void main() {\n" +
        "gl_Position = aPosition;\n" +
        "vTextureCoord = aTextureCoord.xy;\n" +
        "}\n",
      fragmentSource);
  }

  @Override
  public void restart() {
    super.restart();
    startTime = System.currentTimeMillis();
    angle = 0.785398;
  }

  public void setStarPoints(ArrayList<PointF> points) {
    if (points == null) return;
    if (starPoints == null) starPoints = new ArrayList<PointF>();
    starPoints.clear();
    starPoints.addAll(points);
    applyStars = true;
  }

  public void setStarColor(float red, float green, float blue) {
    this.starRed = red;
    this.starGreen = green;
    this.starBlue = blue;

    Log2.Logger2.e("setStarColor : " + starRed + " " + starGreen + " " + starBlue);
  }

  @Override
  protected void applyUniforms() {
    GLES20.glUniform3f(getUniformLocation("iColor"), starRed, starGreen, starBlue);
    GLES20.glUniform3f(getUniformLocation("iColor2"), secondRed, secondGreen, secondBlue);

    if (starPoints != null && starPoints.size() > 0 && applyStars) {
      GLES20.glUniform1i(getUniformLocation("apply"), 1);

      // Packs the points as x,y pairs into 50 floats, so at most 25 points are sent and the
      // remaining slots hold -1. With 3 points, floats 0 to 5 hold them and floats 6 to 49 are -1.
      final float[] points = new float[50];
      for (int p = 0, s = 0; p < points.length; p += 2) {
        if (s < starPoints.size()) {
          points[p]     = starPoints.get(s).x;
          points[p + 1] = starPoints.get(s).y;
          s++;
        } else {
          points[p]     = -1;
          points[p + 1] = -1;
        }
      }

      // starSize receives the float count, 50, not the number of points.
      GLES20.glUniform1i(getUniformLocation("starSize"), points.length);
      GLES20.glUniform1fv(getUniformLocation("iPoint"), points.length, points, 0);
      long elapsed = System.currentTimeMillis() - startTime;
    } else {
      GLES20.glUniform1i(getUniformLocation("starSize"), 0);
      GLES20.glUniform1i(getUniformLocation("apply"), 0);
    }
    GLES20.glUniform1f(getUniformLocation("iScale"), .000025f);
    GLES20.glUniformMatrix2fv(getUniformLocation("leftMatrix45"), 1, false, leftMatrixBuffer);
    GLES20.glUniformMatrix2fv(getUniformLocation("rightMatrix45"), 1, false, rightMatrixBuffer);
  }

  public StarFilter copyStar() {
    // The copy gets the points (which also set applyStars) and the main color; its matrices wait
    // for its own onSizeChanged call.
    StarFilter overlayFilter = new StarFilter();

    if (starPoints != null) {
      overlayFilter.setStarPoints((ArrayList<PointF>) starPoints.clone());
    }
    overlayFilter.setStarColor(starRed, starGreen, starBlue);

    return overlayFilter;
  }

  @Override
  public void onSizeChanged(int width, int height) {
    super.onSizeChanged(width, height);
    angle = 0.785398;
    // The base angle is scaled by the short side over the long side; a 1080 by 1920 output gives
    // 0.5625, so the angle becomes about 0.4418.
    double ominusd = Math.min(width, height);
    double omaxus = Math.max(width, height);
    double tmp = ominusd / omaxus;
    Log2.Logger2.e("robin : PI4 - " + (angle) + " tmp - " + tmp + " result - " + (angle * (tmp - angle)));
    angle *= tmp;
    Arrays.fill(leftMatrixValues, 0f);
    Arrays.fill(rightMatrixValues, 0f);
    // GL reads these column-major when transpose is false, so the left and right matrices rotate
    // by the same angle in opposite directions.
    leftMatrixValues[0]  =  (float) Math.cos(angle);
    leftMatrixValues[1]  = (float) -Math.sin(angle);
    leftMatrixValues[2]  =  (float) Math.sin(angle);
    leftMatrixValues[3]  =  (float) Math.cos(angle);
    rightMatrixValues[0] =  (float) Math.cos(angle);
    rightMatrixValues[1] =  (float) Math.sin(angle);
    rightMatrixValues[2] = (float) -Math.sin(angle);
    rightMatrixValues[3] =  (float) Math.cos(angle);

    // New buffers replace the old ones, so the next applyUniforms call uploads the updated values.
    leftMatrixBuffer = createFloatBuffer(leftMatrixValues);
    ((Buffer) leftMatrixBuffer).position(0);
    rightMatrixBuffer = createFloatBuffer(rightMatrixValues);
    ((Buffer) rightMatrixBuffer).position(0);
  }

  private FloatBuffer createFloatBuffer(float[] src) {
    // The buffer is direct and in native byte order, four bytes per float, as GL reads client
    // memory; its position is rewound so uploads start at the first value.
    ByteBuffer dstBuffer = ByteBuffer.allocateDirect(src.length * 4);
    dstBuffer.order(ByteOrder.nativeOrder());
    FloatBuffer dst = dstBuffer.asFloatBuffer();
    dst.put(src);
    ((Buffer) dst).position(0);
    return dst;
  }
}
