/*
 * Drives FilterGroup and AdjustShader with filter subclasses that log every drawTextures call,
 * with its two texture ids, into draws. The expected string then shows both the order of the
 * passes and which framebuffer output feeds each one. With sparkles on, the sparkle pass draws
 * from the colour output into its own target and the overlay joins the two outputs; with sparkles
 * off, both passes are skipped. The second test checks the pairing rule: every filter but the last
 * gets a viewport.
 */
package com.elvaren.android.engine.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterGroupTest {
    /**
     * Shared log; the recording filters are inner classes so they can append to it.
     */
    private final List<String> draws = new ArrayList<String>();

    private class Pass extends ImageFilter {
        private final String label;

        Pass(String label) {
            this.label = label;
        }

        @Override
        public void drawTextures(int textureId, int secondTextureId) {
            draws.add(label + ":" + textureId + "," + secondTextureId);
        }
    }

    private class Sparkle extends SparkleFilter {
        @Override
        public void drawTextures(int textureId, int secondTextureId) {
            draws.add("sparkle:" + textureId + "," + secondTextureId);
        }
    }

    private class Overlay extends OverlayFilter {
        @Override
        public void drawTextures(int textureId, int secondTextureId) {
            draws.add("overlay:" + textureId + "," + secondTextureId);
        }
    }

    @Test
    public void sparklesAreDrawnAsideAndOverlaidOnTheChain() {
        Sparkle sparkle = new Sparkle();
        FilterGroup group = new FilterGroup(new Pass("color"), sparkle, new Overlay(), new Pass("last"));
        group.setSize(64, 48);

        sparkle.setEnabled(true);
        group.render(7, null);
        // Output textures are read only after render, from the viewports paired with the first
        // three passes.
        int colorOut = group.pairs.get(0).second.getTextureId();
        int sparkleOut = group.pairs.get(1).second.getTextureId();
        int overlayOut = group.pairs.get(2).second.getTextureId();
        // Viewports take the group size from setSize, so the height is 48.
        assertEquals(48, group.pairs.get(0).second.getHeight());
        assertNotEquals(colorOut, sparkleOut);
        // The input texture 7 reaches the first pass as both ids, and the last pass reads only the
        // overlay's output.
        assertEquals("[color:7,7, sparkle:" + colorOut + "," + colorOut + ", overlay:" + colorOut + "," + sparkleOut
                + ", last:" + overlayOut + "," + overlayOut + "]", draws.toString());

        // Without sparkles both passes are skipped and the chain goes on from the colour pass.
        draws.clear();
        sparkle.setEnabled(false);
        group.render(7, null);
        assertEquals("[color:7,7, last:" + colorOut + "," + colorOut + "]", draws.toString());
    }

    @Test
    public void aChainPairsEveryFilterButTheLastWithAViewport() {
        AdjustShader chain = new AdjustShader(new ImageFilter(), new ImageFilter());
        ImageFilter sticker = new ShaderChainFilter();
        chain.addFilter(sticker);
        assertEquals(3, chain.getFilterCount());
        // The filter just added is now last, so it has no viewport, and the two before it do.
        assertEquals(null, chain.pairs.get(2).second);
        assertEquals(2, chain.pairs.stream().filter(p -> p.second != null).count());

        chain.removeFilter(sticker);
        // rebuild returns the chain itself; after the removal, index 1 is last and has no
        // viewport.
        assertEquals(null, chain.rebuild().pairs.get(1).second);

        // setFilters replaces every filter, and a lone filter is also the last.
        chain.setFilters(new ImageFilter());
        assertEquals(1, chain.pairs.size());
        assertEquals(null, chain.pairs.get(0).second);
    }
}
