/*
 * Gathers static helpers used across the editor: MediaStore queries that turn video and audio rows
 * into VideoModel and MusicModel lists, path and name parsing, time formatting and parsing of
 * ffmpeg's text output. Both queries read columns through getString and getLong, which give null
 * or 0 for a column the cursor lacks and, for numbers, for a NULL value, so missing metadata never
 * throws. The class keeps no state beyond three fixed patterns and the invalid-character set.
 */
package app.video.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.video.App;

import com.dallavan.videoeditorv2.model.MusicModel;
import com.dallavan.videoeditorv2.model.VideoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Media listings from MediaStore and small helpers for paths, times and ffmpeg output.
 */
public final class MusicRepository {

    /**
     * hasInvalidChars checks against this set one character at a time; the backslash and quote are
     * escaped only for Java.
     */
    private static final String INVALID_CHARS = "\\/:*?\"<>|";
    /**
     * Hours and minutes must be whole numbers, while seconds may carry a fraction, so
     * "time=00:00:05.4" matches with 5.4.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    /**
     * Digits, an x, then digits, with no word boundaries, so the first such run anywhere in the
     * text matches.
     */
    private static final Pattern SIZE_PATTERN = Pattern.compile("\\d+x\\d+");

    private MusicRepository() {
    }

    /**
     * Videos from MediaStore.Video, by DATE_ADDED (newest first when newestFirst). limit 0 means
     * all; folder non-null keeps only files under that folder. A null cursor gives an empty list.
     */
    public static List<VideoModel> loadVideos(Context context, int limit, String folder, boolean newestFirst) {
        List<VideoModel> videos = new ArrayList<>();
        String[] projection = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DATE_ADDED
        };
        String selection = null;
        String[] selectionArgs = null;
        if (folder != null) {
            selection = MediaStore.Video.Media.DATA + " LIKE ?";
            // The trailing slash keeps a folder from also matching siblings that share its prefix:
            // "/a/Video" becomes "/a/Video/%", so "/a/Videos/x.mp4" is not matched. The folder
            // goes in as a bound argument.
            selectionArgs = new String[]{(folder.endsWith("/") ? folder : folder + "/") + "%"};
        }
        String sortOrder = MediaStore.Video.Media.DATE_ADDED + (newestFirst ? " DESC" : " ASC");
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            return videos;
        }
        try {
            // The limit is checked after moveToNext. Rows without a path are skipped and do not
            // count, so limit 5 yields up to five videos that have paths.
            while (cursor.moveToNext() && (limit <= 0 || videos.size() < limit)) {
                String path = getString(cursor, MediaStore.Video.Media.DATA);
                if (path == null) {
                    continue;
                }
                String name = getString(cursor, MediaStore.Video.Media.DISPLAY_NAME);
                long width = getLong(cursor, MediaStore.Video.Media.WIDTH);
                long height = getLong(cursor, MediaStore.Video.Media.HEIGHT);
                // Null when either side is 0, which getLong also returns for a missing or NULL
                // column.
                String resolution = width > 0 && height > 0 ? width + "x" + height : null;
                // The duration is stored as the decimal text of the millisecond count, "0" when
                // unknown.
                videos.add(new VideoModel(path, name != null ? name : getFileName(path),
                        String.valueOf(getLong(cursor, MediaStore.Video.Media.DURATION)), resolution));
            }
        } finally {
            cursor.close();
        }
        return videos;
    }

    /**
     * Audio from MediaStore.Audio by title; the name is TITLE, else DISPLAY_NAME, else the file
     * name. A null cursor gives an empty list.
     */
    public static List<MusicModel> loadMusic(Context context) {
        List<MusicModel> music = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION
        };
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Media.TITLE + " ASC");
        if (cursor == null) {
            return music;
        }
        try {
            while (cursor.moveToNext()) {
                String path = getString(cursor, MediaStore.Audio.Media.DATA);
                if (path == null) {
                    continue;
                }
                String name = getString(cursor, MediaStore.Audio.Media.TITLE);
                if (name == null) {
                    name = getString(cursor, MediaStore.Audio.Media.DISPLAY_NAME);
                }
                music.add(new MusicModel(path, name != null ? name : getFileName(path),
                        getLong(cursor, MediaStore.Audio.Media.DURATION)));
            }
        } finally {
            cursor.close();
        }
        return music;
    }

    /**
     * The items whose name contains query, ignoring case; a null query keeps every item.
     */
    public static List<MusicModel> search(List<MusicModel> list, String query) {
        List<MusicModel> result = new ArrayList<>();
        // An empty needle is contained in every string, so a null query keeps every item whose
        // name is non-null. An item with a null name is dropped for any query.
        String needle = query == null ? "" : query.toLowerCase(Locale.ROOT);
        for (MusicModel model : list) {
            if (model.getName() != null && model.getName().toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(model);
            }
        }
        return result;
    }

    /**
     * "Song.MP3" from "/a/Song.MP3".
     */
    public static String getFileName(String path) {
        // With no slash, lastIndexOf gives -1, and the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * ".mp4" from "/a/b.mp4"; "" when the file name has no dot.
     */
    public static String extension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // The dot is searched for in the file name only, so "/a.b/c" gives "", and "x.tar.gz"
        // gives ".gz".
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * Duration in ms read by MediaMetadataRetriever, 0 when unknown.
     */
    public static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Any failure, such as a path the retriever cannot open or a non-numeric value, yields
            // 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // Released in finally, so the native retriever is freed on every path.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * "mm:ss" from milliseconds; for example, 65000 gives "01:05".
     */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        // Minutes are not wrapped into hours, and the part below a second is dropped: 3725000 ms
        // is 3725 s, which gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // Without a focused view, the decor view supplies the window token, so there is always
            // a token to pass.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when name holds a character a file name cannot: \ / : * ? " < > |
     */
    public static boolean hasInvalidChars(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (INVALID_CHARS.indexOf(name.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the media scanner to index the file, with the App's context.
     */
    public static void scanFile(String path) {
        // Returning here leaves only a log line, so the caller cannot tell whether a scan was
        // requested.
        if (App.getContext() == null) {
            Logger.log("scanFile: no app context for " + path);
            return;
        }
        // A null MIME array lets the scanner work out the type, and a null callback means
        // completion is not reported.
        MediaScannerConnection.scanFile(App.getContext(), new String[]{path}, null, null);
    }

    /**
     * Seconds reached in an ffmpeg progress line, from its "time=HH:MM:SS.xx"; for example,
     * "time=00:01:02.50" gives 62.5. 0 when the line has none. total is not used: callers divide by
     * it themselves.
     */
    public static float parseProgress(String ffmpegLine, long total) {
        if (ffmpegLine == null) {
            return 0;
        }
        Matcher matcher = TIME_PATTERN.matcher(ffmpegLine);
        if (!matcher.find()) {
            return 0;
        }
        // Hours and minutes become seconds: "time=01:02:03.5" gives 3600 + 120 + 3.5 = 3723.5.
        return Integer.parseInt(matcher.group(1)) * 3600f
                + Integer.parseInt(matcher.group(2)) * 60f
                + Float.parseFloat(matcher.group(3));
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices is deprecated, and on newer Android versions it lists only the
        // caller's own services. The class is matched by its fully qualified name.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first "WxH" size in text; for example, "a 420x425 b 324x24" gives "420x425". "" when none.
     */
    public static String format(String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = SIZE_PATTERN.matcher(text);
        // find is used rather than matches, so text around the size is ignored.
        return matcher.find() ? matcher.group() : "";
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex gives -1 for a column outside the projection, and that is read here as
        // null.
        return index < 0 ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column and an SQL NULL both read as 0.
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }
}
