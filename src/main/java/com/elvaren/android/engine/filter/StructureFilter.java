/*
 * Reuses ColorParams's intensity field and uniform with its own fragment shader. It derives
 * one-texel offsets from the output size on size changes and uploads them with the intensity
 * before each draw.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

/**
 * Brings out detail: the difference between each pixel and its four neighbours' mean is added
 * back, by 0 at intensity -1 up to 4 times at intensity 1.
 */
public class StructureFilter extends ColorParams {
    /**
     * Detail weight is (intensity + 1) × 2, so intensity 0 doubles the difference from the
     * four-neighbour mean. For example, a pixel of 0.5 with mean 0.4 at intensity 0 becomes 0.5 +
     * 0.2 = 0.7. The clamp keeps results in 0..1.
     */
    private static final String FRAGMENT = "" +
            "varying mediump vec2 vTextureCoord;\n" +
            "uniform mediump sampler2D sTexture;\n" +
            "uniform lowp float intensity;\n" +
            "uniform mediump vec2 texel;\n" +
            "void main() {\n" +
            "    lowp vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    lowp vec3 mean = (texture2D(sTexture, vTextureCoord + vec2(texel.x, 0.0)).rgb\n" +
            "        + texture2D(sTexture, vTextureCoord - vec2(texel.x, 0.0)).rgb\n" +
            "        + texture2D(sTexture, vTextureCoord + vec2(0.0, texel.y)).rgb\n" +
            "        + texture2D(sTexture, vTextureCoord - vec2(0.0, texel.y)).rgb) * 0.25;\n" +
            "    lowp vec3 detail = (color.rgb - mean) * (intensity + 1.0) * 2.0;\n" +
            "    gl_FragColor = vec4(clamp(color.rgb + detail, 0.0, 1.0), color.a);\n" +
            "}\n";

    private float texelWidth, texelHeight;

    public StructureFilter() {
        super(FRAGMENT);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        // A zero or negative size gives offset 0, so every neighbour sample hits the pixel itself
        // and the detail term is zero.
        texelWidth = width > 0 ? 1f / width : 0f;
        texelHeight = height > 0 ? 1f / height : 0f;
    }

    @Override
    protected void applyUniforms() {
        // Intensity is uploaded by the parent, then the texel size for the neighbour offsets.
        super.applyUniforms();
        GLES20.glUniform2f(getUniformLocation("texel"), texelWidth, texelHeight);
    }

    @Override
    public ImageFilter copy() {
        StructureFilter copy = new StructureFilter();
        copy.setIntensity(getIntensity());
        return copy;
    }
}
