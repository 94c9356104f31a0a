// Stand-in for the maker's ads module InterstitialAdLoader: only its listener type is used.
package com.dallavan.core;

/**
 * Holds the listener type for interstitial loads (see AdManager.loadInterstitial).
 */
public final class InterstitialAdLoader {

    private InterstitialAdLoader() {
    }

    /**
     * Hears how an interstitial load went. Override what you need; the defaults do nothing.
     */
    public static class AdEventListenerImpl {

        public void onAdLoaded() {
        }

        /**
         * errorCode 3 means no ad was available (no fill).
         */
        public void onAdFailedToLoad(int errorCode) {
        }

        public void onAdClosed() {
        }
    }
}
