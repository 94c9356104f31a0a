// Stand-in for Google Mobile Ads' UnifiedNativeAd: no instance is ever made, since no ad loads.
package com.google.android.gms.ads.formats;

/**
 * A loaded native ad.
 */
public abstract class UnifiedNativeAd {

    /**
     * Receives each native ad a load brings.
     */
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd);
    }
}
