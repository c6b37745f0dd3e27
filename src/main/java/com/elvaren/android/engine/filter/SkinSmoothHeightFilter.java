/*
 * Runs the vertical pass of a skin-smoothing blur, sending the vertical texel step, the distance
 * normalization factor and a skin flag as float uniforms. Both constructors take a
 * texelWidthOffset parameter but do not store it. While disabled, uploadUniforms sends nothing,
 * not even the base class uniforms.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class SkinSmoothHeightFilter extends ImageFilter {
    private float normalizationFactor = 2.135f;
    /**
     * Kept as a float, 1.0 for skin and 0.0 otherwise, because glUniform1f sends it.
     */
    private float isSkin = 0.0f;
    public static String vertexShader = "";
    public static String fragmentShader = "";

    private float texelHeightOffset;
    private boolean enabled = true;

    @Override
    public ImageFilter copy() {
        return duplicate();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicate();
    }

    public SkinSmoothHeightFilter(float texelWidthOffset, float texelHeightOffset, float normalizationFactor) {
        super(vertexShader, fragmentShader);
        this.texelHeightOffset = texelHeightOffset;
        this.normalizationFactor = normalizationFactor;
        name = SkinSmoothHeightFilter.class.getSimpleName();
    }

    public SkinSmoothHeightFilter(boolean isSkin, float texelWidthOffset, float texelHeightOffset, float normalizationFactor) {
        super(vertexShader, fragmentShader);
        this.texelHeightOffset = texelHeightOffset;
        this.isSkin = isSkin ? 1.0f : 0.0f;
        this.normalizationFactor = normalizationFactor;
        name = SkinSmoothHeightFilter.class.getSimpleName();
    }

    @Override
    protected void uploadUniforms() {
        // When this is skipped, the program's uniforms keep whatever values they last held.
        if (enabled) {
            super.uploadUniforms();
            GLES20.glUniform1f(getUniformLocation("isSkin"), isSkin);
            GLES20.glUniform1f(getUniformLocation("texelHeightOffset"), texelHeightOffset);
            GLES20.glUniform1f(getUniformLocation("distanceNormalizationFactor"), normalizationFactor);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        if (flipped) {
            return;
        }
    }

    public SkinSmoothHeightFilter duplicate() {
        // Gets the skin flag back by comparing the float with 1.0; this class does not store the
        // width offset passed here.
        return new SkinSmoothHeightFilter(isSkin == 1.0, 0, texelHeightOffset, normalizationFactor);
    }


    public void setSkin(boolean isSkin) {
        this.isSkin = isSkin ? 1.0f : 0.0f;
    }
}
