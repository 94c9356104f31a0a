// Stand-in for the multiselection library's adapter base: a RecyclerView adapter over a list of items.
package com.yalantis.multiselection.lib.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the items of one of the two lists; subclasses make and bind the rows.
 */
public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final Items<T> items = new Items<>();

    /** Replaces all items. */
    public void a(List<T> list) {
        items.list.clear();
        items.list.addAll(list);
        notifyDataSetChanged();
    }

    /** The items. */
    public Items<T> f() {
        return items;
    }

    /** The item at position. */
    public T g(int position) {
        return items.a(position);
    }

    /** Removes the item at position. */
    public void h(int position) {
        items.list.remove(position);
        notifyItemRemoved(position);
    }

    /** Adds an item, at the top when first is true, else at the end. */
    public void a(T item, boolean first) {
        int position = first ? 0 : items.list.size();
        items.list.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return items.d();
    }

    /**
     * Read-only view of an adapter's items.
     */
    public static class Items<T> {
        private final List<T> list = new ArrayList<>();

        /** Number of items. */
        public int d() {
            return list.size();
        }

        /** The item at position. */
        public T a(int position) {
            return list.get(position);
        }
    }
}
