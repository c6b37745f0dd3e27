/*
 * Adjusts skin tone in a two-texture pass: it sends a skin flag, a skin power and an intensity as
 * float uniforms and binds the second texture to unit 1. These uniforms are set in
 * bindSecondTexture, not in uploadUniforms, so they reach the shader only when bindSecondTexture
 * is called. The enabled state is stored as an int, 1 or 0, and carried into duplicates.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class SkinToneFilter extends ImageFilter {
    public static String fragmentShader = "";

    /**
     * 1 means enabled. isEnabled compares with exactly 1, so any other value passed to the
     * four-argument constructor reads as disabled.
     */
    private int enabled = 1;
    private float isSkin = 0.0f;
    private float skinPower = 0.88f;
    private float intensity = 1.0f;

    @Override
    public ImageFilter copy() {
        return duplicate();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicate();
    }

    /**
     * Uses the defaults: enabled, skin flag off, skin power 0.88 and intensity 1.0.
     */
    public SkinToneFilter() {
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
        name = SkinToneFilter.class.getSimpleName();
    }

    public SkinToneFilter(int enable, boolean isSkin, float skinPower, float intensity) {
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
        this.enabled = enable;
        this.isSkin = isSkin ? 1.0f : 0.0f;
        this.skinPower = skinPower;
        this.intensity = intensity;
        name = SkinToneFilter.class.getSimpleName();
    }

    @Override
    protected void bindSecondTexture(int secondTextureId) {

        // Both these uniform calls and the texture bind act on the program currently in use, and
        // this method does not select the program itself.
        GLES20.glUniform1f(getUniformLocation("isSkin"), isSkin);
        GLES20.glUniform1f(getUniformLocation("skinPower"), skinPower);
        GLES20.glUniform1f(getUniformLocation("intensity"), intensity);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTextureId);
        GLES20.glUniform1i(getUniformLocation("inputImageTexture2"), 1);
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable ? 1 : 0;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public boolean isEnabled() {
        return enabled == 1;
    }

    public SkinToneFilter duplicate() {
        // Passes the raw int so the enabled state copies exactly, and turns the float skin flag
        // back into a boolean.
        return new SkinToneFilter(enabled, isSkin == 1.0f, skinPower, intensity);
    }

    public void setSkin(boolean isSkin) {
        this.isSkin = isSkin ? 1.0f : 0.0f;
    }
}
