/*
 * Starts BackgroundPlayer with the queue and the video flag in intent extras.
 */
package com.ixdevo.abb.util;

import android.content.Context;
import android.content.Intent;

import com.ixdevo.abb.player.BackgroundPlayer;
import com.ixdevo.abb.player.queue.PlayQueue;

/**
 * Starts the background player on a queue.
 */
public class PlayerLauncher {

    public static void launch(Context context, PlayQueue queue, boolean video) {
        Intent intent = new Intent(context, BackgroundPlayer.class);
        // These keys must match the ones onStartCommand reads; the queue goes as a Serializable
        // extra.
        intent.putExtra("queue", queue);
        intent.putExtra("video", video);
        context.startService(intent);
    }
}
