// Stand-in for Google Mobile Ads' MobileAds (the SDK is not served): remembers the app id it was
// started with; there is no ad server to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String appId;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
