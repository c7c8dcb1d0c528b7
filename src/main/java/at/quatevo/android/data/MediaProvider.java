/*
 * Exposes the single media table of MediaDbHelper as a content provider. The URI does not choose
 * the table: every call goes to the same table, and the URI is used only for change notification
 * on query, insert and bulkInsert.
 */
package at.quatevo.android.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The content provider of MediaContract (authority "at.quatevo.android"): the media table of
 * MediaDbHelper, which FetchService fills through MediaHelper.bulkInsert.
 */
public class MediaProvider extends ContentProvider {

    private MediaDbHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new MediaDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Grouping and having are not used, so only the caller's selection and sort apply.
        Cursor cursor = mOpenHelper.getReadableDatabase().query(MediaContract.MediaEntry.TABLE_NAME,
                projection, selection, selectionArgs, null, null, sortOrder);
        // Observers of this cursor are told to refresh when insert or bulkInsert calls
        // notifyChange on the same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return MediaContract.MediaEntry.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // replace deletes any row that conflicts on a unique key and inserts the new values.
        long id = mOpenHelper.getWritableDatabase().replace(MediaContract.MediaEntry.TABLE_NAME, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return MediaContract.MediaEntry.buildMediaUri(id);
    }

    /**
     * Fetched rows replace the cached ones with the same _id, all in one transaction.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                // replace returns -1 for a row it could not write. That row is not counted, and
                // the other rows still commit.
                if (db.replace(MediaContract.MediaEntry.TABLE_NAME, null, value) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers are notified once, after the whole batch has committed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().delete(MediaContract.MediaEntry.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().update(MediaContract.MediaEntry.TABLE_NAME, values, selection, selectionArgs);
    }
}
