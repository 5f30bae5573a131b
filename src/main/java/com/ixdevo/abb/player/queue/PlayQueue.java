package com.ixdevo.abb.player.queue;

import com.ixdevo.abb.model.MediaItem;

import java.io.Serializable;
import java.util.List;

/**
 * The tracks to play, the one to start with and where in it.
 */
public class PlayQueue implements Serializable {

    public final List<MediaItem> items;
    public int index;
    public final long position;

    public PlayQueue(List<MediaItem> items, int index, long position) {
        this.items = items;
        this.index = index;
        this.position = position;
    }
}
