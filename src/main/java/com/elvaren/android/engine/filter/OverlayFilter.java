/*
 * Blends a second texture over the input in a two-texture pass whose vertex shader forwards a
 * second set of texture coordinates. The public enabled field decides whether the overlay is
 * applied, and it is read each time the second texture is bound.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class OverlayFilter extends ImageFilter {

    public static String fragmentShader = "";

    public boolean enabled = true;

    @Override
    public ImageFilter copy() {
        return duplicate();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicate();
    }

    public OverlayFilter() {
        super("attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "attribute vec4 inputTextureCoordinate2;\n" +
                        " \n" +
                        "varying vec2 vTextureCoord;\n" +
                        "varying vec2 textureCoordinate2;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = aPosition;\n" +
                        "    vTextureCoord = aTextureCoord.xy;\n" +
                        "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
                        "}", fragmentShader);
        name = OverlayFilter.class.getSimpleName();
    }

    @Override
    protected void bindSecondTexture(int secondTextureId) {
        // When enabled, the second texture goes on unit 1 and the sampler uniform points at unit
        // 1. When off, nothing is bound and apply is set to 0.
        if (enabled) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTextureId);
            GLES20.glUniform1i(getUniformLocation("inputImageTexture2"), 1);
            GLES20.glUniform1i(getUniformLocation("apply"), 1);
        } else {
            GLES20.glUniform1i(getUniformLocation("apply"), 0);
        }
    }

    /**
     * Returns a filter built by the default constructor.
     */
    public OverlayFilter duplicate() {
        return new OverlayFilter();
    }
}
