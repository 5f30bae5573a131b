/*
 * Process-wide holder of one SdkInitializer: init replaces the stored instance, getInstance
 * returns it (null before any init), and both fetch methods pass requests on to the downloader's
 * get.
 */
package com.ixdevo.abb.extractor;

import com.ixdevo.abb.downloader.SdkInitializer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Holds the downloader that the search code fetches its pages through.
 */
public class SdkConfigurator {

    private static SdkConfigurator instance;

    private final SdkInitializer downloader;

    private SdkConfigurator(SdkInitializer downloader) {
        this.downloader = downloader;
    }

    public static void init(SdkInitializer downloader) {
        instance = new SdkConfigurator(downloader);
    }

    public static SdkConfigurator getInstance() {
        return instance;
    }

    public HttpResponse fetch(String url) throws IOException {
        // Passes an empty header map, so the request carries no headers of its own.
        return fetch(url, Collections.emptyMap());
    }

    public HttpResponse fetch(String url, Map<String, List<String>> headers) throws IOException {
        return downloader.get(url, headers);
    }
}
