// Stand-in for the multiselection library's builder: puts the two lists side by side in a container.
package com.yalantis.multiselection.lib;

import android.app.Activity;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yalantis.multiselection.lib.adapter.BaseLeftAdapter;
import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

/**
 * Builds the two-list chooser: the left list fills the container, the right list (the chosen
 * items) is a sidebar of the given width on its right.
 */
public class MultiSelectBuilder<T> {
    private Activity activity;
    private ViewGroup container;
    private float sidebarWidthDp;
    private BaseLeftAdapter<T, ?> leftAdapter;
    private BaseRightAdapter<T, ?> rightAdapter;

    public MultiSelectBuilder(Class<T> itemClass) {
    }

    public MultiSelectBuilder<T> withContext(Activity activity) {
        this.activity = activity;
        return this;
    }

    /** The container the two lists are added to. */
    public MultiSelectBuilder<T> mountOn(ViewGroup container) {
        this.container = container;
        return this;
    }

    /** Width of the right list, in dp. */
    public MultiSelectBuilder<T> withSidebarWidth(float sidebarWidthDp) {
        this.sidebarWidthDp = sidebarWidthDp;
        return this;
    }

    public MultiSelectBuilder<T> withLeftAdapter(BaseLeftAdapter<T, ?> leftAdapter) {
        this.leftAdapter = leftAdapter;
        return this;
    }

    public MultiSelectBuilder<T> withRightAdapter(BaseRightAdapter<T, ?> rightAdapter) {
        this.rightAdapter = rightAdapter;
        return this;
    }

    /** Adds the two lists to the container and returns the selector that moves items between them. */
    public MultiSelect<T> build() {
        // Plain RecyclerViews are laid out in a LinearLayout, with no transition animation,
        // whereas the multiselection library mounts its own animated two-list view.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);

        RecyclerView leftList = new RecyclerView(activity);
        leftList.setLayoutManager(new LinearLayoutManager(activity));
        leftList.setAdapter(leftAdapter);
        row.addView(leftList, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        RecyclerView rightList = new RecyclerView(activity);
        rightList.setLayoutManager(new LinearLayoutManager(activity));
        rightList.setAdapter(rightAdapter);
        int sidebarWidthPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                sidebarWidthDp, activity.getResources().getDisplayMetrics()));
        row.addView(rightList, new LinearLayout.LayoutParams(sidebarWidthPx, ViewGroup.LayoutParams.MATCH_PARENT));

        container.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new MultiSelect<>(leftAdapter, rightAdapter);
    }
}
