package com.ixdevo.abb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdevo.abb.player.MainActivity;
import com.ixdevo.stubs.BackendServer;
import com.ixdevo.stubs.MediaStoreProvider;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/**
 * Starts the app as its users do, against the backend replacement, for the tests and StartApp.
 */
public final class Run {

    private Run() {
    }

    /**
     * Runs the main looper until the value is there (not null, not false), for up to ten seconds.
     */
    public static <T> T await(Callable<T> value) {
        try {
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                T v = value.call();
                if (v != null && !Boolean.FALSE.equals(v)) return v;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Starts EntryActivity and the MainActivity it opens.
     */
    public static MainActivity launch() {
        BackendServer.start();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        Intent main = await(() -> shadowOf(entry).getNextStartedActivity());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Lays the list out so its rows exist. */
    public static RecyclerView rows(RecyclerView r) {
        await(() -> r.getAdapter() != null);
        r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 480, 4000);
        return r;
    }
}
