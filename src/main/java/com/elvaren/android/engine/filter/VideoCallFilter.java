/*
 * Sends the parameters of a circular warp to its fragment shader: center, radius, scale, balance
 * and aspect ratio, along with the apply, flip and videoCall flags as ints. flip changes the
 * stored center in place. While videoCall is set, uploadUniforms swaps the x and y it sends for
 * the center.
 */
package com.elvaren.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

public class VideoCallFilter extends ImageFilter {

    public static String fragmentShader = "";
    private float aspectRatio;
    /**
     * Held by reference, so flip also changes the caller's point.
     */
    private PointF center;
    private float radius;
    private float scale;
    private float balance = 1.0f;
    private boolean videoCall = false;
    private boolean apply = true;

    @Override
    public ImageFilter copy() {
        return duplicate();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicate();
    }

    public VideoCallFilter(final float aspectRatio, final PointF center, final float radius, final float scale, final float balance) {
        super("attribute vec4 aPosition;\n" +
                "attribute vec4 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "gl_Position = aPosition;\n" +
                "vTextureCoord = aTextureCoord.xy;\n" +
                "}\n", fragmentShader);
        this.aspectRatio = aspectRatio;
        this.center = center;
        this.radius = radius;
        this.scale = scale;
        this.balance = balance;
    }

    public VideoCallFilter() {
        // Passes balance as 0 here, which replaces the field's 1.0 default.
        this(0.0f, new PointF(0.0f, 0.0f), 0.0f, 0.0f, 0.0f);
    }

    @Override
    public void flip() {
        super.flip();
        // Maps (x, y) to (y, 1 - x); a center of (0.2, 0.7), for example, becomes (0.7, 0.8).
        float tmpCenter = center.x;
        center.x = center.y;
        center.y = tmpCenter;
        center.y = 1 - center.y;
    }

    @Override
    protected void uploadUniforms() {
        GLES20.glUniform1f(getUniformLocation("aspectRatio"), aspectRatio);
        GLES20.glUniform2f(getUniformLocation("center"), videoCall ? center.y : center.x, videoCall ? center.x : center.y);
        GLES20.glUniform1f(getUniformLocation("radius"), radius);
        GLES20.glUniform1f(getUniformLocation("scale"), scale);
        GLES20.glUniform1f(getUniformLocation("balance"), balance);
        GLES20.glUniform1i(getUniformLocation("apply"), apply ? 1 : 0);
        GLES20.glUniform1i(getUniformLocation("flip"), flipped ? 0 : 1);
        GLES20.glUniform1i(getUniformLocation("videoCall"), videoCall ? 1 : 0);
    }

    public VideoCallFilter duplicate() {
        // Copies the center into a new point, so flipping the copy leaves this filter's center
        // alone.
        return new VideoCallFilter(aspectRatio, new PointF(center.x, center.y), radius, scale, balance);
    }
}
