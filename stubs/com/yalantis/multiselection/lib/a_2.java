// Stand-in for the multiselection library's selector: moves items between the left list and the chosen (right) list.
package com.yalantis.multiselection.lib;

import com.yalantis.multiselection.lib.adapter.BaseLeftAdapter;
import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

import java.util.ArrayList;

/**
 * Made by b_2.a(). The right list holds the chosen items in the order they were chosen.
 */
public class a_2<T> {
    private final BaseLeftAdapter<T, ?> leftAdapter;
    private final BaseRightAdapter<T, ?> rightAdapter;

    a_2(BaseLeftAdapter<T, ?> leftAdapter, BaseRightAdapter<T, ?> rightAdapter) {
        this.leftAdapter = leftAdapter;
        this.rightAdapter = rightAdapter;
    }

    /** A copy of the chosen items, in order. */
    public ArrayList<T> getSelectedItems() {
        ArrayList<T> selected = new ArrayList<>();
        for (int i = 0; i < rightAdapter.f().d(); i++) {
            selected.add(rightAdapter.g(i));
        }
        return selected;
    }

    /** Moves the left item at position to the end of the right list. */
    public void b(int position) {
        T item = leftAdapter.g(position);
        leftAdapter.h(position);
        rightAdapter.a(item, false);
    }

    /** Moves the right item at position back to the top of the left list. */
    public void a(int position) {
        T item = rightAdapter.g(position);
        rightAdapter.h(position);
        leftAdapter.a(item, true);
    }
}
