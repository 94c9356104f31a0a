// Stand-in for Google Mobile Ads' native ad: no instance is ever made, since no ad loads.
package com.google.android.gms.ads.formats;

/**
 * A loaded native ad.
 */
public abstract class i {

    /**
     * Receives each native ad a load brings.
     */
    public interface b_2 {
        void a(i nativeAd);
    }
}
