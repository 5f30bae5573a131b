package com.ixdevo.abb.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Finds an album's cover art in MediaStore.
 */
public class AlbumArtUtils {

    /**
     * The album art file path of the album, or null when MediaStore has none.
     */
    public static String getAlbumArtPath(Context context, long albumId) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART},
                MediaStore.Audio.Albums._ID + " = ?",
                new String[]{String.valueOf(albumId)},
                null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
