/*
 * Samples the pixel and its eight neighbours through coordinates the TexelSizeFilter base passes
 * to the fragment stage. It averages them and mixes the average with the original by a fixed
 * amount given at construction.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

/**
 * Softens the image: each pixel is mixed with the mean of its 3x3 neighbourhood by the amount,
 * 0 sharp to 1 fully blurred.
 */
public class SoftFilter extends TexelSizeFilter {
    /**
     * For example, amount 0.5 on a pixel of 1.0 with eight neighbours of 0.1 gives a mean of 1.8 /
     * 9 = 0.2. The output is 0.5 × 1.0 + 0.5 × 0.2 = 0.6, and alpha comes from the centre pixel
     * alone.
     */
    private static final String FRAGMENT = "" +
            "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 leftTextureCoordinate;\n" +
            "varying mediump vec2 rightTextureCoordinate;\n" +
            "varying mediump vec2 topTextureCoordinate;\n" +
            "varying mediump vec2 topLeftTextureCoordinate;\n" +
            "varying mediump vec2 topRightTextureCoordinate;\n" +
            "varying mediump vec2 bottomTextureCoordinate;\n" +
            "varying mediump vec2 bottomLeftTextureCoordinate;\n" +
            "varying mediump vec2 bottomRightTextureCoordinate;\n" +
            "uniform mediump sampler2D sTexture;\n" +
            "uniform lowp float amount;\n" +
            "void main() {\n" +
            "    lowp vec4 color = texture2D(sTexture, textureCoordinate);\n" +
            "    lowp vec3 sum = color.rgb\n" +
            "        + texture2D(sTexture, leftTextureCoordinate).rgb + texture2D(sTexture, rightTextureCoordinate).rgb\n" +
            "        + texture2D(sTexture, topTextureCoordinate).rgb + texture2D(sTexture, bottomTextureCoordinate).rgb\n" +
            "        + texture2D(sTexture, topLeftTextureCoordinate).rgb + texture2D(sTexture, topRightTextureCoordinate).rgb\n" +
            "        + texture2D(sTexture, bottomLeftTextureCoordinate).rgb + texture2D(sTexture, bottomRightTextureCoordinate).rgb;\n" +
            "    gl_FragColor = vec4(mix(color.rgb, sum / 9.0, amount), color.a);\n" +
            "}\n";

    /**
     * Final, so the softening strength can't change after construction, and copy rebuilds it from
     * this one value.
     */
    private final float amount;

    public SoftFilter(float amount) {
        super(FRAGMENT);
        this.amount = amount;
    }

    @Override
    public void applyUniforms() {
        // The base's uniforms go first, then the amount, all while the program is bound.
        super.applyUniforms();
        GLES20.glUniform1f(getUniformLocation("amount"), amount);
    }

    @Override
    public ImageFilter copy() {
        return new SoftFilter(amount);
    }
}
