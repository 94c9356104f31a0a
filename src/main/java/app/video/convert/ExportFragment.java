/*
 * Builds the studio screen in onViewReady: a vertical list backed by EntryAdapter, three tabs and
 * an empty-state label. The starting tab is taken from the arguments and loaded directly. The
 * selection listener is attached only afterwards, so that first load is not repeated. Each later
 * tab change queries VideoStore for that type and swaps both the adapter's list and the label's
 * visibility. Rows reuse SpeedFragment's video row holder.
 */
package app.video.convert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import amazigh.lockscreen.zipper.R;

import app.video.convert.database.VideoStore;
import app.video.util.MusicRepository;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * "My Studio": the saved files of VideoStore, one tab per type (0 video, 1 audio, 2 GIF), newest
 * first. Opens on the tab given as "open_fragment".
 */
public class ExportFragment extends BaseFragment {

    private EntryAdapter entryAdapter;
    private TextView emptyText;

    /**
     * A public no-argument constructor lets the framework recreate the fragment. Arguments come
     * through newInstance.
     */
    public ExportFragment() {

    }

    public static ExportFragment newInstance() {
        return newInstance(new Bundle());
    }

    public static ExportFragment newInstance(Bundle bundle) {
        ExportFragment fragment = new ExportFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_export;
    }

    /**
     * Back goes through MainActivity.onBackPressed, which clears the stack and shows home.
     */
    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setTitle(R.string.my_studio);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> requireActivity().onBackPressed());
    }

    @Override
    public void onViewReady() {
        emptyText = findView(R.id.tv_empty);
        entryAdapter = new EntryAdapter();
        RecyclerView entryList = findView(R.id.rv_studio);
        entryList.setLayoutManager(new LinearLayoutManager(getContext()));
        entryList.setAdapter(entryAdapter);

        TabLayout tabLayout = findView(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_video));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_audio));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_gif));

        // getInt returns 0 when the key is absent, so newInstance() with an empty Bundle opens the
        // video tab.
        int tab = getArguments().getInt("open_fragment");
        // This selection happens before the listener is added, so it triggers no load. A value
        // outside 0 to 2 makes getTabAt return null, and select then throws.
        tabLayout.getTabAt(tab).select();
        // Explicit first load, since no listener exists yet to do it.
        loadTab(tab);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab selectedTab) {
                loadTab(selectedTab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab unselectedTab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab reselectedTab) {

            }
        });
    }

    /**
     * The tab position is the VideoStore type.
     */
    private void loadTab(int type) {
        // The query runs synchronously on the main thread every time a tab is chosen.
        List<VideoStore.Entry> entries = VideoStore.getInstance(getContext()).getByType(type);
        entryAdapter.setEntries(entries);
        // The label shows only when the type has no entries, for example tab 2 with no saved GIFs.
        emptyText.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * One item_video row per saved file: name, then its length, or its path when it has none (GIF).
     */
    static class EntryAdapter extends RecyclerView.Adapter<SpeedFragment.VideoAdapter.Holder> {

        /**
         * Starts as an empty list so getItemCount works before the first setEntries.
         */
        private List<VideoStore.Entry> entries = new ArrayList<>();

        void setEntries(List<VideoStore.Entry> entries) {
            // The list from VideoStore is kept by reference, and every row is redrawn.
            this.entries = entries;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public SpeedFragment.VideoAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Creates SpeedFragment's holder so both screens share one row layout and field
            // lookup.
            return new SpeedFragment.VideoAdapter.Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SpeedFragment.VideoAdapter.Holder holder, int position) {
            VideoStore.Entry entry = entries.get(position);
            holder.nameText.setText(entry.name);
            // A duration of 0 or less falls back to the path. For example, a GIF entry with
            // duration 0 shows its path, while any positive duration shows formatTime(duration).
            holder.detailText.setText(entry.duration > 0 ? MusicRepository.formatTime(entry.duration) : entry.path);
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}
