package com.garvevik.war;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the phone's media store, which the host (Robolectric) lacks: the app's manifest
 * does not name it, the host registers it under the media authority. It keeps the inserted rows
 * of any table in memory, gives each a row Uri, answers a row's MIME type and queries by row or
 * table (selections are not applied). Update and delete change nothing.
 */
public class MediaStoreStandIn extends ContentProvider {

    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.put(++lastId, new ContentValues(values));
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(idOf(uri));
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        long id = idOf(uri);
        String[] columns = projection != null ? projection : new String[]{BaseColumns._ID};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
            if (id < 0 || id == row.getKey()) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    Object value = BaseColumns._ID.equals(columns[i])
                            ? row.getKey() : row.getValue().get(columns[i]);
                    // Booleans come back as 1 and 0, as the store's database keeps them.
                    values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /** The row id that ends uri, or -1 for a table. */
    private static long idOf(Uri uri) {
        try {
            return Long.parseLong(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
