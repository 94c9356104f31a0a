// Stand-in for the maker's ads module BannerAdBuilder: no banner ever loads.
package com.dallavan.core;

import android.app.Activity;
import android.view.View;

/**
 * Puts a banner ad into a container. No banner is ever served, so the container stays as it is.
 */
public class BannerAdBuilder {

    private BannerAdBuilder() {
    }

    public static BannerAdBuilder create(Activity activity, View container) {
        return new BannerAdBuilder();
    }

    public BannerAdBuilder setAdUnitId(String adUnitId) {
        return this;
    }

    public void show() {
    }
}
