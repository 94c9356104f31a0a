// Stand-in for Google Mobile Ads' InterstitialAd: only used as a field type, never loaded.
package com.google.android.gms.ads;

/**
 * A full-screen (interstitial) ad. None is ever loaded.
 */
public class InterstitialAd {
}
