// Stand-in for the maker's ads module AdManager: no interstitial ever loads or shows.
package com.dallavan.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads and shows the app's interstitial. No ad is ever served: a load reports "no fill" to its
 * listener (posted to the main looper), and show() has nothing to show.
 */
public final class AdManager {
    private static final int ERROR_NO_FILL = 3;

    private AdManager() {
    }

    public static void loadInterstitial(Activity activity, String adUnitId,
                                        InterstitialAdLoader.AdEventListenerImpl listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(ERROR_NO_FILL));
    }

    /**
     * Shows the loaded interstitial; none is ever loaded, so nothing shows.
     */
    public static void show() {
    }

    /**
     * Drops the loaded interstitial; there is none.
     */
    public static void destroy() {
    }
}
