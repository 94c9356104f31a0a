/*
 * Keeps MediaStore rows in memory in two parallel lists, the table Uri at each index and its
 * values, so rows inserted by Host are seen by the app's queries. Queries match the Uri exactly
 * and ignore selection, arguments and sort order; delete and update change nothing.
 */
package app.video;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Host's part: the device's MediaStore ("media" authority), rows kept in memory per table. */
public class FakeMediaProvider extends ContentProvider {
    /**
     * Index i here is the table of rows.get(i).
     */
    final List<Uri> tables = new ArrayList<>();
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (tables.get(i).equals(uri)) found.add(rows.get(i));
        }
        if (projection == null) {
            // With no projection, columns come from the first match's keys, or only _id when
            // nothing matches.
            projection = found.isEmpty() ? new String[]{"_id"} : found.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues values : found) {
            Object[] row = new Object[projection.length];
            // A column the row lacks gives null.
            for (int c = 0; c < projection.length; c++) row[c] = values.get(projection[c]);
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies the values so that adding _id leaves the caller's object unchanged.
        values = new ContentValues(values);
        // The _id is the 1-based insert position across all tables, and the returned Uri ends with
        // it.
        values.put("_id", rows.size() + 1);
        tables.add(uri);
        rows.add(values);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
