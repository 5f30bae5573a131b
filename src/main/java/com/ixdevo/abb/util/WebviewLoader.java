package com.ixdevo.abb.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixdevo.abb.model.ExtractorConfig;

/**
 * A WebView that opens an extractor's page for a video; the page's script reports back through
 * the "extractor" JavaScript interface. The callbacks run on the WebView's JavaScript thread.
 */
public class WebviewLoader extends WebView {

    public interface Callback {
        void onDownloadFinished(String url, WebviewLoader loader);

        void onDownloadError(String message, WebviewLoader loader);

        void onDownloadProgress(int percent, WebviewLoader loader);
    }

    private Callback callback;

    public WebviewLoader(Context context) {
        super(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void load(ExtractorConfig extractor, String videoId) {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "extractor");
        loadUrl(String.format(extractor.url, videoId));
    }

    /**
     * What the page calls as window.extractor.
     */
    public class Bridge {
        @JavascriptInterface
        public void onFinished(String url) {
            callback.onDownloadFinished(url, WebviewLoader.this);
        }

        @JavascriptInterface
        public void onError(String message) {
            callback.onDownloadError(message, WebviewLoader.this);
        }

        @JavascriptInterface
        public void onProgress(int percent) {
            callback.onDownloadProgress(percent, WebviewLoader.this);
        }
    }
}
