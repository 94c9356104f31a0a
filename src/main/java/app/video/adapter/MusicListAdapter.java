/*
 * Shows tracks in a RecyclerView, one row per MusicModel with its name and its duration passed
 * through MusicRepository.formatTime. The click listener is attached once per holder when the
 * holder is created. It reads the holder's current position at tap time, so a recycled row reports
 * the index it shows now. The listener receives only that index and must map it back to the list
 * it supplied.
 */
package app.video.adapter;

import amazigh.lockscreen.zipper.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.video.util.MusicRepository;
import com.dallavan.videoeditorv2.model.MusicModel;

import java.util.List;

/**
 * A row per track (name and duration). The adapter keeps the caller's list, so changes to it
 * show after notifyDataSetChanged(); a tap reports the row's position.
 */
public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.MusicHolder> {

    /** Told the position of a tapped row. */
    public interface MusicItemListener {
        void onItemSelected(int position);
    }

    private final LayoutInflater inflater;
    private final MusicItemListener listener;
    /**
     * Not final, because setItems swaps it; the caller's list is held by reference, not copied.
     */
    private List<MusicModel> items;

    public MusicListAdapter(Context context, List<MusicModel> items, MusicItemListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    /** Shows another list. */
    public void setItems(List<MusicModel> items) {
        this.items = items;
        // The whole list redraws, since nothing tracks which rows changed.
        notifyDataSetChanged();
    }

    @Override
    public MusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MusicHolder holder = new MusicHolder(inflater.inflate(R.layout.item_music, parent, false));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, not captured at bind. NO_POSITION comes back while
            // the row has no binding, for example during a data reset, and such taps are dropped.
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION && listener != null) {
                listener.onItemSelected(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(MusicHolder holder, int position) {
        MusicModel music = items.get(position);
        holder.name.setText(music.getName());
        // formatTime receives the raw duration from the model.
        holder.duration.setText(MusicRepository.formatTime(music.getDuration()));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built or reset with null, and
        // onBindViewHolder is then never called.
        return items == null ? 0 : items.size();
    }

    static class MusicHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView duration;

        MusicHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_music_name);
            duration = view.findViewById(R.id.tv_music_duration);
        }
    }
}
