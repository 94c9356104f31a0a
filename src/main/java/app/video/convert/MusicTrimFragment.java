/*
 * Lets the user pick an audio file, preview it and choose a start and end with a range seek bar,
 * then hands an FFmpeg trim command back through a broadcast. LoadMusicTask fills allMusic and
 * displayedMusic. Row taps, next, previous and play all go through playMusicAt, which uses
 * playState to pause, resume or load a fresh MediaPlayer. Moving the range pauses playback and
 * sets needsRestart, so the next resume seeks to the new start. The done item runs confirmTrim,
 * which checks the range; runTrimCommand then builds the command, pops this screen and broadcasts
 * "choose_music".
 */
package app.video.convert;

import amazigh.lockscreen.zipper.R;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import app.video.adapter.MusicListAdapter;
import app.video.storage.AppStorage;
import app.video.util.Logger;
import app.video.util.MusicRepository;
import app.video.util.toast.ToastHelper;

import com.dallavan.videoeditorv2.model.MusicModel;
import com.dallavan.videoeditorv2.view.RangeSeekBar;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MusicTrimFragment extends BaseFragment implements MusicListAdapter.MusicItemListener, View.OnClickListener {
    public static String lastOutputPath;

    private ImageView nextButton, previousButton, playButton;
    private RecyclerView musicList;
    private View listContainer;
    private TextView noAudioText, addMusicText, songNameText;
    private FFmpeg ffmpeg;
    private MusicListAdapter musicAdapter;
    private RangeSeekBar trimRange;
    private AdView adView;
    private SearchView searchView;
    private Toolbar toolbar;
    private MusicModel currentMusic;
    private String currentPath;
    /**
     * The list the adapter shows and the one indexes refer to. filterMusic replaces it with search
     * results, while allMusic keeps every loaded track.
     */
    private List<MusicModel> displayedMusic = new ArrayList<>();
    private ProgressBar progressBar;


    private void loadMusicList() {
        new LoadMusicTask().execute();
    }

    public static MusicTrimFragment newInstance() {

        Bundle args = new Bundle();

        MusicTrimFragment fragment = new MusicTrimFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Trim bounds in whole seconds, filled by confirmTrim and runTrimCommand from the seek bar's
     * millisecond values.
     */
    int trimLength = 0;
    int startSeconds = 0, endSeconds = 0;
    private MediaPlayer mediaPlayer = null;
    private Handler handler;
    /**
     * Position in displayedMusic, not in allMusic, of the track being previewed.
     */
    private int currentIndex = 0;
    private String outputPath = null;
    private boolean isLoaded = false, isCompleted = false;
    private List<MusicModel> allMusic = new ArrayList<>();

    private void exportTrimmed() {
        // Stops the preview before export and shows the play icon.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
        // hasError is set when the player reported it cannot play the file, and such a file is not
        // exported.
        if (!hasError) {
            // "temp" becomes the "temp1" prefix of the output name in runTrimCommand.
            runTrimCommand("temp");
        } else {
            Toast.makeText(requireContext(), getString(R.string.msg_file_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Set by the end-of-range check once playback reaches the selected end, so resumePlayback
     * restarts from the selected start instead of continuing.
     */
    private boolean isEndReached = false;

    /**
     * The play icon and paused state are set even when the player was not playing.
     */
    private void pausePlayback() {
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);

        playState = statePaused;
    }

    boolean showAddMusicHint = false;

    /**
     * Creates a new MediaPlayer for currentMusic and starts the once-a-second end-of-range check.
     * playState becomes playing before the range is checked, so it stays playing even when the
     * range is rejected.
     */
    private void startPlayback() {
        playState = statePlaying;

        // The seek bar returns milliseconds. Whole-second truncation means 1500 to
        // 2400 ms gives length 0 and is rejected.
        int startSeconds = trimRange.getSelectedMinValue() / 1000;
        int endSeconds = trimRange.getSelectedMaxValue() / 1000;
        int length = endSeconds - startSeconds;
        if (length > 0) {
            try {
                // prepare() runs synchronously on the calling thread; the listeners below are
                // attached after it returns.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(currentMusic.getPath());
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(mp -> {
                    hasError = false;
                    Logger.log("xxx onPrepare: 111");
                    mp.start();
                    // Seeks to the selected start in milliseconds, so the preview begins at the
                    // left thumb.
                    mp.seekTo(trimRange.getSelectedMinValue());
                });
                mediaPlayer.setOnCompletionListener(mp -> {
                    Logger.log(" onComplelteeeeeeeeee");
                    playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    // The natural end of the file returns to idle, so the next play tap loads the
                    // track again.
                    playState = stateIdle;
                });
                mediaPlayer.setOnErrorListener((mediaPlayer, i, i1) -> {
                    Logger.log("xxx onError: 111");
                    hasError = true;
                    Toast.makeText(getContext(), getString(R.string.can_not_play_this_file), Toast.LENGTH_SHORT).show();
                    // Returning false lets MediaPlayer go on to call the completion listener,
                    // which resets the icon and state.
                    return false;
                });
                playButton.setImageResource(R.drawable.ic_pause_black_24dp);
            } catch (IOException e) {
                Logger.log("xxx onIOExeption");
                hasError = true;
                Toast.makeText(getContext(), getString(R.string.can_not_play_this_file), Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastHelper.makeText(getContext(), getString(R.string.time_fail), ToastHelper.ICON_ERROR, Toast.LENGTH_SHORT).show();
        }
        // The handler is created once and reused. It is bound to the thread that first calls
        // startPlayback.
        if (handler == null) {
            handler = new Handler();
        }
        // Every second, pause once playback reaches the end of the selected range
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    try {
                        // Pauses one second before the selected end: with the end at 30000 ms, it
                        // pauses at the first check at or past 29000 ms.
                        if (mediaPlayer.getCurrentPosition() >= trimRange.getSelectedMaxValue() - 1000) {
                            playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                            isEndReached = true;
                            mediaPlayer.pause();
                            playState = statePaused;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reposts itself, so the check keeps running until onDestroy removes the handler's
                // callbacks.
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Continues the current player. If the range moved since the last pause, it restarts from the
     * new start. If the end check stopped playback, it jumps back to the start.
     */
    private void resumePlayback() {
        if (mediaPlayer == null) {
            return;
        }

        if (needsRestart) {
            int startSeconds = trimRange.getSelectedMinValue() / 1000;
            int endSeconds = trimRange.getSelectedMaxValue() / 1000;
            int length = endSeconds - startSeconds;
            // Rejects ranges shorter than one whole second and leaves the player paused.
            if (length < 1) {
                ToastHelper.makeText(getContext(), getString(R.string.time_fail), ToastHelper.ICON_ERROR, Toast.LENGTH_SHORT).show();
                return;
            }

            mediaPlayer.start();
            mediaPlayer.seekTo(trimRange.getSelectedMinValue());
            needsRestart = false;
        } else {
            mediaPlayer.start();
        }

        if (isEndReached) {
            isEndReached = false;
            mediaPlayer.seekTo(trimRange.getSelectedMinValue());
        }

        playButton.setImageResource(R.drawable.ic_pause_black_24dp);
        playState = statePlaying;
    }

    /**
     * Frees the player and returns to idle. The icon is reset even when there is no player.
     */
    private void releasePlayer() {
        playState = stateIdle;
        playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        if (mediaPlayer == null) {
            return;
        }

        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the done item. With no tracks loaded it just leaves the screen, and with none chosen
     * it warns. Otherwise it exports a range of at least one whole second. It always returns true.
     */
    private boolean confirmTrim() {
        if (searchView != null) {
            searchView.clearFocus();
        }
        if (allMusic == null || allMusic.size() == 0) {
            getFragmentManager().popBackStack();
            return true;
        }

        if (currentPath == null) {
            ToastHelper.makeText(getContext(), getString(R.string.you_not_add_music), ToastHelper.ICON_ERROR, Toast.LENGTH_SHORT).show();
            return true;
        }

        startSeconds = trimRange.getSelectedMinValue();
        endSeconds = trimRange.getSelectedMaxValue();

        // Example: 12500 and 40900 ms give 12 and 40 s, a trimLength of 28.
        startSeconds = startSeconds / 1000;
        endSeconds = endSeconds / 1000;
        trimLength = endSeconds - startSeconds;

        if (trimLength > 0) {
            exportTrimmed();
        } else {
            ToastHelper.makeText(getContext(), getString(R.string.time_fail), ToastHelper.ICON_ERROR, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Shows the no-audio text only when displayedMusic is empty. It must run after onViewReady has
     * found noAudioText.
     */
    private void updateEmptyView() {
        if (displayedMusic == null) {
            return;
        }

        if (displayedMusic.size() > 0) {
            noAudioText.setVisibility(View.GONE);
        } else {
            noAudioText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loading runs off the main thread, with the application context taken when the task is made.
     * The lists, the adapter and the empty view are updated in onPostExecute, on the main thread.
     */
    private class LoadMusicTask extends AsyncTask<Void, Void, List<MusicModel>> {
        private final Context context = requireContext().getApplicationContext();

        @Override
        protected List<MusicModel> doInBackground(Void... voids) {
            return MusicRepository.loadMusic(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(List<MusicModel> music) {
            super.onPostExecute(music);
            // Both lists are refilled in place rather than replaced, because the adapter was built
            // over the displayedMusic list object.
            allMusic.clear();
            allMusic.addAll(music);
            displayedMusic.clear();
            displayedMusic.addAll(allMusic);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            musicAdapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }

    private boolean hasMusic() {
        return displayedMusic != null && displayedMusic.size() > 0;
    }

    /**
     * Playback states read by playMusicAt: idle loads the track anew, playing pauses and paused
     * resumes.
     */
    private int stateIdle = 0;
    private int statePlaying = 1, statePaused = 2;
    private int playState = stateIdle;
    /**
     * needsRestart is set when the range moves and cleared by resumePlayback. hasError blocks
     * range handling and export after a playback error.
     */
    private boolean needsRestart = false, hasError = false;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_next:
                if (displayedMusic.size() > 0) {
                    // Finds currentPath's position in the shown list, since filtering can shift
                    // indexes. With duplicate paths, the last match wins.
                    for (int i = 0; i < displayedMusic.size(); i++) {
                        if (currentPath.equals(displayedMusic.get(i).getPath())) {
                            currentIndex = i;
                        }
                    }
                    // The idle state makes playMusicAt load the new track instead of toggling the
                    // current one.
                    playState = stateIdle;
                    // Wraps from the last track to the first.
                    if (currentIndex < displayedMusic.size() - 1) {
                        currentIndex++;
                    } else {
                        currentIndex = 0;
                    }
                    currentPath = displayedMusic.get(currentIndex).getPath();
                    playMusicAt(currentIndex);
                }
                break;
            case R.id.iv_play:
                // Play toggles the current track through playMusicAt's state check.
                playMusicAt(currentIndex);
                break;
            case R.id.iv_previous:
                if (displayedMusic.size() > 0) {
                    for (int i = 0; i < displayedMusic.size(); i++) {
                        if (currentPath.equals(displayedMusic.get(i).getPath())) {
                            currentIndex = i;
                        }
                    }
                    playState = stateIdle;
                    // An index past the end of a shorter list resets to 0. At the first track the
                    // index stays 0, so previous does not wrap.
                    if (currentIndex > displayedMusic.size() - 1) {
                        currentIndex = 0;
                    } else if (currentIndex > 0) {
                        currentIndex--;
                    }
                    currentPath = displayedMusic.get(currentIndex).getPath();
                    Logger.log("xxx path: " + currentPath);
                    playMusicAt(currentIndex);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        Logger.log("dessssssssssssssss troy");
        try {
            // Releases the player, then clears every pending handler message, which stops the
            // end-of-range loop.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves the player paused while the screen is not in the foreground.
        pausePlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logWithTag("xxx", " onResume  ");
        if (showAddMusicHint) {
            Toast.makeText(getContext(), getString(R.string.add_music), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        // The toolbar is shared, so its menu is cleared before the search menu is inflated.
        // setupSearch needs that menu in place to find item_search.
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_search_song);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> {
            getFragmentManager().popBackStack();
        });
        getToolbar().getMenu().findItem(R.id.item_done).setOnMenuItemClickListener(item -> {
            confirmTrim();
            return true;
        });

        setupSearch(getToolbar());
    }

    @Override
    public void onViewReady() {
        // Lets the layout shrink when the keyboard opens for the search field.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ffmpeg = FFmpeg.getInstance(getContext());
        // The adapter holds the displayedMusic list object that LoadMusicTask later fills in
        // place.
        musicAdapter = new MusicListAdapter(getContext(), displayedMusic, this);
        musicList = findView(R.id.rvMusicList);
        musicList.setHasFixedSize(true);
        musicList.setLayoutManager(new LinearLayoutManager(getContext()));
        musicList.setAdapter(musicAdapter);
        noAudioText = findView(R.id.tv_no_audio);
        nextButton = findView(R.id.iv_next);
        previousButton = findView(R.id.iv_previous);
        playButton = findView(R.id.iv_play);
        addMusicText = findView(R.id.tv_add_music);
        songNameText = findView(R.id.tv_name_song);
        trimRange = findView(R.id.rangeSeekbar);
        listContainer = findView(R.id.lnView);

        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);

        // Loading starts last because onPostExecute uses musicAdapter and noAudioText.
        loadMusicList();
    }

    private void filterMusic(String query) {
        // Swaps in a new list, so later index lookups, next and previous work on the search
        // results only.
        displayedMusic = MusicRepository.search(allMusic, query);
        musicAdapter.setItems(displayedMusic);
    }

    private void runTrimCommand(String fileNamePrivate) {
        String path = currentPath;
        String audioName = MusicRepository.getFileName(path);
        // The output name is the prefix plus the lowercased source name: "temp" and "Song.MP3"
        // give "temp1song.mp3" in AppStorage.outputDir, replacing any older file of that name.
        outputPath = buildOutputPath(fileNamePrivate + "1", audioName.toLowerCase());

        int startSeconds, endSeconds;
        startSeconds = trimRange.getSelectedMinValue();
        endSeconds = trimRange.getSelectedMaxValue();
        startSeconds = startSeconds / 1000;
        endSeconds = endSeconds / 1000;
        trimLength = endSeconds - startSeconds;
        String[] cmd;
        if (trimLength > 0) {
            // FLAC input is re-encoded; other formats copy the audio stream
            if (currentPath.contains(".flac")) {
                cmd = new String[]{"-i", currentPath, "-ss", "" + startSeconds, "-t", String.valueOf(trimLength), outputPath};
            } else {
                // -map 0:a keeps only the audio streams, and -c copy writes them without
                // re-encoding.
                cmd = new String[]{"-i", currentPath, "-ss", "" + startSeconds, "-t", String.valueOf(trimLength), "-map", "0:a", "-c", "copy", outputPath};
            }

            // The command is not run here. The screen is popped, and the command and output path
            // go out in a "choose_music" broadcast limited to this app's package.
            getFragmentManager().popBackStack();
            getContext().sendBroadcast(new Intent("choose_music")
                    .setPackage(getContext().getPackageName())
                    .putExtra("command", cmd)
                    .putExtra("path_music", outputPath));
        } else {
            Toast.makeText(getContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_choose_music;
    }

    /**
     * Acts as a toggle unless playState is idle: playing pauses, paused resumes, and only idle
     * loads the track at position. displayedMusic must not be empty.
     */
    public void playMusicAt(int position) {
        if (playState == statePlaying) {
            pausePlayback();
            return;
        } else if (playState == statePaused) {
            resumePlayback();
            return;
        }
        currentIndex = position;
        // Clamps to the last row: with 5 rows, position 7 becomes 4.
        if (currentIndex >= displayedMusic.size() - 1) {
            currentIndex = displayedMusic.size() - 1;
        }
        currentMusic = displayedMusic.get(currentIndex);
        songNameText.setText(currentMusic.getName());
        // The duration is turned into text and parsed back, so it must be a whole number that fits
        // in an int. The range covers the whole track from 0.
        trimRange.setRangeValues(0, Integer.parseInt(currentMusic.getDuration() + ""));
        trimRange.setSelectedMinValue(0);
        trimRange.setSelectedMaxValue(Integer.parseInt(currentMusic.getDuration() + ""));

        // A new listener is set for each loaded track. Any move pauses playback and marks
        // needsRestart. A range under one whole second is only warned about here; resumePlayback
        // is what refuses it.
        trimRange.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
            if (hasError) {
                return;
            }
            needsRestart = true;
            this.pausePlayback();
            int startSeconds = trimRange.getSelectedMinValue() / 1000;
            int endSeconds = trimRange.getSelectedMaxValue() / 1000;
            int length = endSeconds - startSeconds;
            if (length == 0) {
                ToastHelper.makeText(getContext(), getString(R.string.time_fail), ToastHelper.ICON_ERROR, Toast.LENGTH_SHORT).show();
            }
        });
        // The old player is released before startPlayback creates a new one.
        releasePlayer();
        startPlayback();

    }

    private void setupSearch(Toolbar toolbar) {
        searchView = (SearchView) toolbar.getMenu().findItem(R.id.item_search).getActionView();

        // Filtering happens only on submit; onQueryTextChange ignores typing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterMusic(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });
        // Returning true tells SearchView the close was handled, so its default close handling is
        // skipped and the filtered list stays as it is.
        searchView.setOnCloseListener(() -> {
            Logger.log("xxxxxxxxxxxxxxxxxxxxxxx " + displayedMusic.size());
            return true;
        });

    }

    @Override
    public void onItemSelected(int position) {
        // Tapping a row makes it current and forces idle, so playMusicAt loads it rather than
        // toggling. The list container is shown once a track is picked.
        currentIndex = position;
        currentPath = displayedMusic.get(currentIndex).getPath();
        playState = stateIdle;
        playMusicAt(position);
        if (listContainer.getVisibility() == View.GONE) {
            listContainer.setVisibility(View.VISIBLE);
        }
    }

    private String buildOutputPath(CharSequence prefix, String originalName) {
        // Creates the output folder if needed, deletes any file already at the target path, and
        // returns the absolute path.
        AppStorage.outputDir.mkdirs();
        File output = new File(AppStorage.outputDir, prefix + originalName);
        if (output.exists()) {
            AppStorage.deleteFile(output);
        }
        return output.getAbsolutePath();
    }
}
