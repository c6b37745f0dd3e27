/*
 * Base for 3x3 neighborhood filters: its vertex shader passes the fragment shader the current
 * texture coordinate plus the eight around it, each one texel step away. onSizeChanged derives the
 * step from the output size, and every draw sends it as two uniforms. Callers supply only the
 * fragment shader.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class TexelSizeFilter extends ImageFilter {

  protected float texelWidth;
  protected float texelHeight;
  private int outputWidth;
  private int outputHeight;
  protected float texelSizeScale = 1;

  public TexelSizeFilter(final String fragmentShader) {
    // Top subtracts the height step and bottom adds it, so top-right adds width and subtracts
    // height, while bottom-left does the reverse.
    super("attribute vec4 aPosition;" +
        "attribute vec4 aTextureCoord;" +
        "uniform mediump float texelWidth;" +
        "uniform mediump float texelHeight;" +
        "varying mediump vec2 textureCoordinate;" +
        "varying mediump vec2 leftTextureCoordinate;" +
        "varying mediump vec2 rightTextureCoordinate;" +
        "varying mediump vec2 topTextureCoordinate;" +
        "varying mediump vec2 topLeftTextureCoordinate;" +
        "varying mediump vec2 topRightTextureCoordinate;" +
        "varying mediump vec2 bottomTextureCoordinate;" +
        "varying mediump vec2 bottomLeftTextureCoordinate;" +
        "varying mediump vec2 bottomRightTextureCoordinate;" +
        "void main() {" +
        "gl_Position = aPosition;" +

        "mediump vec2 widthStep = vec2(texelWidth, 0.0);" +
        "mediump vec2 heightStep = vec2(0.0, texelHeight);" +
        "mediump vec2 widthHeightStep = vec2(texelWidth, texelHeight);" +
        "mediump vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);" +

        "textureCoordinate = aTextureCoord.xy;" +
        "leftTextureCoordinate = textureCoordinate - widthStep;" +
        "rightTextureCoordinate = textureCoordinate + widthStep;" +

        "topTextureCoordinate = textureCoordinate - heightStep;" +
        "topLeftTextureCoordinate = textureCoordinate - widthHeightStep;" +
        "topRightTextureCoordinate = textureCoordinate + widthNegativeHeightStep;" +

        "bottomTextureCoordinate = textureCoordinate + heightStep;" +
        "bottomLeftTextureCoordinate = textureCoordinate - widthNegativeHeightStep;" +
        "bottomRightTextureCoordinate = textureCoordinate + widthHeightStep;" +
        "}",
      fragmentShader);
  }

  @Override
  public void onSizeChanged(int width, int height) {
    outputWidth = width;
    outputHeight = height;

    // When texelSizeSet is set, texelWidth and texelHeight keep whatever values were set before,
    // regardless of output size.
    if (!texelSizeSet) {
      // The step is texelSizeScale over the size; with scale 1 and width 1080, texelWidth is about
      // 0.000926, and a scale of 2 samples two pixels away. Because the size is cast to float, a
      // zero size gives infinity rather than an exception.
      texelWidth = texelSizeScale / (float) width;
      texelHeight = texelSizeScale / (float) height;
    }
  }

  @Override
  public void applyUniforms() {
    GLES20.glUniform1f(getUniformLocation("texelWidth"), texelWidth);
    GLES20.glUniform1f(getUniformLocation("texelHeight"), texelHeight);
  }
}
