/*
 * Keeps one intensity and uploads it as the shader's intensity uniform before each draw.
 * Subclasses reuse the same field and uniform with their own fragment shader through the protected
 * constructor.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

/**
 * A colour pass driven by one intensity in -1..1: by default vibrance, where positive values
 * strengthen muted colours and negative ones fade them towards grey.
 */
public class ColorParams extends ImageFilter {
    /**
     * Each pixel is pushed towards or away from its largest channel by the gap between that
     * channel and the channel mean. For example, colour (0.6, 0.4, 0.2) at intensity 0.5 gives
     * mean 0.4, max 0.6 and amount 0.2 × -1.5 = -0.3. The result is (0.6, 0.34, 0.08), a more
     * saturated colour, while a negative intensity pulls the channels up towards 0.6.
     */
    private static final String VIBRANCE_FRAGMENT = "" +
            "varying mediump vec2 vTextureCoord;\n" +
            "uniform mediump sampler2D sTexture;\n" +
            "uniform lowp float intensity;\n" +
            "void main() {\n" +
            "    lowp vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    lowp float average = (color.r + color.g + color.b) / 3.0;\n" +
            "    lowp float mx = max(color.r, max(color.g, color.b));\n" +
            "    lowp float amount = (mx - average) * (-intensity * 3.0);\n" +
            "    gl_FragColor = vec4(mix(color.rgb, vec3(mx), amount), color.a);\n" +
            "}\n";

    private float intensity;

    public ColorParams() {
        this(VIBRANCE_FRAGMENT);
    }

    protected ColorParams(String fragmentShader) {
        super(COPY_VERTEX, fragmentShader);
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getIntensity() {
        return intensity;
    }

    @Override
    protected void applyUniforms() {
        GLES20.glUniform1f(getUniformLocation("intensity"), intensity);
    }

    @Override
    public ImageFilter copy() {
        // Passing the stored fragment shader keeps the shader this instance was built with, so the
        // copy draws the same pass.
        ColorParams copy = new ColorParams(fragmentShader);
        copy.setIntensity(intensity);
        return copy;
    }
}
