/*
 * Holds the settings of a blur pass that has a sharp circular area, and sends them to the shader
 * as uniforms when uploadUniforms runs. Setters only change fields, so a new value reaches the GPU
 * on the next upload. copy, clone and duplicate each build a separate filter with the same
 * settings and its own center point. The shader sources are read from the static fields when the
 * constructor runs.
 */
package com.elvaren.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

public class BlurFilter extends ImageFilter {

    /**
     * The constructor reads these when each filter is built, so assigning them later affects only
     * filters created afterwards.
     */
    public static String vertexShader = "";
    public static String fragmentShader = "";
    private float texelWidthOffset;
    private float texelHeightOffset;
    private float normalizationFactor = 2.135f;
    private boolean enabled = true;
    private boolean active;
    /**
     * Final and changed in place by setCenter, so the object returned by getCenter stays the
     * filter's live point.
     */
    private final PointF center = new PointF(0.5f, 0.5f);
    private float radius = 0.5f;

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
        name = BlurFilter.class.getSimpleName();
    }

    @Override
    protected void uploadUniforms() {
        super.uploadUniforms();
        GLES20.glUniform1f(getUniformLocation("texelWidthOffset"), texelWidthOffset);
        GLES20.glUniform1f(getUniformLocation("texelHeightOffset"), texelHeightOffset);
        GLES20.glUniform1f(getUniformLocation("distanceNormalizationFactor"), normalizationFactor);
        GLES20.glUniform1i(getUniformLocation("apply"), enabled ? 1 : 0);
        GLES20.glUniform1i(getUniformLocation("active"), active ? 1 : 0);
        GLES20.glUniform2f(getUniformLocation("center"), center.x, center.y);
        GLES20.glUniform1f(getUniformLocation("radius"), radius);
    }

    /** Off, the pass copies its input unblurred. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** While active, the sharp area around the center is being moved. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** The center of the sharp area, in 0..1 texture units; the filter's own point. */
    public PointF getCenter() {
        return center;
    }

    public void setCenter(PointF point) {
        center.set(point.x, point.y);
    }

    /** Radius of the sharp area around the center, in 0..1 texture units. */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * Sets the radius of the sharp area and leaves the texel offsets unchanged.
     */
    public void setBlurSize(float blurSize) {
        setRadius(blurSize);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        if (flipped) {
            return;
        }
    }

    public BlurFilter duplicate() {
        BlurFilter copy = new BlurFilter(texelWidthOffset, texelHeightOffset, normalizationFactor);
        copy.enabled = enabled;
        copy.active = active;
        // setCenter copies the coordinates into the copy's own point, so moving one filter's
        // center leaves the other one unchanged.
        copy.setCenter(center);
        copy.radius = radius;
        return copy;
    }
}
