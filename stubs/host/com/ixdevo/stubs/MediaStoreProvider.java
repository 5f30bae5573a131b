// Stand-in for Android's MediaStore provider (authority "media"), absent under Robolectric; not the real one.
package com.ixdevo.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;

/**
 * The audio and albums tables of MediaStore on an in-memory SQLite database, for tests and runs
 * that register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int AUDIO = 1;
    private static final int ALBUMS = 2;

    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory, so rows are lost when the provider is created
        // again, unlike the platform's MediaStore, which keeps its data on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT,"
                        + " duration INTEGER, track INTEGER, artist_id INTEGER, album_id INTEGER, _data TEXT UNIQUE,"
                        + " is_music INTEGER DEFAULT 1, date_added INTEGER, title_key TEXT GENERATED ALWAYS AS (lower(title)))");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, album_art TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        return MATCHER.match(uri) == ALBUMS ? "albums" : "audio";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any URI, unlike the platform's MediaStore, which
        // reports types for its audio and album URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // As on the platform, deleting an audio row deletes its file.
        if (MATCHER.match(uri) == AUDIO) {
            try (Cursor c = query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
                while (c.moveToNext()) {
                    if (c.getString(0) != null) new File(c.getString(0)).delete();
                }
            }
        }
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }
}
