/*
 * Extends FilterEngine with an optional sparkle stage and a colour-adjustment chain, and keeps one
 * shared renderer in the companion object. obtain creates that renderer once and afterwards only
 * swaps in the new callback; release clears it so the next obtain builds a fresh one.
 * setCykikEnabled and updateCykik create the two sparkle shaders lazily and set their state.
 * buildFilter appends them to each new chain only once both exist and the sparkle shader is
 * enabled. The remaining methods are thin aliases onto FilterEngine operations.
 */
package com.cysavan.android.gpulumera.filter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import com.cysavan.android.gpulumera.R
import com.elvaren.android.engine.filter.AdjustShader
import com.elvaren.android.engine.filter.SparkleFilter as CykikShader
import com.elvaren.android.engine.filter.FilterEngine
import com.elvaren.android.engine.filter.FilterEngine.RenderCallback
import com.elvaren.android.engine.filter.OverlayFilter
import com.elvaren.android.engine.filter.ShaderChainFilter
import com.elvaren.android.engine.settings.EngineSettings as EngineConfig
import com.elvaren.base.util.Log2

class FilterRenderer(callback: RenderCallback) : FilterEngine(callback) {
    private lateinit var cykikShader: CykikShader
    private lateinit var cykikTwoInputShader: OverlayFilter
    private var colorShader: ShaderChainFilter? = null

    /**
     * Builds the base chain through super, then appends extra stages in order. For example, effect
     * 104 with sparkle enabled yields the base chain, then the sparkle and overlay filters, then
     * the colour chain as a post filter.
     */
    override fun buildFilter(context: Context, effect: Int, filterCategory: Int, filterNumber: Int, lookup1Name: String, lookup2Name: String, usableFilters: Boolean): AdjustShader {
        val shader = super.buildFilter(context, effect, filterCategory, filterNumber, lookup1Name, lookup2Name, usableFilters)

        // Both shaders exist only after setCykikEnabled or updateCykik has run, so before either
        // call no sparkle stage is added.
        if (this::cykikShader.isInitialized && this::cykikTwoInputShader.isInitialized) {
            if (cykikShader.isEnabled()) {
                if (!this::cykikShader.isInitialized) {
                    cykikShader = CykikShader()
                }
                if (!this::cykikTwoInputShader.isInitialized) {
                    cykikTwoInputShader = OverlayFilter()
                }

                cykikShader.prepare()

                val textureOverlays = arrayListOf<Bitmap>()
                val options = BitmapFactory.Options()
                // Keeps the drawable at its stored pixel size instead of scaling it to the screen
                // density.
                options.inScaled = false
                // A new bitmap is decoded on every build that includes the sparkle stage, and it
                // is handed to the shader as its only texture.
                textureOverlays.add(BitmapFactory.decodeResource(context.resources, R.drawable.sparkle_1, options))
                cykikShader.setTextures(textureOverlays)

                // The same two shader objects are added to every chain built, so their enabled
                // state, distance and centres carry over across rebuilds.
                shader.addFilter(cykikShader)
                shader.addFilter(cykikTwoInputShader)

            }
        }

        if (EngineConfig.isExperimental) {
            if (EngineConfig.isExperimentalPreview) {

            }

        }

        // Runs only when effect is 104; it then replaces
        // colorShader with a new chain.
        if (effect == 104) {
            val colorShaderFinal = ShaderChainFilter()
            colorShaderFinal.addShader(ShaderChainFilter.ShaderType.SHARPEN)
            colorShaderFinal.addShader(ShaderChainFilter.ShaderType.SATURATION)
            colorShaderFinal.addShader(ShaderChainFilter.ShaderType.CONTRAST)
            colorShaderFinal.addShader(ShaderChainFilter.ShaderType.VIBRANCE)

            colorShaderFinal.setSaturation(1F)
            colorShaderFinal.setContrast(1F)
            colorShaderFinal.setSharpness(0f)
            shader.addPostFilter(colorShaderFinal)
            // Replaces the stored reference; builds for other effects leave the previous chain
            // referenced here.
            colorShader = colorShaderFinal
        }

        return shader
    }

    /**
     * Creates both shaders if needed and sets their enabled flags together; buildFilter adds them
     * to a new chain only when cykikShader reports enabled.
     */
    fun setCykikEnabled(enabled: Boolean) {
        if (!this::cykikShader.isInitialized) {
            cykikShader = CykikShader()
        }
        if (!this::cykikTwoInputShader.isInitialized) {
            cykikTwoInputShader = OverlayFilter()
        }

        cykikShader.setEnabled(enabled)
        cykikTwoInputShader.enabled = enabled
        Log2.e("Robin filter cykik : $enabled " + cykikShader.isEnabled())
    }

    /**
     * Sets the sparkle distance and centre points on the shared shader, creating both shaders
     * first so this works even before setCykikEnabled.
     */
    fun updateCykik(distance: Float, list: ArrayList<PointF>) {
        if (!this::cykikShader.isInitialized) {
            cykikShader = CykikShader()
        }
        if (!this::cykikTwoInputShader.isInitialized) {
            cykikTwoInputShader = OverlayFilter()
        }

        cykikShader.setDistance(distance)
        cykikShader.setCenters(list)
    }

    fun init(context: Context) = initFilters(context)

    /**
     * Arguments map onto buildFilter by position: type is the effect, resource the filter
     * category, strength the filter number, and blend and option the two lookup names.
     */
    fun createShader(context: Context, type: Int, resource: Int, strength: Int, blend: String, option: String, usable: Boolean): AdjustShader =
        buildFilter(context, type, resource, strength, blend, option, usable)

    fun setStrength(level: Int) = setFilterLevel(level)

    fun setBeautyLevel(level: Float) = setIntensity(level)

    /**
     * The shared renderer under the names other screens reach it by.
     */
    object Holder {
        @JvmStatic
        fun getInstance(): FilterRenderer? = FilterRenderer.getInstance()
    }

    object FilterControllerHolder {
        @JvmStatic
        fun getInstance(callback: RenderCallback): FilterRenderer = obtain(callback)
    }

    companion object {
        fun create(callback: RenderCallback): FilterRenderer = obtain(callback)

        fun getController(): FilterRenderer? = getInstance()

        private var instance2: FilterRenderer? = null
        fun getInstance(): FilterRenderer? {
            return instance2
        }

        private fun setInstance(value: FilterRenderer?) {
            instance2 = value
        }

        /**
         * The first call constructs the renderer with the given callback; later calls keep the
         * same renderer and only replace its callback, so at most one exists until release.
         */
        fun obtain(callback: RenderCallback): FilterRenderer {
            if (getInstance() == null) {
                setInstance(FilterRenderer(callback))
            } else {
                getInstance()!!.setCallback(callback)
            }
            return getInstance()!!
        }
    }

    /**
     * Only clears the shared reference, so the next obtain constructs a new renderer.
     */
    override fun release() {
        setInstance(null)
    }
}
