/*
 * Converts a kelvin temperature into a warmth weight and uploads it before each draw. The shader
 * overlay-blends every pixel with a fixed warm colour, then mixes or extrapolates from the
 * original by that weight.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

/**
 * White balance: a colour temperature in kelvin, 5000 neutral; lower values cool the image,
 * higher ones warm it.
 */
public class ExtraParams extends ImageFilter {
    /**
     * The overlay darkens channels below 0.5 and lightens those at or above it, choosing per
     * channel with step. A negative warmth extrapolates away from the overlay, which gives the
     * cooler look.
     */
    private static final String FRAGMENT = "" +
            "varying mediump vec2 vTextureCoord;\n" +
            "uniform mediump sampler2D sTexture;\n" +
            "uniform lowp float warmth;\n" +
            "const lowp vec3 warm = vec3(0.93, 0.54, 0.0);\n" +
            "void main() {\n" +
            "    lowp vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    lowp vec3 lit = 1.0 - 2.0 * (1.0 - color.rgb) * (1.0 - warm);\n" +
            "    lowp vec3 dark = 2.0 * color.rgb * warm;\n" +
            "    lowp vec3 overlay = mix(dark, lit, step(0.5, color.rgb));\n" +
            "    gl_FragColor = vec4(mix(color.rgb, overlay, warmth), color.a);\n" +
            "}\n";

    private float temperature = 5000f;

    public ExtraParams() {
        super(COPY_VERTEX, FRAGMENT);
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    /**
     * The share of the warm overlay: 0 at 5000 K, negative (cooler) below, where it changes
     * faster.
     */
    static float warmth(float temperature) {
        float delta = temperature - 5000f;
        // Worked values: 4000 K gives delta -1000 and warmth -0.4, while 7000 K gives delta 2000
        // and warmth 0.12. The same distance below 5000 therefore moves the weight far more than
        // above it.
        return delta < 0 ? 0.0004f * delta : 0.00006f * delta;
    }

    @Override
    protected void applyUniforms() {
        GLES20.glUniform1f(getUniformLocation("warmth"), warmth(temperature));
    }

    @Override
    public ImageFilter copy() {
        ExtraParams copy = new ExtraParams();
        copy.setTemperature(temperature);
        return copy;
    }
}
