// Stand-in for the multiselection library's right-list adapter base: the chosen items, in the order chosen.
package com.yalantis.multiselection.lib.adapter;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseRightAdapter<T, VH extends RecyclerView.ViewHolder> extends BaseAdapter<T, VH> {
}
