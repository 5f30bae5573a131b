package com.ixdevo.abb.downloader;

import com.ixdevo.abb.extractor.HttpResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The downloader behind SdkConfigurator: plain GET requests over OkHttp.
 */
public class SdkInitializer {

    private static SdkInitializer instance;

    private final OkHttpClient client;

    private SdkInitializer(OkHttpClient.Builder builder) {
        client = builder.build();
    }

    /**
     * A null builder gets a new one with 10 s connect and 30 s read timeouts.
     */
    public static void init(OkHttpClient.Builder builder) {
        instance = new SdkInitializer(builder != null ? builder : new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS));
    }

    public static SdkInitializer getInstance() {
        return instance;
    }

    /**
     * Sends every value of every header; the response url is the one reached after redirects.
     */
    public HttpResponse get(String url, Map<String, List<String>> headers) throws IOException {
        Request.Builder request = new Request.Builder().url(url).get();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) request.addHeader(header.getKey(), value);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            return new HttpResponse(response.code(), response.message(), response.headers().toMultimap(),
                    response.body().string(), response.request().url().toString());
        }
    }
}
