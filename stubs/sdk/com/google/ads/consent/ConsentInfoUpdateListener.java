/*
 * Stand-in for the Consent SDK, which no registry here serves. With no server to ask, the location
 * counts as unknown; the chosen status is kept in the app's SharedPreferences.
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
