// Stand-in for the multiselection library's adapter base: a RecyclerView adapter over a list of items.
package com.yalantis.multiselection.lib.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the items of one of the two lists; subclasses make and bind the rows.
 */
public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final List<T> items = new ArrayList<>();

    /** Replaces all items. */
    public void addAll(List<T> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    /** The items, read-only. */
    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    /** The item at position. */
    public T getItemAt(int position) {
        return items.get(position);
    }

    /** Removes the item at position. */
    public void removeItemAt(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /** Adds an item, at the top when first is true, else at the end. */
    public void add(T item, boolean first) {
        int position = first ? 0 : items.size();
        items.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
