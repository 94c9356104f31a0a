// Stand-in for the multiselection library's left-list adapter base: the items not yet chosen.
package com.yalantis.multiselection.lib.adapter;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseLeftAdapter<T, VH extends RecyclerView.ViewHolder> extends BaseAdapter<T, VH> {
}
