// Stand-in for BetterVideoPlayer's callback interface: the player's events, in the order they happen.
package com.halilibo.bettervideoplayer;

/**
 * Events of a BetterVideoPlayer.
 */
public interface BetterVideoCallback {

    /** Preparing the source has begun. */
    void onPreparing(BetterVideoPlayer player);

    /** The source is prepared. */
    void onPrepared(BetterVideoPlayer player);

    /** Playback started. */
    void onStarted(BetterVideoPlayer player);

    /** Playback paused. */
    void onPaused(BetterVideoPlayer player);

    /** Playback reached the end. */
    void onCompletion(BetterVideoPlayer player);

    /** The source could not be opened or played. */
    void onError(BetterVideoPlayer player, Exception e);

    /** Playback was stopped (stop()). */
    void onStopped(BetterVideoPlayer player);

    /** Play state changed: true when it starts, false when it pauses. */
    void onPlayingChanged(boolean isPlaying);

    /** Buffered percentage of a streamed source. */
    void onBuffering(int percent);

    /** Playback position in ms, on each progress tick while playing. */
    void onProgress(int position, BetterVideoPlayer player);

    /** Visibility of the player's controls changed (this player draws none, so never called). */
    void onToggleControls(BetterVideoPlayer player, boolean isShowing);
}
