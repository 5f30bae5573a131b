/*
 * Immutable serializable audio source: the url to play, its format and its bitrate, kept in a
 * MediaItem's list.
 */
package com.ixdevo.abb.model;

import java.io.Serializable;

public class AudioSource implements Serializable {

    public final String url;
    public final AudioFormat format;
    public final int bitrate;

    public AudioSource(String url, AudioFormat format, int bitrate) {
        this.url = url;
        this.format = format;
        this.bitrate = bitrate;
    }
}
