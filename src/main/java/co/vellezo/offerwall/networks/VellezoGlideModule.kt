package co.vellezo.offerwall.networks

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.LibraryGlideModule

/**
 * The SDK's Glide module, with Glide's defaults. The app's generated Glide module finds it through
 * the committed index class com.bumptech.glide.annotation.compiler.GlideIndexer_GlideModule_co_vellezo_offerwall_networks_VellezoGlideModule.
 */
@GlideModule
class VellezoGlideModule : LibraryGlideModule()
