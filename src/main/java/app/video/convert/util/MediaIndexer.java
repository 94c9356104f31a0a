/*
 * Registers a finished output with MediaStore by inserting a row with its path, file name, title
 * and MIME type. Videos go to the video collection, with a type guessed from the extension, and
 * GIFs go to the images collection.
 */
package app.video.convert.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import app.video.util.Logger;
import app.video.util.MusicRepository;

import java.io.File;
import java.util.Locale;

/**
 * Adds a saved file to MediaStore so galleries see it. Failures are logged, not thrown.
 */
public final class MediaIndexer {

    private MediaIndexer() {
    }

    public static void indexVideo(Context context, String path, String name) {
        String ext = MusicRepository.extension(path);
        // extension returns the dot too (".mp4"), so substring(1) strips it, and lowercasing lets
        // "MP4" match. An unknown or missing extension falls back to video/mp4.
        String mime = ext.isEmpty() ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase(Locale.ROOT));
        insert(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, name,
                mime != null ? mime : "video/mp4");
    }

    public static void indexGif(Context context, String path, String name) {
        insert(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path, name, "image/gif");
    }

    private static void insert(Context context, Uri uri, String path, String name, String mime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // DISPLAY_NAME is the last path segment, while TITLE is the name the caller passes in.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        try {
            context.getContentResolver().insert(uri, values);
        } catch (Exception e) {
            Logger.logWithTag("MediaIndexer", "index failed for " + path + ": " + e);
        }
    }
}
