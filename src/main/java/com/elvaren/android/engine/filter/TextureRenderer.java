/*
 * Draws one texture onto a quad with its own transform matrices. At construction it chooses
 * between a plain 2D sampler and an external OES sampler, the kind Android uses for camera and
 * video frames. draw binds the program and sets the matrices and a horizontal scale. It then
 * points the two vertex attributes at the shared vertex buffer, draws four vertices as a triangle
 * strip, and unbinds the buffer and texture. The vertex shader multiplies x by uCRatio before
 * applying uMVPMatrix, and transforms texture coordinates by uSTMatrix.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class TextureRenderer extends ImageFilter {

    private final int textureTarget;

    public TextureRenderer(final int textureTarget) {
        super("uniform mediump mat4 uMVPMatrix;\n" +
                        "uniform mediump mat4 uSTMatrix;\n" +
                        "uniform mediump float uCRatio;\n" +
                        "attribute mediump vec4 aPosition;\n" +
                        "attribute mediump vec4 aTextureCoord;\n" +
                        "varying mediump vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "vec4 scaledPos = aPosition;\n" +
                        "scaledPos.x = scaledPos.x * uCRatio;\n" +
                        "gl_Position = uMVPMatrix * scaledPos;\n" +
                        "vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                        "}\n"
                , buildFragmentShader(textureTarget));
        this.textureTarget = textureTarget;
    }

    private static String buildFragmentShader(int textureTarget) {
        // External textures need the extension directive and a samplerExternalOES sampler, so the
        // same shader body is reused with the sampler type swapped.
        if (textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            return ("#extension GL_OES_EGL_image_external : require\n" +
                    ("varying mediump vec2 vTextureCoord;\n" +
                            "uniform mediump sampler2D sTexture;\n" +
                            "void main() {\n" +
                            "gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                            "}\n").replace("sampler2D", "samplerExternalOES"));
        }
        return "varying mediump vec2 vTextureCoord;\n" +
                "uniform mediump sampler2D sTexture;\n" +
                "void main() {\n" +
                "gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                "}\n";
    }

    /**
     * mvpMatrix and stMatrix must each hold at least 16 floats from offset 0, since
     * glUniformMatrix4fv reads one 4x4 matrix from each. A cRatio of 0.5, for example, halves
     * every x position, so the quad is half as wide before the MVP transform.
     */
    public void draw(int textureId, float[] mvpMatrix, float[] stMatrix, float cRatio) {
        bindProgram();

        GLES20.glUniformMatrix4fv(getUniformLocation("uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(getUniformLocation("uSTMatrix"), 1, false, stMatrix, 0);
        GLES20.glUniform1f(getUniformLocation("uCRatio"), cRatio);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, getVertexBuffer());
        // Interleaved vertex data: 3 position floats followed by 2 texture floats (20 bytes per vertex)
        GLES20.glEnableVertexAttribArray(getUniformLocation("aPosition"));
        GLES20.glVertexAttribPointer(getUniformLocation("aPosition"), 3,
                GLES20.GL_FLOAT, false, 20, 0);
        GLES20.glEnableVertexAttribArray(getUniformLocation("aTextureCoord"));
        GLES20.glVertexAttribPointer(getUniformLocation("aTextureCoord"), 2,
                GLES20.GL_FLOAT, false, 20, 12);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniform1i(getUniformLocation("sTexture"), 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(getUniformLocation("aPosition"));
        GLES20.glDisableVertexAttribArray(getUniformLocation("aTextureCoord"));
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    }
}
