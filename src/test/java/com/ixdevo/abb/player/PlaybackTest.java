/*
 * Covers both sides of playback. A tap on a result row starts BackgroundPlayer with a serialized
 * PlayQueue, and a player built from that intent sets its MediaPlayer source to the backend media
 * URL for the current item. The second test installs a PlayerBinder subclass that records hosts,
 * so the binding done by MainActivity and the unbinding by PlayerBridge.release show up as changes
 * to a list.
 */
package com.ixdevo.abb.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdevo.abb.R;
import com.ixdevo.abb.Run;
import com.ixdevo.abb.api.ApiClient;
import com.ixdevo.abb.bridge.PlayerBridge;
import com.ixdevo.abb.player.queue.PlayQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    // play: tapping the 2nd result queues every result from index 1; the player plays its resolved source
    @Test
    public void tapPlaysResolvedSource() {
        MainActivity main = Run.launch();
        RecyclerView r = main.findViewById(R.id.recyclerView);
        Run.await(() -> r.getAdapter() != null && r.getAdapter().getItemCount() > 0);
        Run.rows(r);
        // Services started during launch are cleared, so getNextStartedService returns the one
        // started by the tap.
        shadowOf(main.getApplication()).clearStartedServices();
        r.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent i = shadowOf(main.getApplication()).getNextStartedService();
        PlayQueue q = (PlayQueue) i.getSerializableExtra("queue");
        // A size of 4 with index 1 means the whole list is queued and the tapped position is the
        // current one.
        assertEquals(4, q.items.size());
        assertEquals(1, q.index);
        DataSource d = DataSource.toDataSource(ApiClient.BASE_URL + "media/" + q.items.get(1).getVideoId() + ".mp3");
        // ShadowMediaPlayer needs media info registered for a data source before it can prepare
        // it; here the duration is 1000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(d, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<BackgroundPlayer> c = Robolectric.buildService(BackgroundPlayer.class, i).create().startCommand(0, 1);
        // mediaPlayer can still be null right after startCommand, so the looper runs until it is
        // set.
        assertEquals(d, shadowOf(Run.await(() -> c.get().mediaPlayer)).getDataSource());
        c.destroy();
    }

    // connection: attach hands the bound player's binder to the host (addHost); release removes it
    @Test
    public void binderReachesHost() {
        List<Object> hosts = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        BackgroundPlayer.PlayerBinder b = Robolectric.buildService(BackgroundPlayer.class).get().new PlayerBinder() {
            public void addHost(PlayerBridge.PlayerHost h) { hosts.add(h); }
            public void removeHost(PlayerBridge.PlayerHost h) { hosts.remove(h); }
        };
        // Any bindService call for this component now receives b, so MainActivity is handed the
        // recording binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundPlayer.class), b);
        MainActivity main = Run.launch();
        assertSame(b, Run.await(() -> main.playerHolder));
        assertEquals(List.of(main), hosts);
        PlayerBridge.release();
        assertEquals(List.of(), hosts);
        // release also unbinds, which leaves exactly one connection in the shadow's unbound list.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
