/*
 * Warps two circular regions, a left one and a right one, each with its own center, radius and
 * scale, and passes them to the fragment shader on every upload. The vertex shader passes
 * positions through unchanged and forwards the texture coordinates. flip rotates both centers into
 * the flipped frame, and copy rebuilds a filter from the current values.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

public class DistortionFilter extends ImageFilter {

    public static String fragmentShader = "";
    private float leftCenterX;
    private float leftCenterY;
    private float leftRadius = 0.1f;
    private float leftScale;
    private float rightCenterX;
    private float rightCenterY;
    private float rightRadius = 0.1f;
    private float rightScale;
    private boolean enabled = true;

    /**
     * getName returns this value instead of any name set by ImageFilter.
     */
    protected String filterName = "distortion";

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Both centers and both scales stay at 0, and both radii at 0.1.
     */
    public DistortionFilter() {
        super("attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "gl_Position = aPosition;\n" +
                "vTextureCoord = aTextureCoord.xy;\n" +
                "}\n", fragmentShader);
    }

    public DistortionFilter(float leftCenterX, float leftCenterY, float leftRadius, float leftScale,
                            float rightCenterX, float rightCenterY, float rightRadius, float rightScale) {
        super("attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "gl_Position = aPosition;\n" +
                "vTextureCoord = aTextureCoord.xy;\n" +
                "}\n", fragmentShader);
        this.leftCenterX = leftCenterX;
        this.leftCenterY = leftCenterY;
        this.leftRadius = leftRadius;
        this.leftScale = leftScale;
        this.rightCenterX = rightCenterX;
        this.rightCenterY = rightCenterY;
        this.rightRadius = rightRadius;
        this.rightScale = rightScale;
    }

    @Override
    public String getName() {
        return filterName;
    }

    @Override
    public void flip() {
        super.flip();
        // Swaps x and y of each center and then mirrors the new y, which maps a point (x, y) to
        // (y, 1 - x); for example, a left center of (0.3, 0.6) becomes (0.6, 0.7). Calling flip
        // twice gives (1 - x, 1 - y), not the starting point.
        float tmp = leftCenterX;
        leftCenterX = leftCenterY;
        leftCenterY = tmp;
        tmp = rightCenterX;
        rightCenterX = rightCenterY;
        rightCenterY = tmp;
        this.leftCenterY = 1 - this.leftCenterY;
        this.rightCenterY = 1 - this.rightCenterY;
    }

    @Override
    public ImageFilter copy() {
        // Copies only the eight geometry values; every other field of the new filter takes its own
        // default.
        return new DistortionFilter(
                leftCenterX, leftCenterY, leftRadius, leftScale,
                rightCenterX, rightCenterY, rightRadius, rightScale);
    }

    @Override
    public void uploadUniforms() {
        GLES20.glUniform2f(getUniformLocation("lcenter"), leftCenterX, leftCenterY);
        GLES20.glUniform1f(getUniformLocation("lradius"), leftRadius);
        GLES20.glUniform1f(getUniformLocation("lscale"), leftScale);
        GLES20.glUniform2f(getUniformLocation("rcenter"), rightCenterX, rightCenterY);
        GLES20.glUniform1f(getUniformLocation("rradius"), rightRadius);
        GLES20.glUniform1f(getUniformLocation("rscale"), rightScale);
        GLES20.glUniform1i(getUniformLocation("apply"), enabled ? 1 : 0);
    }
}
