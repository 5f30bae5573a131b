/*
 * Fills the screen with a WebView made in code, with no layout file, and loads the privacy page at
 * the address given by ApiClient.BASE_URL.
 */
package com.ixdevo.abb;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.ixdevo.abb.api.ApiClient;

/**
 * Shows the privacy policy page from the backend.
 */
public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(ApiClient.BASE_URL + "privacy");
    }
}
