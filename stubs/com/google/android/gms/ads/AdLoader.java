// Stand-in for Google Mobile Ads' AdLoader: no ad ever loads; every load reports "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Loads native ads. No ad is ever served, so each load tells the AdListener that it failed
 * with error 3 (no fill), posted to the main looper as a real load would answer later.
 */
public class AdLoader {
    private static final int ERROR_NO_FILL = 3;

    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Asks for count ads; the listener hears one "no fill" failure.
     */
    public void loadAds(AdRequest request, int count) {
        if (adListener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> adListener.onAdFailedToLoad(ERROR_NO_FILL));
    }

    public static class Builder {
        private AdListener adListener;

        /**
         * The context and adUnitId are ignored here, whereas in Google Mobile Ads the builder
         * keeps the ad unit that every load then requests from its servers.
         */
        public Builder(Context context, String adUnitId) {
        }

        /**
         * Sets who would receive each loaded native ad; since none loads, it is never called.
         */
        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            // The listener is dropped, so no native ad ever reaches it; the real builder keeps it
            // and hands it each ad a load returns.
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
