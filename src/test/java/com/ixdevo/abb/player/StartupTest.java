/*
 * Checks MainActivity's startup paths, drawer and toolbar. Drawer rows are found by item id: ids
 * lists the menu adapter's ids in order, and row taps the position of an id. shown polls until the
 * fragment container holds an InfoItemsFragment with results. The tests that stop BackendServer
 * restart it in finally, so the tests that follow still find it running.
 */
package com.ixdevo.abb.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdevo.abb.*;
import com.ixdevo.abb.adapters.SearchAdapter;
import com.ixdevo.abb.fragments.*;
import com.ixdevo.abb.util.SearchClient.SearchResultItem;
import com.ixdevo.stubs.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    static void tap(RecyclerView r, int i) {
        Run.rows(r).findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    static void row(MainActivity m, int id) {
        // Positions come from the adapter's current items, so the same id can sit at different
        // positions online and offline.
        tap(m.findViewById(R.id.menu_list), ids(m).indexOf(id));
    }

    static List<Integer> ids(MainActivity m) {
        return m.menuAdapter.items.stream().map(i -> i.id).collect(Collectors.toList());
    }

    static Fragment frag(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static String shown(MainActivity m) {
        return Run.await(() -> {
            SearchAdapter a = frag(m) instanceof InfoItemsFragment ? (SearchAdapter) ((InfoItemsFragment) frag(m)).recyclerView.getAdapter() : null;
            // substring(9) keeps the last two digits of each id, so vid00000012 gives 12.
            return a == null || a.items.isEmpty() ? null : a.items.stream().map(o -> ((SearchResultItem) o).id.substring(9)).collect(Collectors.joining(" "));
        });
    }

    // Online launch: first category from the backend, mode-1 drawer rows + buy row, toolbar actions; again when recreated.
    @Test
    public void launchOnline() {
        var m = Run.launch();
        assertFalse(AppConfig.getInstance().offlineMode);
        assertNotNull(AppConfig.getInstance().musicDirectory);
        assertEquals("01 02 06 12", shown(m));
        assertEquals("Top Hits", m.toolbar.getTitle());
        Run.await(() -> ids(m).contains(99));
        // This is the online order of drawer ids. 99 is the buy row, which appears later, hence
        // the wait above.
        assertEquals(List.of(-1, 0, 2, 5, 3, 4, 1, 99), ids(m));
        assertEquals(3, m.toolbar.getMenu().size());
        // A second activity built from the same intent and recreated must still show the same
        // first category.
        assertEquals("01 02 06 12", shown(Robolectric.buildActivity(MainActivity.class, m.getIntent()).setup().recreate().get()));
    }

    // Offline launch: downloaded music, offline rows, no toolbar actions; Home keeps the screen.
    @Test
    public void launchOffline() {
        // The backend is stopped before EntryActivity runs, so the app takes its offline path.
        BackendServer.stop();
        try {
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
            // The storage permissions are granted so the downloaded music can be read from the
            // media provider.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            var e = Robolectric.buildActivity(EntryActivity.class).setup().get();
            var m = Robolectric.buildActivity(MainActivity.class, Run.await(() -> shadowOf(e).getNextStartedActivity())).setup().get();
            assertTrue(AppConfig.getInstance().offlineMode);
            Run.await(() -> frag(m) instanceof InfoItemsFragment && ids(m).contains(99));
            assertEquals(m.getString(R.string.musics), m.toolbar.getTitle());
            // Offline, rows 0 and 3 are dropped compared with the online list.
            assertEquals(List.of(-1, 2, 5, 4, 1, 99), ids(m));
            assertEquals(0, m.toolbar.getMenu().size());
            Fragment f = frag(m);
            m.drawerLayout.openDrawer(m.leftDrawer, false);
            row(m, -1);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(m.isFinishing());
            // assertSame shows the very same fragment instance was kept, not replaced by a new
            // one.
            assertSame(f, frag(m));
            assertEquals(m.getString(R.string.musics), m.toolbar.getTitle());
        } finally {
            BackendServer.start();
        }
    }

    // Opened online without a config, MainActivity goes back to EntryActivity after a second.
    @Test
    public void noConfig() {
        AppConfig.getInstance().setConfig(null);
        AppConfig.getInstance().offlineMode = false;
        var m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The return to EntryActivity is delayed, so the looper is advanced one second before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(EntryActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    // Lists row shows the configured lists; a tap shows that list under its title.
    @Test
    public void listTap() {
        var m = Run.launch();
        row(m, 0);
        var f = Run.await(() -> frag(m) instanceof ListsFragment ? (ListsFragment) frag(m) : null);
        // Three configured lists. Run.rows lays them out so the holders read below exist.
        assertEquals(3, Run.rows(f.recyclerView).getAdapter().getItemCount());
        assertEquals("Focus", ((TextView) f.recyclerView.findViewHolderForAdapterPosition(1).itemView).getText());
        tap(f.recyclerView, 0);
        // Tapping the first list, Workout, loads its items into InfoItemsFragment.
        assertEquals("02 08 11", shown(m));
        assertEquals("Workout", m.toolbar.getTitle());
    }

    // Back closes the right drawer, then the left, then asks to exit; yes finishes.
    @Test
    public void backExit() {
        var m = Run.launch();
        m.drawerLayout.openDrawer(m.leftDrawer, false);
        m.drawerLayout.openDrawer(m.rightDrawer, false);
        back(m);
        assertFalse(m.drawerLayout.isDrawerOpen(m.rightDrawer));
        assertTrue(m.drawerLayout.isDrawerOpen(m.leftDrawer));
        back(m);
        assertFalse(m.drawerLayout.isDrawerOpen(m.leftDrawer));
        // There is no exit dialog yet, since each back press only closed a drawer.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        m.onBackPressed();
        var d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m.getString(R.string.exit_title), shadowOf(d).getTitle());
        assertFalse(m.isFinishing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m.isFinishing());
    }

    static void back(MainActivity m) {
        m.onBackPressed();
        settle(m);
    }

    /**
     * Drawers close with an animation. Advancing time and calling computeScroll let DrawerLayout
     * finish the slide, so isDrawerOpen reports the final state.
     */
    static void settle(MainActivity m) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        m.drawerLayout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Contact row hands the typed message to the mail app; toolbar actions open the right drawer and Lists.
    @Test
    public void contactAndToolbar() {
        var m = Run.launch();
        row(m, 4);
        // The contact dialog's custom view is the message field itself.
        var d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(d).getView()).setText("hi");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        var i = Run.await(() -> shadowOf(m).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("hi", i.getStringExtra(Intent.EXTRA_TEXT));
        m.toolbar.getMenu().performIdentifierAction(R.id.action_download, 0);
        settle(m);
        assertTrue(m.drawerLayout.isDrawerOpen(m.rightDrawer));
        m.toolbar.getMenu().performIdentifierAction(R.id.action_lists, 0);
        Run.await(() -> frag(m) instanceof ListsFragment);
    }

    // Privacy row opens PrivacyActivity on the backend's page.
    @Test
    public void privacy() {
        var m = Run.launch();
        row(m, 1);
        // The privacy page is the WebView placed first in the content view.
        ViewGroup c = Robolectric.buildActivity(PrivacyActivity.class, shadowOf(m).getNextStartedActivity()).setup().get().findViewById(android.R.id.content);
        assertEquals(com.ixdevo.abb.api.ApiClient.BASE_URL + "privacy", shadowOf((WebView) c.getChildAt(0)).getLastLoadedUrl());
    }

    // A notification URL given to EntryActivity opens after MainActivity.
    @Test
    public void notificationUrl() {
        // The server is started here because this test builds EntryActivity itself, without
        // Run.launch.
        BackendServer.start();
        var u = Uri.parse("https://x.org/n");
        var e = Robolectric.buildActivity(EntryActivity.class, new Intent().setData(u)).setup().get();
        var i = Run.await(() -> shadowOf(e).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(u, i.getData());
        assertEquals(MainActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
    }

    // A failed category fetch hides the loader and toasts the error.
    @Test
    public void fetchError() {
        var m = Run.launch();
        // The test waits for the first category to load, so the later toast and loader state can
        // only come from the failed fetch.
        shown(m);
        BackendServer.stop();
        try {
            // Row -1 fetches the first category again while the backend is down.
            row(m, -1);
            assertNotNull(Run.await(ShadowToast::getTextOfLatestToast));
            assertEquals(View.GONE, ((InfoItemsFragment) frag(m)).loaderLayout.getVisibility());
        } finally {
            BackendServer.start();
        }
    }
}
