/*
 * Receives an ordered video list and its precomputed total length through its arguments, and lists
 * them without click handling. The save menu opens SaveDialog with a timestamped default name, and
 * the dialog reports back through the SaveListener callbacks. onSaveConfirmed resolves the folder,
 * refuses an existing file name, builds the argument array and starts ConvertService with it.
 * Every input's metadata is read again at save time to decide scaling and whether audio is
 * included.
 */
package app.video.convert;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import amazigh.lockscreen.zipper.R;

import app.video.dialog.SaveDialog;
import app.video.listener.SaveListener;
import app.video.util.MusicRepository;
import app.video.util.Preferences;
import app.video.util.toast.ToastHelper;

import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.service.ConvertService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the videos in "list_video" in order and their total length ("duration_video_merger", ms).
 * Save asks for a name, then ConvertService joins the videos into one mp4 in the save folder.
 */
public class VideoMergerFragment extends BaseFragment implements SaveListener {

    /**
     * The order of this list is the join order used by buildCommand.
     */
    private List<VideoModel> videos = new ArrayList<>();
    private long durationMs;
    /**
     * Locale.US keeps the digits ASCII whatever the device locale. Names come out as "MG_", eight
     * date digits, "_" and six time digits.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    public static VideoMergerFragment newInstance(Bundle bundle) {
        VideoMergerFragment fragment = new VideoMergerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_video_merger;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setTitle(R.string.merge_videos);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_save);
        getToolbar().setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.item_save) {
                // The default name changes every second; a clash with an existing file is still
                // caught in onSaveConfirmed.
                String defaultName = "MG_" + dateFormat.format(System.currentTimeMillis());
                new SaveDialog(getContext(), this, defaultName, getString(R.string.save)).show();
            }
            return true;
        });
    }

    @Override
    public void onViewReady() {
        videos = getArguments().getParcelableArrayList("list_video");
        // Total length in milliseconds as supplied by the caller; it is not recomputed from the
        // files here.
        durationMs = getArguments().getLong("duration_video_merger");
        RecyclerView videoList = findView(R.id.rv_video);
        videoList.setLayoutManager(new LinearLayoutManager(getContext()));
        // A null listener leaves the rows without click handling.
        videoList.setAdapter(new SpeedFragment.VideoAdapter(videos, null));
        TextView totalText = findView(R.id.tv_total_duration);
        totalText.setText(getString(R.string.total_duration, MusicRepository.formatTime(durationMs)));
    }

    @Override
    public void onSaveConfirmed(String name, String title) {
        String folder = Preferences.getInstance().get("local_save_file", String.class, "");
        // A stored folder is expected to end with a separator, since the name is appended directly
        // (SettingsFragment stores it that way).
        if (TextUtils.isEmpty(folder)) {
            folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
        }
        // mkdirs returns false when the folder already exists; the result is not checked.
        new File(folder).mkdirs();

        String outputPath = folder + name + ".mp4";
        // An existing file stops the save with a toast before the service starts, so nothing is
        // overwritten.
        if (new File(outputPath).exists()) {
            ToastHelper.makeText(getContext(), getString(R.string.name_file_exist), ToastHelper.STYLE_DEFAULT, Toast.LENGTH_SHORT).show();
            return;
        }

        // Reads metadata for every input on the main thread before the service is started.
        String[] command = buildCommand(outputPath);
        // The first video's path is sent as extra_video_path. The last extra is the total in whole
        // seconds by integer division, for example 95500 ms becomes 95.
        requireContext().startService(new Intent(getContext(), ConvertService.class).setAction("action_convert")
                .putExtra("extra_command_execute", command)
                .putExtra("extra_video_path", videos.get(0).getPath())
                .putExtra("extra_video_title", name)
                .putExtra("extra_new_video_path", outputPath)
                .putExtra("extra_duration", durationMs)
                .putExtra("extra_type_convert", 3)
                .putExtra("extra_duration_destination_file", (int) (durationMs / 1000)));
    }

    /**
     * Joins the videos in order with the concat filter. Inputs of another size than the first are
     * scaled to it; audio is joined only when every input has some.
     */
    private String[] buildCommand(String outputPath) {
        // First pass: record each input's size as "width:height" and clear allAudio if any input
        // lacks an audio track.
        int count = videos.size();
        String[] sizes = new String[count];
        boolean allAudio = true;
        for (int i = 0; i < count; i++) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videos.get(i).getPath());
                // Colon-separated because the value is reused directly as scale's argument, for
                // example "1280:720".
                sizes[i] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        + ":" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                    allAudio = false;
                }
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        List<String> command = new ArrayList<>();
        StringBuilder filter = new StringBuilder();
        StringBuilder segments = new StringBuilder();
        for (int i = 0; i < count; i++) {
            command.add("-i");
            command.add(videos.get(i).getPath());
            // A plain string comparison: input 0 always goes in unchanged, as does any input
            // reporting the same size.
            if (sizes[i].equals(sizes[0])) {
                segments.append("[").append(i).append(":v]");
            } else {
                // For example, input 2 at 640:480 with input 0 at 1280:720 adds
                // "[2:v]scale=1280:720,setsar=1[v2];" and its segment becomes "[v2]".
                filter.append("[").append(i).append(":v]scale=").append(sizes[0]).append(",setsar=1[v").append(i).append("];");
                segments.append("[v").append(i).append("]");
            }
            // Audio pads are interleaved with video, as in [0:v][0:a][1:v][1:a], giving the
            // per-segment order concat reads.
            if (allAudio) {
                segments.append("[").append(i).append(":a]");
            }
        }
        // For two same-size inputs with audio the result is
        // "[0:v][0:a][1:v][1:a]concat=n=2:v=1:a=1[v][a]"; without audio, a=0 and only [v] is
        // produced.
        filter.append(segments).append("concat=n=").append(count).append(":v=1:a=").append(allAudio ? 1 : 0).append("[v]");
        if (allAudio) {
            filter.append("[a]");
        }

        command.add("-filter_complex");
        command.add(filter.toString());
        // Maps the filter's labelled outputs, so only the joined streams go into the file.
        command.add("-map");
        command.add("[v]");
        if (allAudio) {
            command.add("-map");
            command.add("[a]");
        }
        // Inputs with different frame rates leave concat's output without one; vfr keeps its
        // timestamps instead of duplicating frames up to a huge constant rate.
        command.add("-vsync");
        command.add("vfr");
        // The ultrafast preset favours encoding speed over output size.
        command.add("-preset");
        command.add("ultrafast");
        command.add(outputPath);
        return command.toArray(new String[0]);
    }

    /**
     * Nothing to undo, since no work starts before the name is confirmed.
     */
    @Override
    public void onSaveCancelled() {

    }

    @Override
    public void onInvalidCharacters() {
        ToastHelper.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastHelper.STYLE_DEFAULT, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEmptyName() {
        ToastHelper.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastHelper.STYLE_DEFAULT, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveStarted() {

    }

    @Override
    public void onSaveFinished() {

    }
}
