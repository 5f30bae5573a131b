/*
 * Plays the queue item at queue.index. A FILE item's first audio source starts at once; otherwise
 * StreamResolver finds the sources on an io thread, and the first video or audio source is taken
 * according to the video flag. Each url goes to a fresh MediaPlayer. Completion, a setup error, an
 * empty result or a load error all lead to next, which moves the index on and plays again until
 * the queue is used up and the service stops itself.
 */
package com.ixdevo.abb.player;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.ixdevo.abb.bridge.PlayerBridge;
import com.ixdevo.abb.model.MediaItem;
import com.ixdevo.abb.model.SourceType;
import com.ixdevo.abb.player.queue.PlayQueue;
import com.ixdevo.extractor.StreamResolver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The service that plays a PlayQueue with Android's media player: a local file from its path, a
 * stream once StreamResolver has found its source. An item that can't be played is skipped.
 */
public class BackgroundPlayer extends Service {

    public PlayQueue queue;
    public MediaPlayer mediaPlayer;

    private boolean video;
    private Disposable loadDisposable;
    private final PlayerBinder binder = new PlayerBinder();

    /**
     * Handed to bound clients; it only keeps the PlayerBridge hosts they add and remove.
     */
    public class PlayerBinder extends Binder {
        private final List<PlayerBridge.PlayerHost> hosts = new ArrayList<>();

        public void addHost(PlayerBridge.PlayerHost host) {
            hosts.add(host);
        }

        public void removeHost(PlayerBridge.PlayerHost host) {
            hosts.remove(host);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start command replaces the queue and the flag, and play then drops any load still
        // pending for the old queue.
        queue = (PlayQueue) intent.getSerializableExtra("queue");
        video = intent.getBooleanExtra("video", false);
        play();
        return START_NOT_STICKY;
    }

    private void play() {
        // Dropping the pending load keeps a late result for an earlier item from starting
        // playback.
        if (loadDisposable != null)
            loadDisposable.dispose();
        // With 3 items, index 3 is past the end, so the service stops.
        if (queue.index >= queue.items.size()) {
            stopSelf();
            return;
        }
        MediaItem item = queue.items.get(queue.index);
        if (item.getSourceType() == SourceType.FILE) {
            start(item.getAudioSources().get(0).url);
            return;
        }
        // last(item) waits for the final emission and falls back to the bare item if none comes;
        // progress reports are ignored.
        loadDisposable = StreamResolver.loadSources(this, item, video ? SourceType.VIDEO_STREAM : SourceType.AUDIO_STREAM, (step, percent) -> { })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .last(item)
                .subscribe(loaded -> {
                    if (video && !loaded.getVideoSources().isEmpty())
                        start(loaded.getVideoSources().get(0).url);
                    else if (!video && !loaded.getAudioSources().isEmpty())
                        start(loaded.getAudioSources().get(0).url);
                    else
                        next();
                }, error -> next());
    }

    private void start(String url) {
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(player -> next());
        // Playback begins only after the asynchronous prepare ends.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            next();
        }
    }

    private void next() {
        queue.index++;
        play();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadDisposable != null)
            loadDisposable.dispose();
        if (mediaPlayer != null)
            mediaPlayer.release();
    }
}
