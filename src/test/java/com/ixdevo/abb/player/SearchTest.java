/*
 * Drives searches through MainActivity. search sends an ACTION_SEARCH intent to onNewIntent and
 * waits for an InfoItemsFragment that holds that query with its loader hidden. rows flattens the
 * adapter into result ids and section titles prefixed with #. up launches the app before each test
 * and down removes the fragment after it. breakUrl points the direct search URL at a path the
 * backend does not serve, which proxySearch and failedSearch rely on.
 */
package com.ixdevo.abb.player;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.ixdevo.abb.*;
import com.ixdevo.abb.adapters.SearchAdapter;
import com.ixdevo.abb.api.ApiClient;
import com.ixdevo.abb.fragments.InfoItemsFragment;
import com.ixdevo.abb.model.*;
import com.ixdevo.abb.util.SearchClient;
import com.ixdevo.abb.util.SearchClient.SearchResultItem;

import io.reactivex.observers.TestObserver;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * These are the result ids the backend returns for copper, in display order.
     */
    static final List<String> COPPER = List.of("vid00000002", "vid00000006", "vid00000011");
    MainActivity a;

    @Before
    public void up() {
        a = Run.launch();
    }

    @After
    public void down() {
        // commitNowAllowingStateLoss removes the fragment synchronously, even if the activity has
        // already saved its state.
        a.getSupportFragmentManager().beginTransaction().remove(frag()).commitNowAllowingStateLoss();
    }

    Fragment frag() {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    InfoItemsFragment search(String q) {
        a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q));
        return await(q);
    }

    InfoItemsFragment await(String q) {
        // The query is checked too, so a fragment left from an earlier search cannot end the wait.
        // A GONE loader shows the page has finished loading.
        return Run.await(() -> frag() instanceof InfoItemsFragment f && q.equals(f.searchQuery) && f.loaderLayout.getVisibility() == View.GONE ? f : null);
    }

    static List<ListItem> items(InfoItemsFragment f) {
        return ((SearchAdapter) f.recyclerView.getAdapter()).items;
    }

    static List<String> rows(InfoItemsFragment f) {
        List<String> l = new ArrayList<>();
        for (ListItem i : items(f))
            if (i instanceof SearchResultItem r) l.add(r.id);
            else if (i instanceof SectionItem h) l.add("#" + h.title);
        return l;
    }

    static void breakUrl() {
        // The query and language placeholders are kept so that formatting still works; only the
        // path changes.
        AppConfig.getInstance().settings.apiConstants.searchUrlFormat = ApiClient.BASE_URL + "none?q=%s&hl=%s";
    }

    Cursor cursor() {
        return a.searchView.getSuggestionsAdapter().getCursor();
    }

    // Over 3 chars fill the suggestions from the backend, picking one fills the field, 3 chars clear them
    @Test
    public void suggestions() {
        SearchView v = a.searchView;
        v.setQuery("summ", false);
        // Suggestions arrive later, so the cursor is polled until it has rows.
        Cursor c = Run.await(() -> cursor() != null && cursor().getCount() > 0 ? cursor() : null);
        // Column 1 of each suggestion row holds its text, and the click below picks position 1,
        // Summer Rain.
        List<String> l = new ArrayList<>();
        while (c.moveToNext()) l.add(c.getString(1));
        assertEquals(List.of("Neon Summer", "Summer Rain"), l);
        ((SearchView.SearchAutoComplete) v.findViewById(androidx.appcompat.R.id.search_src_text)).getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals("Summer Rain", v.getQuery().toString());
        v.setQuery("sum", false);
        assertEquals(0, cursor().getCount());
    }

    // A submitted search in direct mode shows the backend page's matches
    @Test
    public void directSearch() {
        assertEquals(COPPER, rows(search("copper")));
    }

    // Proxy mode searches through the backend's items call (direct URL broken); its next page is empty
    @Test
    public void proxySearch() {
        // proxyMode 1 sends the search through the backend items call. With the direct URL broken,
        // results can only come from there.
        AppConfig.getInstance().settings.proxyMode = 1;
        breakUrl();
        InfoItemsFragment f = search("copper");
        assertEquals(COPPER, rows(f));
        f.loadNextPage();
        Run.await(() -> a.getString(R.string.all_loaded).equals(ShadowToast.getTextOfLatestToast()));
    }

    // Scrolling to the last row appends the next pages of "e"; the empty 4th ends paging
    @Test
    public void nextPage() {
        InfoItemsFragment f = search("e");
        List<String> e = new ArrayList<>();
        // The expected ids run from vid00000001 to vid00000012 without 8. The loop first waits for
        // 8 rows and then 11, each time scrolling to the end to request more.
        for (int i : new int[]{1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12}) e.add(String.format("vid%08d", i));
        for (int n : new int[]{8, 11})
            assertEquals(e.subList(0, n), Run.await(() -> {
                // The list scrolls only while it is short of n, so no extra page request fires
                // once the count is reached.
                if (rows(f).size() < n) f.recyclerView.scrollToPosition(items(f).size() - 1);
                return rows(f).size() >= n ? rows(f) : null;
            }));
        Run.await(() -> {
            f.recyclerView.scrollToPosition(items(f).size() - 1);
            // The all_loaded toast shows that a page came back empty and paging stopped.
            return a.getString(R.string.all_loaded).equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(e, rows(f));
    }

    // A failed search (404 search URL) shows the no-result view; the search ends with one error result
    @Test
    public void failedSearch() {
        breakUrl();
        InfoItemsFragment f = search("copper");
        Run.await(() -> f.noResultLayout.getVisibility() == View.VISIBLE);
        assertEquals(List.of(), rows(f));
        // SearchClient is called directly to check that the failed search emits one value and
        // completes, instead of signalling an error.
        TestObserver<SearchClient.SearchResult> t = SearchClient.search("copper", 1, "en", null).test();
        Run.await(() -> t.completions() == 1);
        assertEquals(1, t.valueCount());
    }

    // The misspelt query shows its correction as a header; tapping the header searches for it
    @Test
    public void sectionHeader() {
        InfoItemsFragment f = search("sumer");
        assertEquals(List.of("#summer", "vid00000004", "vid00000010"), rows(f));
        // This picks the header's adapter position, which is 0 unless another item comes before
        // it.
        f.recyclerView.findViewHolderForAdapterPosition(items(f).get(0) instanceof SectionItem ? 0 : 1).itemView.performClick();
        assertEquals(List.of("vid00000004", "vid00000010"), rows(await("summer")));
    }
}
