/*
 * Draws one 2D texture through a pass-through shader program: positions go straight to gl_Position
 * and the fragment shader samples the texture at the interpolated coordinate. init compiles and
 * links the program when the current context lacks it. draw sets the viewport, clears if asked,
 * binds the caller's position and texture-coordinate buffers as a four-vertex triangle strip and
 * draws. release deletes the program. Every call needs the GL context that init ran on to be
 * current.
 */
package com.elvaren.android.engine.video.gl.render;

import android.opengl.GLES20;

import com.elvaren.android.engine.base.ogles.util.FrameBufferSet;

import java.nio.FloatBuffer;

/**
 * Draws a 2D texture as a quad into the current drawing target.
 */
public class FrameRenderer {
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    /**
     * 0 before init and after release; a program id belongs to the context that created it.
     */
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int textureHandle;

    /** Builds the program unless this context already has it. */
    public void init() {
        // A non-zero id is reused only when the current context reports it as a program; otherwise
        // the program is built again.
        if (program != 0 && GLES20.glIsProgram(program)) {
            return;
        }
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Deleting the shaders after linking only marks them; they stay alive while attached and
        // are freed with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        // Locations are looked up by the variable names in the shader sources, so renaming a
        // variable there needs the same change here.
        positionHandle = GLES20.glGetAttribLocation(program, "position");
        texCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        textureHandle = GLES20.glGetUniformLocation(program, "inputImageTexture");
        FrameBufferSet.checkGlError("FrameRenderer.init");
    }

    /**
     * Draws texture over a width x height viewport of the current target, clearing it to black
     * first when clear is set.
     */
    public void draw(int texture, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer, int width, int height, boolean clear) {
        // The viewport maps the -1..1 quad onto width x height pixels of the target, whatever the
        // target's real size.
        GLES20.glViewport(0, 0, width, height);
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        GLES20.glUseProgram(program);
        // glVertexAttribPointer reads from the buffer's current position, so each buffer is
        // rewound first; every vertex takes 2 floats.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(textureHandle, 0);
        // Four vertices as a triangle strip make two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The arrays and the texture binding are undone so that later GL code doesn't inherit
        // them.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void release() {
        if (program != 0) {
            // Needs the owning context current; program goes back to 0 so the next init builds it
            // again.
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Creates, loads and compiles one shader and returns its id for init to attach.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
