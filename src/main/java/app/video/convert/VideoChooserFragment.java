/*
 * Lets the user pick several device videos in a two-pane MultiSelect view and send them to the
 * merger. The left VideoListAdapter starts with every video and the right FolderListAdapter holds
 * the picks; taps call select or deselect on videoSelector. The select-file action needs at least
 * two picks and opens VideoMergerFragment with the list and its summed duration. The search action
 * opens VideoListFragment with the unpicked videos. A local UPDATE_CHOOSE_VIDEO broadcast carrying
 * a path moves the matching video from the left pane to the right.
 */
package app.video.convert;

import amazigh.lockscreen.zipper.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.video.adapter.FolderListAdapter;
import app.video.adapter.VideoListAdapter;
import app.video.util.MusicRepository;
import app.video.util.toast.ToastHelper;

import com.dallavan.videoeditorv2.model.VideoModel;
import com.yalantis.multiselection.lib.MultiSelect;
import com.yalantis.multiselection.lib.MultiSelectBuilder;

import java.util.ArrayList;
import java.util.List;

public class VideoChooserFragment extends BaseFragment {

    private TextView noVideoText;
    private View folderContainer;
    private MultiSelect<VideoModel> videoSelector;
    private List<VideoModel> selectedVideos = new ArrayList<>();
    private VideoListAdapter videoAdapter;
    private FolderListAdapter folderAdapter;
    private List<VideoModel> allVideos = new ArrayList<>();

    public VideoChooserFragment() {

    }

    public static VideoChooserFragment newInstance() {

        Bundle args = new Bundle();

        VideoChooserFragment fragment = new VideoChooserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that is not registered throws, so the call is wrapped in a
        // catch.
        try {
            getContext().unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> {
            getFragmentManager().popBackStack();
        });
        getToolbar().setTitle(getString(R.string.select_file));
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_details_gallery_folder);
        getToolbar().setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_select_file:
                    // Refreshes selectedVideos from the selector before counting.
                    readSelection();

                    if (selectedVideos.size() < 2) {
                        ToastHelper.makeText(getContext(), getString(R.string.you_need_to_have), ToastHelper.ICON_ERROR, Toast.LENGTH_SHORT).show();
                    } else {
                        long duration = 0;
                        for (VideoModel model : selectedVideos) {
                            // Durations are strings parsed as longs and summed: "12000" and "8000"
                            // give 20000. A non-numeric duration throws NumberFormatException.
                            duration += Long.parseLong(model.getDuration());
                        }

                        Bundle data = new Bundle();
                        // The cast requires the selector's list to be an ArrayList.
                        data.putParcelableArrayList("list_video", (ArrayList<VideoModel>) selectedVideos);
                        data.putLong("duration_video_merger", duration);

                        addFragment(VideoMergerFragment.newInstance(data), containerId);
                    }
                    break;
                case R.id.item_search:
                    // A fresh full list is loaded, so removals touch neither allVideos nor the
                    // adapters.
                    List<VideoModel> listc = MusicRepository.loadVideos(getContext(), 0, null, true);
                    // Leave out videos that are already selected
                    if (videoSelector.getSelectedItems().size() > 0) {
                        // Also overwrites selectedVideos with the current picks.
                        selectedVideos = videoSelector.getSelectedItems();
                        for (VideoModel model : selectedVideos) {
                            for (VideoModel model1 : listc
                            ) {
                                if (model.getPath().equals(model1.getPath())) {
                                    // Breaking right after the removal leaves the inner loop
                                    // before its iterator is used again, which avoids a
                                    // ConcurrentModificationException.
                                    listc.remove(model1);
                                    break;
                                }
                            }
                        }
                    }
                    Bundle data = new Bundle();
                    data.putParcelableArrayList("list_video", (ArrayList<VideoModel>) listc);
                    addFragment(VideoListFragment.newInstance(data), containerId);
                    break;
            }
            return true;
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_details_select_folder;
    }


    @Override
    public void onViewReady() {
        noVideoText = findView(R.id.tv_no_audio);
        folderContainer = findView(R.id.viewDetailsSelectFolder);
        MultiSelectBuilder<VideoModel> builder = new MultiSelectBuilder<>(VideoModel.class).withContext(getActivity())
                .mountOn(findView(R.id.viewDetailsSelectFolder))
                .withSidebarWidth(62f);
        // Adapters are attached before build(). noVideoText and folderContainer are found first
        // because setupAdapters sets their visibility.
        setupAdapters(builder);
        videoSelector = builder.build();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_CHOOSE_VIDEO);
        // Registered as not exported, so only broadcasts from inside this app reach it. It is
        // removed in onDestroy.
        ContextCompat.registerReceiver(getContext(), updateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public boolean readSelection() {
        // Copies the selector's current picks into selectedVideos; the return value is always
        // false.
        selectedVideos = videoSelector.getSelectedItems();
        return false;
    }

    private void setupAdapters(MultiSelectBuilder<VideoModel> builder) {
        allVideos = MusicRepository.loadVideos(getContext(), 0, null, true);
        // initialize creator. We have videoAdapter and folderAdapter, so we need to initialize creator with them
        videoAdapter = new VideoListAdapter(getContext(), integer -> videoSelector.select(integer));
        folderAdapter = new FolderListAdapter(getContext(), integer -> videoSelector.deselect(integer));
        videoAdapter.addAll(allVideos);

        // add adapters to creator
        builder.withLeftAdapter(videoAdapter)
                .withRightAdapter(folderAdapter);
        // With no videos, the selector view is hidden and the no-video text is shown.
        if (allVideos.size() == 0) {
            noVideoText.setVisibility(View.VISIBLE);
            folderContainer.setVisibility(View.GONE);
        } else {
            noVideoText.setVisibility(View.GONE);
            folderContainer.setVisibility(View.VISIBLE);
        }
    }

    public static final String UPDATE_CHOOSE_VIDEO = "update_choose_video";
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and intents without an action.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case UPDATE_CHOOSE_VIDEO:
                    // The "model" extra holds a path. Each left-pane video with that path is moved
                    // to the right pane through add(model, false).
                    String path = intent.getExtras().getString("model");
                    for (int i = 0; i < videoAdapter.getItems().size(); i++) {
                        if (videoAdapter.getItems().get(i).getPath().equals(path)) {
                            VideoModel model = videoAdapter.getItemAt(i);
                            videoAdapter.removeItemAt(i);
                            folderAdapter.add(model, false);
                        }
                    }
                    break;
            }

        }
    };
}
