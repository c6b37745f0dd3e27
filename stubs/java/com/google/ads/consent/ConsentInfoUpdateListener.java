// Stand-in for the Google ads-consent SDK's com.google.ads.consent.ConsentInfoUpdateListener (not
// served by any registry).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
