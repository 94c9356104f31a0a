/*
 * Keeps one SQLite table of saved outputs behind a process-wide helper. getInstance builds the
 * helper once on the application context, insert stamps each row with the current time, and
 * getByType reads one type's rows back into Entry objects, newest first. The schema exists only in
 * onCreate. onUpgrade drops and recreates the table, so raising DB_VERSION erases all history.
 */
package app.video.convert.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * History of saved files for My Studio. Types: 0 video, 1 audio, 2 GIF.
 */
public class VideoStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "video_store.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "history";

    /**
     * Built lazily by getInstance and then shared by every caller in the process.
     */
    private static VideoStore instance;

    /**
     * One saved file.
     */
    public static class Entry {
        /**
         * The fields mirror the table columns, except created, which is stored but never read back
         * into an Entry.
         */
        public long id;
        public String name, path, size, resolution, extra;
        public long duration;
        public int type;
    }

    private VideoStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so two threads cannot each build a helper. Passing the application context
     * means the static field holds no Activity.
     */
    public static synchronized VideoStore getInstance(Context context) {
        if (instance == null) {
            instance = new VideoStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column but id is nullable with no default. size, resolution and extra are TEXT, so
        // a size is stored as a string, such as a byte count turned into text.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, path TEXT, duration INTEGER, size TEXT, type INTEGER, "
                + "resolution TEXT, extra TEXT, created INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Returns the new row id, -1 on failure. duration is in ms.
     */
    public long insert(String name, String path, long duration, String size, int type, String resolution, String extra) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path);
        values.put("duration", duration);
        values.put("size", size);
        values.put("type", type);
        values.put("resolution", resolution);
        values.put("extra", extra);
        values.put("created", System.currentTimeMillis());
        // getWritableDatabase is called on each insert; SQLiteOpenHelper caches the open database,
        // so repeated inserts do not reopen it.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Rows of the given type, newest first.
     */
    public List<Entry> getByType(int type) {
        List<Entry> entries = new ArrayList<>();
        // created sorts newest first, and id DESC breaks ties between rows inserted in the same
        // millisecond, putting the later insert first.
        Cursor cursor = getReadableDatabase().query(TABLE, null, "type = ?",
                new String[]{String.valueOf(type)}, null, null, "created DESC, id DESC");
        try {
            // getColumnIndexOrThrow fails loudly if a column is missing. A type with no rows
            // returns an empty list.
            while (cursor.moveToNext()) {
                Entry entry = new Entry();
                entry.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                entry.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                entry.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                entry.duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
                entry.size = cursor.getString(cursor.getColumnIndexOrThrow("size"));
                entry.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                entry.resolution = cursor.getString(cursor.getColumnIndexOrThrow("resolution"));
                entry.extra = cursor.getString(cursor.getColumnIndexOrThrow("extra"));
                entries.add(entry);
            }
        } finally {
            // Closed in finally, so an exception while reading rows does not leak the cursor.
            cursor.close();
        }
        return entries;
    }
}
