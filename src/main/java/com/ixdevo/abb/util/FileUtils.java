/*
 * Reads and edits the device's audio entries in MediaStore through the ContentResolver. Both
 * loaders go through queryAudio, which always limits rows to music with a non-empty title and ANDs
 * on any extra selection. parseCursor then turns each row into a SearchResultItem of source type
 * FILE, reading columns by their position in the projection that queryAudio builds. updateTitle
 * and deleteTrack each act on a single row chosen by its _ID.
 */
package com.ixdevo.abb.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ixdevo.abb.AppConfig;
import com.ixdevo.abb.model.SourceType;

import java.util.ArrayList;

public class FileUtils {

    /**
     * Reads columns by fixed index, where 0 is _ID, 1 TITLE, 2 ARTIST, 7 ALBUM_ID and 8 DATA, so
     * reordering the projection in queryAudio breaks this method. A null or empty cursor gives an
     * empty list. The cursor is closed here, so callers must not use it afterwards.
     */
    public static ArrayList<SearchClient.SearchResultItem> parseCursor(Context context, Cursor cursor) {
        ArrayList<SearchClient.SearchResultItem> localItems = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // For local files, the media id is stored in fileId and the file path in
                // filePath.
                final long mediaId = cursor.getLong(0);
                final String mediaTitle = cursor.getString(1);
                final String mediaArtist = cursor.getString(2);
                final long albumId = cursor.getLong(7);
                final String mediaStorePath = cursor.getString(8);
                SearchClient.SearchResultItem localItem = new SearchClient.SearchResultItem();
                localItem.setSourceType(SourceType.FILE);
                localItem.setTitle(mediaTitle);
                localItem.setThumbnailUrl(AlbumArtUtils.getAlbumArtPath(context, albumId));
                localItem.setFilePath(mediaStorePath);
                localItem.setAuthor(mediaArtist);
                localItem.setFileId(mediaId);
                localItems.add(localItem);

            } while (cursor.moveToNext());
        }
        // The close runs whether or not any row was read, because an empty cursor skips the loop.
        if (cursor != null)
            cursor.close();
        return localItems;
    }

    public static ArrayList<SearchClient.SearchResultItem> loadLocalTracks(Context context) {
        // With a null selection, only the music and non-empty title conditions apply, sorted by
        // the MediaStore default order.
        final Cursor cursor = queryTracks(context, null, null);
        return parseCursor(context, cursor);
    }

    public static ArrayList<SearchClient.SearchResultItem> loadDownloadedTracks(Activity activity) {
        activity.getPreferences(Activity.MODE_PRIVATE);
        // Newest additions come first.
        String order = "date_added DESC";

        // The bound argument is a prefix pattern: a music directory D becomes "D%", which matches
        // every file path that starts with D.
        String selection = MediaStore.Audio.Media.DATA + " LIKE ?";
        String[] selectionArgs = {AppConfig.getInstance().musicDirectory + "%"};

        final Cursor cursor = queryAudio(activity, selection, selectionArgs, order);
        return parseCursor(activity, cursor);
    }


    public static Cursor queryTracks(Context context, String selection,
                                     String[] selectionArgs) {
        return queryAudio(context, selection, selectionArgs,
                MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    private static Cursor queryAudio(Context context, String selection,
                                     String[] selectionArgs, String sortOrder) {
        StringBuilder where = new StringBuilder();
        // The extra selection is joined after AND without parentheses around it.
        if (!TextUtils.isEmpty(selection)) {
            where.append(MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != '' AND " + selection);
        } else {
            where.append(MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''");
        }

        // The projection order here fixes the column indexes read in parseCursor. The query may
        // return a null cursor, which parseCursor accepts.
        return context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA}, where.toString(),
                selectionArgs,
                sortOrder);
    }

    public static void updateTitle(Context context, String newTitle, long fileId) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The id is passed as a bound argument, so only the row with that _ID is updated.
        String where = MediaStore.Audio.Media._ID + " =? ";
        String[] whereVal = {Long.toString(fileId)};
        values.put(MediaStore.Audio.Media.TITLE, newTitle);
        resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, where, whereVal);
    }

    public static void deleteTrack(Context context, long fileId) {
        ContentResolver resolver = context.getContentResolver();

        Uri itemUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The id is a long, so the selection built here holds only an optional minus sign and
        // digits.
        String selection = MediaStore.Audio.Media._ID + " = " + fileId;

        resolver.delete(
                itemUri,
                selection,
                null
        );
    }
}
