/*
 * Checks that FilterAdjuster maps slider values 0, 50 and 100 onto each filter's own parameter
 * range by reading the filters' private float fields through reflection. One table covers the
 * shader types of ShaderChainFilter, and ColorParams, ExtraParams and StructureFilter are checked
 * on their own. The second test covers rebinding: an adjuster made without a filter changes
 * nothing until attachTo, and update either keeps or drops the bound chain.
 */
package com.elvaren.android.engine.filter;

import static org.junit.Assert.assertEquals;

import com.elvaren.android.engine.filter.ShaderChainFilter.ShaderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FilterAdjusterTest {

    private static float value(Object filter, String name) throws Exception {
        Class<?> type = filter.getClass();
        // Walks up from the concrete class until a class declares the field; a name no class
        // declares ends in a NullPointerException once getSuperclass passes Object and returns
        // null.
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                // Needed because the parameters are private fields.
                field.setAccessible(true);
                return field.getFloat(filter);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    /**
     * Each mapping is checked at both ends and the midpoint within 1e-5; for vignetteStart the
     * values fall as the slider rises.
     */
    private static void assertRange(ImageFilter filter, FilterAdjuster adjuster, String field, float atZero, float atHalf, float atFull) throws Exception {
        adjuster.setIntensity(0);
        assertEquals(field, atZero, value(filter, field), 1e-5f);
        adjuster.setIntensity(50);
        assertEquals(field, atHalf, value(filter, field), 1e-5f);
        adjuster.setIntensity(100);
        assertEquals(field, atFull, value(filter, field), 1e-5f);
    }

    @Test
    public void sliderValuesMapOntoEachFiltersRange() throws Exception {
        // Each row holds a shader type, a field name and the values at 0, 50 and 100. For example,
        // exposure spans 1 from -0.51, so 50 gives -0.51 + 0.5 = -0.01, and brightness spans 0.8
        // from -0.4, so 50 gives 0.
        Object[][] ranges = {
                {ShaderType.LOOKUP, "lookupIntensity", 0f, 0.5f, 1f},
                {ShaderType.LOOKUP2, "lookupIntensity2", 0f, 0.5f, 1f},
                {ShaderType.EXPOSURE, "exposure", -0.51f, -0.01f, 0.49f},
                {ShaderType.STRETCHDISTORTION, "stretchIntensity", 0f, 0.5f, 1f},
                {ShaderType.CROSSHATCH, "crossHatchSpacing", 0f, 0.03f, 0.06f},
                {ShaderType.CROSSHATCH, "crossHatchLineWidth", 0f, 0.003f, 0.006f},
                {ShaderType.PIXELLATE, "pixelFractionalWidth", 0f, 0.05f, 0.1f},
                {ShaderType.SHARPEN, "sharpness", -2f, 0f, 2f},
                {ShaderType.BRIGHTENESS, "brightness", -0.4f, 0f, 0.4f},
                {ShaderType.SATURATION, "saturation", 0f, 1f, 2f},
                {ShaderType.VIGNETTE, "vignetteStart", 0.75f, 0.375f, 0f},
                {ShaderType.CONTRAST, "contrast", 0.5f, 1f, 1.5f},
                {ShaderType.TUNE, "texelScale", 0f, 2.5f, 5f},
                {ShaderType.VIBRANCE, "vibrance", -1f, 0f, 1f},
        };
        for (Object[] range : ranges) {
            // A new chain for every row keeps one row's setting from showing in another;
            // CROSSHATCH appears twice, once for each of its fields.
            ShaderChainFilter chain = new ShaderChainFilter();
            assertRange(chain, new FilterAdjuster(chain, (ShaderType) range[0]), (String) range[1], (Float) range[2], (Float) range[3], (Float) range[4]);
        }

        ColorParams color = new ColorParams();
        assertRange(color, new FilterAdjuster(color), "intensity", -1f, 0f, 1f);
        ExtraParams balance = new ExtraParams();
        assertRange(balance, new FilterAdjuster(balance), "temperature", 2000f, 5000f, 8000f);
        // The structure filter is a colour pass, so its slider runs over -1..1 too.
        StructureFilter structure = new StructureFilter();
        assertRange(structure, new FilterAdjuster(structure), "intensity", -1f, 0f, 1f);
    }

    @Test
    public void anAdjusterWithoutFilterWaitsUntilAttached() throws Exception {
        // The chain is created after setLevel, so the next assertion reads its starting exposure,
        // -0.01, which is also what slider 50 maps to.
        FilterAdjuster exposure = new FilterAdjuster(null);
        exposure.setLevel(100);
        ShaderChainFilter chain = new ShaderChainFilter();
        assertEquals(-0.01f, value(chain, "exposure"), 1e-6f);

        exposure.attachTo(chain, ShaderType.EXPOSURE);
        // Once bound, 100 maps to the top of the exposure range.
        exposure.setLevel(100);
        assertEquals(0.49f, value(chain, "exposure"), 1e-6f);

        // A null filter keeps the chain bound; a filter it can't drive drops it.
        exposure.update(null, ShaderType.CONTRAST);
        // Exposure still moves to -0.51, so neither the chain nor the shader type was replaced by
        // the update above.
        exposure.adjust(0);
        assertEquals(-0.51f, value(chain, "exposure"), 1e-6f);
        // After this update, adjust(100) leaves the chain at -0.51, so the chain is no longer
        // bound.
        exposure.update(new SobelEdgeFilter(), null);
        exposure.adjust(100);
        assertEquals(-0.51f, value(chain, "exposure"), 1e-6f);
    }
}
