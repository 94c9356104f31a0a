/*
 * Serves only as a holder that cannot be instantiated for the Listener interface, whose callbacks
 * take no arguments.
 */
package com.dallavan.videoeditorv2.custom.nicevideoplayer;

/**
 * Holds the listener for the player's lock and orientation events.
 */
public final class PlayerEvents {

    private PlayerEvents() {
    }

    /** Told when the controls are locked or unlocked and when the orientation changes. */
    public interface Listener {
        void onLockChanged();

        void onOrientationChanged();
    }
}
