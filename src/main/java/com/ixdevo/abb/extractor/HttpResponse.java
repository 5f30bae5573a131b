package com.ixdevo.abb.extractor;

import java.util.List;
import java.util.Map;

/**
 * One answer of the downloader: status, headers, body as text and the final url after redirects.
 */
public class HttpResponse {

    private final int statusCode;
    private final String statusMessage;
    private final Map<String, List<String>> headers;
    private final String body;
    private final String url;

    public HttpResponse(int statusCode, String statusMessage, Map<String, List<String>> headers, String body, String url) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.headers = headers;
        this.body = body;
        this.url = url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getBody() {
        return body;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The first value of the header, its name compared without case; null when absent.
     */
    public String getHeader(String name) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey().equalsIgnoreCase(name) && !header.getValue().isEmpty()) return header.getValue().get(0);
        }
        return null;
    }
}
