/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It serves a plain test
 * ad for every request and answers on the main thread after the call that asked.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
