/*
 * Keeps one static host, which also has to be a BaseActivity because the connection casts it, and
 * binds that host to the player service named by getPlayerIntent. When the service connects, its
 * binder is stored on the host and then connectPlayer runs; a disconnect undoes these steps in
 * reverse order. openSection and openList do nothing when no host is set.
 */
package com.ixdevo.abb.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixdevo.abb.player.BaseActivity;

/**
 * Connects the screen that hosts the player to the player service, and passes the lists' taps on
 * to that screen.
 */
public class PlayerBridge {

    public interface PlayerHost {
        void openRightDrawer();

        Intent getPlayerIntent();

        void connectPlayer();

        void disconnectPlayer();

        void showCategory(String title);

        void showCategoryWithTitle(String id, String title);
    }

    private static PlayerHost host;

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((BaseActivity) host).playerHolder = service;
            host.connectPlayer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            host.disconnectPlayer();
            ((BaseActivity) host).playerHolder = null;
        }
    };

    public static void attach(PlayerHost playerHost) {
        // The host is stored before binding because the connection callbacks read it.
        host = playerHost;
        ((BaseActivity) host).bindService(host.getPlayerIntent(), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing when no host is attached (MainActivity opened without config never attaches).
     */
    public static void release() {
        if (host == null)
            return;
        // disconnectPlayer is called here because unbindService doesn't trigger
        // onServiceDisconnected, which fires only when the service is lost.
        host.disconnectPlayer();
        ((BaseActivity) host).unbindService(connection);
        host = null;
    }

    public static void openSection(String id) {
        if (host != null)
            host.showCategory(id);
    }

    public static void openList(String id, String title) {
        if (host != null)
            host.showCategoryWithTitle(id, title);
    }
}
