/*
 * Runs the horizontal pass of a skin-smoothing blur, sending the horizontal texel step, the
 * distance normalization factor and a skin flag as float uniforms. Both constructors take a
 * texelHeightOffset parameter but do not store it. While disabled, uploadUniforms sends nothing,
 * not even the base class uniforms.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class SkinSmoothWidthFilter extends ImageFilter {
    private float normalizationFactor = 2.135f;
    /**
     * 1.0 when the skin flag is set and 0.0 otherwise, matching the float uniform it feeds.
     */
    private float isSkin = 0.0f;
    public static String vertexShader = "";
    public static String fragmentShader = "";

    private float texelWidthOffset;
    private boolean enabled = true;

    @Override
    public ImageFilter copy() {
        return duplicate();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicate();
    }

    /**
     * Leaves isSkin at 0.0.
     */
    public SkinSmoothWidthFilter(float texelWidthOffset, float texelHeightOffset, float normalizationFactor) {
        super(vertexShader, fragmentShader);
        this.texelWidthOffset = texelWidthOffset;
        this.normalizationFactor = normalizationFactor;
        name = SkinSmoothWidthFilter.class.getSimpleName();
    }

    public SkinSmoothWidthFilter(boolean isSkin, float texelWidthOffset, float texelHeightOffset, float normalizationFactor) {
        super(vertexShader, fragmentShader);
        this.texelWidthOffset = texelWidthOffset;
        this.isSkin = isSkin ? 1.0f : 0.0f;
        this.normalizationFactor = normalizationFactor;
        name = SkinSmoothWidthFilter.class.getSimpleName();
    }

    @Override
    protected void uploadUniforms() {
        if (enabled) {
            super.uploadUniforms();
            GLES20.glUniform1f(getUniformLocation("isSkin"), isSkin);
            GLES20.glUniform1f(getUniformLocation("texelWidthOffset"), texelWidthOffset);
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

    public SkinSmoothWidthFilter duplicate() {
        // Gets the skin flag back by comparing the float with 1.0; the height offset passed here
        // is not stored.
        return new SkinSmoothWidthFilter(isSkin == 1.0, texelWidthOffset, 0, normalizationFactor);
    }


    public void setSkin(boolean isSkin) {
        this.isSkin = isSkin ? 1.0f : 0.0f;
    }
}
