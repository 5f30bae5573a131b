package com.ixdevo.abb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image from a URL, a file path or a content uri on a background thread and sets it on
 * the view on the main thread; a failed load leaves the view as it is.
 */
public class ImageLoader {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private String url;

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    /**
     * The view is tagged with the url, so a late image for a view that was given another url
     * since is dropped.
     */
    public void into(ImageView view) {
        String source = url;
        view.setTag(source);
        EXECUTOR.execute(() -> {
            Bitmap bitmap;
            try (InputStream in = open(source)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                return;
            }
            if (bitmap != null)
                MAIN.post(() -> {
                    if (source.equals(view.getTag())) view.setImageBitmap(bitmap);
                });
        });
    }

    private InputStream open(String source) throws Exception {
        if (source.startsWith("/")) return new FileInputStream(source);
        if (source.startsWith("content:") || source.startsWith("file:"))
            return context.getContentResolver().openInputStream(Uri.parse(source));
        return new URL(source).openStream();
    }
}
