// Stand-in for the maker's ads module AdCallback: hears about an ad the AdHelper showed (none ever is).
package videoeditor.ads.core.api;

/**
 * Override what you need; the defaults do nothing.
 */
public abstract class AdCallback {

    public void onAdClosed() {
    }
}
