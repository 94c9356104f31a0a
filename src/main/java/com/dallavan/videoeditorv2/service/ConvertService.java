/*
 * Runs an ffmpeg command taken from an intent, turns progress lines into percentages for
 * MainActivity, and on completion registers and records the output or deletes it. convert stores
 * the output path and clears stopped before it starts. The FFmpeg callbacks then check stopped, so
 * after stopConvert nothing more is recorded or broadcast. The started and stopped broadcasts are
 * limited to this app's package, and either onFinish or the stop path ends the service with
 * stopSelf. The library rejects a second command while one runs.
 */
package com.dallavan.videoeditorv2.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Message;

import com.dallavan.videoeditorv2.activity.MainActivity;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;

import app.video.convert.database.VideoStore;
import app.video.convert.util.MediaIndexer;
import app.video.util.Logger;
import app.video.util.MusicRepository;

/**
 * Runs one ffmpeg command through FFmpegAndroid, reports progress to MainActivity.progressHandler
 * and records the finished file. Started with "action_convert"; "action_stop_convert" cancels.
 */
public class ConvertService extends Service {

    private static final String ACTION_CONVERT = "action_convert";
    private static final String ACTION_STOP_CONVERT = "action_stop_convert";
    private static final String ACTION_CONVERT_STARTED = "action_convert_started";
    /**
     * The stopped broadcast reports the result in extra_is_success_create_file and, on success,
     * names the My Studio tab in extra_open_tab_studio.
     */
    private static final String ACTION_CONVERT_STOPPED = "acction_convert_stopped";

    /**
     * Values of extra_type_convert; any other value, including the default 0, is treated as video.
     */
    private static final int TYPE_GIF = 1;
    private static final int TYPE_AUDIO = 4;

    /** Output of the command in progress, deleted on failure or stop. */
    private String outputPath;
    /** Set by a stop, so the running command's callbacks record and broadcast nothing. */
    private boolean stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CONVERT.equals(intent.getAction())) {
            convert(intent);
        } else if (intent != null && ACTION_STOP_CONVERT.equals(intent.getAction())
                && intent.getBooleanExtra("extra_stop_convert", false)) {
            // Reached only when extra_stop_convert is true; a stop intent without it is ignored.
            stopConvert();
        }
        return START_NOT_STICKY;
    }

    private void convert(Intent intent) {
        String[] command = intent.getStringArrayExtra("extra_command_execute");
        final String title = intent.getStringExtra("extra_video_title");
        final String output = intent.getStringExtra("extra_new_video_path");
        final int type = intent.getIntExtra("extra_type_convert", 0);
        // extra_duration is in ms and is divided down to seconds, while this extra is already in
        // seconds. With both at 0, no progress is sent.
        int destinationSeconds = intent.getIntExtra("extra_duration_destination_file", 0);
        // Measured against the output length, or the source length when that is 0.
        final long totalSeconds = destinationSeconds != 0
                ? destinationSeconds : intent.getLongExtra("extra_duration", 0) / 1000;

        outputPath = output;
        stopped = false;
        // Sent before execute, so a listener sees the start broadcast even when the command is
        // rejected right after.
        sendBroadcast(new Intent(ACTION_CONVERT_STARTED).setPackage(getPackageName()));

        try {
            FFmpeg.getInstance(this).execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onProgress(String message) {
                    if (stopped || totalSeconds <= 0) return;
                    float seconds = MusicRepository.parseProgress(message, totalSeconds);
                    // Lines without a time (ffmpeg's banner and summary) leave the percent as it was.
                    if (seconds <= 0) return;
                    // For example, 62.5 s into a 250 s output gives 25; a time past the end clamps
                    // to 100.
                    int percent = Math.max(0, Math.min(100, (int) (seconds / totalSeconds * 100)));
                    if (MainActivity.progressHandler != null) {
                        // Sent with what 1 and the boxed percent as obj. When the handler is null
                        // the update is dropped.
                        Message.obtain(MainActivity.progressHandler, 1, Integer.valueOf(percent)).sendToTarget();
                    }
                }

                @Override
                public void onSuccess(String message) {
                    if (stopped) return;
                    onConvertSuccess(title, output, type);
                }

                @Override
                public void onFailure(String message) {
                    // Logged before the stopped check, so a failure that follows a stop still
                    // reaches the log.
                    Logger.log("convert failed " + message);
                    if (stopped) return;
                    onConvertFailure(output);
                }

                @Override
                public void onFinish() {
                    // Runs after either success or failure, so the service ends once the command
                    // is done.
                    stopSelf();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            // With a command already running, this one is reported as failed, and the service is
            // asked to stop.
            onConvertFailure(output);
            stopSelf();
        }
    }

    /** Indexes and records the new file, then tells MainActivity which My Studio tab to open. */
    private void onConvertSuccess(String name, String path, int type) {
        // File.length() gives the byte count, or 0 if the file is missing; it is stored as text.
        String size = String.valueOf(new File(path).length());
        VideoStore store = VideoStore.getInstance(this);
        int tab;
        if (type == TYPE_GIF) {
            MediaIndexer.indexGif(this, path, name);
            // The stored type codes differ from the intent's: GIF 2, audio 1 and video 0, each
            // matching the tab that is opened.
            store.insert(name, path, 0L, size, 2, "", "");
            tab = 2;
        } else if (type == TYPE_AUDIO) {
            // Audio goes through the media scanner instead of a direct MediaStore insert.
            MusicRepository.scanFile(path);
            store.insert(name, path, MusicRepository.getDuration(path), size, 1, "", "");
            tab = 1;
        } else {
            MediaIndexer.indexVideo(this, path, name);
            store.insert(name, path, MusicRepository.getDuration(path), size, 0, resolution(path), "");
            tab = 0;
        }
        sendBroadcast(new Intent(ACTION_CONVERT_STOPPED).setPackage(getPackageName())
                .putExtra("extra_is_success_create_file", true)
                .putExtra("extra_open_tab_studio", tab));
    }

    private void onConvertFailure(String path) {
        deleteOutput(path);
        sendStopped();
    }

    private void stopConvert() {
        stopped = true;
        // stopped is set first, so callbacks set off by killing the process return early instead
        // of broadcasting a second stop.
        FFmpeg.getInstance(this).killRunningProcesses();
        // outputPath belongs to the last convert and is null before any convert; deleteOutput
        // skips null.
        deleteOutput(outputPath);
        sendStopped();
        stopSelf();
    }

    private void sendStopped() {
        sendBroadcast(new Intent(ACTION_CONVERT_STOPPED).setPackage(getPackageName())
                .putExtra("extra_is_success_create_file", false));
    }

    private static void deleteOutput(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /** "WxH" of a video file, or "" when unknown. */
    private static String resolution(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            return width != null && height != null ? width + "x" + height : "";
        } catch (RuntimeException e) {
            return "";
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // release() declares IOException on newer SDKs
            }
        }
    }
}
