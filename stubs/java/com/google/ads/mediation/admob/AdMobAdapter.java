// Stand-in for Google Mobile Ads' AdMobAdapter (the SDK is not served): only the class that network
// extras are filed under.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
