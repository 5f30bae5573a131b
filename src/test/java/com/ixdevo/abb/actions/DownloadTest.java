/*
 * Exercises the download action from a list row to the saved file. start launches the app, sets a
 * single audio extractor named api and can grant both storage permissions. menu opens a row's
 * popup menu. Each test checks the outcome through shared state: the downloads counter in
 * MainActivity's preferences, the MP3 under musicDirectory, and FileUtils.loadDownloadedTracks.
 */
package com.ixdevo.abb.actions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdevo.abb.*;
import com.ixdevo.abb.model.*;
import com.ixdevo.abb.player.MainActivity;
import com.ixdevo.abb.util.FileUtils;
import com.ixdevo.abb.util.SearchClient.SearchResultItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Both storage permissions are granted together in start and passed as the requested set to
     * onRequestPermissionsResult.
     */
    static final String[] P = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /** Launches the app with the storage permission (if granted) and the audio extractors [api]. */
    public static MainActivity start(boolean granted) {
        MainActivity m = Run.launch();
        ExtractorConfig e = new ExtractorConfig();
        e.name = "api";
        AppConfig.getInstance().settings.extractors.audio = Collections.singletonList(e);
        if (granted) shadowOf(m.getApplication()).grantPermissions(P);
        return m;
    }

    static Menu menu(MainActivity m, int row) {
        RecyclerView r = m.findViewById(R.id.recyclerView);
        // The wait needs more than row items so that the requested position exists before layout.
        Run.await(() -> r.getAdapter() != null && r.getAdapter().getItemCount() > row);
        Run.rows(r).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.menu).performClick();
        // The shadow keeps the most recently shown popup, which is the one the menu click just
        // opened.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    static int count(MainActivity m) {
        // Mode 0 opens the activity's private preferences, and a missing key reads as 0, so a
        // fresh start counts zero downloads.
        return m.getPreferences(0).getInt("downloads", 0);
    }

    static File file(String title) {
        // The expected path is musicDirectory plus the title and .mp3, so Morning Light gives
        // Morning Light.mp3.
        return new File(AppConfig.getInstance().musicDirectory, title + ".mp3");
    }

    // A row's menu (MP4 only with videoDownloadEnabled) saves the MP3 in musicDirectory, listed and counted.
    @Test
    public void downloadWithPermission() {
        MainActivity m = start(true);
        AppConfig.getInstance().settings.options.videoDownloadEnabled = false;
        assertEquals(1, menu(m, 0).size());
        AppConfig.getInstance().settings.options.videoDownloadEnabled = true;
        Menu u = menu(m, 0);
        assertEquals("Download MP4", u.getItem(1).getTitle().toString());
        assertEquals("Download MP3", u.getItem(0).getTitle().toString());
        // Id 0 is the MP3 entry, as the title check on item 0 shows. The download finishes later,
        // so the test waits for the counter.
        u.performIdentifierAction(0, 0);
        Run.await(() -> count(m) == 1);
        File f = file("Morning Light");
        assertTrue(f.length() > 0);
        SearchResultItem s = FileUtils.loadDownloadedTracks(m).get(0);
        assertEquals(f.getAbsolutePath(), s.filePath);
        assertEquals("Paper Lanterns", s.author);
    }

    // Without the permission the download waits in pendingTask, a denial keeps it, a grant runs it.
    @Test
    public void downloadAfterGrant() {
        MainActivity m = start(false);
        menu(m, 1).performIdentifierAction(0, 0);
        assertNotNull(AppConfig.getInstance().pendingTask);
        assertEquals(1, shadowOf(m).getLastRequestedPermission().requestCode);
        // Results {0, -1} grant the first permission (PERMISSION_GRANTED is 0) and deny the
        // second, so the request counts as denied.
        m.onRequestPermissionsResult(1, P, new int[]{0, -1});
        assertEquals(m.getString(R.string.permissions), ShadowToast.getTextOfLatestToast());
        assertNotNull(AppConfig.getInstance().pendingTask);
        shadowOf(m.getApplication()).grantPermissions(P);
        // Both results are now 0, so the pending download runs and the field is cleared.
        m.onRequestPermissionsResult(1, P, new int[]{0, 0});
        assertNull(AppConfig.getInstance().pendingTask);
        Run.await(() -> count(m) == 1);
        assertTrue(file("Running Late").exists());
    }

    // An item the backend does not know is reported and saves and counts nothing.
    @Test
    public void unknownItemFails() {
        MainActivity m = start(true);
        // The action is built directly rather than from a list row, so its id can be one the
        // backend has no entry for.
        new DownloadAction(new MediaItem(SourceType.AUDIO_STREAM, "vid99999999", "Ghost")).run(m);
        String t = m.getString(R.string.download_failed, "Ghost");
        Run.await(() -> t.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file("Ghost").exists());
        assertEquals(0, count(m));
        assertTrue(FileUtils.loadDownloadedTracks(m).isEmpty());
    }
}
