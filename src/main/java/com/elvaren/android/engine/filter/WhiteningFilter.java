/*
 * Exposes one intensity setter that forwards unchanged to the inherited lookup intensity.
 */
package com.elvaren.android.engine.filter;

/**
 * The whitening chain: a lookup-table pass whose strength is the whitening intensity.
 */
public class WhiteningFilter extends ShaderChainFilter {

    public void setIntensity(float intensity) {
        setLookupIntensity(intensity);
    }
}
