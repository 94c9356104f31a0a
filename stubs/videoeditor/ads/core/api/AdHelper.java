// Stand-in for the maker's ads module AdHelper: no ad ever loads or shows.
package videoeditor.ads.core.api;

import android.app.Activity;

import videoeditor.ads.core.api.exception.AdLoadException;

/**
 * Loads and shows an ad for an activity. No ad is ever served, so loadAd does nothing and the
 * callback never hears anything (no ad opens, so none closes).
 */
public class AdHelper {

    private AdHelper() {
    }

    public static AdHelper create(Activity activity) {
        return new AdHelper();
    }

    public void loadAd(AdCallback callback) throws AdLoadException {
    }
}
