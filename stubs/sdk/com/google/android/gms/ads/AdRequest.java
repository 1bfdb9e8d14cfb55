/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It serves a plain test
 * ad for every request and answers on the main thread after the call that asked.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    final Bundle extras;

    private AdRequest(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        return "AdRequest" + (extras == null ? "[]" : extras.toString());
    }

    public static class Builder {
        private Bundle extras;

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            this.extras = extras;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(extras);
        }
    }
}
