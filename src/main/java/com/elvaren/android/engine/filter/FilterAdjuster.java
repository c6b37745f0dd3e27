/*
 * Turns an integer intensity on a 0 to 100 scale into a parameter value on an image filter.
 * setFilter picks an adapter by the filter's runtime type, testing ShaderChainFilter, then
 * ExtraParams, then ColorParams, so the first match wins. For ShaderChainFilter, the stored
 * ShaderType later chooses which setter receives the value. update and attachTo are aliases of
 * setFilter, and adjust and setLevel are aliases of setIntensity.
 */
package com.elvaren.android.engine.filter;

public class FilterAdjuster {

    /**
     * Null until a filter of one of the three types is bound, and again after setFilter gets a
     * filter of any other type; setIntensity then does nothing.
     */
    private FilterAdapter<? extends ImageFilter> adapter;
    private ShaderChainFilter.ShaderType type;

    public FilterAdjuster(ImageFilter filter, ShaderChainFilter.ShaderType type) {
        setFilter(filter, type);
    }

    public FilterAdjuster(ImageFilter filter) {
        setFilter(filter, null);
    }

    public void setFilter(ImageFilter filter, ShaderChainFilter.ShaderType type) {
        // A null filter leaves the previous adapter and type in place.
        if(filter == null) return;

        if(filter instanceof ShaderChainFilter) {
            adapter = new AdjustmentAdapter().bind(filter);
            this.type = type;
        } else if(filter instanceof ExtraParams) {
            adapter = new TemperatureAdapter().bind(filter);
            this.type = null;
        } else if(filter instanceof ColorParams) {
            adapter = new UnitRangeAdapter().bind(filter);
            this.type = null;
        } else adapter = null;
    }

    public void setIntensity(int intensity) {
        if(adapter != null) {
            // The value is not clamped, so intensities outside 0..100 extrapolate: 150 on a
            // ColorParams filter gives 2.
            adapter.apply(intensity);
        }
    }

    public void update(ImageFilter filter, ShaderChainFilter.ShaderType type) {
        setFilter(filter, type);
    }

    public void attachTo(ImageFilter filter, ShaderChainFilter.ShaderType type) {
        setFilter(filter, type);
    }

    public void adjust(int intensity) {
        setIntensity(intensity);
    }

    public void setLevel(int intensity) {
        setIntensity(intensity);
    }

    // Maps an intensity in 0..base linearly onto a parameter range of the bound filter.
    private abstract class FilterAdapter<T extends ImageFilter> {

        private T t;
        public abstract void apply(int intensity);
        public FilterAdapter<T> bind(ImageFilter f) {
            t = (T)f;
            return this;
        }
        public T get() {
            return t;
        }

        /**
         * Because max - min is a float, the whole expression stays in floating point with no
         * integer truncation. For example, intensity 25 with base 100 over -1..1 gives 2*25/100 -
         * 1 = -0.5.
         */
        protected float interpolate(int intensity, float base, float min, float max) {
            return (max - min) * intensity / base + min;
        }
    }

    private class UnitRangeAdapter extends FilterAdapter<ColorParams> {

        @Override
        public void apply(int intensity) {
            applyScaled(intensity, 100);
        }

        public void applyScaled(int intensity, float base) {
            get().setIntensity(interpolate(intensity, base, -1, 1));
        }
    }

    private class TemperatureAdapter extends FilterAdapter<ExtraParams> {

        @Override
        public void apply(int intensity) {
            // 0 maps to 2000, 50 to 5000 and 100 to 8000.
            applyScaled(intensity, 100);
        }

        public void applyScaled(int intensity, float base) {
            get().setTemperature(interpolate(intensity, base, 2000, 8000));
        }
    }

    private class AdjustmentAdapter extends FilterAdapter<ShaderChainFilter> {

        @Override
        public void apply(int intensity) {
            applyScaled(intensity, 100);
        }

        public void applyScaled(int intensity, float base) {
            // The one-argument constructor passes a null type, which is ignored here, as are
            // types without a case.
            if(type == null) return;
            switch(type) {
                case LOOKUP:
                    get().setLookupIntensity(interpolate(intensity, base, 0, 1)); break;
                case LOOKUP2:
                    get().setLookupIntensity2(interpolate(intensity, base, 0, 1)); break;
                // 50 maps to -0.51 + 0.5 = -0.01, not 0.
                case EXPOSURE:
                    get().setExposure(interpolate(intensity, base, -0.51f, 0.49f)); break;
                case STRETCHDISTORTION:
                    get().setStretchIntensity(interpolate(intensity, base, 0, 1)); break;
                // Both cross-hatch values follow the same intensity: 50 gives spacing 0.03 and
                // line width 0.003.
                case CROSSHATCH:
                    get().setCrossHatchSpacing(interpolate(intensity, base, 0.00f, 0.06f));
                    get().setCrossHatchLineWidth(interpolate(intensity, base, 0.000f, 0.006f)); break;
                case PIXELLATE:
                    get().setPixelFractionalWidth(interpolate(intensity, base, 0.00f, 0.10f)); break;
                case SHARPEN:
                    get().setSharpness(interpolate(intensity, base, -2.0f, 2.0f)); break;
                case BRIGHTENESS:
                    get().setBrightness(interpolate(intensity, base, -0.4f, 0.4f)); break;
                case SATURATION:
                    get().setSaturation(interpolate(intensity, base, 0, 2)); break;
                // min is larger than max here, so raising the intensity lowers the start: 0 gives
                // 0.75 and 100 gives 0.
                case VIGNETTE:
                    get().setVignetteStart(interpolate(intensity, base, 0.75f, 0.00f)); break;
                // 50 gives 1.0, while 0 and 100 give 0.5 and 1.5.
                case CONTRAST:
                    get().setContrast(interpolate(intensity, base, 0.5f, 1.5f)); break;
                case TUNE:
                    get().setTexelScale(interpolate(intensity, base, 0.0f, 5.0f)); break;
                case VIBRANCE:
                    get().setVibrance(interpolate(intensity, base, -1, 1)); break;
            }
        }
    }
}
