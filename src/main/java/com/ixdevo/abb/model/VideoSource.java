/*
 * Immutable serializable video source holding a url, a format and resolution text.
 * BackgroundPlayer plays the first source in an item's list when in video mode.
 */
package com.ixdevo.abb.model;

import java.io.Serializable;

public class VideoSource implements Serializable {

    public final String url;
    public final AudioFormat format;
    public final String resolution;

    public VideoSource(String url, AudioFormat format, String resolution) {
        this.url = url;
        this.format = format;
        this.resolution = resolution;
    }
}
