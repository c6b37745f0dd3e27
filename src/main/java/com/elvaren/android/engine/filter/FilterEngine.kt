/*
 * Builds GPU image filter chains for integer filter ids, each a FilterGroup around a
 * ShaderChainFilter that collects shader snippets, plus extra filter passes. initFilters must run
 * once before any build: it reads shader sources from raw resources, decrypting them with a key
 * from the native library, and stores each one into static fields of the filter classes by
 * resource name. buildFilter then loads up to two lookup bitmaps and stacks exposure, preview
 * vignette, id-specific shaders and three skin blur passes. It ends by binding a FilterAdjuster to
 * the id's adjustable parameter. setFilterLevel, setExposure and setIntensity later change the
 * adjusters and blur passes of the latest build, and the first two ask the RenderCallback to
 * redraw.
 */
package com.elvaren.android.engine.filter

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import com.cysavan.android.jni.ImageNativeLibrary
import com.elvaren.android.engine.R
import com.elvaren.android.engine.filter.ShaderChainFilter.ShaderType
import com.elvaren.base.util.Log2.Logger2
import java.io.ByteArrayOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Holds state for the most recent build only, since buildFilter replaces the adjuster and blur
 * fields each time; the exposure adjuster is the one object carried from build to build.
 */
open class FilterEngine(private var callback: RenderCallback) {

    /**
     * Called by setFilterLevel and setExposure after they change a value, so the host can redraw
     * with the new uniforms.
     */
    interface RenderCallback {
        fun onRequestRender()
    }

    /**
     * Selects the shader source in initFilters: true reads raw resources and decrypts them with
     * the native key, false reads plain files from the shaders_ori asset folder.
     */
    private val useNativeShaders = true
    /**
     * Set before loading starts, so a second initFilters call returns at once even if the first
     * one failed; both build methods throw until it is true.
     */
    private var initialized = false
    /**
     * These three passes are created anew by every buildFilter, so setIntensity reaches only the
     * latest chain's passes; while they are null, setIntensity just stores the value.
     */
    private var blurFilter: SkinToneFilter? = null
    private var horizontalBlur: SkinSmoothWidthFilter? = null
    private var verticalBlur: SkinSmoothHeightFilter? = null
    /**
     * Assigned only when buildFilterChain handles id 11091; setupAdjuster reads it for that same
     * id, and the assignment comes first in buildFilter.
     */
    private lateinit var stFilter: StructureFilter
    /**
     * Assigned by setupAdjuster; setFilterLevel before the first buildFilter throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var filterAdjuster: FilterAdjuster
    /**
     * Created lazily by setExposure with no target and reused by every later buildFilter, which
     * attaches it to the new chain.
     */
    private var exposureAdjuster: FilterAdjuster? = null
    /**
     * toonFilter serves id 11088 and toonFilter2 serves id 11093; each is assigned in
     * buildFilterChain before setupAdjuster wraps it.
     */
    private lateinit var toonFilter: SobelEdgeFilter
    private lateinit var toonFilter2: SobelEdgeFilter
    /**
     * -1 until setExposure is called; buildFilter attaches exposure only when this is 0 or more,
     * so setExposure(-5) creates the adjuster but keeps exposure off the next chain.
     */
    private var exposureValue = -1
    /**
     * Any value other than -1 makes buildFilter add the preview vignette; the value itself is not
     * otherwise read here.
     */
    private var previewMode = -1
    /**
     * Last value given to setIntensity, handed to the skin tone pass of each new chain in
     * buildFilter.
     */
    private var intensity = 0f

    fun setPreviewMode(pm: Int) {
        previewMode = pm
    }

    /**
     * Full build: lookup bitmaps, optional exposure adjuster, optional preview vignette, id
     * shaders and trailing exposure shader, three blur passes, then the adjuster set to level.
     * Exposure and preview vignette reach m1 before the id shaders are added.
     */
    open fun buildFilter(context: Context, previousFilter: Int,
                                     id: Int, level: Int,
                                     lookup1Name: String,
                                     lookup2Name: String, needExposure: Boolean): AdjustShader {
        // Fails before any resource is touched, since the stored shader texts come from
        // initFilters.
        if (!initialized) {
            throw IllegalStateException("call initFilter(c: Context) first!! initFilter 먼저 호출해야함")
        }

        // load lookup filters
        val lookup1Resouce = context.resources.getIdentifier(lookup1Name, "raw", context.packageName)
        // getIdentifier returns 0 when no raw resource has that name, and loadLookupBitmap turns 0
        // into a null bitmap.
        val lookup2Resouce = context.resources.getIdentifier(lookup2Name, "raw", context.packageName)
        val lookup1Bitmap = loadLookupBitmap(context.resources, lookup1Resouce)
        val lookup2Bitmap = loadLookupBitmap(context.resources, lookup2Resouce)

        // setup ffilter chain
        val m1 = ShaderChainFilter()
        // Needs an adjuster from setExposure, a stored value of 0 or more, and the caller's
        // request; if any is missing, the chain is built without the exposure attachment.
        if (exposureAdjuster != null && exposureValue >= 0 && needExposure) {
            (exposureAdjuster)!!.attachTo(m1, ShaderType.EXPOSURE)
            (exposureAdjuster)!!.setLevel(exposureValue)
        }
        // add preview vignette when a preview mode is set
        if (previewMode != -1) {
            // Centered black vignette that starts at 0.3 and ends at 0.85, the same values id
            // 11040 uses for its own vignette.
            m1.addShaderWithVignette(ShaderType.PREVIEW_VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.0f, 0.0f, 0.0f), 0.3f, 0.85f)
        }
        // Returns the FilterGroup that wraps m1, so passes added later run in the same group.
        val filter = buildFilterChain(id, m1, needExposure, lookup1Bitmap, lookup2Bitmap)

        // Appended after any extra passes added for the id, so blur always comes last in the
        // group.
        setupBlurFilters(filter, intensity)

        // setup filter level
        setupAdjuster(m1, id, level)

        return filter
    }

    /**
     * Appends skin tone, then height, then width passes; the width pass steps only along x (0.003)
     * and the height pass only along y (0.004), and both share the value 2.135.
     */
    private fun setupBlurFilters(filter: AdjustShader, intensity: Float) {
        blurFilter = SkinToneFilter()
        blurFilter?.setIntensity(intensity)
        blurFilter?.setSkin(true)

        horizontalBlur = SkinSmoothWidthFilter(0.003f, 0f, 2.135f)
        horizontalBlur?.setSkin(true)

        verticalBlur = SkinSmoothHeightFilter(0f, 0.004f, 2.135f)
        verticalBlur?.setSkin(true)

        filter.addFilterLast(blurFilter)
        filter.addFilterLast(verticalBlur)
        filter.addFilterLast(horizontalBlur)
    }

    /**
     * Same lookup loading and id chain as buildFilter, but with no exposure attachment, preview
     * vignette, blur passes or adjuster; filterAdjuster keeps pointing at the chain of the last
     * buildFilter.
     */
    open fun buildFilterSimple(context: Context, previousFilter: Int,
                          id: Int,
                          level: Int,
                          lookup1Name: String,
                          lookup2Name: String, needExposure: Boolean): AdjustShader {
        if (!initialized) {
            throw IllegalStateException("call initFilter(c: Context) first!! initFilter 먼저 호출해야함")
        }
        // load lookup filters
        val lookup1Resouce = context.resources.getIdentifier(lookup1Name, "raw", context.packageName)
        val lookup2Resouce = context.resources.getIdentifier(lookup2Name, "raw", context.packageName)
        val lookup1Bitmap = loadLookupBitmap(context.resources, lookup1Resouce)
        val lookup2Bitmap = loadLookupBitmap(context.resources, lookup2Resouce)


        val m1 = ShaderChainFilter()
        return buildFilterChain(id, m1, needExposure, lookup1Bitmap, lookup2Bitmap)
    }

    /**
     * The threshold is strictly above zero: 0.0 turns all three passes off, while 0.01 turns them
     * on. The value is also kept for the next buildFilter.
     */
    fun setIntensity(value: Float) {
        intensity = value
        blurFilter?.setIntensity(intensity)
        blurFilter?.setEnabled(intensity > 0.0f)
        horizontalBlur?.setEnabled(intensity > 0.0f)
        verticalBlur?.setEnabled(intensity > 0.0f)
    }

    fun setCallback(callback: RenderCallback) {
        this.callback = callback
    }

    /**
     * Copies a raw resource in 1024-byte chunks, dropping byte runs at points given by the native
     * table, then decodes what is left as a bitmap. Returns null for null resources, id 0, an
     * empty or one-sided table, a decode failure or any exception while reading.
     */
    fun loadLookupBitmap(r: Resources?, resourceId: Int): Bitmap? {
        if (r == null) {
            return null
        }

        if (0 == resourceId) {
            return null
        }

        // native table: even entries are block indices, odd entries the byte count to skip there
        val buildIdLimitTable = ArrayList<Int>()
        // Built fresh on every call, so the native table is fetched again for each lookup bitmap.
        val buildIdFirstPositionTable = ArrayList<Int>()
        if (buildIdLimitTable.size == 0) {
            // The table is hidden in the native library; without it the table is empty.
            val datas = try { ImageNativeLibrary.loadCandyFilters() } catch (e: UnsatisfiedLinkError) { IntArray(0) }
            // Splits the flat array into pairs: even positions go to the block list and odd
            // positions to the skip list, so a made-up [0, 16, 3, 8] gives blocks [0, 3] and skips
            // [16, 8].
            var x = 0
            val size = datas.size
            while (x < size) {
                if (x % 2 == 0) {
                    buildIdLimitTable.add(datas[x])
                } else {
                    buildIdFirstPositionTable.add(datas[x])
                }
                // Logs every table entry at error level on every load.
                Logger2.e("loadFilter init " + datas[x])
                x++
            }
        }

        // A table with a single entry fills only the block list, so the skip-list check below
        // returns null.
        if (buildIdLimitTable.size == 0) {
            return null
        }

        if (buildIdFirstPositionTable.size == 0) {
            return null
        }
        // Working copies whose head entries are removed as they are used; the head is always the
        // next skip to apply.
        val buildlimittableTmp = ArrayList<Int>(buildIdLimitTable)
        val buildfirstPosTmp = ArrayList<Int>(buildIdFirstPositionTable)

        var bitmap: Bitmap? = null
        // This sits outside the try, so a nonzero id with no resource behind it throws
        // Resources.NotFoundException to the caller.
        val inputStream = r.openRawResource(resourceId)
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)

        try {
            // Block index 0 means skipping before anything is read, so in the example [0, 16, 3,
            // 8] the first 16 bytes are never copied.
            if (buildlimittableTmp[0] == 0) {
                inputStream.skip(buildfirstPosTmp[0].toLong())
                buildlimittableTmp.removeAt(0)
                buildfirstPosTmp.removeAt(0)
            }

            // i counts chunks written so far. Because read can return fewer than 1024 bytes, block
            // indices count reads, not byte offsets.
            var len = inputStream.read(buffer)
            var i = 0
            while (len != -1) {
                byteBuffer.write(buffer, 0, len)
                i++

                if (buildlimittableTmp.size > 0 && buildfirstPosTmp.size > 0) {
                    // Only the head entry is compared, so block indices must rise: with blocks [3]
                    // and skips [8], three reads are copied, 8 bytes are skipped, and the rest is
                    // copied.
                    if (i == buildlimittableTmp[0]) {
                        inputStream.skip(buildfirstPosTmp[0].toLong())
                        buildlimittableTmp.removeAt(0)
                        buildfirstPosTmp.removeAt(0)
                    }
                }
                len = inputStream.read(buffer)
            }

            val outputArrays = byteBuffer.toByteArray()
            if (outputArrays != null) {
                // decodeByteArray returns null when the remaining bytes are not a decodable image,
                // and that null is returned.
                bitmap = BitmapFactory.decodeByteArray(outputArrays, 0, outputArrays.size)
            }

            byteBuffer.close()
            inputStream.close()

        } catch (e: Exception) {
            // Any read or skip failure lands here and leaves bitmap null; the streams are then
            // left unclosed.
            e.printStackTrace()
            Logger2.e("loadFilter error : " + e.message)
        }

        return bitmap
    }

    /**
     * Loads each shader source once and hands it to storeShader, which writes static fields, so
     * the texts are shared by every FilterEngine instance.
     */
    fun initFilters(context: Context) {
        if (initialized) return
        initialized = true

        Logger2.e("init filters start")

        try {
            if (useNativeShaders) {
                // Native call; an UnsatisfiedLinkError here is caught below. A null key leaves
                // every shader empty, so storeShader keeps the existing static texts.
                val key = ImageNativeLibrary.loadFilterStringKey()
                // Reflection over the generated R.raw class: each field name is a raw resource
                // name, which getIdentifier maps back to its id.
                val fields = R.raw::class.java.fields
                for (i in 0 until fields.size - 1) {
                    val field = fields[i]
                    val name = field.name
                    // A plain substring test, so any raw resource with vert or frag anywhere in
                    // its name is read and decrypted.
                    if (name.contains("vert") || name.contains("frag")) {
                        val inputStream = context.resources.openRawResource(context.resources.getIdentifier(name, "raw", context.packageName))
                        // Reads the whole resource in one call, using available() as its size.
                        val buffer = ByteArray(inputStream.available())
                        inputStream.read(buffer)
                        inputStream.close()
                        var shader = ""
                        if (key != null) {
                            // A wrong key or bad data throws here; the catch sits outside the
                            // loop, so one failure stops all remaining shaders from loading.
                            val decrypted = decryptShader(key, buffer)
                            shader = String(decrypted)
                        }
                        storeShader(name, shader)
                    }
                }
            } else {
                // Asset names keep their file extensions; names without .vert or .frag reach
                // storeShader with empty text and are ignored.
                val files = context.assets.list("shaders_ori")!!
                for (name in files) {
                    var shader = ""
                    if (name.contains(".vert") || name.contains(".frag")) {
                        val inputStream = context.assets.open("shaders_ori/$name")
                        val buffer = ByteArray(inputStream.available())
                        inputStream.read(buffer)
                        inputStream.close()
                        shader = String(buffer)
                    }
                    storeShader(name, shader)
                }
            }
            // Reached only if every shader in the loop was read without an exception.
            Logger2.c("init filters success")
        } catch (e: Exception) {
            // initialized is already true, so a failed load is not retried by later calls.
            Logger2.e("init filters fail " + e.localizedMessage)
        } catch (e: UnsatisfiedLinkError) {
            // The shader key is hidden in the native library; without it the filters keep the
            // shader text that is plain in the code.
            Logger2.e("init filters fail " + e.localizedMessage)
        }
    }

    /**
     * Cipher.getInstance("AES") uses the provider's default mode and padding; init throws
     * InvalidKeyException unless the key is 16, 24 or 32 bytes long.
     */
    @Throws(Exception::class)
    private fun decryptShader(arr: ByteArray, fileData: ByteArray): ByteArray {
        val cs = SecretKeySpec(arr, "AES")
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.DECRYPT_MODE, cs)
        return cipher.doFinal(fileData)
    }

    /**
     * Routes text to a static field by exact, case-insensitive name. Empty text is dropped, so a
     * field keeps its earlier value. A name holding both _vert and _frag takes the vertex branch.
     * Placeholder names fragTexture and fragValN are renamed per effect, and each header and its
     * body get identical renames so their names match.
     */
    private fun storeShader(name: String, shader: String) {
        if (shader.isNotEmpty()) {
            if (name.contains("_vert")) {
                if (name.equals("de_vert", true)) {
                    ShaderChainFilter.vertexHeader = shader
                } else if (name.equals("main_start_vert", true)) {
                    ShaderChainFilter.vertexDeclarations = shader
                } else if (name.equals("main_end_vert", true)) {
                    ShaderChainFilter.vertexFooter = shader
                } else if (name.equals("bb_ss_vert", true)) {
                    BlurFilter.vertexShader = shader
                } else if (name.equals("bb_ss_v_vert", true)) {
                    SkinSmoothHeightFilter.vertexShader = shader
                } else if (name.equals("bb_ss_h_vert", true)) {
                    SkinSmoothWidthFilter.vertexShader = shader
                } else if (name.equals("sts_vert", true)) {
                    // Rewrites every "};" as "}", dropping the semicolon after a closing brace;
                    // the other marked cases below do the same.
                    SparkleFilter.vertexSource = shader.replace("};", "}")
                } else if (name.equals("ssa_vert", true)) {
                    ShaderStrings.vertexShader = shader.replace("};", "}")
                } else if (name.equals("con_ssa_vert", true)) {
                    ConstantStrings.vertexShader = shader.replace("};", "}")
                }
            } else if (name.contains("_frag")) {
                if (name.equals("de_frag", true)) {
                    ShaderChainFilter.fragmentHeader = shader
                } else if (name.equals("main_start_frag", true)) {
                    ShaderChainFilter.fragmentMainStart = shader
                } else if (name.equals("main_end_frag", true)) {
                    ShaderChainFilter.fragmentMainEnd = shader
                } else if (name.equals("exposure_de_frag", true)) {
                    // In the exposure header and body, fragTexture becomes exposure; the contrast,
                    // brightness and saturation pairs below follow the same pattern with their own
                    // names.
                    ShaderChainFilter.exposureHeader = shader.replace("fragTexture", "exposure")
                } else if (name.equals("exposure_main_frag", true)) {
                    ShaderChainFilter.exposureBody = shader.replace("fragTexture", "exposure")
                } else if (name.equals("contrast_de_frag", true)) {
                    ShaderChainFilter.contrastHeader = shader.replace("fragTexture", "contrast")
                } else if (name.equals("contrast_main_frag", true)) {
                    ShaderChainFilter.contrastBody = shader.replace("fragTexture", "contrast")
                } else if (name.equals("brighteness_de_frag", true)) {
                    ShaderChainFilter.brightnessHeader = shader.replace("fragTexture", "brightness")
                } else if (name.equals("brighteness_main_frag", true)) {
                    ShaderChainFilter.brightnessBody = shader.replace("fragTexture", "brightness")
                } else if (name.equals("invert_main_frag", true)) {
                    ShaderChainFilter.invertBody = shader
                } else if (name.equals("sg_main_frag", true)) {
                    ShaderChainFilter.grayscaleBody = shader
                } else if (name.equals("scc_main_frag", true)) {
                    ShaderChainFilter.cgaColorspaceBody = shader
                } else if (name.equals("saturation_de_frag", true)) {
                    ShaderChainFilter.saturationHeader = shader.replace("fragTexture", "saturation")
                } else if (name.equals("saturation_main_frag", true)) {
                    ShaderChainFilter.saturationBody = shader.replace("fragTexture", "saturation")
                } else if (name.equals("vignette_de_frag", true)) {
                    // Maps fragVal1 to the center, fragValR, fragValG and fragValB to the color
                    // channels, and fragVal3 and fragVal4 to start and end.
                    ShaderChainFilter.vignetteHeader = shader
                            .replace("fragVal1", "vignetteCenter")
                            .replace("fragValR", "vignetteColorR")
                            .replace("fragValG", "vignetteColorG")
                            .replace("fragValB", "vignetteColorB")
                            .replace("fragVal3", "vignetteStart")
                            .replace("fragVal4", "vignetteEnd")
                } else if (name.equals("vignette_main_frag", true)) {
                    ShaderChainFilter.vignetteBody = shader
                            .replace("fragVal1", "vignetteCenter")
                            .replace("fragValR", "vignetteColorR")
                            .replace("fragValG", "vignetteColorG")
                            .replace("fragValB", "vignetteColorB")
                            .replace("fragVal3", "vignetteStart")
                            .replace("fragVal4", "vignetteEnd")
                } else if (name.equals("preview_vignette_de_frag", true)) {
                    // The preview prefix keeps these names apart from the plain vignette, which
                    // can share one chain with it, for example preview mode plus id 11035.
                    ShaderChainFilter.previewVignetteHeader = shader
                            .replace("fragVal1", "previewVignetteCenter")
                            .replace("fragValR", "previewVignetteColorR")
                            .replace("fragValG", "previewVignetteColorG")
                            .replace("fragValB", "previewVignetteColorB")
                            .replace("fragVal3", "previewVignetteStart")
                            .replace("fragVal4", "previewVignetteEnd")
                } else if (name.equals("preview_vignette_main_frag", true)) {
                    ShaderChainFilter.previewVignetteBody = shader
                            .replace("fragVal1", "previewVignetteCenter")
                            .replace("fragValR", "previewVignetteColorR")
                            .replace("fragValG", "previewVignetteColorG")
                            .replace("fragValB", "previewVignetteColorB")
                            .replace("fragVal3", "previewVignetteStart")
                            .replace("fragVal4", "previewVignetteEnd")
                } else if (name.equals("ds_de_frag", true)) {
                    // Two-value effects rename fragVal1 and fragVal2; sharpen below adds fragVal3
                    // for sharpness.
                    ShaderChainFilter.stretchDistortionHeader = shader
                            .replace("fragVal1", "sdCenter")
                            .replace("fragVal2", "sdIntensity")
                } else if (name.equals("ds_main_frag", true)) {
                    ShaderChainFilter.stretchDistortionBody = shader
                            .replace("fragVal1", "sdCenter")
                            .replace("fragVal2", "sdIntensity")
                } else if (name.equals("ip_de_frag", true)) {
                    ShaderChainFilter.pixellateHeader = shader
                            .replace("fragVal1", "pixelFractionalWidthOfPixel")
                            .replace("fragVal2", "pixelAspectRatio")
                } else if (name.equals("ip_main_frag", true)) {
                    ShaderChainFilter.pixellateBody = shader
                            .replace("fragVal1", "pixelFractionalWidthOfPixel")
                            .replace("fragVal2", "pixelAspectRatio")
                } else if (name.equals("cs_de_frag", true)) {
                    ShaderChainFilter.crossHatchHeader = shader
                            .replace("fragVal1", "crossHatchSpacing")
                            .replace("fragVal2", "crossHatchLineWidth")
                } else if (name.equals("cs_main_frag", true)) {
                    ShaderChainFilter.crossHatchBody = shader
                            .replace("fragVal1", "crossHatchSpacing")
                            .replace("fragVal2", "crossHatchLineWidth")
                } else if (name.equals("ks_de_frag", true)) {
                    ShaderChainFilter.sketchHeader = shader
                            .replace("fragVal1", "texelWidth")
                            .replace("fragVal2", "texelHeight")
                } else if (name.equals("ks_main_frag", true)) {
                    ShaderChainFilter.sketchBody = shader
                            .replace("fragVal1", "texelWidth")
                            .replace("fragVal2", "texelHeight")
                } else if (name.equals("hs_de_frag", true)) {
                    ShaderChainFilter.sharpenHeader = shader
                            .replace("fragVal1", "simageWidthFactor")
                            .replace("fragVal2", "simageHeightFactor")
                            .replace("fragVal3", "sharpness")
                } else if (name.equals("hs_main_frag", true)) {
                    ShaderChainFilter.sharpenBody = shader
                            .replace("fragVal1", "simageWidthFactor")
                            .replace("fragVal2", "simageHeightFactor")
                            .replace("fragVal3", "sharpness")
                } else if (name.equals("ul_de_frag", true)) {
                    // Lookup gets two renames: the texture becomes lookupTexture and fragVal1
                    // becomes lookup_intensity.
                    ShaderChainFilter.lookupHeader = shader.replace("fragTexture", "lookupTexture").replace("fragVal1", "lookup_intensity")
                } else if (name.equals("ul_main_frag", true)) {
                    ShaderChainFilter.lookupBody = shader.replace("fragTexture", "lookupTexture").replace("fragVal1", "lookup_intensity")
                } else if (name.equals("bn_de_frag", true)) {
                    // Each blend mode gets its own texture name, such as nblendTexture here and
                    // sblendTexture for screen.
                    ShaderChainFilter.normalBlendHeader = shader.replace("fragTexture", "nblendTexture")
                } else if (name.equals("bn_main_frag", true)) {
                    ShaderChainFilter.normalBlendBody = shader.replace("fragTexture", "nblendTexture")
                } else if (name.equals("bl_de_frag", true)) {
                    ShaderChainFilter.lightenBlendHeader = shader.replace("fragTexture", "lblendTexture")
                } else if (name.equals("bl_main_frag", true)) {
                    ShaderChainFilter.lightenBlendBody = shader.replace("fragTexture", "lblendTexture")
                } else if (name.equals("bo_de_frag", true)) {
                    ShaderChainFilter.overlayBlendHeader = shader.replace("fragTexture", "oblendTexture")
                } else if (name.equals("bo_main_frag", true)) {
                    ShaderChainFilter.overlayBlendBody = shader.replace("fragTexture", "oblendTexture")
                } else if (name.equals("bm_de_frag", true)) {
                    ShaderChainFilter.multiplyBlendHeader = shader.replace("fragTexture", "mblendTexture")
                } else if (name.equals("bm_main_frag", true)) {
                    ShaderChainFilter.multiplyBlendBody = shader.replace("fragTexture", "mblendTexture")
                } else if (name.equals("bsl_de_frag", true)) {
                    ShaderChainFilter.softLightBlendHeader = shader.replace("fragTexture", "slblendTexture")
                } else if (name.equals("bsl_main_frag", true)) {
                    ShaderChainFilter.softLightBlendBody = shader.replace("fragTexture", "slblendTexture")
                } else if (name.equals("bs_de_frag", true)) {
                    ShaderChainFilter.screenBlendHeader = shader.replace("fragTexture", "sblendTexture")
                } else if (name.equals("bs_main_frag", true)) {
                    ShaderChainFilter.screenBlendBody = shader.replace("fragTexture", "sblendTexture")
                } else if (name.equals("bh_de_frag", true)) {
                    ShaderChainFilter.hardBlendHeader = shader.replace("fragTexture", "hblendTexture")
                } else if (name.equals("bh_main_frag", true)) {
                    ShaderChainFilter.hardBlendBody = shader.replace("fragTexture", "hblendTexture")
                } else if (name.equals("ss_de_frag", true)) {
                    // Three skin-smooth snippets fill the header and the enabled and disabled body
                    // fields.
                    ShaderChainFilter.skinSmoothHeader = shader
                } else if (name.equals("ss_main_frag", true)) {
                    ShaderChainFilter.skinSmoothBodyEnabled = shader
                } else if (name.equals("ss7_frag", true)) {
                    ShaderChainFilter.skinSmoothBodyDisabled = shader
                } else if (name.equals("ss8_frag", true)) {
                    ShaderChainFilter.placeholderSnippet = shader
                } else if (name.equals("bb_ss_frag", true)) {
                    // Texts for the separate filter classes are stored without renaming, apart
                    // from the "};" rewrite where marked.
                    BlurFilter.fragmentShader = shader
                } else if (name.equals("bb_ss_v_frag", true)) {
                    SkinSmoothHeightFilter.fragmentShader = shader
                } else if (name.equals("bb_ss_h_frag", true)) {
                    SkinSmoothWidthFilter.fragmentShader = shader
                } else if (name.equals("bti_ss2_frag", true)) {
                    SkinToneFilter.fragmentShader = shader
                } else if (name.equals("fl_frag", true)) {
                    FaceSlimFilter.fragmentShader = shader.replace("};", "}")
                } else if (name.equals("eb_frag", true)) {
                    DistortionFilter.fragmentShader = shader.replace("};", "}")
                } else if (name.equals("lj_frag", true)) {
                    VideoCallFilter.fragmentShader = shader.replace("};", "}")
                } else if (name.equals("ss2_frag", true)) {
                    StarFilter.fragmentSource = shader.replace("};", "}")
                } else if (name.equals("bti_ss3_frag", true)) {
                    OverlayFilter.fragmentShader = shader
                } else if (name.equals("sts_frag", true)) {
                    SparkleFilter.fragmentSource = shader.replace("};", "}")
                } else if (name.equals("ssa_frag", true)) {
                    ShaderStrings.fragmentShader = shader.replace("};", "}")
                } else if (name.equals("con_ssa_frag", true)) {
                    ConstantStrings.fragmentShader = shader.replace("};", "}")
                }
            }
        }
    }

    /**
     * Appends shaders to m1 in the order called and extra passes to the FilterGroup around it,
     * then adds the exposure shader last when requested.
     */
    private fun buildFilterChain(id: Int, m1: ShaderChainFilter, needExposure: Boolean, lookup1Bitmap: Bitmap?, lookup2Bitmap: Bitmap?): AdjustShader {
        val filter = FilterGroup(m1)
        // Vignette ids differ only in color, start and end; for example, 11035 uses gray 0.15,
        // start 0.3 and end 0.85, each centered at (0.5, 0.5), before its lookup.
        when (id) {
            11035 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.15f, 0.15f, 0.15f), 0.3f, 0.85f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11037 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.10f, 0.10f, 0.10f), 0.45f, 0.923f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11039 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.00f, 0.00f, 0.00f), 0.1f, 1.00f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11040 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.00f, 0.00f, 0.00f), 0.30f, 0.85f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11042 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.10f, 0.10f, 0.10f), 0.40f, 0.95f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11044 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.00f, 0.00f, 0.00f), 0.20f, 0.9142f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11045 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.00f, 0.00f, 0.00f), 0.35f, 0.80f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11047 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.10f, 0.10f, 0.10f), 0.30f, 0.89f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11048 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.00f, 0.00f, 0.00f), 0.20f, 0.9124f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11049 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.00f, 0.00f, 0.00f), 0.40f, 0.7892f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11051 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.00f, 0.00f, 0.00f), 0.2892857f, 0.8507143f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11052 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.00f, 0.00f, 0.00f), 0.20f, 0.8535f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11053 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.00f, 0.00f, 0.00f), 0.40f, 0.90f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11055 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.00f, 0.00f, 0.00f), 0.20f, 0.9035714f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11059 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.1f, 0.1f, 0.1f), 0.40f, 0.95f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11060 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.1f, 0.1f, 0.1f), 0.40f, 0.95f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            // Lookup first, then a blend of the result with the second bitmap; ids 11065 to 11085
            // differ only in blend mode.
            11065 -> {
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
                m1.addShaderWithBitmap(ShaderType.SOFTLIGHTBLEND, lookup2Bitmap)
            }
            11066 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.10f, 0.10f, 0.10f), 0.40f, 0.95f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11067 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.10f, 0.10f, 0.10f), 0.40f, 0.95f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11068 -> {
                m1.addShaderWithVignette(ShaderType.VIGNETTE, PointF(0.5f, 0.5f), floatArrayOf(0.10f, 0.10f, 0.10f), 0.40f, 0.95f)
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
            11070 -> {
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
                m1.addShaderWithBitmap(ShaderType.MULTIPLYBLEND, lookup2Bitmap)
            }
            11071 -> {
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
                m1.addShaderWithBitmap(ShaderType.NORMALBLEND, lookup2Bitmap)
            }
            11072 -> {
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
                m1.addShaderWithBitmap(ShaderType.LIGHTENBLEND, lookup2Bitmap)
            }
            11075 -> {
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
                m1.addShaderWithBitmap(ShaderType.SOFTLIGHTBLEND, lookup2Bitmap)
            }
            11076 -> {
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
                m1.addShaderWithBitmap(ShaderType.SCREENBLEND, lookup2Bitmap)
            }
            11078 -> {
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
                m1.addShaderWithBitmap(ShaderType.SOFTLIGHTBLEND, lookup2Bitmap)
            }
            11080 -> {
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
                m1.addShaderWithBitmap(ShaderType.SOFTLIGHTBLEND, lookup2Bitmap)
            }
            11082 -> {
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
                m1.addShaderWithBitmap(ShaderType.SOFTLIGHTBLEND, lookup2Bitmap)
            }
            11083 -> {
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
                m1.addShaderWithBitmap(ShaderType.OVERAYBLEND, lookup2Bitmap)
            }
            11084 -> {
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
                m1.addShaderWithBitmap(ShaderType.MULTIPLYBLEND, lookup2Bitmap)
            }
            11085 -> {
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
                m1.addShaderWithBitmap(ShaderType.SCREENBLEND, lookup2Bitmap)
            }
            11087 -> {
                // Effects called with index 0 use no parameters here; their strength comes from
                // the adjuster that setupAdjuster attaches.
                m1.addShaderWithIndex(ShaderType.STRETCHDISTORTION, 0)
            }
            11088 -> {
                // Saturation doubled in the shader chain plus an edge pass, which is kept in
                // toonFilter so setupAdjuster can bind to it.
                m1.addShaderWithValue(ShaderType.SATURATION, 2.0f)
                toonFilter = SobelEdgeFilter(1.0f, 0.18f, 7.0f)
                filter.addFilter(toonFilter)
            }
            11089 -> {
                m1.addShader(ShaderType.INVERT)
            }
            11090 -> {
                m1.addShaderWithIndex(ShaderType.SKETCH, 0)
            }
            11091 -> {
                // Kept in stFilter for the adjuster and appended after the shader chain.
                stFilter = StructureFilter()
                filter.addFilterLast(stFilter)
            }
            11092 -> {
                m1.addShader(ShaderType.GRAYSCALE)
                filter.addFilter(GrayscaleFilter())
            }
            11093 -> {
                toonFilter2 = SobelEdgeFilter(0.2f, 1.0f)
                // Soft pass first, then the edge pass kept as toonFilter2 for the adjuster.
                val filters = arrayOf(SoftFilter(0.5f), toonFilter2)
                filter.addFilters(*filters)
            }
            11094 -> {
                // Uses only the second bitmap, as a hard blend, followed by an edge pass with no
                // field of its own.
                m1.addShaderWithBitmap(ShaderType.HARDBLEND, lookup2Bitmap)
                filter.addFilterLast(SobelEdgeFilter(5.0f, 1.0f))
            }
            11095 -> {
                m1.addShaderWithIndex(ShaderType.CGACOLORSPACE, 0)
            }
            11096 -> {
                // Crosshatch with index 0 and the values 0.01 and 0.005; id 11098 adds the same
                // type with the index alone.
                m1.addShaderWithParams(ShaderType.CROSSHATCH, 0, 0.01f, 0.005f)
            }
            11097 -> {
                m1.addShaderWithParams(ShaderType.PIXELLATE, 0, 0.02f, 1.0f)
            }
            11098 -> {
                m1.addShaderWithIndex(ShaderType.CROSSHATCH, 0)
            }
            // any other id only applies the lookup table
            else -> if (lookup1Bitmap != null && !lookup1Bitmap.isRecycled) {
                // Only this branch checks the bitmap, skipping null or recycled ones; the cases
                // above pass it on unchecked.
                m1.addShaderWithBitmap(ShaderType.LOOKUP, lookup1Bitmap)
            }
        }

        // Also adds the exposure shader for chains built by buildFilterSimple, which attach no
        // exposure adjuster.
        if (needExposure) {
            m1.addShader(ShaderType.EXPOSURE)
        }
        return filter
    }

    /**
     * Requires a prior buildFilter or setupAdjuster, since filterAdjuster is lateinit; the
     * callback fires on every call.
     */
    fun setFilterLevel(level: Int) {
        filterAdjuster.setLevel(level)
        callback.onRequestRender()
    }

    /**
     * Chooses which value the level controls: stretch, pixellate or crosshatch in the shader
     * chain, the stored pass for 11088, 11091 and 11093, and lookup intensity for all others. It
     * must follow buildFilterChain for the same id, which assigns those lateinit passes.
     */
    fun setupAdjuster(masterFilter: ShaderChainFilter, filterId: Int, level: Int) {
        var toSet: FilterAdjuster
        toSet = when (filterId) {
            11087 -> FilterAdjuster(masterFilter, ShaderType.STRETCHDISTORTION)
            11088 -> FilterAdjuster(toonFilter)
            11091 -> FilterAdjuster(stFilter)
            11093 -> FilterAdjuster(toonFilter2)
            11097 -> FilterAdjuster(masterFilter, ShaderType.PIXELLATE)
            11098 -> FilterAdjuster(masterFilter, ShaderType.CROSSHATCH)
            else -> FilterAdjuster(masterFilter, ShaderType.LOOKUP)
        }
        filterAdjuster = toSet
        setFilterLevel(level)
    }

    /**
     * The new adjuster has no target; buildFilter attaches it to the next chain, so until then
     * only the stored value changes, though a redraw is still requested.
     */
    fun setExposure(value: Int) {
        if (exposureAdjuster == null) {
            exposureAdjuster = FilterAdjuster(null)
        }
        exposureValue = value
        (exposureAdjuster)!!.setLevel(value)
        callback.onRequestRender()
    }

    /**
     * Only clears the shared instance reference; the filter passes and adjusters stay as they are.
     */
    open fun release() {
        instance = null
    }

    companion object {
        /**
         * Cleared by release; nothing shown here assigns it.
         */
        private var instance: FilterEngine? = null
    }
}
