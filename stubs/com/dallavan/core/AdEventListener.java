// Stand-in for the maker's ads module AdEventListener: a handle on a loaded interstitial.
package com.dallavan.core;

/**
 * A loaded full-screen ad that can be shown.
 */
public interface AdEventListener {

    void show();
}
