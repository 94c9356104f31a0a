/*
 * Fixes the text view id for an ArrayAdapter, so any row layout containing android.R.id.text1
 * works.
 */
package com.dallavan.videoeditorv2.custom.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * An ArrayAdapter whose rows show each item's text in the layout's @android:id/text1.
 */
public class SpinnerAdapter<T> extends ArrayAdapter<T> {

    public SpinnerAdapter(Context context, int layoutRes, T[] items) {
        // Each item's toString() fills that view.
        super(context, layoutRes, android.R.id.text1, items);
    }
}
