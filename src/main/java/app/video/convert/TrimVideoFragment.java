/*
 * Lets the user trim a video, turn a range of it into a GIF, or lay a music track over it, then
 * builds an FFmpeg command and hands it to ConvertService. onViewReady reads the fragment
 * arguments and then sets up the BetterVideoPlayer, the range timeline, a broadcast receiver and
 * tabs at positions 0, 1 and 2, which are stored as MODE_TRIM, MODE_GIF and MODE_MUSIC in editMode
 * and tabIndex. In trim and GIF modes the timeline handles bound both preview playback and the
 * output range. In music mode a separate MediaPlayer plays the track; it is loaded after a
 * "choose_music" broadcast's command succeeds and is started, paused and rewound from the video
 * player's callbacks so the two play together. Saving goes through the resolution dialog for trims
 * or SaveDialog for GIF and music, then startConvert, and onDestroy unregisters the receiver and
 * releases both players.
 */
package app.video.convert;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import amazigh.lockscreen.zipper.R;

import app.video.convert.adapter.EditorPagerAdapter;
import app.video.convert.database.VideoStore;
import app.video.dialog.SaveDialog;
import app.video.convert.helper.ResolutionFormatter;
import app.video.listener.SaveListener;
import app.video.util.Logger;
import app.video.convert.util.MediaIndexer;
import app.video.util.MusicRepository;
import app.video.util.Preferences;
import app.video.util.toast.ToastHelper;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import com.dallavan.core.AdManager;
import com.dallavan.videoeditorv2.activity.MainActivity;
import com.dallavan.videoeditorv2.custom.CustomViewPager;
import com.dallavan.videoeditorv2.custom.adapter.SpinnerAdapter;
import com.dallavan.videoeditorv2.custom.nicevideoplayer.NiceVideoPlayer;
import com.dallavan.videoeditorv2.custom.nicevideoplayer.PlayerEvents;
import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.service.ConvertService;
import com.dallavan.videoeditorv2.video.VideoControllerView;
import com.dallavan.videoeditorv2.video.VideoTimelineView;
import com.google.android.material.tabs.TabLayout;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Implements the listener interfaces itself, so the play button, seek bars, SaveDialog and the
 * track's MediaPlayer all call back into this one instance, and many of those callbacks are left
 * empty. The fields are shared between UI callbacks, player callbacks and FFmpeg handlers, so the
 * order in which they are written matters where noted below.
 */
public class TrimVideoFragment extends BaseFragment implements VideoControllerView.Callback, SaveListener, PlayerEvents.Listener, NiceVideoPlayer.Callback, SeekBar.OnSeekBarChangeListener, View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    ImageView playButton;
    private View addMusicPanel;
    private ImageView fastRadio, slowRadio;
    private SaveDialog saveNameDialog;
    private String videoResolution;
    private View musicPanel;
    private TextView startTimeText, endTimeText;
    private TextView videoPercentText, musicPercentText;
    private VideoStore historyStore;
    private TextView fastLabel;
    /**
     * Opening mode from the "actrion" argument: 0 labels the action button for trimming, any other
     * value labels it for GIF, and setupTabs selects the tab at this index.
     */
    private int action = 0;
    /**
     * Source duration from "extra_duration"; it becomes the main seek bar's maximum (cast to int)
     * and the first end-time label.
     */
    private long durationMs = 0;
    private EditText fileNameInput;
    /**
     * Output size for the trim dialog; starts as the source size parsed from videoResolution and
     * changes when a spinner entry is picked.
     */
    private int customWidth, customHeight;
    private Spinner resolutionSpinner;
    private SpinnerAdapter<String> resolutionAdapter;
    /**
     * Scale target in FFmpeg's "W:H" form, set by a spinner pick; null tells startConvert to build
     * it from customWidth and customHeight.
     */
    private String customSize;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog saveDialog;
    private TextView resolutionText;
    private ImageView dropdownIcon;
    private BetterVideoPlayer videoPlayer;
    private VideoTimelineView timeline;
    private VideoModel videoModel;
    private SeekBar seekBar;
    private FFmpeg ffmpeg;
    private String outputPath = null;
    private TextView trimButton;
    private ProgressDialog progressDialog;
    /**
     * Set when the user leaves to pick music or when the video completes, and cleared when the
     * video starts.
     */
    private boolean userPaused = false;
    /**
     * True selects the stream-copy trim command in startConvert and false the re-encode with a
     * scale filter; showSaveDialog resets it to true on every opening.
     */
    private boolean originalResolution = true;
    private View controlsPanel;
    private String videoScope = null;
    /**
     * Track chosen through the "choose_music" broadcast; it stays null until then, and the music
     * save menu refuses to run without it.
     */
    private String musicPath = null;
    /**
     * Volume factors from 0.0 to 1.0 taken from the two volume bars; they drive live playback and
     * the volume filters in the music command.
     */
    private float videoVolume = 1.0f, musicVolume = 1.0f;
    /**
     * The US locale keeps the timestamp digits ASCII whatever the device language, since the
     * result becomes part of a file name.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * These values equal the tab positions set up in setupTabs, so a tab position can be stored
     * directly as a mode, and startConvert reuses them as the service's convert type.
     */
    private static final int MODE_TRIM = 0;
    private static final int MODE_GIF = 1;
    private static final int MODE_MUSIC = 2;
    /**
     * Mode that governs playback behaviour, written by setEditMode; tabIndex holds the same value
     * for the save path.
     */
    private int editMode = MODE_TRIM;
    private SeekBar volumeSeekBar, musicSeekBar;
    private boolean isSilentVideo = false;
    private MediaPlayer mediaPlayer;
    private Handler hideHandler;
    /**
     * Set on every timeline handle move and cleared by onSeekFinished.
     */
    private boolean isSeeking = false;
    /**
     * Whether the play button is meant to be visible; showControls sets it and the delayed hide
     * task clears it when the fade begins.
     */
    private boolean controlsShown = true;
    private ProgressDialog convertDialog;
    /**
     * Set by cancelConvert and cleared by startConvert; runSaveTask's callbacks read it to kill a
     * running process and to ignore a late success.
     */
    private boolean isCancelled = false;
    /**
     * Lets initTimeline's short-range toast fire on one callback and be skipped on the next.
     */
    private boolean rangeTooShort = false;
    private Handler handler;
    /**
     * Passed to ResolutionFormatter when it builds the list of sizes for the spinner.
     */
    private boolean is3gpVideo = false;
    /**
     * Handles the two actions registered in registerActionReceiver: a request to pause, and a
     * finished music choice that carries a ready FFmpeg command under "command" and the track
     * under "path_music".
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "action_pause_video":
                        pauseIfPlaying();
                        break;
                    case "choose_music":
                        // The dialog is built before runConvert because the onStart callback shows
                        // convertDialog without a null check. musicPath is stored first so
                        // preparePlayer loads the new track afterwards.
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        convertDialog = new ProgressDialog(getContext());
                        convertDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        convertDialog.setTitle(R.string.progress_dialog_saving);
                        convertDialog.setIndeterminate(true);
                        convertDialog.setCancelable(false);
                        String[] command = intent.getStringArrayExtra("command");
                        musicPath = intent.getStringExtra("path_music");
                        runConvert(command);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Clears the flag that the timeline listener sets on each handle move.
     */
    @Override
    public void onSeekFinished() {
        isSeeking = false;
    }

    /**
     * The back arrow pops this fragment off the fragment manager's back stack instead of finishing
     * the activity.
     */
    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
    }

    @Override
    public void onScrubStart(long position) {

    }

    @Override
    public void onScrubEnd(long position) {

    }

    /**
     * The play button toggles playback, the music area opens track selection, and a tap on the
     * video area shows the button or schedules its hiding, depending on whether the video is
     * playing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_play:
                togglePlayback();
                break;
            case R.id.view_choose_music:
                chooseMusic();
                break;
            case R.id.view_control:
                if (isVideoPlaying()) {
                    // While playing with the button hidden, or after a user pause, the button is
                    // shown and a hide is scheduled two seconds later, so the tap reveals it only
                    // briefly.
                    if (!areControlsShown() || userPaused) {
                        Logger.log("xxx 22222");
                        showControls();
                        hideControls();
                    } else {
                        Logger.log("xxx 11111");
                        // The button is already visible while playing, so only the delayed hide is
                        // scheduled.
                        hideControls();
                    }
                } else {
                    Logger.log("xxx 33333");
                    // When paused or stopped, the button is revealed and left on screen with no
                    // hide scheduled.
                    if (!areControlsShown()) {
                        showControls();
                    }
                }
                break;
        }
    }

    /**
     * Keeps a single Handler and clears its queue before posting, so only the most recent request
     * fades the button, 2000 ms after that call. showControls clears the same queue, so showing
     * the button cancels a pending hide.
     */
    private void hideControls() {
        if (hideHandler == null) {
            hideHandler = new Handler();
        } else {
            hideHandler.removeCallbacksAndMessages(null);
        }
        hideHandler.postDelayed(() -> {
            controlsShown = false;
            playButton.animate().cancel();
            // Alpha is set back to 1 before fading to 0, so the fade starts from fully visible
            // even if a show animation was cut short by the cancel just above.
            playButton.setAlpha(1F);
            playButton.setVisibility(View.VISIBLE);
            playButton.animate().alpha(0f).setInterpolator(new DecelerateInterpolator()).setListener(new PlayButtonHideListener(this)).start();
        }, 2000);
    }

    private boolean isVideoPlaying() {
        return videoPlayer != null && videoPlayer.isPlaying();
    }

    private boolean areControlsShown() {
        return controlsShown;
    }

    /**
     * Fast option: keeps the source size. The spinner is reset to its first entry and disabled,
     * the label shows customWidth x customHeight, and originalResolution is set, which makes
     * startConvert use stream copy.
     */
    private void selectFastConvert() {
        resolutionText.setTextColor(getResources().getColor(R.color.white_80pc));
        dropdownIcon.setImageResource(R.drawable.iv_drop_not_select);
        resolutionSpinner.setSelection(0, false);
        resolutionText.setText(customWidth + "x" + customHeight);
        fastRadio.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        slowRadio.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        originalResolution = true;
        resolutionSpinner.setEnabled(false);
    }

    /**
     * Slow option: enables the spinner so a new size can be picked. customSize keeps the last
     * pick, or stays null, in which case startConvert uses customWidth:customHeight.
     */
    private void selectSlowConvert() {
        originalResolution = false;
        resolutionSpinner.setEnabled(true);
        slowRadio.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);
        fastRadio.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
        resolutionText.setTextColor(getResources().getColor(R.color.white));
        dropdownIcon.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
    }

    /**
     * In trim and GIF modes the handles must span at least 1000 ms before playback can start.
     * Example: a 10000 ms video with handles at 0.10 and 0.15 gives 1000 and 1500 ms, a 500 ms
     * span, so a toast shows and the player is left alone. Music mode skips this check.
     */
    private void togglePlayback() {
        if (editMode == MODE_TRIM || editMode == MODE_GIF) {
            int startMs = Math.round(timeline.getLeftProgress() * timeline.getVideoLength());
            int endMs = Math.round(timeline.getRightProgress() * timeline.getVideoLength());

            if (endMs - startMs < 1000) {
                Toast.makeText(requireContext(), getString(R.string.time_fail), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (videoPlayer != null) {
            videoPlayer.togglePlayback();
        }
    }

    /**
     * Expects "WxH", so "1280x720" gives 1280 and 720; a string with no x or with non-digits
     * throws. showSaveDialog calls it so that an earlier spinner pick does not carry over into the
     * default size.
     */
    private void parseResolution() {
        String[] parts = videoResolution.split("x");
        customWidth = Integer.parseInt(parts[0]);
        customHeight = Integer.parseInt(parts[1]);
    }

    /**
     * Cancels any pending hide first; otherwise the delayed task would fade the button right after
     * it appears.
     */
    private void showControls() {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
        controlsShown = true;
        playButton.animate().cancel();
        playButton.setAlpha(0F);
        playButton.setVisibility(View.VISIBLE);
        playButton.animate().alpha(1f).setListener(null).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Checks the range in whole seconds, then opens the dialog for the current tab. Each end is
     * rounded on its own: handles at 0.25 and 0.30 of an 8000 ms video give 2 and 2.4 s, which
     * round to 2 and 2, a span of 0, so the save is rejected. Trims need at least 1 s and GIFs 1
     * to 20 s. It returns true on every path and pauses the video once a dialog is open.
     */
    private boolean onActionClicked() {

        if (tabIndex == MODE_GIF || tabIndex == MODE_TRIM) {
            int startSec = Math.round(timeline.getLeftProgress() * timeline.getVideoLength() / 1000f);
            int endSec = Math.round(timeline.getRightProgress() * timeline.getVideoLength() / 1000f);
            int duration = endSec - startSec;

            if (tabIndex == MODE_TRIM && duration < 1) {
                ToastHelper.makeText(getContext(), getString(R.string.time_fail), ToastHelper.STYLE_DEFAULT, 2).show();
                return true;
            }

            if (tabIndex != MODE_TRIM && (duration < 1 || duration > 20)) {
                ToastHelper.makeText(getContext(), getString(R.string.not_convert_to_gif), ToastHelper.STYLE_DEFAULT, 2).show();
                return true;
            }
        }

        // Trims use the full dialog with a resolution choice; GIF and music use SaveDialog, whose
        // result comes back through onSaveConfirmed.
        if (tabIndex == MODE_TRIM) {
            showSaveDialog();
        } else if (tabIndex == MODE_GIF) {
            // Default names are a prefix plus the yyyyMMdd_HHmmss timestamp, and the user can edit
            // them in the dialog.
            String defaultName = "GIF_" + dateFormat.format(System.currentTimeMillis());
            saveNameDialog = new SaveDialog(getContext(), this, defaultName, getString(R.string.save));
            saveNameDialog.show();
        } else if (tabIndex == MODE_MUSIC) {
            String defaultName = "VA_" + dateFormat.format(System.currentTimeMillis());
            saveNameDialog = new SaveDialog(getContext(), this, defaultName, getString(R.string.save));
            saveNameDialog.show();
        }

        pauseIfPlaying();
        return true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onLockChanged() {

    }

    @Override
    public void onOrientationChanged() {

    }

    @Override
    public void onFullscreenEnter() {

    }

    @Override
    public void onFullscreenExit() {

    }

    @Override
    public void onBackPressed() {

    }

    /**
     * One handler serves three bars, told apart by view id. Only user moves of the main bar seek;
     * the two volume bars react to any change.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.seekBar:
                if (fromUser && videoPlayer != null) {
                    // Seeks to progress only when the bar's stored progress trails it by more than
                    // 1000 ms; otherwise it seeks one second earlier. With both at 5000, 5000 <
                    // 4000 is false, so the video goes to 4000 ms.
                    videoPlayer.seekTo(seekBar.getProgress() < progress - 1000 ? progress : progress - 1000);
                }

                if (editMode == MODE_MUSIC && fromUser) {
                    if (mediaPlayer == null) return;
                    Logger.log("xxx position " + progress);
                    try {
                        // The track is moved only when the new point is more than one second
                        // before its end; on a 30000 ms track a progress of 29500 pauses the music
                        // instead. The music restarts here only if the video is already playing.
                        if (progress < mediaPlayer.getDuration() - 1000) {
                            Logger.log("xxx seek " + progress);
                            mediaPlayer.seekTo(progress);
                            if (videoPlayer.isPlaying()) {
                                if (!mediaPlayer.isPlaying()) {
                                    mediaPlayer.start();
                                }
                            }
                        } else if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.seekbar_music:
                // The bar runs from 0 to MAX_PROGRESS, so 45 becomes 0.45. The value and the label
                // update even with no track loaded, so the chosen level is applied in onPrepared
                // and used in the mix command.
                musicVolume = musicSeekBar.getProgress() / 100f;
                musicPercentText.setText(musicSeekBar.getProgress() + "%");
                if (mediaPlayer == null) {
                    return;
                }
                mediaPlayer.setVolume(musicVolume, musicVolume);
                break;
            case R.id.seekbar_volume:
                // Same mapping for the video's own sound; an IllegalStateException from the player
                // is logged and ignored.
                videoVolume = volumeSeekBar.getProgress() / 100f;
                videoPercentText.setText(volumeSeekBar.getProgress() + "%");
                if (videoPlayer != null)
                    try {
                        videoPlayer.setVolume(videoVolume, videoVolume);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                break;
        }
    }

    /**
     * Returning false reports the error as unhandled, and MediaPlayer then calls the completion
     * listener, which here only logs.
     */
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.log(" onError mediaplayer");
            return false;
        }
    };

    @Override
    public void onGetMiniPlayer() {

    }

    /**
     * Pauses the video and records the pause as the user's, then opens the track picker on top and
     * asks the host MainActivity to show an interstitial.
     */
    private void chooseMusic() {
        userPaused = true;
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
        addFragment(new MusicTrimFragment(), containerId);
        ((MainActivity) requireActivity()).showInterstitial(false);
    }

    /**
     * Starts the track, then the video. Each start has its own try block, so a failure of one
     * still lets the other run.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.log(" prepare  media  ");
        try {
            // Set before either player starts, so the video's onStarted callback skips its own
            // music start once and clears the flag. While the flag stays set, the progress callback
            // pauses the music when the video passes the track's length.
            videoForStartMediaPlayer = true;
            mp.start();
            mp.setVolume(musicVolume, musicVolume);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            videoPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points the player at the model's file with autoplay off, then attaches two listeners:
     * BetterVideoCallback for state changes, and a progress callback that loops the range in trim
     * and GIF modes and cuts off the track in music mode. The track's MediaPlayer has no timing
     * logic of its own here; it follows these callbacks.
     */
    private void initVideoPlayer() {
        Uri videoUri = Uri.fromFile(new File(videoModel.getPath()));

        videoPlayer = findView(R.id.bvp);

        videoPlayer.setAutoPlay(false);
        videoPlayer.setHideControlPlay(true);
        videoPlayer.setSource(videoUri);
        videoPlayer.setHideControlsOnPlay(true);
        videoPlayer.setBottomProgressBarVisibility(false);
        videoPlayer.enableSwipeGestures(getActivity().getWindow());

        videoPlayer.setCallback(new BetterVideoCallback() {
            // The icon and the button follow the play state: playing schedules the fade, and
            // pausing shows the button.
            @Override
            public void onPlayingChanged(boolean playWhenReady) {
                playButton.setImageResource(playWhenReady ? R.drawable.ic_pause_video : R.drawable.ic_play_video);
                if (playWhenReady) {
                    Logger.log("xxxffff updaeeeeee");
                    hideControls();
                } else {
                    showControls();
                    Logger.log("xxxffff updaeeeeee 11111111");
                }

            }

            @Override
            public void onPrepared(BetterVideoPlayer player) {
                Logger.log("Prepared");
            }

            @Override
            public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {

            }

            @Override
            public void onPreparing(BetterVideoPlayer player) {
                Logger.log("Preparing");
            }

            // Stopping the video also stops the track; a stopped MediaPlayer must be prepared
            // again before it can start.
            @Override
            public void onStopped(BetterVideoPlayer player) {
                Logger.log(" Stop video ");
                if (mediaPlayer == null) {
                    return;
                }
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Completion counts as a user pause, and in music mode the track goes back to its
            // start so the next play begins it from the beginning.
            @Override
            public void onCompletion(BetterVideoPlayer player) {
                userPaused = true;
                Log.e("xxx complete", "compadfafasdf 11111111111");
                if (editMode == MODE_MUSIC) {
                    userPaused = true;
                    playButton.setImageResource(R.drawable.ic_play_video);
                    showControls();

                    if (mediaPlayer == null) {
                        return;
                    }
                    try {
                        mediaPlayer.seekTo(0);
                        new Handler().postDelayed(() -> mediaPlayer.pause(), 100);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    playButton.setImageResource(R.drawable.ic_play_video);
                    showControls();
                }

            }

            // Outside music mode the video always plays at full volume; only music mode applies
            // the chosen video volume, and only once the player is prepared.
            @Override
            public void onStarted(BetterVideoPlayer player) {
                userPaused = false;
                if (editMode == MODE_MUSIC) {
                    if (player.isPrepared()) {
                        player.setVolume(videoVolume, videoVolume);
                    }

                    Logger.log("Started");
                    if (mediaPlayer == null) {
                        return;
                    }
                    Logger.log("Started 1111111111");
                    // onPrepared set this flag and has already started the track, so this first
                    // start skips its own start once.
                    if (videoForStartMediaPlayer) {
                        videoForStartMediaPlayer = false;
                        return;
                    }
                    Logger.log("Started 2222222222");

                    try {
                        if (userPaused) {
                            Logger.log("Started 3333333333");
                            mediaPlayer.seekTo(0);
                            if (!mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                            }
                        } else {
                            Logger.log("Started 44444444");
                            // Otherwise the track resumes only if it is not already running, which
                            // keeps the two players in step after a pause.
                            if (!mediaPlayer.isPlaying()) {
                                Logger.log("Started 55555555");
                                mediaPlayer.start();
                            }
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    player.setVolume(1.0f, 1.0f);
                }
            }

            // In music mode, pausing the video also pauses a running track; other modes leave the
            // track alone.
            @Override
            public void onPaused(BetterVideoPlayer player) {
                Logger.log("betterVideoplayer Paused");
                if (editMode == MODE_MUSIC) {

                    if (mediaPlayer == null) {
                        return;
                    }

                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onBuffering(int percent) {
                Logger.log("Buffering " + percent);
            }

            // An unplayable source shows a toast and leaves the screen by popping the back stack.
            @Override
            public void onError(BetterVideoPlayer player, Exception e) {
                Logger.log("Errorxxx " + e.getMessage());
                ToastHelper.makeText(getContext(), getString(R.string.not_support_this_file), ToastHelper.STYLE_DEFAULT, 3).show();
                getFragmentManager().popBackStack();
            }

            // In music mode the main bar follows the video: its maximum becomes the video duration
            // and its progress the reported position, and both time labels are formatted by
            // MusicRepository.
            @Override
            public void onProgress(int position, BetterVideoPlayer player) {
                if (editMode == MODE_MUSIC) {
                    seekBar.setMax(videoPlayer.getDuration());
                    seekBar.setProgress(videoPlayer.getCurrentPosition());
                    endTimeText.setText(MusicRepository.formatTime(videoPlayer.getDuration()));
                    startTimeText.setText(MusicRepository.formatTime(position));
                    seekBar.setProgress(position);
                }
            }
        });

        videoPlayer.setProgressCallback((position, duration) -> {
            Logger.log("posssssssss    " + position);
            if (editMode == MODE_MUSIC) {
                if (mediaPlayer == null) {
                    return;
                }

                if (videoForStartMediaPlayer) {
                    // Example: under a 30000 ms video, a 20000 ms track is paused once the
                    // position reaches 20000.
                    if (position >= mediaPlayer.getDuration()) {
                        Logger.log("video longer than media");
                        if (mediaPlayer.isPlaying()) {
                            Logger.log("video longer than media 11111111");
                            mediaPlayer.pause();
                        }
                    }
                }

            } else {
                // The handles are fractions of the video length. With a 10000 ms video and handles
                // at 0.2 and 0.6, playback runs from 2000 to 6000 ms, then pauses and seeks back
                // to 2000.
                int startMs = Math.round(timeline.getLeftProgress() * timeline.getVideoLength());
                int endMs = Math.round(timeline.getRightProgress() * timeline.getVideoLength());

                // Loop back to the range start once playback passes the right handle
                if (position >= endMs) {
                    if (videoPlayer.isPrepared()) {
                        if (videoPlayer.isPlaying()) {
                            videoPlayer.pause();
                            videoPlayer.seekTo(startMs);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shared by onPrepared, onStarted and the progress callback; preparePlayer clears it for each
     * new track.
     */
    private boolean videoForStartMediaPlayer = false;

    /**
     * Backs the progress dialog's cancel button: it marks the run as cancelled, kills any running
     * FFmpeg process, deletes the partly written file at outputPath and closes the dialog. The
     * flag lets runSaveTask's callbacks ignore results that arrive later.
     */
    private void cancelConvert() {
        isCancelled = true;

        if (ffmpeg.isFFmpegCommandRunning()) {
            ffmpeg.killRunningProcesses();
        }

        if (outputPath != null) {
            new File(outputPath).delete();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Replaces any earlier track player with a new one on musicPath, prepared synchronously;
     * runConvert calls it after the music command succeeds. The old player is stopped, reset and
     * released, in that order, before the field is reused.
     */
    private void preparePlayer() {
        videoForStartMediaPlayer = false;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(musicPath);
            // prepare() blocks. If anything here throws, the new instance is released and
            // mediaPlayer stays null, as callers check for null.
            mediaPlayer.prepare();
            mediaPlayer.setOnErrorListener(onErrorListener);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Builds the trim dialog with a name field, a fast or slow radio pair and a size spinner. Each
     * opening resets to fast mode with no custom size and re-parses the source size, so nothing
     * from an earlier dialog reaches the command.
     */
    private void showSaveDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_save, null);
        dialogBuilder = new AlertDialog.Builder(getContext());

        dialogBuilder.setView(view);
        saveDialog = dialogBuilder.create();

        originalResolution = true;
        customSize = null;

        fileNameInput = view.findViewById(R.id.edt_file_name);
        fastRadio = view.findViewById(R.id.iv_fast);
        slowRadio = view.findViewById(R.id.iv_slow);
        resolutionSpinner = view.findViewById(R.id.spinner);
        fastLabel = view.findViewById(R.id.tv_fast);
        fastLabel.setText(getContext().getString(R.string.fast) + "(" + getContext().getString(R.string.recommend) + ")");
        resolutionText = view.findViewById(R.id.tv_preview_resolution);
        dropdownIcon = view.findViewById(R.id.iv_dropdown);

        parseResolution();
        resolutionText.setText(customWidth + "x" + customHeight);
        resolutionText.setTextColor(getResources().getColor(R.color.white_80pc));

        // ResolutionFormatter takes height first, then width, then the 3gp flag, and returns a
        // single space-separated string of "WxH" entries.
        String[] options = ResolutionFormatter.build(customHeight, customWidth, is3gpVideo).split(" ");

        resolutionAdapter = new SpinnerAdapter<>(getContext(), R.layout.item_spinner, options);
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setEnabled(false);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Logger.log("xxxxxxxxxxxxxx");
                // The entry "1280x720" sets customWidth to 1280, customHeight to 720 and
                // customSize to "1280:720", the form that FFmpeg's scale filter takes.
                String[] parts = options[position].split("x");
                customWidth = Integer.parseInt(parts[0]);
                customHeight = Integer.parseInt(parts[1]);
                customSize = parts[0] + ":" + parts[1];
                resolutionText.setText(parts[0] + "x" + parts[1]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        TextView previewInfo = view.findViewById(R.id.tv_show1);
        previewInfo.setText(getString(R.string.stronger_video) + " " + getString(R.string.slower_convert));

        view.findViewById(R.id.view_fast_convert).setOnClickListener(v -> selectFastConvert());
        view.findViewById(R.id.view_slow_convert).setOnClickListener(v -> selectSlowConvert());

        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            MusicRepository.hideKeyboard(getActivity());
            saveDialog.dismiss();
        });

        // Empty names and names that MusicRepository flags are rejected with a toast and the
        // dialog stays open; only a valid name starts the conversion and closes the dialog.
        view.findViewById(R.id.tv_ok).setOnClickListener(v -> {
            String input = fileNameInput.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                ToastHelper.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastHelper.STYLE_DEFAULT, 3).show();
                return;
            }

            if (MusicRepository.hasInvalidChars(input)) {
                ToastHelper.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastHelper.STYLE_DEFAULT, 3).show();
                return;
            }

            startConvert(input);
            saveDialog.dismiss();
        });

        fileNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // Prefilled with a "VC_" timestamp name that is fully selected, so typing replaces it.
        fileNameInput.setText("VC_" + dateFormat.format(System.currentTimeMillis()));
        fileNameInput.setTextColor(Color.WHITE);
        fileNameInput.setSelection(fileNameInput.getText().length());
        fileNameInput.selectAll();

        // Asks for the soft keyboard to open together with the dialog.
        saveDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        saveDialog.show();
    }

    public boolean isOriginalResolution() {
        return originalResolution;
    }

    /**
     * Music-mode save from the toolbar menu: it pauses, then opens SaveDialog with a "VA_" name,
     * and the confirmation comes back in onSaveConfirmed.
     */
    public void saveWithAudio() {
        pauseIfPlaying();
        String defaultName = "VA_" + dateFormat.format(System.currentTimeMillis());
        saveNameDialog = new SaveDialog(getContext(), this, defaultName, getString(R.string.save));
        saveNameDialog.show();
    }

    /**
     * Acts only on a playing video and shows the button afterwards; used by the pause broadcast,
     * by onPause and before the save dialogs.
     */
    public void pauseIfPlaying() {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
            showControls();
        }
    }

    /**
     * Moves the video to the mode's starting point, 0 for music or the left handle for trim and
     * GIF. After 100 ms it pauses the video if it is playing, and the time label and main bar
     * restart at zero.
     */
    private void setEditMode(int mode) {
        editMode = mode;

        if (videoPlayer != null) {
            if (editMode == MODE_MUSIC) {
                videoPlayer.seekTo(0);
            } else {
                videoPlayer.seekTo(Math.round(timeline.getLeftProgress() * timeline.getVideoLength()));
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }
                }
            }, 100);
        }
        startTimeText.setText(MusicRepository.formatTime(0L));
        seekBar.setProgress(0);
        showControls();
    }

    @Override
    public void onSaveCancelled() {
        // saveNameDialog exists only after a GIF or music save dialog has been opened.
        if (saveNameDialog == null) return;
        saveNameDialog.hide();
        // Asks other receivers to close the keyboard; the receiver registered in this class does
        // not listen for that action.
        getContext().sendBroadcast(new Intent("close_keyboard"));
    }

    @Override
    public void onInvalidCharacters() {
        ToastHelper.makeText(getContext(), getString(R.string.name_file_can_not_contain_character), ToastHelper.STYLE_DEFAULT, 3).show();
    }

    @Override
    public void onEmptyName() {
        ToastHelper.makeText(getContext(), getString(R.string.name_file_can_not_empty), ToastHelper.STYLE_DEFAULT, 3).show();
    }

    /**
     * Reads every argument first, then parses the resolution, which must be "WxH". Views are
     * looked up and listeners attached only when a model is present.
     */
    private void initViews() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        historyStore = VideoStore.getInstance(getContext());
        action = getArguments().getInt("actrion");
        videoModel = getArguments().getParcelable("video_model");
        videoResolution = getArguments().getString("video_resolution");
        videoScope = getArguments().getString("video_scope");
        isSilentVideo = getArguments().getBoolean("extra_is_silent_video");
        durationMs = getArguments().getLong("extra_duration");
        is3gpVideo = getArguments().getBoolean("extra_is_3gp_video");

        // Example: "1920x1080" splits into width 1920 and height 1080.
        String[] resParts = videoResolution.split("x");
        customWidth = Integer.parseInt(resParts[0]);
        customHeight = Integer.parseInt(resParts[1]);

        Logger.log("xxx " + videoResolution + "___" + videoScope);

        // Nothing after this runs without a model, so the views and ffmpeg stay unset.
        if (videoModel == null) {
            getFragmentManager().popBackStack();
            return;
        }

        ffmpeg = FFmpeg.getInstance(getContext());
        trimButton = findView(R.id.tv_trim);
        trimButton.setOnClickListener(v -> onActionClicked());
        timeline = findView(R.id.video_timeline);
        playButton = findView(R.id.iv_play);
        playButton.setOnClickListener(this);
        startTimeText = findView(R.id.tv_start_time);
        endTimeText = findView(R.id.tv_end_time);
        controlsPanel = findView(R.id.view_control_playing);
        controlsPanel.setVisibility(View.GONE);
        seekBar = findView(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        // The main bar uses the same units as durationMs; music mode later replaces its maximum
        // with the player's duration.
        seekBar.setMax((int) durationMs);

        seekBar.getProgressDrawable().setColorFilter(requireContext().getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(requireContext().getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        endTimeText.setText(MusicRepository.formatTime(durationMs));

        // The label follows the opening action; setupTabs relabels the button again whenever a tab
        // is picked.
        if (action == MODE_TRIM) {
            trimButton.setText(getString(R.string.trim_video));
        } else {
            trimButton.setText(getString(R.string.convert_to_gif));
        }

        musicPanel = findView(R.id.view);
        addMusicPanel = findView(R.id.view_add_music1);
        trimPanel = findView(R.id.view_trim1);

        musicPercentText = findView(R.id.tv_music_pecent);
        videoPercentText = findView(R.id.tv_video_pecent);
        volumeSeekBar = findView(R.id.seekbar_volume);
        musicSeekBar = findView(R.id.seekbar_music);

        // Both volume bars start at 100 of 100, matching the 1.0 defaults of videoVolume and
        // musicVolume. The listeners are attached afterwards, so setting these values does not
        // call onProgressChanged.
        musicSeekBar.setMax(MAX_PROGRESS);
        volumeSeekBar.setMax(MAX_PROGRESS);
        volumeSeekBar.setProgress(MAX_PROGRESS);
        musicSeekBar.setProgress(MAX_PROGRESS);

        volumeSeekBar.setOnSeekBarChangeListener(this);
        musicSeekBar.setOnSeekBarChangeListener(this);

        findView(R.id.view2).setOnClickListener(this);
        findView(R.id.view3).setOnClickListener(this);

        findView(R.id.view_choose_music).setOnClickListener(this);
        findView(R.id.view_control).setOnClickListener(this);
        findView(R.id.view_seekbar).setOnClickListener(this);
    }

    /**
     * The order matters: initViews fills videoModel and the views that the player, timeline,
     * receiver and tabs all use.
     */
    @Override
    public void onViewReady() {
        initViews();
        // initViews leaves the screen when the arguments hold no video.
        if (videoModel == null) return;
        initVideoPlayer();
        initTimeline();
        registerActionReceiver();
        setupTabs();
    }

    /**
     * Loads the video into the timeline and listens for handle moves. Each move records the range,
     * pauses playback, seeks to the left handle and shows the button.
     */
    private void initTimeline() {
        timeline.reset();
        timeline.setVideoPath(videoModel.getPath());
        timeline.setOnProgressChangeListener((isLeftMoving, leftPos, rightPos) -> {
            isSeeking = true;
            rangeStartMs = leftPos;
            rangeEndMs = rightPos;

            if (videoPlayer == null) return;

            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }

            Logger.log("xxx right: " + rightPos + "___" + leftPos);

            // Under 1000 ms with the flag clear, the toast shows and the flag is set; any other
            // call clears the flag, so while the range stays short the toast appears on every
            // other move.
            if (rightPos - leftPos < 1000 && !rangeTooShort) {
                rangeTooShort = true;
                Toast.makeText(requireContext(), getString(R.string.time_video_failed), Toast.LENGTH_SHORT).show();
            } else {
                rangeTooShort = false;
            }

            videoPlayer.seekTo(Math.round(timeline.getLeftProgress() * timeline.getVideoLength()));
            showControls();
        });

        // A trim that opens with a zero or negative timeline length is treated as unsupported: a
        // toast shows and a broadcast asks to go back.
        if (action == MODE_TRIM && timeline.getVideoLength() <= 0) {
            Logger.log("xxxxxxxxxxxxxxxaaaaaaaaaa");
            ToastHelper.makeText(getContext(), getString(R.string.not_support_this_file), ToastHelper.STYLE_DEFAULT, Toast.LENGTH_SHORT).show();
            getContext().sendBroadcast(new Intent("action_back_video_editor"));
        }
    }

    /**
     * Registered as not exported, so only broadcasts from this app reach the receiver; onDestroy
     * unregisters it.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_pause_video");
        filter.addAction("choose_music");

        ContextCompat.registerReceiver(getContext(), actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The ViewPager stays hidden and cannot be swiped; it only supplies tabs to the TabLayout.
     * Selecting a tab passes its position to setEditMode, stores it in tabIndex, and switches
     * between the timeline with the action button and the music panel with a save menu.
     */
    public void setupTabs() {
        EditorPagerAdapter pagerAdapter = new EditorPagerAdapter(getChildFragmentManager());
        CustomViewPager viewPager = findView(R.id.viewPager);
        viewPager.setVisibility(View.GONE);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPagingEnabled(false);

        TabLayout tabLayout = findView(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_cut);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_gift);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_msic);
        viewPager.setOffscreenPageLimit(2);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab selectedTab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab selectedTab) {
                setEditMode(selectedTab.getPosition());
                if (selectedTab.getPosition() == MODE_MUSIC) {
                    tabIndex = selectedTab.getPosition();
                    viewPager.setVisibility(View.INVISIBLE);
                    timeline.setVisibility(View.GONE);
                    musicPanel.setVisibility(View.VISIBLE);
                    controlsPanel.setVisibility(View.VISIBLE);
                    trimButton.setVisibility(View.GONE);
                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.add_music));
                    getToolbar().inflateMenu(R.menu.menu_save);
                    getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(item -> {
                        // Saving music needs both a player and a chosen track; otherwise a toast
                        // explains why and the click is consumed.
                        if (videoPlayer == null || musicPath == null) {
                            ToastHelper.makeText(getContext(), getString(R.string.you_not_add_music), ToastHelper.STYLE_DEFAULT, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        videoPlayer.pause();
                        TrimVideoFragment.this.saveWithAudio();
                        return false;
                    });
                } else {
                    if (selectedTab.getPosition() == MODE_TRIM) {
                        tabIndex = selectedTab.getPosition();
                        trimButton.setText(getString(R.string.trim_video));
                    } else {
                        Logger.log("xxx index GIF" + selectedTab.getPosition());
                        tabIndex = selectedTab.getPosition();
                        trimButton.setText(getString(R.string.convert_to_gif));
                    }

                    trimButton.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.INVISIBLE);
                    timeline.setVisibility(View.VISIBLE);
                    musicPanel.setVisibility(View.GONE);
                    controlsPanel.setVisibility(View.GONE);
                    getToolbar().getMenu().clear();
                    getToolbar().setTitle(getString(R.string.video_editor));
                    // Leaving music mode pauses the video, and rewinds and pauses a running track
                    // so it does not play under the trim or GIF preview.
                    if (videoPlayer != null && videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    }

                    try {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.seekTo(0);
                            mediaPlayer.pause();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab selectedTab) {

            }
        });
        // Opened in GIF mode ("actrion" 1), the GIF tab starts selected.
        tabLayout.getTabAt(action).select();
    }

    /**
     * Builds the output path and FFmpeg arguments for the current tab and hands them to
     * ConvertService; FFmpeg is not run here. It returns early, starting nothing, if the range is
     * under one second or the target file already exists.
     */
    private void startConvert(String fileName) {
        isCancelled = false;

        // The folder comes from the "local_save_file" preference, or else a folder under external
        // storage, and is created if missing. The file name is appended directly, so the folder
        // string needs a trailing separator, as the default has.
        outputPath = Preferences.getInstance().get("local_save_file", String.class, "");

        if (TextUtils.isEmpty(outputPath)) {
            outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
        }

        if (!new File(outputPath).exists()) {
            new File(outputPath).mkdirs();
        }

        String[] command;
        int startTimeSec = 0;

        if (tabIndex == MODE_TRIM || tabIndex == MODE_GIF) {
            // Each end is rounded to seconds: handles at 0.1 and 0.45 of a 20000 ms video give 2
            // and 9, so trimLengthSec is 7.
            startTimeSec = Math.round(timeline.getLeftProgress() * timeline.getVideoLength() / 1000f);
            trimLengthSec = Math.round(timeline.getRightProgress() * timeline.getVideoLength() / 1000f) - startTimeSec;

            if (trimLengthSec < 1) {
                ToastHelper.makeText(getContext(), getString(R.string.time_video_failed), ToastHelper.STYLE_DEFAULT, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (tabIndex == MODE_TRIM || tabIndex == MODE_MUSIC) {
            // Trims and music mixes keep the source's extension from MusicRepository.extension;
            // GIFs always end in .gif.
            outputPath += fileName + MusicRepository.extension(videoModel.getPath());
        } else {
            outputPath += fileName + ".gif";
        }

        // An existing file stops the save instead of being overwritten; outputPath already holds
        // the full name at this point.
        if (new File(outputPath).exists()) {
            Toast.makeText(getContext(), getString(R.string.name_file_exist), Toast.LENGTH_SHORT).show();
            return;
        }

        if (tabIndex == MODE_TRIM) {
            if (originalResolution) {
                // -ss before -i seeks the input, -t limits the length, and -c copy copies the
                // streams without re-encoding, which makes this the fast option.
                command = new String[]{"-ss", startTimeSec + "", "-i", videoModel.getPath(), "-t", String.valueOf(trimLengthSec), "-async", "-1", "-c", "copy", outputPath};
            } else {
                if (customSize == null) customSize = customWidth + ":" + customHeight;
                Logger.log("xxx size: " + customWidth + "___" + customHeight);
                // The slow option re-encodes with scale=W:H and the ultrafast preset.
                command = new String[]{"-ss", startTimeSec + "", "-i", videoModel.getPath(), "-t", String.valueOf(trimLengthSec), "-async", "-1", "-vf", "scale=" + customSize, "-preset", "ultrafast", outputPath};
            }
        } else if (tabIndex == MODE_GIF) {
            // GIFs are scaled to 480 pixels wide, with -1 keeping the aspect ratio, at 10 frames
            // per second; -y allows overwriting.
            command = new String[]{"-ss", startTimeSec + "", "-t", trimLengthSec + "", "-y", "-i", videoModel.getPath(), "-vf", "scale=480:-1", "-r", "10", outputPath};
        } else {
            String audioCodec;

            // A source path containing ".avi" gets MP3 audio; every other path gets AAC.
            if (videoModel.getPath().contains(".avi")) {
                audioCodec = "mp3";
            } else {
                audioCodec = "aac";
            }

            if (isSilentVideo) {
                // A silent video has no audio stream to mix, so only the track is used, at its
                // chosen volume. When MusicRepository reports the track as longer than the model's
                // duration, -shortest ends the output when the video ends.
                if (MusicRepository.getDuration(musicPath) > Long.parseLong(videoModel.getDuration())) {
                    command = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter:a", "volume=" + musicVolume, "-c:v", "copy", "-c:a", audioCodec, "-shortest", outputPath};
                } else {
                    command = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter:a", "volume=" + musicVolume, "-c:v", "copy", "-c:a", audioCodec, "-strict", "experimental", outputPath};
                }
            } else {
                Logger.log("xxx 22222222 333333");
                // With sound on both inputs, each audio stream gets its own volume, amix merges
                // them into [a], and the video stream from input 0 is copied with the mixed audio
                // mapped in.
                command = new String[]{"-i", videoModel.getPath(), "-i", musicPath, "-filter_complex", "[0:a]volume=" + videoVolume + "[a0];[1:a]volume=" + musicVolume + "[a1];[a0][a1]amix=inputs=2[a]", "-map", "0:v", "-map", "[a]", "-c:v", "copy", "-c:a", audioCodec, outputPath};
            }
        }

        // 0, 1 and 2 match MODE_TRIM, MODE_GIF and MODE_MUSIC.
        int convertType = tabIndex == MODE_TRIM ? 0 : (tabIndex == MODE_GIF ? 1 : 2);

        // The service receives the command, the source and destination paths, the title, the
        // source duration, the convert type, the track path and the trimmed length in seconds.
        requireContext().startService(new Intent(getContext(), ConvertService.class).setAction("action_convert").putExtra("extra_command_execute", command).putExtra("extra_video_path", videoModel.getPath()).putExtra("extra_video_title", fileName).putExtra("extra_new_video_path", outputPath).putExtra("extra_duration", Long.parseLong(videoModel.getDuration())).putExtra("extra_type_convert", convertType).putExtra("extra_music_path", musicPath).putExtra("extra_duration_destination_file", trimLengthSec));
    }

    /**
     * Runs the command sent with the "choose_music" broadcast. On success the video rewinds to 0
     * and preparePlayer loads the track at musicPath; if a command is already running, the
     * exception is only logged and no dialog appears.
     */
    private void runConvert(String[] command) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFinish() {

                }

                @Override
                public void onFailure(String message) {
                    Logger.log("Failed   " + message);
                    try {
                        if (convertDialog != null) {
                            convertDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(String message) {
                    Logger.log("Successs  ad\u0111     " + message);
                    try {
                        if (convertDialog != null) {
                            convertDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (videoPlayer != null) videoPlayer.seekTo(0);
                    preparePlayer();
                }

                @Override
                public void onProgress(String message) {

                }

                @Override
                public void onStart() {
                    convertDialog.show();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * initViews reads the arguments under keys such as "actrion", "video_model" and
     * "video_resolution".
     */
    public static TrimVideoFragment newInstance(Bundle bundle) {
        TrimVideoFragment fragment = new TrimVideoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Mode used on the save path (onActionClicked, startConvert, runSaveTask); setupTabs sets it
     * together with editMode.
     */
    private int tabIndex = 0;
    /**
     * Last handle positions reported by the timeline listener.
     */
    private long rangeStartMs = 0, rangeEndMs = 0;
    /**
     * Length in whole seconds computed by startConvert; runSaveTask divides by it to turn FFmpeg
     * progress into a fraction.
     */
    int trimLengthSec = 0;

    private static final int PLAY_IDLE = 0;
    private static final int PLAY_ACTIVE = 1;
    private static final int PLAY_PAUSED = 2;
    /**
     * Top of both volume bars and of the save progress dialog.
     */
    private static final int MAX_PROGRESS = 100;

    /**
     * SaveDialog's confirm: converts under the chosen name, then broadcasts close_keyboard.
     */
    @Override
    public void onSaveConfirmed(String name, String title) {
        startConvert(name);
        getContext().sendBroadcast(new Intent("close_keyboard"));
    }

    @Override
    public void onSaveStarted() {
    }

    @Override
    public void onSaveFinished() {
    }

    /**
     * Runs an FFmpeg command here and follows it to the saved result. With showGif set, success
     * only asks MusicRepository to scan the path in the message; otherwise it indexes the file,
     * records it in VideoStore and opens ExportFragment.
     */
    private void runSaveTask(String[] command, String outputPath, String fileName, boolean showGif) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFinish() {

                    Logger.log("aaaaaaaaaa");
                }

                @Override
                public void onFailure(String message) {
                    Logger.log("Failed     " + message);
                    try {
                        if (progressDialog != null) progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ToastHelper.makeText(getContext(), getString(R.string.can_not_create_file), ToastHelper.STYLE_DEFAULT, 3).show();
                }

                @Override
                public void onSuccess(String message) {
                    if (showGif) {
                        Logger.log("naaaaaaaaaaa  " + message);
                        MusicRepository.scanFile(message);
                    } else {
                        // A cancelled run stops here, so no record or screen change follows
                        // cancelConvert's deletion of the file.
                        if (isCancelled) return;

                        if (tabIndex == MODE_TRIM || tabIndex == MODE_MUSIC) {
                            MediaIndexer.indexVideo(getContext(), outputPath, fileName);
                            // Trim records use the chosen size unless the original was kept; music
                            // records keep the source size.
                            String resolution = tabIndex == MODE_TRIM ? (isOriginalResolution() ? videoResolution : customWidth + "x" + customHeight) : videoResolution;
                            historyStore.insert(fileName, outputPath, MusicRepository.getDuration(outputPath), String.valueOf(new File(outputPath).length()), 0, resolution, "");
                        } else {
                            MediaIndexer.indexGif(getContext(), outputPath, fileName);
                            // GIFs are recorded with type 2, duration 0 and no resolution; videos
                            // use type 0 and the measured duration.
                            historyStore.insert(fileName, outputPath, 0L, String.valueOf(new File(outputPath).length()), 2, "", "");
                        }

                        ToastHelper.makeText(getContext(), getString(R.string.save_video_success), ToastHelper.STYLE_DEFAULT, Toast.LENGTH_LONG).show();

                        try {
                            // Returns the window to resize mode, undoing the ADJUST_NOTHING set
                            // while editing.
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            progressDialog.setProgress(MAX_PROGRESS);
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Bundle args = new Bundle();
                        if (tabIndex == MODE_TRIM || tabIndex == MODE_MUSIC) {
                            // ExportFragment opens at 0 for videos and at 2 for GIFs, matching the
                            // history types.
                            args.putInt("open_fragment", 0);
                        } else {
                            args.putInt("open_fragment", 2);
                        }

                        ExportFragment fragment = new ExportFragment();
                        fragment.setArguments(args);

                        replaceFragment(fragment, containerId);

                        if (!addToBackStack) {
                            AdManager.show();
                        }
                    }
                }

                @Override
                public void onProgress(String message) {
                    if (!showGif) {
                        // Cancelling is also honoured here: the next progress line kills the
                        // process if it is still running.
                        if (isCancelled && ffmpeg.isFFmpegCommandRunning()) ffmpeg.killRunningProcesses();
                        Logger.log("xxx" + message);

                        // Fraction of the expected output duration reached so far
                        float percent = 0;
                        try {
                            if (tabIndex == MODE_MUSIC) {
                                // The int cast binds to parseProgress's result before the
                                // division. With a result of 5 and trimLengthSec 10, percent is
                                // 0.5 and progress becomes 50. Music mode divides by the source
                                // duration over 1000 instead.
                                percent = (int) MusicRepository.parseProgress(message, Long.parseLong(videoModel.getDuration())) / (Float.parseFloat(videoModel.getDuration()) / 1000f);
                            } else {
                                percent = (int) MusicRepository.parseProgress(message, trimLengthSec) / (float) trimLengthSec;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        int progress = (int) (percent * 100);

                        Logger.log("xxx     " + progress);
                        try {
                            // Values of 0 or less are skipped, so a failed parse, which leaves
                            // percent at 0, does not reset the bar.
                            if (progressDialog != null && progress > 0) progressDialog.setProgress(progress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStart() {
                    Logger.log("xxx starttttttttttttt");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back presses and outside taps do not close it; it closes from runSaveTask or through its
     * cancel button, which runs cancelConvert.
     */
    private void showSaveProgress() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(getString(R.string.progress_dialog_saving));
        progressDialog.setProgress(0);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> {
            cancelConvert();
        });
        progressDialog.show();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_trim_video;
    }

    /**
     * The end of the track only logs; the video callbacks decide what the track does next.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.log("onStop mediaplayer");
    }

    /**
     * Restores the resize mode changed in initViews. The unregister call sits in a try block
     * because the receiver is never registered when initViews returned early, and unregistering a
     * receiver that was never registered throws.
     */
    @Override
    public void onDestroy() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        try {
            getContext().unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.reset();
            videoPlayer.release();
            videoPlayer = null;
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Leaving the foreground pauses the video and shows the button; onStop pauses again without
     * touching the button.
     */
    @Override
    public void onPause() {
        super.onPause();
        pauseIfPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
    }

    private View trimPanel;
}
