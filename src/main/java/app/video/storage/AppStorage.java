/*
 * Holds the shared output folder path and a delete that accepts null.
 */
package app.video.storage;

import android.os.Environment;

import java.io.File;

/**
 * The app's folder on external storage (the same folder as the default save folder).
 */
public final class AppStorage {

    /**
     * The field is public and not final, so any caller can point every later user at another
     * folder.
     */
    public static File outputDir = new File(Environment.getExternalStorageDirectory(), "BsVideoEditor");

    private AppStorage() {
    }

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }
}
