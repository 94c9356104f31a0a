/*
 * Holds one item_video row for either chooser list. It fills the name and a formatted duration on
 * bind, and at tap time it reports the holder's current position to the callback given at
 * construction.
 */
package app.video.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import amazigh.lockscreen.zipper.R;

import app.video.util.MusicRepository;

import com.dallavan.videoeditorv2.model.VideoModel;

/**
 * A row of item_video: the video's name and duration. A tap passes the row's position to
 * onTap.
 */
class VideoRowHolder extends RecyclerView.ViewHolder {
    private final TextView nameText;
    private final TextView durationText;

    VideoRowHolder(View itemView, Consumer<Integer> onTap) {
        super(itemView);
        nameText = itemView.findViewById(R.id.tv_name);
        durationText = itemView.findViewById(R.id.tv_detail);
        itemView.setOnClickListener(v -> {
            // The position is resolved at tap time, so the index matches the list as it is when
            // tapped. A row without a position, for example one being removed, ignores the tap.
            int position = getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                onTap.accept(position);
            }
        });
    }

    void bind(VideoModel video) {
        nameText.setText(video.getName());
        // The model's duration is a String. It is parsed as a long before formatting, so a
        // non-numeric duration throws NumberFormatException during binding.
        durationText.setText(MusicRepository.formatTime(Long.parseLong(video.getDuration())));
    }
}
