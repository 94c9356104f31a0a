/*
 * Takes the full video list from its arguments and shows it with SpeedFragment.VideoAdapter. Every
 * change in the toolbar's SearchView rebuilds a filtered list from the unchanged full list and
 * swaps it into the adapter. Choosing a video sends its path in an app-internal broadcast, closes
 * the keyboard and pops this screen.
 */
package app.video.convert;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import amazigh.lockscreen.zipper.R;

import app.video.util.MusicRepository;

import com.dallavan.videoeditorv2.model.VideoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The chooser's search screen: the videos in "list_video", filtered by the toolbar's SearchView on
 * name. A tap tells VideoChooserFragment to select that video, then goes back.
 */
public class VideoListFragment extends BaseFragment {

    /**
     * Filtering never modifies this list, so clearing the query brings every video back.
     */
    private List<VideoModel> allVideos = new ArrayList<>();
    private SpeedFragment.VideoAdapter videoAdapter;

    public static VideoListFragment newInstance(Bundle bundle) {
        VideoListFragment fragment = new VideoListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_video_list;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setTitle(R.string.choose_video);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
        // Cleared before inflating so the toolbar holds only this screen's menu.
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_search_song);
        // The shared search menu's done item is hidden because a tap on a row already completes
        // the choice.
        getToolbar().getMenu().findItem(R.id.item_done).setVisible(false);

        // The cast assumes the search item's action view is the androidx SearchView.
        SearchView searchView = (SearchView) getToolbar().getMenu().findItem(R.id.item_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filter(newText);
                return true;
            }
        });
    }

    @Override
    public void onViewReady() {
        // Replaces the empty default; the first adapter shares this very list instance.
        allVideos = getArguments().getParcelableArrayList("list_video");
        videoAdapter = new SpeedFragment.VideoAdapter(allVideos, this::chooseVideo);
        RecyclerView videoList = findView(R.id.rv_video);
        videoList.setLayoutManager(new LinearLayoutManager(getContext()));
        videoList.setAdapter(videoAdapter);
    }

    private void filter(String query) {
        // Case-insensitive substring match, so the query "cat" matches "My_Cat.mp4" and an empty
        // query matches every name.
        String text = query.toLowerCase(Locale.getDefault());
        List<VideoModel> shown = new ArrayList<>();
        for (VideoModel model : allVideos) {
            if (model.getName().toLowerCase(Locale.getDefault()).contains(text)) {
                shown.add(model);
            }
        }
        // Each call gives the adapter a new list, so the full list stays intact.
        videoAdapter.setVideos(shown);
    }

    private void chooseVideo(VideoModel model) {
        // Only the path travels in the broadcast, under the key "model".
        Intent intent = new Intent(VideoChooserFragment.UPDATE_CHOOSE_VIDEO).putExtra("model", model.getPath());
        // setPackage restricts delivery to receivers in this app.
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
        MusicRepository.hideKeyboard(getActivity());
        // Returns to the screen beneath after the broadcast has been sent.
        getFragmentManager().popBackStack();
    }
}
