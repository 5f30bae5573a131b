/*
 * Copies the videoId, length, title, owner and thumbnail url from a videoRenderer node into a
 * SearchClient.SearchResultItem, passing the text fields through SearchClient.getPlainText.
 */
package com.ixdevo.abb.util;

import com.ixdevo.abb.exceptions.NetworkException;
import com.ixdevo.abb.extractor.libs.json.core.JsonArray;
import com.ixdevo.abb.extractor.libs.json.core.JsonNode;

/**
 * Turns one videoRenderer of a search page into a search result item.
 */
public class VideoRendererParser {

    private final JsonNode videoRenderer;

    public VideoRendererParser(JsonNode videoRenderer) {
        this.videoRenderer = videoRenderer;
    }

    /**
     * The thumbnail is the last (largest) one listed.
     */
    public SearchClient.SearchResultItem parse() throws NetworkException {
        SearchClient.SearchResultItem item = new SearchClient.SearchResultItem();
        // Null when the key is missing.
        item.id = videoRenderer.getString("videoId");
        item.duration = SearchClient.getPlainText(videoRenderer.get("lengthText"));
        // With three thumbnails the index is 2. With none, the array is empty, index -1 yields an
        // empty node, and the url passed on is null rather than an exception.
        JsonArray thumbnails = videoRenderer.get("thumbnail").getArray("thumbnails");
        return item.setTitle(SearchClient.getPlainText(videoRenderer.get("title")))
                .setAuthor(SearchClient.getPlainText(videoRenderer.get("ownerText")))
                .setThumbnailUrl(thumbnails.getObject(thumbnails.size() - 1).getString("url"));
    }
}
