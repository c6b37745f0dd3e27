/*
 * Replaces each pixel's colour with a weighted sum of its channels, repeated in red, green and
 * blue, and keeps its alpha unchanged.
 */
package com.elvaren.android.engine.filter;

/**
 * Luminance only.
 */
public class GrayscaleFilter extends ImageFilter {
    private static final String FRAGMENT = "" +
            "varying mediump vec2 vTextureCoord;\n" +
            "uniform mediump sampler2D sTexture;\n" +
            "void main() {\n" +
            "    lowp vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    lowp float luminance = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));\n" +
            "    gl_FragColor = vec4(vec3(luminance), color.a);\n" +
            "}\n";

    public GrayscaleFilter() {
        super(COPY_VERTEX, FRAGMENT);
    }

    @Override
    public ImageFilter copy() {
        // No state beyond the shaders, so a fresh instance is an exact copy.
        return new GrayscaleFilter();
    }
}
