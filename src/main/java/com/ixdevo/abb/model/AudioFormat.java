/*
 * The container formats that audio and video sources are tagged with.
 */
package com.ixdevo.abb.model;

public enum AudioFormat {
    MP3, MPEG_4
}
