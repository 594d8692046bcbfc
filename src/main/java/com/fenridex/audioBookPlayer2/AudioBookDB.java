/*
 * Reads albums from the external audio media store. The constructor runs one query that groups
 * tracks by album key and sums their durations, and it keeps that cursor open. getNext walks the
 * cursor forward, getAlbumAtPos jumps to a row, and close releases it. Each Album loads its own
 * track list with a second query the first time getTracks is called, using the outer instance's
 * context. getAlbumFromId opens a temporary instance, scans it and closes it.
 */
package com.fenridex.audioBookPlayer2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

//Queries the media store for albums and their tracks.
public class AudioBookDB {

    private Uri queryUri = Media.EXTERNAL_CONTENT_URI;
    private Context mCtx;
    private Cursor mCurrentCursor;
    /**
     * Null means no filtering. Otherwise it is matched as a substring of the lower-cased file path
     * of an album's first track, so upper-case letters in it never match.
     */
    private String mFilter;

    class Album {
        private long albumId;
        private String key; //key that differentiates albums
        private String author;
        private String album;
        private Track[] tracks; // initialized only when first needed
        /**
         * The constructor truncates milliseconds to whole seconds, so 125900 ms becomes 125.
         */
        private int totDuration; // stored in seconds
        /**
         * Tracks sort by track number, then title, then file path.
         */
        private static final String trackOrder = Media.TRACK + "," + Media.TITLE + "," + Media.DATA;

        class Track {
            int duration;
            String name;
            public String fileName;
        }

        /**
         * duration is the album's summed track duration in milliseconds.
         */
        Album(long id, String key, String album, String author, int duration) {
            T.d("DB.A Create album named " + album + " by " + author + " with id=" + id + " key= " + key + " and duration " + duration);
            this.albumId = id;
            this.key = key;
            this.author = author;
            this.album = album;
            totDuration = duration / 1000;
        }

        String getAlbum() {
            return album;
        }

        String getAuthor() {
            return author;
        }

        String getKey() {
            return key;
        }

        long getTotDuration() {
            return totDuration;
        }

        /**
         * Fetches every track whose album key equals this album's key, sorted by trackOrder. Only
         * the title, duration and path columns are read.
         */
        private void initDetails(Context ctx) {
            T.d("DB.A Init details for album with name " + album + " and key " + key);
            String[] proj = {
                    Media.TITLE,
                    Media.DURATION,
                    Media.DATA,
                    Media.ARTIST,
                    Media.ARTIST_KEY,
                    Media.DURATION,
                    Media.DATA
            };

            String selection = Media.ALBUM_KEY + "= ?";
            String[] selectionArgs = {key};
            Cursor cursor = ctx.getContentResolver().query(queryUri, proj, selection, selectionArgs, trackOrder);
            // The array is sized from the row count. The cursor starts before the first row, so
            // each moveToNext lands on row i.
            tracks = new Track[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToNext();
                String title = cursor.getString(0);
                int duration = (int) cursor.getLong(1);
                String fileName = cursor.getString(2);
                tracks[i] = new Track();
                tracks[i].name = title;
                // The same truncation to seconds as totDuration.
                tracks[i].duration = duration / 1000;
                tracks[i].fileName = fileName;
            }
            cursor.close();
            T.d("DB " + album + " has " + tracks.length + " tracks");
        }

        public Track[] getTracks() {

            // An album with no tracks gets an empty array rather than null, so it is not queried
            // again.
            if (tracks == null) {
                T.d("DB.A initialize all tracks for " + album);
                initDetails(mCtx);
            }
            return tracks;
        }

        public int getId() {
            T.d("DB.A return album id " + albumId + " for album " + album);
            // The long id is narrowed to int, and getAlbumFromId compares against this value.
            return (int) albumId;
        }
    }

    AudioBookDB(Context ctx, String pathFilter) {
        T.d("DB() with pathFilter " + pathFilter);
        String[] proj = {
                Media.ALBUM_ID,
                Media.ALBUM_KEY,
                Media.ALBUM,
                Media.ARTIST,
                "SUM(" + Media.DURATION + ")",};
        // the closing/opening parentheses turn the selection into a GROUP BY clause
        String selection = "1=1" + ") GROUP BY (" + Media.ALBUM_KEY;
        mFilter = pathFilter;
        mCtx = ctx;
        // The rows come ordered by album name. The cursor stays open until close() is called.
        mCurrentCursor = ctx.getContentResolver().query(queryUri, proj, selection, null, Media.ALBUM);
    }

    void close() {
        T.d("DB close()");
        mCurrentCursor.close();
    }

    /**
     * Each call returns the next acceptable row, or null once the cursor is exhausted. When a
     * filter is set, every candidate album runs a track query.
     */
    public Album getNext() {
        T.d("DB getNext()");
        boolean retry;
        Album a;
        do {
            retry = false;
            a = null;
            if (mCurrentCursor.moveToNext()) {
                // Column 1 is the album key, and a row without one is skipped.
                if (mCurrentCursor.getString(1) == null) {//skip albums with a null album key
                    T.w("DB Found album with key null, strange...");
                    retry = true;
                } else {
                    a = new Album(
                            (int) mCurrentCursor.getLong(0),//albumId,album_key,album,artist,SUM(duration)
                            mCurrentCursor.getString(1),
                            mCurrentCursor.getString(2),
                            mCurrentCursor.getString(3),
                            (int) mCurrentCursor.getLong(4));

                    if (mFilter != null) {
                        Album.Track tracks[] = a.getTracks();
                        // With a filter set, albums that have no tracks are skipped as well.
                        if (tracks == null || tracks.length == 0
                                || !tracks[0].fileName.toLowerCase().contains(mFilter))
                            retry = true;
                    }
                }
            }
        } while (retry);
        if (a == null) T.d("DB getNext() returns null");
        else T.d("DB getNext() returns " + a.album);
        return a;
    }

    /**
     * No key or filter check is made here, so positions count every grouped row. A later getNext
     * continues from the row after this position.
     */
    public Album getAlbumAtPos(int position) {
        Album a = null;
        T.d("DB getAlbumPos() called with position " + position);
        // moveToPosition() is absolute, so earlier getNext() or getAlbumAtPos() calls don't shift it.
        if (mCurrentCursor.moveToPosition(position))
            a = new Album(
                    (int) mCurrentCursor.getLong(0),//albumId,album_key,album,artist,SUM(duration)
                    mCurrentCursor.getString(1),
                    mCurrentCursor.getString(2),
                    mCurrentCursor.getString(3),
                    (int) mCurrentCursor.getLong(4)
            );
        if (a == null) T.d("DB getAlbumAtPos() returns null");
        else T.d("DB getAlbumAtPos() returns " + a.album);
        return a;
    }

    /**
     * Scans the albums in order until the ids match, returning null if none does. The null filter
     * means no track queries run during the scan.
     */
    public static Album getAlbumFromId(Context ctx, int albumId) {
        T.d("DB getAlbumFromId() called with id " + albumId);
        AudioBookDB abdb = new AudioBookDB(ctx, null);
        Album a;
        do {
            a = abdb.getNext();
        } while (a != null && a.getId() != albumId);
        // The temporary cursor is closed whether or not a match was found.
        abdb.close();
        if (a == null) T.d("DB getAlbumAtPos() returns null");
        else T.d("DB getAlbumAtPos() returns " + a.album);
        return a;
    }

}
