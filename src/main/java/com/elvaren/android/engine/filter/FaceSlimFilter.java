/*
 * Sends the parameters of a face-slimming warp to its fragment shader: a center, radius, scale,
 * balance and cheek value, together with the image aspect ratio. prepareDraw must run before
 * uploadUniforms, because it computes the y coordinate that the upload sends for the center. The
 * flipped flag from ImageFilter is applied to that y and is also passed to the shader as an int.
 */
package com.elvaren.android.engine.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

public class FaceSlimFilter extends ImageFilter {

    public static String fragmentShader = "";
    private float aspectRatio;
    /**
     * Stored as given, not copied, so the caller and this filter share one point object.
     */
    private PointF center;
    private float drawCenterY;
    private float radius;
    private float scale;
    private float balance;
    private float cheekValue;
    private boolean apply;

    @Override
    public ImageFilter copy() {
        return duplicate();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicate();
    }

    public FaceSlimFilter() {
        // All parameters are zero, the center is at the origin and apply is off.
        this(0, new PointF(0, 0), 0, 0, 0, 0, false);
    }

    public FaceSlimFilter(final float aspectRatio, final PointF center, final float radius,
                          final float scale, final float balance, float cheekValue, final boolean apply) {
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
        this.cheekValue = cheekValue;
        this.apply = apply;
    }

    /**
     * The center y sent to the shader is 1 - y while flipped, and the stored center is kept
     * as it is.
     */
    @Override
    public void prepareDraw() {
        // Recomputed on each draw from the current center, so changes to the shared point show on
        // the next frame.
        drawCenterY = center.y;
        if (flipped) {
            drawCenterY = 1 - center.y;
        }
        super.prepareDraw();

    }

    @Override
    protected void uploadUniforms() {
        GLES20.glUniform1f(getUniformLocation("aspectRatio"), aspectRatio);
        GLES20.glUniform2f(getUniformLocation("center"), center.x, drawCenterY);
        GLES20.glUniform1f(getUniformLocation("radius"), radius);
        GLES20.glUniform1f(getUniformLocation("scale"), scale);
        GLES20.glUniform1f(getUniformLocation("balance"), balance);
        GLES20.glUniform1f(getUniformLocation("cheekValue"), cheekValue);
        GLES20.glUniform1i(getUniformLocation("apply"), apply ? 1 : 0);
        // Sent inverted: 0 while flipped and 1 otherwise.
        GLES20.glUniform1i(getUniformLocation("flip"), flipped ? 0 : 1);
    }

    /**
     * The center is copied so that the duplicate and the original filter do not share one point.
     */
    public FaceSlimFilter duplicate() {
        return new FaceSlimFilter(aspectRatio, new PointF(center.x, center.y), radius, scale, balance, cheekValue, apply);
    }
}
