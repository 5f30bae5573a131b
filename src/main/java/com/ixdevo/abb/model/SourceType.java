/*
 * Kinds of media item: audio stream, video stream or local file.
 */
package com.ixdevo.abb.model;

public enum SourceType {
    AUDIO_STREAM, VIDEO_STREAM, FILE
}
