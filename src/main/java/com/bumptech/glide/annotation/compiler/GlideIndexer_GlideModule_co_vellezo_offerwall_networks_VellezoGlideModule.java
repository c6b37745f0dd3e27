/*
 * Index entry that Glide's annotation processor reads to find an app Glide module.
 */
package com.bumptech.glide.annotation.compiler;

@Index(modules = "co.vellezo.offerwall.networks.VellezoGlideModule")
public class GlideIndexer_GlideModule_co_vellezo_offerwall_networks_VellezoGlideModule {}
