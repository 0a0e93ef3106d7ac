/*
 * Forwards each provider call unchanged to the SQLite database that the helper opens. Queries use
 * the readable database; inserts, updates and deletes use the writable one. The caller's
 * selection, arguments and sort order pass through as given. The helper is created once in
 * onCreate, which the platform runs before any of these calls.
 */
package com.raldelin.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the app database; the first path segment of a URI names the table, e.g.
 * CONTENT_URI/message.
 */
public class ZContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.raldelin.zpush.db";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private SqlLiteHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SqlLiteHelper(getContext());
        return true;
    }

    private String table(Uri uri) {
        // Further segments are ignored, so CONTENT_URI/message/5 still addresses the whole message
        // table. A URI with no path segment makes get(0) throw IndexOutOfBoundsException.
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. The id is
        // appended to the incoming URI, so row 7 gives CONTENT_URI/message/7.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
