// Stand-in for BetterVideoPlayer's callback interface: the player's events, in the order they happen.
package com.halilibo.bettervideoplayer;

/**
 * Events of a BetterVideoPlayer.
 */
public interface a_2 {

    /** Preparing the source has begun. */
    void c(BetterVideoPlayer player);

    /** The source is prepared. */
    void b(BetterVideoPlayer player);

    /** Playback started. */
    void f(BetterVideoPlayer player);

    /** Playback paused. */
    void a(BetterVideoPlayer player);

    /** Playback reached the end. */
    void e(BetterVideoPlayer player);

    /** The source could not be opened or played. */
    void a(BetterVideoPlayer player, Exception e);

    /** Playback was stopped (stop()). */
    void d(BetterVideoPlayer player);

    /** Play state changed: true when it starts, false when it pauses. */
    void a(boolean isPlaying);

    /** Buffered percentage of a streamed source. */
    void a(int percent);

    /** Playback position in ms, on each progress tick while playing. */
    void a(int position, BetterVideoPlayer player);

    /** Visibility of the player's controls changed (this player draws none, so never called). */
    void a(BetterVideoPlayer player, boolean visible);
}
