// Stand-in for the maker's core module AppServices: keeps the app's loaded native ads.
package com.dallavan.core;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide holder of loaded native ads (none arrive, since no ad loads).
 */
public class AppServices {
    private static AppServices instance;
    private final List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    private AppServices() {
    }

    public static synchronized AppServices getInstance() {
        if (instance == null) {
            instance = new AppServices();
        }
        return instance;
    }

    public void addNativeAd(UnifiedNativeAd nativeAd) {
        nativeAds.add(nativeAd);
    }

    /**
     * Forgets every held ad.
     */
    public void release() {
        nativeAds.clear();
    }
}
