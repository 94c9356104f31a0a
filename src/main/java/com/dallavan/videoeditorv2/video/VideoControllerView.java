/*
 * Declares two listener interfaces that are nested in a holder class with a private constructor.
 * The holder keeps no state and only groups the callbacks for seek and scrub events.
 */
package com.dallavan.videoeditorv2.video;

/**
 * Holds the interfaces through which the video controls report seeking.
 */
public final class VideoControllerView {

    private VideoControllerView() {
    }

    /** Told when a seek on the controls has ended. */
    public interface ControllerListener {
        void onSeekEnded();
    }

    /** Told about seeks and scrubs (positions in ms). */
    public interface Callback {
        void onSeekFinished();

        void onScrubStart(long position);

        void onScrubEnd(long position);
    }
}
