/*
 * Shows a horizontal progress dialog and resolves the item's stream sources through StreamResolver
 * on an IO thread. It then saves the first matching source to a file and, on the main thread,
 * closes the dialog, bumps the counter and reports the result. The resolver's progress callback
 * may arrive on any thread, so it posts to the UI thread. A failure in either resolving or saving
 * takes the error path, which only closes the dialog and shows a toast.
 */
package com.ixdevo.abb.actions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.MediaStore;
import android.widget.Toast;

import com.ixdevo.abb.AppConfig;
import com.ixdevo.abb.R;
import com.ixdevo.abb.model.MediaItem;
import com.ixdevo.abb.model.SourceType;
import com.ixdevo.abb.player.MainActivity;
import com.ixdevo.extractor.StreamResolver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Request;
import okhttp3.Response;
import okio.Okio;
import okio.Sink;

import java.io.File;
import java.io.IOException;

/**
 * Downloads an item as MP3 (or MP4) into the music directory, registers it in MediaStore and
 * counts it in the activity's "downloads" preference.
 */
public class DownloadAction {

    /**
     * The item as requested. Its title names the file and its source type picks MP4 or MP3, while
     * the sources themselves come from the resolver's loaded copy.
     */
    private final MediaItem item;

    public DownloadAction(MediaItem item) {
        this.item = item;
    }

    public void run(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(activity.getString(R.string.download_progress, item.getTitle()));
        dialog.setMax(100);
        dialog.show();
        // last(item) keeps only the final emission, or item itself if the resolver emits nothing,
        // so save runs once per download.
        StreamResolver.loadSources(activity, item, item.getSourceType(), (step, percent) -> activity.runOnUiThread(() -> dialog.setProgress(percent)))
                .subscribeOn(Schedulers.io())
                .last(item)
                .observeOn(Schedulers.io())
                .map(loaded -> save(activity, loaded))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                    dialog.dismiss();
                    SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
                    // Reads and then writes the activity's private preferences. The first download
                    // stores 1 and the third stores 3.
                    preferences.edit().putInt("downloads", preferences.getInt("downloads", 0) + 1).apply();
                    Toast.makeText(activity, activity.getString(R.string.download_saved, item.getTitle()), Toast.LENGTH_SHORT).show();
                    if (activity instanceof MainActivity)
                        ((MainActivity) activity).maybeShowAd();
                }, error -> {
                    dialog.dismiss();
                    Toast.makeText(activity, activity.getString(R.string.download_failed, item.getTitle()), Toast.LENGTH_SHORT).show();
                });
    }

    private File save(Context context, MediaItem loaded) throws IOException {
        boolean video = item.getSourceType() == SourceType.VIDEO_STREAM;
        String url;
        // Only the first source of the wanted kind is tried. A video item with no video sources
        // ends in "no source" and does not fall back to audio.
        if (video && !loaded.getVideoSources().isEmpty())
            url = loaded.getVideoSources().get(0).url;
        else if (!video && !loaded.getAudioSources().isEmpty())
            url = loaded.getAudioSources().get(0).url;
        else
            throw new IOException("no source");

        File directory = new File(AppConfig.getInstance().musicDirectory);
        directory.mkdirs();
        // The title is used as the file name unchanged, so a second download with the same title
        // overwrites the first file.
        File file = new File(directory, item.getTitle() + (video ? ".mp4" : ".mp3"));
        // try-with-resources closes the response and its connection whether the copy succeeds or
        // throws.
        try (Response response = StreamResolver.buildClient(false).newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code());
            try (Sink sink = Okio.sink(file)) {
                response.body().source().readAll(sink);
            }
        } catch (IOException e) {
            // A broken transfer leaves no partial file behind.
            file.delete();
            throw e;
        }

        // The file is registered only after a full copy, so MediaStore never lists a partial file.
        // DATE_ADDED is in seconds, hence the division by 1000.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, item.getTitle());
        values.put(MediaStore.Audio.Media.ARTIST, item.getAuthor());
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }
}
