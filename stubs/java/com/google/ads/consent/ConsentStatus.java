// Stand-in for the Google ads-consent SDK's com.google.ads.consent.ConsentStatus (not served by
// any registry).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
