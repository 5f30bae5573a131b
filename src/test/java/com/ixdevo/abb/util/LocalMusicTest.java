/*
 * Robolectric tests for the app's local music lists. Each test starts MainActivity through
 * DownloadTest.start and seeds the MediaStore audio provider with add. It then opens a list and
 * waits with Run.await until the SearchAdapter's items settle. Rows are read back through their
 * view holders. Row actions go through pick, which clicks a row's menu button, invokes the named
 * popup item and returns the dialog it opened. Results are checked on screen and again through
 * FileUtils, which queries the provider afresh.
 */
package com.ixdevo.abb.util;

import static com.ixdevo.abb.Run.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.MenuItemImpl;
import com.ixdevo.abb.*;
import com.ixdevo.abb.actions.DownloadTest;
import com.ixdevo.abb.adapters.SearchAdapter;
import com.ixdevo.abb.player.MainActivity;
import com.ixdevo.abb.util.SearchClient.SearchResultItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {
    /**
     * Set by start(); every helper reads through it, so each test calls start() first.
     */
    MainActivity m;

    void start() {
        m = DownloadTest.start(true);
    }

    /**
     * Inserts one audio row. _data becomes dir/title.mp3, so the dir argument decides whether the
     * row lies under musicDirectory. The music argument goes to is_music: 1 for music, 0 for not.
     */
    void add(String title, String dir, int music, long date, long album) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("artist", "Art " + title);
        v.put("_data", dir + "/" + title + ".mp3");
        v.put("is_music", music);
        v.put("date_added", date);
        v.put("album_id", album);
        m.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * The adapter's backing list rather than what is laid out on screen; tests poll its size to
     * know a list has loaded.
     */
    List<?> items() {
        return ((SearchAdapter) rows(m.findViewById(R.id.recyclerView)).getAdapter()).items;
    }

    /**
     * Throws a NullPointerException when position i has no view holder, since
     * findViewHolderForAdapterPosition then gives null.
     */
    View row(int i) {
        return ((RecyclerView) m.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(i).itemView;
    }

    String title(int i) {
        // The result is discarded; the call is kept only for its effect through rows() on the list
        // view.
        items();
        return ((TextView) row(i).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Invokes every popup item whose title equals the text, with no break after a match. With no
     * match nothing is invoked, and the latest dialog shown earlier, if any, is returned.
     */
    AlertDialog pick(int i, String item) {
        row(i).findViewById(R.id.menu).performClick();
        Menu u = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int j = 0; j < u.size(); j++)
            if (u.getItem(j).getTitle().toString().equals(item)) ((MenuItemImpl) u.getItem(j)).invoke();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String dir() {
        return AppConfig.getInstance().musicDirectory;
    }

    // Downloaded (right drawer button) lists files under musicDirectory newest first, with art; none: no-result view.
    @Test
    public void downloaded() {
        start();
        // The only row lies outside musicDirectory, so the first click must show the no-result
        // view.
        add("Out", "/sdcard/Other", 1, 300, 0);
        m.downloadsButton.performClick();
        Run.await(() -> m.findViewById(R.id.noResultLayout) != null && m.findViewById(R.id.noResultLayout).getVisibility() == View.VISIBLE);
        ContentValues a = new ContentValues();
        a.put("album_art", "/art/7.png");
        // The test expects this album row's art to reach New, whose album_id is 1, and not Old,
        // whose album_id is 0.
        m.getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, a);
        add("Old", dir(), 1, 100, 0);
        add("New", dir(), 1, 200, 1);
        m.downloadsButton.performClick();
        Run.await(() -> items().size() == 2);
        // New (date_added 200) comes before Old (100), which is the newest-first order.
        assertEquals("New", title(0));
        assertEquals("Old", title(1));
        assertEquals("Art New", ((TextView) row(0).findViewById(R.id.author)).getText().toString());
        assertEquals("/art/7.png", ((SearchResultItem) items().get(0)).thumbnailUrl);
    }

    // All (drawer row 5) lists every music row, also outside musicDirectory.
    @Test
    public void all() {
        start();
        add("Out", "/sdcard/Other", 1, 300, 0);
        add("Mine", dir(), 1, 100, 0);
        RecyclerView d = rows(m.findViewById(R.id.menu_list));
        // Drawer adapter position 3 is expected to hold the all-music entry; the next line checks
        // its label.
        TextView r = (TextView) d.findViewHolderForAdapterPosition(3).itemView;
        assertEquals(m.getString(R.string.musics_all), r.getText().toString());
        r.performClick();
        // Mine (date_added 100) is expected before Out (300), so this list does not follow the
        // newest-first order of the downloaded list.
        Run.await(() -> items().size() == 2 && title(0).equals("Mine") && title(1).equals("Out"));
    }

    // Rename shows the title in InputDialog; OK renames the row and the provider row.
    @Test
    public void rename() {
        start();
        add("Old", dir(), 1, 100, 0);
        m.showDownloadedMusics();
        Run.await(() -> items().size() == 1);
        AlertDialog g = pick(0, "Rename");
        // The dialog's custom view is the input field itself, prefilled with the current title.
        EditText e = (EditText) shadowOf(g).getView();
        assertEquals("Old", e.getText().toString());
        e.setText("Fresh");
        g.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.await(() -> title(0).equals("Fresh"));
        // Reading the provider again shows the new title was written there, not only to the row.
        assertEquals("Fresh", FileUtils.loadLocalTracks(m).get(0).title);
    }

    // Delete asks with ConfirmDialog; yes removes the row, the provider row and the file.
    @Test
    public void delete() throws Exception {
        start();
        add("Keep", dir(), 1, 200, 0);
        add("Gone", dir(), 1, 100, 0);
        // Both files must exist on disk so the test can see that only the chosen one is removed.
        File keep = new File(dir(), "Keep.mp3"), gone = new File(dir(), "Gone.mp3");
        keep.getParentFile().mkdirs();
        assertTrue(keep.createNewFile() && gone.createNewFile());
        m.showDownloadedMusics();
        Run.await(() -> items().size() == 2);
        // Newest first puts Keep (200) at position 0 and Gone (100) at position 1, so position 1
        // targets Gone.
        AlertDialog g = pick(1, "Delete");
        assertEquals(m.getString(R.string.title_delete), shadowOf(g).getTitle().toString());
        g.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Run.await(() -> items().size() == 1 && title(0).equals("Keep"));
        List<SearchResultItem> l = FileUtils.loadLocalTracks(m);
        assertEquals(1, l.size());
        assertEquals("Keep", l.get(0).title);
        assertFalse(gone.exists());
        assertTrue(keep.exists());
    }

    // Rules: parseCursor reads id/title/artist/path from columns 0/1/2/8 and closes; queryAudio drops non-music and untitled rows.
    @Test
    public void cursorAndSelection() {
        start();
        // Nine columns so that _data falls at index 8, the index the parser reads the path from.
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "artist", "album", "duration", "track", "artist_id", "album_id", "_data"});
        c.addRow(new Object[]{9, "T", "A", "x", 1, 2, 3, 0, "/p.mp3"});
        SearchResultItem s = FileUtils.parseCursor(m, c).get(0);
        assertEquals(9, s.fileId);
        assertEquals("T", s.title);
        assertEquals("A", s.author);
        assertEquals("/p.mp3", s.filePath);
        assertTrue(c.isClosed());
        // A null cursor gives an empty list rather than an exception.
        assertTrue(FileUtils.parseCursor(m, (Cursor) null).isEmpty());
        add("Song", dir(), 1, 100, 0);
        add("Voice", dir(), 0, 200, 0);
        // Of these three rows only Song counts: Voice has is_music 0 and this one has an empty
        // title.
        add("", dir(), 1, 300, 0);
        assertEquals(1, FileUtils.loadDownloadedTracks(m).size());
        List<SearchResultItem> l = FileUtils.loadLocalTracks(m);
        assertEquals(1, l.size());
        assertEquals("Song", l.get(0).title);
    }
}
