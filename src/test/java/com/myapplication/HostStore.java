/*
 * Acts as an in-memory content provider that the tests register under an authority, so the app's
 * media-store and contacts writes land in lists the tests can read back. Each URI path, with any
 * trailing numeric id dropped, names one list of rows. insert appends a copy with the next _id,
 * and rows picks rows by that id and by a title argument; query and update both work on that pick.
 * Selection text and sort order are never applied.
 */
package com.myapplication;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The host's media store and contacts: rows kept in memory, a table a path, matched by id or title. */
public class HostStore extends ContentProvider {

    /**
     * Keyed by URI path without its id, such as /external/audio/media; each list keeps rows in
     * insertion order.
     */
    final Map<String, List<ContentValues>> tables = new HashMap<>();

    List<ContentValues> table(Uri uri) {
        // The regex drops only a trailing /digits, so .../media/1 and .../media map to the same
        // list; a missing table is created empty on first touch, even by a read.
        return tables.computeIfAbsent(uri.getPath().replaceAll("/\\d+$", ""), path -> new ArrayList<>());
    }

    List<ContentValues> rows(Uri uri, String[] args) {
        String id = uri.getLastPathSegment();
        // A last segment made only of digits filters by _id, compared as strings (a stored Integer
        // 1 reads as "1"); any other last segment, such as media, keeps every row. Only args[0] is
        // matched, against title.
        return table(uri).stream()
                .filter(row -> !TextUtils.isDigitsOnly(id) || id.equals(row.getAsString("_id")))
                .filter(row -> args == null || args[0].equals(row.getAsString("title")))
                .collect(Collectors.toList());
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // With no projection the cursor gets _id and title; a column that a row lacks becomes null
        // in that row.
        String[] columns = projection != null ? projection : new String[]{"_id", "title"};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows(uri, args)) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Ids follow table size, so the first row gets 1, the next 2; the copy keeps later changes
        // to the caller's values out of the stored row.
        row.put("_id", table(uri).size() + 1);
        table(uri).add(row);
        // The size after adding equals the new _id, so inserting into an empty .../media table
        // returns .../media/1.
        return ContentUris.withAppendedId(uri, table(uri).size());
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> rows = rows(uri, args);
        // The picked rows are the stored objects, so putAll changes them in place; the count is
        // that of matched rows, 0 when none match.
        rows.forEach(row -> row.putAll(values));
        return rows.size();
    }

    @Override public String getType(Uri uri) {
        // Every URI reports audio/mpeg, contact URIs included.
        return "audio/mpeg";
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
