/*
 * Stand-in for the phone's media store, which Robolectric lacks: a ContentProvider on authority
 * "media" over an SQLite table with the audio columns that AudioBookDB reads. Rows come in through
 * insert; query goes through SQLiteQueryBuilder, so AudioBookDB's "1=1) GROUP BY (album_key"
 * selection groups albums as on a device.
 */
package com.fenridex.audioBookPlayer2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, duration INTEGER, _data TEXT,"
                + " artist TEXT, artist_key TEXT, album_id INTEGER, album_key TEXT, album TEXT, track INTEGER)");
        return true;
    }

    /**
     * Ignores uri: every URI reads the one audio table, unlike the real media store, which serves
     * albums and artists apart.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("audio");
        return builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert("audio", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
