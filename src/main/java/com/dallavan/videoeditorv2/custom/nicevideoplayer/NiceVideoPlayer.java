/*
 * Serves only as a holder that cannot be instantiated for the Callback interface; no player logic
 * lives here.
 */
package com.dallavan.videoeditorv2.custom.nicevideoplayer;

/**
 * Holds the callback through which the player reports its screen changes.
 */
public final class NiceVideoPlayer {

    private NiceVideoPlayer() {
    }

    /** Told about fullscreen, back and mini player changes. */
    public interface Callback {
        void onFullscreenEnter();

        void onFullscreenExit();

        void onBackPressed();

        void onGetMiniPlayer();
    }
}
