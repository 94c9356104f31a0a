// Stand-in for Google Mobile Ads' interstitial ad class: only used as a field type, never loaded.
package com.google.android.gms.ads;

/**
 * A full-screen (interstitial) ad. None is ever loaded.
 */
public class g {
}
