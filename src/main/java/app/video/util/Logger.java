/*
 * Writes debug-level lines to logcat, under a fixed tag or a caller's tag.
 */
package app.video.util;

import android.util.Log;

/**
 * Debug logging to android.util.Log.
 */
public final class Logger {

    private static final String TAG = "VideoEditor";

    private Logger() {
    }

    public static void log(String message) {
        // String.valueOf logs a null message as the text "null".
        Log.d(TAG, String.valueOf(message));
    }

    public static void logWithTag(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
