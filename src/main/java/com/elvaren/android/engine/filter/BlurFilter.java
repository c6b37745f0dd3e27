package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

/**
 * Separable blur pass, where one offset is usually zero to pick the horizontal or vertical
 * direction.
 */
public class BlurFilter extends ImageFilter {

    public static String vertexShader = "";
    public static String fragmentShader = "";
    private float texelWidthOffset;
    private float texelHeightOffset;
    private float normalizationFactor = 2.135f;

    @Override
    public ImageFilter copy() {
        return duplicate();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicate();
    }

    public BlurFilter(float texelWidthOffset, float texelHeightOffset, float normalizationFactor) {
        super(vertexShader, fragmentShader);

        this.texelWidthOffset = texelWidthOffset;
        this.texelHeightOffset = texelHeightOffset;
        this.normalizationFactor = normalizationFactor;
        // The name is set from the class so it survives renaming and is the same for every
        // instance.
        name = BlurFilter.class.getSimpleName();
    }

    @Override
    protected void uploadUniforms() {
        super.uploadUniforms();
        GLES20.glUniform1f(getUniformLocation("texelWidthOffset"), texelWidthOffset);
        GLES20.glUniform1f(getUniformLocation("texelHeightOffset"), texelHeightOffset);
        GLES20.glUniform1f(getUniformLocation("distanceNormalizationFactor"), normalizationFactor);
    }

    /**
     * Overrides the parent without calling it, so a size change is ignored whether flipped or not.
     */
    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        if (flipped) {
            return;
        }
    }

    public BlurFilter duplicate() {
        return new BlurFilter(texelWidthOffset, texelHeightOffset, normalizationFactor);
    }
}
