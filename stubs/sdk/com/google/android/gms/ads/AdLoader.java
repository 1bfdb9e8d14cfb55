/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It serves a plain test
 * ad for every request and answers on the main thread after the call that asked.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * Every request is answered with a native ad carrying only a headline and a call to action;
     * the real SDK fetches one from the network and may fail.
     */
    public void loadAd(AdRequest request) {
        Log.i(MobileAds.TAG, "native " + builder.adUnitId + " " + request);
        MobileAds.answer(() -> {
            if (builder.nativeListener == null) return;
            builder.nativeListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd() {
                @Override
                public String getHeadline() {
                    return "Test ad";
                }

                @Override
                public String getCallToAction() {
                    return "Open";
                }
            });
        });
    }

    public static class Builder {
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        /**
         * The listener is dropped here, so no load or failure callback reaches it, unlike the real
         * SDK, which calls it.
         */
        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
