/*
 * Loads the device's videos synchronously in onViewReady and lists them with the nested
 * VideoAdapter, showing a placeholder when there are none. A tap goes through openVideo, which
 * packs the chosen VideoModel into a Bundle and adds the next screen on top of this one. For
 * conversion it only records whether the file is mp4. For trimming it first reads the file with
 * MediaMetadataRetriever to fill in resolution and audio presence, then passes on duration, parent
 * folder and container type.
 */
package app.video.convert;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import amazigh.lockscreen.zipper.R;

import app.video.util.MusicRepository;

import com.dallavan.videoeditorv2.model.VideoModel;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Lists the device's videos. A tap opens the screen for the mode under "actrion": 0 and 1 open
 * TrimVideoFragment, 2 opens VideoToMp3Fragment.
 */
public class SpeedFragment extends BaseFragment {

    /**
     * The "actrion" value that routes to the mp3 screen; every other value goes to trimming, with
     * the mode forwarded.
     */
    private static final int MODE_MP3_CONVERT = 2;

    public static SpeedFragment newInstance(Bundle bundle) {
        SpeedFragment fragment = new SpeedFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_speed;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setTitle(R.string.choose_video);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
    }

    @Override
    public void onViewReady() {
        // The load runs on the main thread, so the list appears only after it returns.
        List<VideoModel> videos = MusicRepository.loadVideos(getContext(), 0, null, true);
        RecyclerView videoList = findView(R.id.rv_video);
        videoList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The method reference adapts openVideo to OnVideoClickListener.
        videoList.setAdapter(new VideoAdapter(videos, this::openVideo));
        TextView noVideoText = findView(R.id.tv_no_video);
        noVideoText.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openVideo(VideoModel model) {
        // getInt yields 0 when the key is missing, which takes the trimming path.
        int mode = getArguments().getInt("actrion");
        String path = model.getPath();
        Bundle data = new Bundle();
        data.putParcelable("video_model", model);

        if (mode == MODE_MP3_CONVERT) {
            // Lower-cased with Locale.US so a name like "CLIP.MP4" matches whatever the device
            // locale.
            data.putBoolean("extra_is_mp4_video", path.toLowerCase(Locale.US).endsWith(".mp4"));
            addFragment(VideoToMp3Fragment.newInstance(data), containerId);
            return;
        }

        // Size and audio presence come from the file itself; MediaStore rows may lack the size.
        String resolution = model.getResolution();
        boolean silent;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If setDataSource throws, the finally block still releases the retriever and the
            // exception leaves openVideo, so no screen opens.
            retriever.setDataSource(path);
            if (TextUtils.isEmpty(resolution)) {
                // For example, width 1920 and height 1080 give "1920x1080"; a missing key puts the
                // text "null" in its place.
                resolution = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        + "x" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            }
            // Only the exact value "yes" counts as having audio; null or anything else marks the
            // video silent.
            silent = !"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
        } finally {
            try {
                // The release call is wrapped so a failure there cannot replace an exception
                // thrown in the try block.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        data.putInt("actrion", mode);
        data.putString("video_resolution", resolution);
        // Parent directory of the video, for example "/sdcard/DCIM/Camera" for
        // "/sdcard/DCIM/Camera/a.mp4".
        data.putString("video_scope", new File(path).getParent());
        data.putBoolean("extra_is_silent_video", silent);
        // The model's duration is a String; parseLong throws on a non-numeric value before the
        // screen opens.
        data.putLong("extra_duration", Long.parseLong(model.getDuration()));
        // Case-sensitive, so only a lower-case ".3gp" suffix sets this flag.
        data.putBoolean("extra_is_3gp_video", path.endsWith(".3gp"));
        addFragment(TrimVideoFragment.newInstance(data), containerId);
    }

    /**
     * Called with the tapped video.
     */
    interface OnVideoClickListener {
        void onVideoClick(VideoModel model);
    }

    /**
     * One item_video row per video: name and duration. VideoListFragment and VideoMergerFragment
     * use it too.
     */
    static class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.Holder> {

        private List<VideoModel> videos;
        private final OnVideoClickListener listener;

        /**
         * The list is held by reference; setVideos replaces it and redraws every row.
         */
        VideoAdapter(List<VideoModel> videos, OnVideoClickListener listener) {
            this.videos = videos;
            this.listener = listener;
        }

        void setVideos(List<VideoModel> videos) {
            this.videos = videos;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            VideoModel model = videos.get(position);
            holder.nameText.setText(model.getName());
            holder.detailText.setText(MusicRepository.formatTime(Long.parseLong(model.getDuration())));
            // With a null listener, as VideoMergerFragment passes, rows get no click listener at
            // all.
            if (listener != null) {
                // The lambda captures the bound model, so it is set again at every bind to match
                // whichever video a recycled holder now shows.
                holder.itemView.setOnClickListener(v -> listener.onVideoClick(model));
            }
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        /**
         * Also created by ExportFragment.EntryAdapter, which fills the same two fields.
         */
        static class Holder extends RecyclerView.ViewHolder {
            final TextView nameText;
            final TextView detailText;

            Holder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_name);
                detailText = itemView.findViewById(R.id.tv_detail);
            }
        }
    }
}
