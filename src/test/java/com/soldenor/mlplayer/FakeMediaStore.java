/*
 * Stands in for the device's media store: Robolectric registers it under MediaStore.AUTHORITY, so
 * content-resolver calls made by app code reach these in-memory rows. Each row records the
 * collection URI it was inserted under, and query returns only the rows of exactly that
 * collection, newest first, with the projection's columns. openFile opens the real file at a row's
 * DATA path, so bytes written through the resolver end up on disk. Use install, since it is the
 * only place `dir` is set.
 */
package com.soldenor.mlplayer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store for tests: rows of images and videos (newest first), files written
 * through openFile, and observers told of each insert.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * insert adds at index 0, so iterating this list gives the newest row first.
     */
    final List<ContentValues> rows = new ArrayList<>();
    /**
     * Folder that holds files for rows inserted without a DATA path.
     */
    File dir;

    static FakeMediaStore install(File dir) {
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        store.dir = dir;
        return store;
    }

    /** a picture or video the device saved, as the media scanner would add it */
    Uri add(Uri collection, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Only ".gif" is told apart and every other path is stored as image/png; the picker test
        // relies on this to check that GIFs are left out.
        values.put(MediaStore.MediaColumns.MIME_TYPE, path.endsWith(".gif") ? "image/gif" : "image/png");
        // DATE_ADDED is kept in seconds, so the milliseconds are divided by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        return insert(collection, values);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copies the caller's values so that later changes to them do not alter the stored row.
        ContentValues row = new ContentValues(values);
        // The first insert gets id 1 and the second id 2, the same number that is appended to the
        // returned URI, since rows.size() has grown by one by then.
        row.put(MediaStore.MediaColumns._ID, rows.size() + 1);
        row.put("collection", uri.toString());
        // Rows inserted by app code that give only DISPLAY_NAME get a file of that name under
        // `dir`.
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            row.put(MediaStore.MediaColumns.DATA, new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        }
        rows.add(0, row);
        // Observers of this collection URI hear about each insert.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    private ContentValues row(Uri uri) {
        // Finds the row by the URI's trailing id, or returns null when no row has it.
        long id = ContentUris.parseId(uri);
        for (ContentValues row : rows) {
            if (row.getAsLong(MediaStore.MediaColumns._ID) == id) {
                return row;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, arguments and sort order are ignored; a projected column that a row lacks
        // comes back as null.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            if (row.getAsString("collection").equals(uri.toString())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(row(uri).getAsString(MediaStore.MediaColumns.DATA));
        // Creates the parent folders so that a file for a new row can be written.
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Merges the values into the row and reports one row changed.
        row(uri).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return rows.remove(row(uri)) ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
