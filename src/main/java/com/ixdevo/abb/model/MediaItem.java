/*
 * Holds one track. The id and title are fixed at construction, while the type and other details
 * can be set later. The two source lists start empty for callers to fill. It travels serialized
 * inside a PlayQueue in an intent extra.
 */
package com.ixdevo.abb.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the player and the downloader work on: one track and the sources found for it.
 */
public class MediaItem implements Serializable {

    /**
     * For FILE, BackgroundPlayer plays the first audio source's url as it stands, so such an item
     * needs at least one audio source.
     */
    private SourceType type;
    private final String videoId;
    private final String title;
    private String duration;
    private String localId;
    private String thumbnailUrl;
    private String author;
    /**
     * The getters return these lists themselves, so adding to a returned list changes the item.
     */
    private final List<AudioSource> audioSources = new ArrayList<>();
    private final List<VideoSource> videoSources = new ArrayList<>();

    public MediaItem(SourceType type, String videoId, String title) {
        this.type = type;
        this.videoId = videoId;
        this.title = title;
    }

    public SourceType getSourceType() {
        return type;
    }

    public void setSourceType(SourceType type) {
        this.type = type;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public List<AudioSource> getAudioSources() {
        return audioSources;
    }

    public List<VideoSource> getVideoSources() {
        return videoSources;
    }
}
