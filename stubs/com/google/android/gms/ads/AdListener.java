// Stand-in for Google Mobile Ads' AdListener: the only news it ever gets is a failed load.
package com.google.android.gms.ads;

/**
 * Hears how an ad load went. Override what you need; the defaults do nothing.
 */
public class AdListener {

    /**
     * The load failed; errorCode 3 means no ad was available (no fill).
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
