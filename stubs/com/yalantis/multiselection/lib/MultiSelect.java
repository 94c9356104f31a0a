// Stand-in for the multiselection library's selector: moves items between the left list and the chosen (right) list.
package com.yalantis.multiselection.lib;

import com.yalantis.multiselection.lib.adapter.BaseLeftAdapter;
import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

import java.util.ArrayList;

/**
 * Made by MultiSelectBuilder.build(). The right list holds the chosen items in the order they
 * were chosen.
 */
public class MultiSelect<T> {
    private final BaseLeftAdapter<T, ?> leftAdapter;
    private final BaseRightAdapter<T, ?> rightAdapter;

    MultiSelect(BaseLeftAdapter<T, ?> leftAdapter, BaseRightAdapter<T, ?> rightAdapter) {
        this.leftAdapter = leftAdapter;
        this.rightAdapter = rightAdapter;
    }

    /** A copy of the chosen items, in order. */
    public ArrayList<T> getSelectedItems() {
        ArrayList<T> selected = new ArrayList<>();
        for (int i = 0; i < rightAdapter.getItems().size(); i++) {
            selected.add(rightAdapter.getItemAt(i));
        }
        return selected;
    }

    /** Moves the left item at position to the end of the right list. */
    public void select(int position) {
        // The item moves at once with no animation, whereas the multiselection library animates
        // each move between the two lists.
        T item = leftAdapter.getItemAt(position);
        leftAdapter.removeItemAt(position);
        rightAdapter.add(item, false);
    }

    /** Moves the right item at position back to the top of the left list. */
    public void deselect(int position) {
        T item = rightAdapter.getItemAt(position);
        rightAdapter.removeItemAt(position);
        leftAdapter.add(item, true);
    }
}
