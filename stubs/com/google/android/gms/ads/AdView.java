// Stand-in for Google Mobile Ads' AdView (banner view): an empty view, no banner ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Where a banner would show. It stays empty.
 */
public class AdView extends View {

    /**
     * This extends a plain View that never loads or draws anything, whereas the real AdView is a
     * ViewGroup that loads and shows a banner.
     */
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
