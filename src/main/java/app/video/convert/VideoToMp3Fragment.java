/*
 * Lets the user trim a video between two timeline handles, preview the trimmed span in an embedded
 * player, choose an audio format and bitrate, and send an ffmpeg command to ConvertService, which
 * extracts the audio. onViewReady wires the views, then the player, then the timeline. In each
 * case the handles' left and right progress fractions, multiplied by the video length, give the
 * trim bounds. Those bounds drive the preview stop point, the length checks before saving and the
 * -ss/-t arguments. The format and bitrate menus write shared fields (outputExtension,
 * audioBitrate, m4aBitrate, isM4a, useAacCopy), and startConversion reads them once the save
 * dialog confirms a file name.
 */
package app.video.convert;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import amazigh.lockscreen.zipper.R;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import app.video.dialog.SaveDialog;
import app.video.listener.SaveListener;
import app.video.util.Logger;
import app.video.util.Preferences;
import app.video.util.toast.ToastHelper;

import com.dallavan.videoeditorv2.model.VideoModel;
import com.dallavan.videoeditorv2.service.ConvertService;
import com.dallavan.videoeditorv2.video.VideoControllerView;
import com.dallavan.videoeditorv2.video.VideoTimelineView;
import com.dallavan.videoeditorv2.view.RangeSeekBar;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.halilibo.bettervideoplayer.BetterVideoCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Acts as its own click, player-controller and save-dialog listener, so every callback works on
 * the shared fields below rather than receiving state as arguments.
 */
public class VideoToMp3Fragment extends BaseFragment implements View.OnClickListener, VideoControllerView.ControllerListener, SaveListener {
  private static final String MP4_EXT = ".mp4";
  ImageView playButton;
  View bitrateButton;
  View formatButton;
  private boolean seeking;
  /**
   * Used only for the default save name: "AC_" followed by year, month and day digits, an
   * underscore, then hour, minute and second digits.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
  private VideoModel videoModel;
  private FFmpeg converter;
  private TextView bitrateText;
  private TextView formatText;
  private VideoTimelineView timelineView;
  private String defaultBitrate = "128k";
  private String defaultExtension = ".mp3";
  /**
   * Stays null until a format is picked from the menu; startConversion then falls back to ".mp3".
   */
  private String outputExtension = null;
  /**
   * Bitrate string handed to ffmpeg's -b:a. It is set by selectMp3Bitrate, or copied from
   * m4aBitrate for M4A output.
   */
  private String audioBitrate = null;
  private String lastExtension = null;
  /**
   * Parallel to formatLabels and indexed by selectFormat: 0 MP3, 1 WAV, 2 M4A, 3 AAC. Index 2 is
   * the one that marks isM4a.
   */
  private String[] extensions = {".mp3", ".wav", ".m4a", ".aac", ".ogv"};
  private String[] formatLabels = {"MP3", "WAV", "M4A", "AAC", "OGG"};
  /**
   * Parallel to mp3BitrateValues; selectMp3Bitrate indexes both with 0 to 4.
   */
  private String[] mp3BitrateLabels = {"128kbps", "160kbps", "192kbps", "256kbps",
      "320kbps"};
  private String[] mp3BitrateValues = {"128k", "160k", "192k", "256k", "320k"};
  private String m4aBitrate;
  /**
   * Parallel to m4aBitrateLabels, with only three entries, so the M4A menu maps its items to
   * indexes 0 to 2.
   */
  private String[] m4aBitrateValues = {"128k", "192k", "256k"};
  private String[] m4aBitrateLabels = {"128kbps", "192kbps", "256kbps"};
  /**
   * True means the audio stream is copied as AAC without re-encoding. It starts true for MP4
   * sources, the fast AAC menu item sets it, and selectFormat clears it.
   */
  private boolean useAacCopy;
  /**
   * Written by selectFormat, the bitrate menus and selectMp3Bitrate; startConversion checks it
   * first when choosing the output.
   */
  private boolean isM4a;
  private static final int TYPE_MP3 = 0;
  private static final int TYPE_WAV = 1;
  private static final int TYPE_AAC = 2;
  private static final int TYPE_M4A = 2;
  public static int sDefaultFormatIndex = 0;
  public static int sDefaultBitrateIndex = 2;
  /**
   * Set in onCompletion and cleared in onStarted. onClick reads it to decide whether a tap on the
   * video area hides or re-shows the play button.
   */
  private boolean playbackComplete;
  /**
   * Starts true because the play button is visible when the layout first appears.
   */
  private boolean controlsVisible = true;
  private ProgressDialog progressDialog;
  private String[] ffmpegArgs;
  private String outputPath;
  /**
   * Whole-second trim length computed in startSave.
   */
  private int durationSeconds;
  private RangeSeekBar rangeSeekBar;
  private BetterVideoPlayer player;
  private View loadingView;
  private boolean isMp4Video;
  private SaveDialog saveDialog;
  private String pendingName;
  /**
   * Created on first use in hideControlsDelayed; holds at most the one pending hide runnable.
   */
  private Handler handler;
  /**
   * Stops the "too short" toast from firing on two range-change callbacks in a row.
   */
  private boolean shortWarningShown = false;

  /**
   * The bundle must carry the "video_model" parcelable and the "extra_is_mp4_video" flag, which
   * setupViews reads.
   */
  public static VideoToMp3Fragment newInstance(Bundle bundle) {
    VideoToMp3Fragment videoToMp3Fragment = new VideoToMp3Fragment();
    videoToMp3Fragment.setArguments(bundle);
    return videoToMp3Fragment;
  }

  /**
   * Schedules the play button to fade out two seconds from now. Only one hide can be pending at a
   * time.
   */
  private void hideControlsDelayed() {
    // The first call creates the Handler. Later calls drop every queued callback, so repeated taps
    // restart the two-second wait instead of stacking fades.
    if (handler == null) handler = new Handler();
    else handler.removeCallbacksAndMessages(null);

    handler.postDelayed(() -> {
      controlsVisible = false;

      // Cancelling and forcing alpha to 1 makes the fade-out start from fully visible, even if
      // showControls' fade-in was only part way through.
      playButton.animate().cancel();
      playButton.setAlpha(1f);
      playButton.setVisibility(View.VISIBLE);

      // The listener set here stays on the button's animator until showControls replaces it with
      // null.
      playButton.animate()
          .alpha(0f)
          .setInterpolator(new DecelerateInterpolator())
          .setListener(new PlayButtonHideListener(this))
          .start();
    }, 2000L);
  }

  /**
   * Both buttons are handled in onClick, by view id.
   */
  private void bindButtons() {
    bitrateButton = findView(R.id.view_bitrate);
    formatButton = findView(R.id.view_format);

    bitrateButton.setOnClickListener(this);
    formatButton.setOnClickListener(this);
  }

  private void showSaveDialog() {
    // Not cancelable, so only the Cancel button closes it.
    progressDialog = new ProgressDialog(getContext());
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setTitle(getString(R.string.progress_dialog_saving));
    progressDialog.setProgress(0);
    // cancelSave stops the running ffmpeg process and deletes any partly written output file
    // before closing this dialog.
    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (dialog, which) -> cancelSave());
    progressDialog.show();
  }

  /**
   * Needs videoModel and playButton, so it must run after setupViews.
   */
  private void setupPlayer() {
    Uri videoUri = Uri.fromFile(new File(videoModel.getPath()));
    player = findView(R.id.bvp);

    // Autoplay is off, so preview starts only when playPreview toggles playback.
    player.setAutoPlay(false);
    player.setHideControlPlay(true);
    player.setSource(videoUri);
    player.setHideControlsOnPlay(true);
    player.setBottomProgressBarVisibility(false);
    player.enableSwipeGestures(getActivity().getWindow());
    // The callbacks keep the play button's icon and visibility in step with the player state.
    player.setCallback(new BetterVideoCallback() {
      @Override
      public void onToggleControls(BetterVideoPlayer videoPlayer, boolean isShowing) {
      }

      @Override
      public void onProgress(int position, BetterVideoPlayer videoPlayer) {
      }

      @Override
      public void onStopped(BetterVideoPlayer videoPlayer) {
        Logger.log(" Stop video ");
      }

      @Override
      public void onCompletion(BetterVideoPlayer videoPlayer) {
        Logger.log("xxxx complete create: 222222222");
        // onClick reads this flag: after completion, a tap re-shows the play button instead of
        // just restarting the hide timer.
        playbackComplete = true;


        playButton.setImageResource(R.drawable.ic_play_video);
        showControls();
      }

      @Override
      public void onStarted(BetterVideoPlayer videoPlayer) {

        // Clearing the flag on every start means it reflects only the most recent playback.
        playbackComplete = false;
      }

      @Override
      public void onPaused(BetterVideoPlayer videoPlayer) {
        Logger.log("betterVideoplayer Paused");
      }

      @Override
      public void onError(BetterVideoPlayer videoPlayer, Exception exc) {
        Logger.log("Errorxxx " + exc.getMessage());
        ToastHelper.makeText(getContext(), getString(R.string.not_support_this_file), ToastHelper.ICON_ERROR, 3).show();
        // A file the player cannot open closes this screen straight away.
        getFragmentManager().popBackStack();
      }

      @Override
      public void onPlayingChanged(boolean isPlaying) {
        // Playing schedules the fade-out. Pausing calls showControls, which also cancels any
        // pending fade.
        playButton.setImageResource(isPlaying ? R.drawable.ic_pause_video : R.drawable.ic_play_video);
        if (isPlaying) {
          Logger.log("xxxffff updaeeeeee");
          hideControlsDelayed();
        } else {
          showControls();
          Logger.log("xxxffff updaeeeeee 11111111");
        }
      }

      @Override
      public void onBuffering(int percent) {
        Logger.log("Buffering " + percent);
      }

      @Override
      public void onPrepared(BetterVideoPlayer betterVideoPlayer) {
        Logger.log("Prepared");
      }

      @Override
      public void onPreparing(BetterVideoPlayer betterVideoPlayer) {
        Logger.log("Preparing");
      }
    });
    // Once playback reaches the right trim handle, pause and rewind to the left one
    player.setProgressCallback((position, duration) -> {
      // For example, with a 10000 ms video and handles at 0.2 and 0.7, playback pauses once the
      // position reaches 7000 and seeks back to 2000.
      long leftProgress = Math.round(timelineView.getLeftProgress()
          * timelineView.getVideoLength());
      if (position >= Math.round(timelineView.getRightProgress()
          * timelineView.getVideoLength())) {
        Logger.log("xxxx complete create: 111111");
        try {
          // Progress keeps being reported after the pause, and the isPlaying check stops the pause
          // and seek from repeating on every tick. Any exception is only printed, so the callback
          // never throws into the player.
          if (player.isPrepared() && player.isPlaying()) {
            player.pause();
            player.seekTo((int) leftProgress);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Needs timelineView from setupViews, and its listener uses the player created by setupPlayer.
   */
  private void setupTimeline() {
    timelineView.reset();
    timelineView.setVideoPath(videoModel.getPath());
    timelineView.setOnProgressChangeListener((fromUser, leftMs, rightMs) -> {
      // Set before the null check so a drag always counts as a seek; onSeekEnded clears it.
      seeking = true;
      if (player == null) return;
      if (player.isPlaying()) {
        player.pause();
      }

      Logger.log("xxx right: " + rightMs + "___" + leftMs);
      // A span under 1000 ms sets the flag and shows the toast. The next callback takes the else
      // branch and resets the flag, so while the span stays short the toast appears on every other
      // callback.
      if (rightMs - leftMs < 1000 && !shortWarningShown) {
        shortWarningShown = true;
        ToastHelper.makeText(requireContext(), getString(R.string.time_video_failed),
            ToastHelper.STYLE_DEFAULT, Toast.LENGTH_SHORT).show();
      } else shortWarningShown = false;

      // Moving either handle seeks the preview to the left handle, so the next play starts at the
      // trim start.
      player.seekTo(Math.round(timelineView.getLeftProgress()
          * timelineView.getVideoLength()));
      showControls();
    });
    // A length of zero or less means the timeline could not read the video, so the screen is
    // closed.
    if (timelineView.getVideoLength() <= 0) {
      ToastHelper.makeText(getContext(), getString(R.string.not_support_this_file), ToastHelper.ICON_ERROR, 3).show();
      getFragmentManager().popBackStack();
    }
  }

  /**
   * Reads the fragment arguments and sets the starting format: AAC copy with the bitrate grayed
   * out for MP4 sources, otherwise MP3.
   */
  private void setupViews() {
    if (getArguments() == null) getFragmentManager().popBackStack();

    converter = FFmpeg.getInstance(getContext());
    videoModel = getArguments().getParcelable("video_model");
    isMp4Video = getArguments().getBoolean("extra_is_mp4_video");
    formatText = findView(R.id.tv_show_format);
    bitrateText = findView(R.id.tv_show_bitrate);
    timelineView = findView(R.id.video_timeline);
    playButton = findView(R.id.iv_play);
    playButton.setOnClickListener(this);
    findView(R.id.view_control).setOnClickListener(this);

    if (isMp4Video) {
      Logger.log("xxx 111111111 : " + videoModel.getPath());
      setBitrateTextGrayed(true);
      useAacCopy = true;
      formatText.setText("AAC (" + getString(R.string.fast) + ")");
    } else {
      Logger.log("xxx 2222222 : " + videoModel.getPath());
      useAacCopy = false;
      formatText.setText("MP3");
      setBitrateTextGrayed(false);
    }
  }

  /**
   * Null-safe, because clicks can arrive before setupPlayer has run.
   */
  private boolean isPlayerPlaying() {
    return player != null && player.isPlaying();
  }

  private boolean isControlsVisible() {
    return controlsVisible;
  }

  /**
   * For example, with a 10000 ms video and handles at 0.1 and 0.15, the span is 1000 to 1500 ms.
   * That is 500 ms, so a toast is shown and playback is not toggled.
   */
  private void playPreview() {
    int leftMs = Math.round(timelineView.getLeftProgress()
        * timelineView.getVideoLength());
    int rightMs = Math.round(timelineView.getRightProgress()
        * timelineView.getVideoLength());
    long duration = rightMs - leftMs;

    if (duration < 1000) {
      ToastHelper.makeText(requireContext(), getString(R.string.time_fail),
          ToastHelper.STYLE_DEFAULT, 3).show();
      return;
    }

    if (player != null) {
      player.togglePlayback();
    }
  }

  /**
   * MP4 sources get the menu that includes the fast AAC copy item; other sources get the plain
   * format menu. Menu items map to selectFormat indexes 0 MP3, 1 WAV, 2 M4A and 3 AAC.
   */
  private void showFormatMenu() {
    if (isMp4Video) {
      final PopupMenu popupMenu = new PopupMenu(getContext(), this.formatButton);
      popupMenu.inflate(R.menu.menu_video_convert);
      Menu menu = popupMenu.getMenu();
      MenuItem item = menu.findItem(R.id.item_aac_copy);
      item.setTitle("AAC (" + getString(R.string.fast) + ")");
      popupMenu.show();
      // selectFormat runs first and clears useAacCopy, so the bitrate call that follows does not
      // return early. With checkQuality false, that call applies index 0 (128k) without showing
      // the bitrate menu.
      popupMenu.setOnMenuItemClickListener(clickedItem -> {
        switch (clickedItem.getItemId()) {
          case R.id.item_aac:
            selectFormat(3, popupMenu);
            showBitrateMenuForFormat(false, false);
            setBitrateTextGrayed(false);
            break;

          // This item bypasses selectFormat, so outputExtension and isM4a keep whatever an earlier
          // pick set. Bitrate is grayed out because a copied stream keeps its source bitrate.
          case R.id.item_aac_copy:
            useAacCopy = true;

            formatText.setText("AAC (" + getString(R.string.fast) + ")");
            setBitrateTextGrayed(true);
            break;

          case R.id.item_m4a:
            selectFormat(2, popupMenu);
            showBitrateMenuForFormat(false, true);
            setBitrateTextGrayed(false);
            break;

          case R.id.item_mp3:
            selectFormat(0, popupMenu);
            showBitrateMenuForFormat(false, false);
            setBitrateTextGrayed(false);
            break;

          case R.id.item_wav:
            selectFormat(1, popupMenu);
            showBitrateMenuForFormat(false, false);
            setBitrateTextGrayed(false);
            break;
        }
        popupMenu.dismiss();
        return false;
      });
    } else {
      final PopupMenu popupMenu = new PopupMenu(getContext(), this.formatButton);
      popupMenu.inflate(R.menu.menu_format);
      popupMenu.show();
      // This branch calls showBitrateMenu, which has no useAacCopy check; useAacCopy is already
      // false here because selectFormat cleared it.
      popupMenu.setOnMenuItemClickListener(item -> {
        switch (item.getItemId()) {
          case R.id.item_aac:
            selectFormat(3, popupMenu);
            showBitrateMenu(false, false);
            break;

          case R.id.item_m4a:
            selectFormat(2, popupMenu);
            showBitrateMenu(false, true);
            break;

          case R.id.item_mp3:
            selectFormat(0, popupMenu);
            showBitrateMenu(false, false);
            break;

          case R.id.item_wav:
            selectFormat(1, popupMenu);
            showBitrateMenu(false, false);
            break;
        }
        popupMenu.dismiss();
        return false;
      });
    }
  }

  /**
   * Cancels any pending hide and fades the play button from 0 to 1.
   */
  private void showControls() {
    if (handler != null) handler.removeCallbacksAndMessages(null);

    controlsVisible = true;

    playButton.animate().cancel();
    playButton.setAlpha(0f);
    playButton.setVisibility(View.VISIBLE);

    // Setting a null listener removes the hide listener from hideControlsDelayed, so it is not
    // called again when this fade-in ends.
    playButton.animate()
        .alpha(1f)
        .setListener(null)
        .setInterpolator(new DecelerateInterpolator())
        .start();
  }

  /**
   * Undoes a save in progress: the ffmpeg process is killed first, then the partial file at
   * outputPath is removed, then the dialog is closed.
   */
  private void cancelSave() {
    if (converter.isFFmpegCommandRunning()) {
      converter.killRunningProcesses();
    }
    if (new File(outputPath).exists()) {
      new File(outputPath).delete();
    }
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  /**
   * Pauses the preview and checks that the trim is at least one whole second. Only then does it
   * open the name dialog, which reports back through the SaveListener methods below.
   */
  private boolean startSave() {
    pausePlayer();
    // ADJUST_PAN is set while the name dialog is up; onDestroy puts back ADJUST_RESIZE.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    // Each bound is rounded to whole seconds separately. For example, on a 10000 ms video, handles
    // at 0.14 and 0.16 give 1.4 → 1 and 1.6 → 2, so a 200 ms span passes as one second.
    int leftSecond = Math.round(timelineView.getLeftProgress()
        * timelineView.getVideoLength() / 1000f);
    int rightSecond = Math.round(timelineView.getRightProgress()
        * timelineView.getVideoLength() / 1000f);
    durationSeconds = rightSecond - leftSecond;

    if (durationSeconds < 1) {
      ToastHelper.makeText(getContext(), getString(R.string.time_fail),
          ToastHelper.ICON_ERROR, Toast.LENGTH_SHORT).show();
      return true;
    }

    // SaveDialog gets this fragment as its listener, so a confirmed name arrives in
    // onSaveConfirmed.
    String defaultName = "AC_" + dateFormat.format(System.currentTimeMillis());
    saveDialog = new SaveDialog(getContext(), this, defaultName,
        getString(R.string.save));
    saveDialog.show();
    return true;
  }

  /**
   * Null-guarded because the dialog is created only after the length check in startSave passes.
   */
  @Override
  public void onSaveCancelled() {
    if (saveDialog == null) return;
    saveDialog.dismiss();
  }

  @Override
  public void onInvalidCharacters() {
    ToastHelper.makeText(getContext(), getString(R.string.name_file_can_not_contain_character),
        ToastHelper.ICON_ERROR, 3).show();
  }

  /**
   * Called when the user stops seeking.
   */
  @Override
  public void onSeekEnded() {
    seeking = false;
  }

  /**
   * Dispatches every click registered in setupViews and bindButtons.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.iv_play:
        playPreview();
        break;
      case R.id.view_bitrate:
        // Passing checkQuality true makes the bitrate menu actually show; it still returns early
        // while AAC copy is selected.
        showBitrateMenuForFormat(true, true);
        break;
      case R.id.view_control:
        if (isPlayerPlaying()) {
          // While playing with the button visible and playback not complete, the tap only restarts
          // the two-second hide timer. Otherwise the button is shown first and then a hide is
          // scheduled.
          if (isControlsVisible() && !playbackComplete) {
            Logger.log("xxx 11111");
            hideControlsDelayed();
          } else {
            Logger.log("xxx 22222");
            showControls();
            hideControlsDelayed();
          }
        } else {
          Logger.log("xxx 33333");
          // When paused, the button stays visible and no hide is scheduled.
          if (isControlsVisible()) return;
          showControls();
        }
        break;
      case R.id.view_format:
        showFormatMenu();
        break;
      default:
        break;
    }
  }

  @Override
  public void onDestroy() {
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    super.onDestroy();
  }

  /**
   * Stops preview playback when the fragment leaves the foreground; pausePlayer also re-shows the
   * play button.
   */
  @Override
  public void onPause() {
    super.onPause();
    pausePlayer();
  }

  @Override
  public void onEmptyName() {
    ToastHelper.makeText(getContext(), getString(R.string.name_file_can_not_empty),
        ToastHelper.ICON_ERROR, 3).show();
  }

  /**
   * The menu is cleared before inflating so the save item does not stack on items from an earlier
   * screen. The save click returns true to mark it handled.
   */
  @Override
  public void setupToolbar() {
    super.setupToolbar();
    getToolbar().getMenu().clear();
    getToolbar().setTitle(getString(R.string.video_to_mp3));
    getToolbar().setNavigationIcon(R.drawable.ic_back);
    getToolbar().setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
    getToolbar().inflateMenu(R.menu.menu_save);
    getToolbar().getMenu().findItem(R.id.item_save).setOnMenuItemClickListener(menuItem -> {
      startSave();
      return true;
    });
  }

  @Override
  protected int getLayoutRes() {
    return R.layout.videotomp3;
  }

  @Override
  public void onSaveStarted() {
  }

  @Override
  public void onSaveFinished() {
  }

  /**
   * Order matters: setupViews loads videoModel and the views that setupPlayer and setupTimeline
   * use.
   */
  @Override
  public void onViewReady() {
    setupViews();
    bindButtons();
    setupPlayer();
    setupTimeline();
  }

  /**
   * The play button is re-shown only if playback was actually paused here.
   */
  public void pausePlayer() {
    if (player != null && player.isPlaying()) {
      player.pause();
      showControls();
    }
  }

  /**
   * Index 0 to 2 selects 128k, 192k or 256k. The value is read only when startConversion takes the
   * M4A path.
   */
  private void selectM4aBitrate(int index, PopupMenu popupMenu) {
    m4aBitrate = m4aBitrateValues[index];
    bitrateText.setText(m4aBitrateLabels[index]);
    popupMenu.dismiss();
  }

  /**
   * For example, index 3 sets outputExtension to ".aac", the label to "AAC" and isM4a to false.
   */
  private void selectFormat(int index, PopupMenu popupMenu) {
    if (index == 2) {
      isM4a = true;
    } else {
      isM4a = false;
    }

    outputExtension = extensions[index];
    // Picking any listed format turns off AAC copy, so the next conversion re-encodes.
    useAacCopy = false;
    formatText.setText(formatLabels[index]);
    popupMenu.dismiss();
  }

  /**
   * The isM4a parameter is separate from the this.isM4a field. The field is reset from
   * outputExtension, and the parameter only picks which default bitrate is applied.
   */
  private void showBitrateMenuForFormat(boolean checkQuality, boolean isM4a) {
    // While AAC copy is selected, no bitrate menu is built and the bitrate fields stay unchanged.
    if (useAacCopy) {
      return;
    }

    PopupMenu popupMenu = new PopupMenu(getContext(), bitrateButton);
    // The M4A bitrate menu is used only when the chosen extension is exactly ".m4a", index 2 of
    // extensions.
    if (outputExtension != null) {
      if (outputExtension.equals(extensions[2])) {
        this.isM4a = true;
        popupMenu.inflate(R.menu.menu_bitrate_m4a);
      } else {
        this.isM4a = false;
        popupMenu.inflate(R.menu.menu_bitrate);
      }
    } else {
      this.isM4a = false;
      popupMenu.inflate(R.menu.menu_bitrate);
    }

    // With checkQuality true, MP3 128k is preset and the menu shown. Otherwise a 128k default is
    // applied silently, through the M4A or MP3 arrays depending on the parameter.
    if (checkQuality) {
      selectMp3Bitrate(0, popupMenu);
      popupMenu.show();
    } else if (isM4a) {
      selectM4aBitrate(0, popupMenu);
    } else {
      selectMp3Bitrate(0, popupMenu);
    }

    // Each item maps to an array index. For M4A, 128 → 0, 192 → 1 and 256 → 2. For MP3, 128 → 0,
    // 160 → 1, 192 → 2, 256 → 3 and 320 → 4.
    popupMenu.setOnMenuItemClickListener(item -> {
      switch (item.getItemId()) {
        case R.id.item_128:
          if (this.isM4a) {
            selectM4aBitrate(0, popupMenu);
          } else {
            selectMp3Bitrate(0, popupMenu);
          }
          break;

        case R.id.item_160:
          selectMp3Bitrate(1, popupMenu);
          break;

        case R.id.item_192:
          if (this.isM4a) {
            selectM4aBitrate(1, popupMenu);
          } else {
            selectMp3Bitrate(2, popupMenu);
          }
          break;

        case R.id.item_256:
          if (this.isM4a) {
            selectM4aBitrate(2, popupMenu);
          } else {
            selectMp3Bitrate(3, popupMenu);
          }
          break;

        case R.id.item_320:
          selectMp3Bitrate(4, popupMenu);
          break;
      }
      popupMenu.dismiss();
      return false;
    });
  }

  /**
   * Only the file name is used; it becomes the output file's base name and its title metadata.
   */
  @Override
  public void onSaveConfirmed(final String fileName, String title) {
    startConversion(fileName);
  }

  /**
   * Builds the output path and the ffmpeg arguments, then starts ConvertService; this fragment
   * does not track the conversion after that.
   */
  private void startConversion(String fileName) {
    // The stored folder is joined to the file name with no separator added, so it must end with
    // "/", as the default folder does.
    String savePath = Preferences.getInstance().get("local_save_file", String.class, "");
    if (TextUtils.isEmpty(savePath)) {
      savePath = Environment.getExternalStorageDirectory().getAbsolutePath()
          + "/BsVideoEditor/";
    }

    if (!new File(savePath).exists()) {
      new File(savePath).mkdirs();
    }

    // isM4a is tested first, so it wins over useAacCopy and over any earlier outputExtension.
    // Every re-encoding command reads audioBitrate, so M4A hands on its own choice (128k by default).
    if (isM4a) {
      // A null m4aBitrate means no M4A bitrate was picked yet, so 128k is used.
      outputExtension = ".m4a";

      if (m4aBitrate == null) m4aBitrate = "128k";
      audioBitrate = m4aBitrate;
    } else if (useAacCopy) {
      outputExtension = ".aac";
    } else {
      if (outputExtension == null) outputExtension = ".mp3";
      if (audioBitrate == null) audioBitrate = "128k";
    }

    // For example, savePath "/x/" with name "song" and MP3 output gives "/x/song.mp3".
    outputPath = savePath + fileName + outputExtension;
    // For example, on a 93400 ms video, handles at 0.25 and 0.75 give 23.35 → 23 and 70.05 → 70,
    // which become "-ss 23" and "-t 47".
    int startSecond = Math.round((timelineView.getLeftProgress() * timelineView.getVideoLength()) / 1000);
    int endSecond = Math.round((timelineView.getRightProgress() * timelineView.getVideoLength()) / 1000);
    int duration = endSecond - startSecond;
    // A zero length sends nothing to the service and shows no message.
    if (duration != 0) {
      // Pick the ffmpeg arguments from the source container and the chosen output format
      if (useAacCopy) {
        // Copying with -acodec copy keeps the source audio as it is, so audioBitrate is not
        // passed.
        ffmpegArgs = new String[]{
            "-i", videoModel.getPath(),
            "-ss", "" + startSecond,
            "-t", String.valueOf(duration),
            "-acodec", "copy",
            "-metadata", "title=" + fileName,
            "-metadata", "artist=<unknown>",
            "-metadata", "album=<unknown>",
            outputPath
        };
      } else {
        // Branches are tried in order and their tests overlap, so an FLV source with .m4a output
        // takes the "-f ipod" branch below and never reaches the "-map 0:a" one. Paths are matched
        // by substring anywhere in the path, not only by their extension.
        if ((videoModel.getPath().contains(".mp4")
            && outputPath.contains(".mp4"))
            || (videoModel.getPath().contains(".flv") && outputPath.contains(
            ".aac"))) {
          // This branch sets only the audio bitrate, and ffmpeg picks the output format from the
          // file's extension.
          ffmpegArgs = new String[]{
              "-i", videoModel.getPath(),
              "-ss", "" + startSecond,
              "-t", String.valueOf(duration),
              "-b:a", audioBitrate,
              "-metadata", "title=" + fileName,
              "-metadata", "artist=<unknown>",
              "-metadata", "album=<unknown>",
              outputPath
          };
        } else if ((videoModel.getPath().contains(".avi")
            && outputPath.contains(".m4a"))
            || (outputPath.contains(".m4a") && videoModel.getPath().contains(".flv"))) {
          // -f ipod names the M4A format explicitly instead of letting the .m4a extension choose
          // it, and -vn leaves the video out.
          ffmpegArgs = new String[]{
              "-i", videoModel.getPath(),
              "-ss", "" + startSecond,
              "-t", String.valueOf(duration),
              "-ar", "44100",
              "-b:a", audioBitrate,
              "-metadata", "title=" + fileName,
              "-metadata", "artist=<unknown>",
              "-metadata", "album=<unknown>",
              "-vn",
              "-f", "ipod",
              outputPath
          };
        } else if (videoModel.getPath().contains(".flv")
            || outputPath.contains(".m4a")
            || videoModel.getPath().contains(".avi")) {
          // "-map 0:a" keeps only the audio streams of the first input, and "-ar 44100" resamples
          // to 44.1 kHz.
          ffmpegArgs = new String[]{
              "-i", videoModel.getPath(),
              "-ss", "" + startSecond,
              "-t", String.valueOf(duration),
              "-map", "0:a",
              "-ar", "44100",
              "-b:a", audioBitrate,
              "-metadata", "title=" + fileName,
              "-metadata", "artist=<unknown>",
              "-metadata", "album=<unknown>",
              outputPath
          };
        } else {
          // Used for any other source and output mix, such as an MKV source to MP3. "-vn" drops
          // the video, so the video rate options have no stream to act on.
          ffmpegArgs = new String[]{
              "-i", videoModel.getPath(),
              "-ss", "" + startSecond,
              "-t", String.valueOf(duration),
              "-vn",
              "-b:v", "2600k",
              "-minrate", "1M",
              "-maxrate", "1M",
              "-bufsize", "2600k",
              "-ar", "44100",
              "-b:a", audioBitrate,
              "-metadata", "title=" + fileName,
              "-metadata", "artist=<unknown>",
              "-metadata", "album=<unknown>",
              outputPath
          };
        }
      }

      // Long.parseLong throws NumberFormatException unless videoModel.getDuration() is a plain integer
      // string. extra_duration_destination_file is in whole seconds.
      Intent intent = new Intent(getContext(), ConvertService.class)
          .setAction("action_convert")
          .putExtra("extra_command_execute", ffmpegArgs)
          .putExtra("extra_video_path", videoModel.getPath())
          .putExtra("extra_video_title", fileName)
          .putExtra("extra_new_video_path", outputPath)
          .putExtra("extra_duration",
              Long.parseLong(videoModel.getDuration()))
          .putExtra("extra_type_convert", 4)
          .putExtra("extra_duration_destination_file",
              duration);
      // The service receives the command and the paths as extras; its progress and result are
      // handled there.
      requireContext().startService(intent);
    }
  }

  /**
   * Gray marks the bitrate as not applying, as with AAC copy; the accent colour marks it as
   * selectable.
   */
  private void setBitrateTextGrayed(boolean grayed) {
    if (grayed) {
      this.bitrateText.setTextColor(Color.GRAY);
      return;
    }

    this.bitrateText.setTextColor(getResources().getColor(R.color.colorAccent));
  }

  /**
   * Also clears isM4a, so any MP3 pick makes startConversion skip the M4A path.
   */
  private void selectMp3Bitrate(int index, PopupMenu popupMenu) {
    isM4a = false;

    audioBitrate = mp3BitrateValues[index];
    bitrateText.setText(mp3BitrateLabels[index]);
    popupMenu.dismiss();
  }

  /**
   * Same menu logic as showBitrateMenuForFormat but without the AAC copy check. With
   * checkGoodQuality true it only shows the menu and applies no default first.
   */
  private void showBitrateMenu(boolean checkGoodQuality, boolean isM4a) {
    PopupMenu popupMenu = new PopupMenu(getContext(), bitrateButton);

    if (outputExtension != null) {
      if (outputExtension.equals(extensions[2])) {
        popupMenu.inflate(R.menu.menu_bitrate_m4a);
        this.isM4a = true;
      } else {
        popupMenu.inflate(R.menu.menu_bitrate);
        this.isM4a = false;
      }
    } else {
      popupMenu.inflate(R.menu.menu_bitrate);
      this.isM4a = false;
    }

    // With checkGoodQuality false, a default is applied silently and the menu is built but never
    // shown.
    if (checkGoodQuality) {
      popupMenu.show();
    } else if (isM4a) {
      selectM4aBitrate(0, popupMenu);
    } else {
      selectMp3Bitrate(0, popupMenu);
    }

    popupMenu.setOnMenuItemClickListener(item -> {
      switch (item.getItemId()) {
        case R.id.item_128:
          if (this.isM4a) selectM4aBitrate(0, popupMenu);
          else selectMp3Bitrate(0, popupMenu);
          break;
        case R.id.item_160:
          selectMp3Bitrate(1, popupMenu);
          break;
        case R.id.item_192:
          if (this.isM4a) selectM4aBitrate(1, popupMenu);
          else selectMp3Bitrate(2, popupMenu);
          break;
        case R.id.item_256:
          if (this.isM4a) selectM4aBitrate(2, popupMenu);
          else selectMp3Bitrate(3, popupMenu);
          break;
        case R.id.item_320:
          selectMp3Bitrate(4, popupMenu);
          break;
      }
      popupMenu.dismiss();
      return false;
    });
  }
}
