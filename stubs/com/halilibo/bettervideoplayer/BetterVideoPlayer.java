// Stand-in for BetterVideoPlayer: a view that plays its source with android.media.MediaPlayer on a SurfaceView, no controls drawn.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * Plays a video source. setSource prepares it asynchronously (after the caller's setup has run),
 * start/pause/seekTo before it is prepared are remembered and applied once it is. The picture is
 * drawn on a centred SurfaceView sized to the video's aspect ratio.
 */
public class BetterVideoPlayer extends FrameLayout implements SurfaceHolder.Callback {
    private static final long PROGRESS_INTERVAL_MS = 100;

    /**
     * Told the position and duration (ms) every 100 ms while playing.
     */
    public interface ProgressCallback {
        void onProgress(int position, int duration);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private Uri source;
    private BetterVideoCallback callback;
    private ProgressCallback progressCallback;
    private boolean prepared;
    private boolean startWhenPrepared;
    private int seekWhenPrepared = -1;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private int videoWidth;
    private int videoHeight;
    // Settings kept as given: this player draws no controls of its own.
    private boolean autoPlay;
    private boolean hideControlPlay;
    private boolean hideControlsOnPlay;
    private boolean bottomProgressBarVisible;
    private Window window;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) return;
            int position = mediaPlayer.getCurrentPosition();
            if (progressCallback != null) progressCallback.onProgress(position, mediaPlayer.getDuration());
            if (callback != null) callback.onProgress(position, BetterVideoPlayer.this);
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public BetterVideoPlayer(Context context) {
        this(context, null);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setSource(Uri source) {
        this.source = source;
        // Posted so that setCallback and the other settings made right after are in place.
        handler.post(this::prepare);
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    /** With true, playback starts as soon as the source is prepared. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setHideControlPlay(boolean hide) {
        this.hideControlPlay = hide;
    }

    /**
     * This flag is only stored, since this player has no controls to hide, whereas the library's
     * player hides its controls once playback starts.
     */
    public void setHideControlsOnPlay(boolean hide) {
        this.hideControlsOnPlay = hide;
    }

    /**
     * This flag is only stored and no bottom progress bar is ever drawn, whereas the library's
     * player can show one along its bottom edge.
     */
    public void setBottomProgressBarVisibility(boolean visible) {
        this.bottomProgressBarVisible = visible;
    }

    /** The window the player lives in. */
    public void enableSwipeGestures(Window window) {
        // Only the window is kept and no swipe is handled, whereas the library's player turns
        // swipes into seeking and volume or brightness changes.
        this.window = window;
    }

    /** Whether the source is prepared. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void start() {
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        mediaPlayer.start();
        if (callback != null) {
            callback.onStarted(this);
            callback.onPlayingChanged(true);
        }
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    public void pause() {
        if (!prepared) {
            startWhenPrepared = false;
            return;
        }
        if (!mediaPlayer.isPlaying()) return;
        mediaPlayer.pause();
        handler.removeCallbacks(progressTick);
        if (callback != null) {
            callback.onPaused(this);
            callback.onPlayingChanged(false);
        }
    }

    /** Toggles between playing and paused. */
    public void togglePlayback() {
        if (!prepared) {
            startWhenPrepared = !startWhenPrepared;
        } else if (mediaPlayer.isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    public void seekTo(int positionMs) {
        if (prepared) {
            mediaPlayer.seekTo(positionMs);
        } else {
            seekWhenPrepared = positionMs;
        }
    }

    public void stop() {
        handler.removeCallbacks(progressTick);
        if (!prepared) return;
        mediaPlayer.stop();
        prepared = false;
        if (callback != null) callback.onStopped(this);
    }

    public void reset() {
        handler.removeCallbacks(progressTick);
        prepared = false;
        if (mediaPlayer != null) mediaPlayer.reset();
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    private void releasePlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
        if (mediaPlayer != null) mediaPlayer.setVolume(left, right);
    }

    /** Duration in ms, 0 until prepared. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /** Position in ms, 0 until prepared. */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    private void prepare() {
        releasePlayer();
        if (source == null) return;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> onPrepared());
        mediaPlayer.setOnCompletionListener(mp -> {
            handler.removeCallbacks(progressTick);
            if (callback != null) callback.onCompletion(this);
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            onError(new Exception("MediaPlayer error " + what + " (" + extra + ")"));
            return true;
        });
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            if (callback != null) callback.onBuffering(percent);
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            fitSurface(getWidth(), getHeight());
        });
        if (surfaceHolder != null) mediaPlayer.setDisplay(surfaceHolder);
        if (callback != null) callback.onPreparing(this);
        try {
            mediaPlayer.setDataSource(getContext(), source);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            onError(e);
        }
    }

    private void onPrepared() {
        prepared = true;
        mediaPlayer.setVolume(leftVolume, rightVolume);
        if (seekWhenPrepared >= 0) {
            mediaPlayer.seekTo(seekWhenPrepared);
            seekWhenPrepared = -1;
        }
        if (callback != null) callback.onPrepared(this);
        if (autoPlay || startWhenPrepared) {
            startWhenPrepared = false;
            start();
        }
    }

    private void onError(Exception e) {
        handler.removeCallbacks(progressTick);
        prepared = false;
        if (callback != null) callback.onError(this, e);
    }

    /** Sizes the surface to the largest rectangle of the video's aspect ratio inside width x height. */
    private void fitSurface(int width, int height) {
        if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) return;
        float scale = Math.min((float) width / videoWidth, (float) height / videoHeight);
        LayoutParams params = (LayoutParams) surfaceView.getLayoutParams();
        params.width = Math.round(videoWidth * scale);
        params.height = Math.round(videoHeight * scale);
        surfaceView.setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted: a layout change is not taken during the layout pass that reports the size.
        handler.post(() -> fitSurface(w, h));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the screen (the fragment's view is gone) frees the decoder.
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null) mediaPlayer.setDisplay(null);
    }
}
