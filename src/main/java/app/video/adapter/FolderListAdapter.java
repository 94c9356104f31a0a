/*
 * Binds the chosen videos to VideoRowHolder rows and keeps no list of its own; the items live in
 * BaseRightAdapter. Rows are inflated from item_video with the context given at construction.
 * Every holder shares one onTap callback, which receives an adapter position, not a video, so the
 * receiver must resolve the position against this adapter.
 */
package app.video.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import amazigh.lockscreen.zipper.R;

import com.dallavan.videoeditorv2.model.VideoModel;
import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

/**
 * The right list of the video chooser: the chosen videos, in the order chosen. A tap passes the
 * row's position to onTap (which moves the video back to the left list).
 */
public class FolderListAdapter extends BaseRightAdapter<VideoModel, VideoRowHolder> {
    private final Context context;
    private final Consumer<Integer> onTap;

    public FolderListAdapter(Context context, Consumer<Integer> onTap) {
        this.context = context;
        this.onTap = onTap;
    }

    @NonNull
    @Override
    public VideoRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new VideoRowHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false), onTap);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoRowHolder holder, int position) {
        // getItemAt reads the list held by BaseRightAdapter, so rows follow whatever that base
        // class currently stores.
        holder.bind(getItemAt(position));
    }
}
