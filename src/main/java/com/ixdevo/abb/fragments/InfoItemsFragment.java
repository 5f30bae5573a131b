/*
 * Shows a scrollable list of audio results from one of four sources: a paged text search, a fetch
 * by id, downloaded tracks, or all local tracks. The constructor picks the source and
 * onViewCreated starts it. search and loadItemById replace the list through showResults. Scrolling
 * to the bottom calls loadNextPage, which appends rows through appendResults. The shared loading,
 * allLoaded and hasMorePages flags keep one page request at a time and stop paging after an empty
 * page. A tap queues every result row and plays the tapped one; each row's menu offers rename and
 * delete, or downloads.
 */
package com.ixdevo.abb.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixdevo.abb.AppConfig;
import com.ixdevo.abb.R;
import com.ixdevo.abb.actions.DownloadAction;
import com.ixdevo.abb.actions.PendingActionRunner;
import com.ixdevo.abb.adapters.SearchAdapter;
import com.ixdevo.abb.api.ApiClient;
import com.ixdevo.abb.bridge.PlayerBridge;
import com.ixdevo.abb.dialogs.ConfirmDialog;
import com.ixdevo.abb.dialogs.InputDialog;
import com.ixdevo.abb.model.AudioFormat;
import com.ixdevo.abb.model.AudioSource;
import com.ixdevo.abb.model.ListItem;
import com.ixdevo.abb.model.MediaItem;
import com.ixdevo.abb.model.PlayAllItem;
import com.ixdevo.abb.model.SectionItem;
import com.ixdevo.abb.model.SourceType;
import com.ixdevo.abb.player.queue.PlayQueue;
import com.ixdevo.abb.billing.PremiumManager;
import com.ixdevo.abb.util.AppPreferences;
import com.ixdevo.abb.util.FileUtils;
import com.ixdevo.abb.util.PlayerLauncher;
import com.ixdevo.abb.util.SearchClient;
import com.ixdevo.abb.util.SearchClient.SearchResultItem;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InfoItemsFragment extends Fragment {

    @BindView(R.id.recyclerView)
    public RecyclerView recyclerView;
    @BindView(R.id.loaderLayout)
    public RelativeLayout loaderLayout;
    @BindView(R.id.noResultLayout)
    public RelativeLayout noResultLayout;

    /**
     * Which local tracks a fragment built with a filter shows: only downloaded ones, or all local
     * ones.
     */
    public enum DownloadFilter {DOWNLOADED, ALL};

    /**
     * Created in onViewCreated; its rows include header rows, and the scroll listener and click
     * handler index into them.
     */
    protected SearchAdapter adapter;

    /**
     * The one running load; search and loadItemById dispose it before starting another, and
     * onDestroyView disposes it so no callback runs against views that are gone.
     */
    protected Disposable loadDisposable;

    /**
     * True from the scroll trigger until appendResults runs, so at most one next-page request is
     * in flight.
     */
    private boolean loading = false;
    /**
     * Set when a next page comes back empty; it stops further paging until showResults resets it.
     */
    private boolean allLoaded = false;

    /**
     * Only search passes true here through showResults; results loaded by id or from local files
     * never page.
     */
    private boolean hasMorePages = false;

    /**
     * Paging state of the current search: the query, the last page number requested, and the token
     * from the latest page; search resets all three.
     */
    public String searchQuery = "";
    public int currentPage = 1;
    public String nextPageToken = null;

    // Created on every construction; the instance itself is not kept.
    {
        new AppPreferences();
    }

    /**
     * onViewCreated runs whichever of these a constructor set. The query and the id/title pair are
     * cleared after running, but the filter is not.
     */
    public String pendingQuery = null;
    public String pendingId = null;
    public String pendingTitle = null;
    public DownloadFilter pendingFilter = null;

    /**
     * Each constructor with arguments sets one kind of pending load, which onViewCreated runs
     * once views are bound. The system recreates the fragment through the empty one.
     */
    public InfoItemsFragment() {
    }

    public InfoItemsFragment(String query) {
        this.pendingQuery = query;
    }

    public InfoItemsFragment(String id, String title) {
        this.pendingId = id;
        this.pendingTitle = title;
    }

    public InfoItemsFragment(DownloadFilter filter) {
        this.pendingFilter = filter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ButterKnife sets the three bound fields from this root, so it must run before any of
        // them is used.
        View viewRoot = inflater.inflate(R.layout.fragment_info_items, container, false);
        ButterKnife.bind(this, viewRoot);
        return viewRoot;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Swallow clicks so they don't reach the list underneath.
        noResultLayout.setOnClickListener(view -> {

        });

        loaderLayout.setOnClickListener(view -> {

        });


        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // The divider takes the layout manager's orientation, so it draws lines between the
        // vertical rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()
        );

        Drawable drawable = getResources().getDrawable(R.drawable.divider_recycler_view);

        dividerItemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new SearchAdapter(getActivity());


        adapter.onItemClickListener = new SearchAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(ArrayList<ListItem> searchResults, int index) {

                // The list passed in is the adapter's full row list, so index also counts header
                // rows.
                ListItem listItem = searchResults.get(index);

                if (listItem instanceof SearchResultItem) {

                    SearchResultItem searchResultItem = (SearchResultItem) listItem;

                    // Old devices hand local files to an external player.
                    if (searchResultItem.sourceType == SourceType.FILE && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                        // KITKAT is API level 19; on that level and below, the tapped file alone
                        // opens through an ACTION_VIEW intent typed audio/mpeg, and no queue is
                        // built.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(searchResultItem.filePath)), "audio/mpeg");
                        startActivity(intent);
                    }
                    else {
                        // Every result row becomes a queue entry in list order, whichever row was
                        // tapped; rows that are not results are skipped.
                        List<MediaItem> queue = new ArrayList<>();

                        // startIndex is the queue index of the clicked row; it starts at 0 so a
                        // click with no match starts the queue at its first entry.
                        int startIndex = 0;

                        for (int i = 0; i < searchResults.size(); i++) {

                            ListItem item = searchResults.get(i);

                            if (item instanceof SearchClient.SearchResultItem) {

                                SearchResultItem searchResult = (SearchResultItem) item;

                                // Each entry starts as an audio stream; its real source type is
                                // copied in a few lines below.
                                MediaItem mediaItem = new MediaItem(SourceType.AUDIO_STREAM, searchResult.id, searchResult.title);

                                mediaItem.setDuration(searchResult.duration);

                                if (searchResult.sourceType == SourceType.FILE) {
                                    // Local files get their path as an MP3 source, and their
                                    // stored file id as the local id.
                                    mediaItem.getAudioSources().add(new AudioSource(searchResult.filePath, AudioFormat.MP3, 250));
                                    Log.d("XXXTEST", "" + searchResult.title + " => " + searchResult.filePath);
                                    mediaItem.setLocalId("" + searchResult.fileId);
                                }

                                mediaItem.setSourceType(searchResult.sourceType);
                                mediaItem.setThumbnailUrl(searchResult.thumbnailUrl);

                                mediaItem.setAuthor(searchResult.author);

                                // Example: with two non-result rows first and a tap at index 3,
                                // rows 2 and 3 go to queue slots 0 and 1, so startIndex becomes 1.
                                queue.add(mediaItem);

                                // Index is compared against the loop position over the whole list,
                                // so startIndex ends up as the queue slot of the clicked row even
                                // though header rows are skipped.
                                if (i == index) startIndex = queue.size() - 1;

                            }

                        }

                        // The queue starts at the tapped entry.
                        PlayQueue playQueue = new PlayQueue(
                                queue,
                                startIndex,
                                0
                        );

                        PlayerLauncher.launch(getActivity(), playQueue, false);

                    }
                }
                else if (listItem instanceof SectionItem) {
                    // A section row holds only its title, which is passed on as the section id;
                    // for search results that title is the query correction given to showResults.
                    String sectionId = ((SectionItem) listItem).title;
                    PlayerBridge.openSection(sectionId);
                }

            }

            @Override
            public void onItemMenuClick(ListItem item, View anchorView) {

                // Only result rows get a menu; menu taps on other rows do nothing.
                if (item instanceof SearchResultItem) {
                    showItemMenu((SearchResultItem) item, anchorView);
                }

            }
        };

        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager llManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Loads only when the adapter's last row is visible. Example: with 20 rows it
                // fires once position 19 is on screen, and not again while loading, after an empty
                // page, or when the list does not page.
                if (hasMorePages && !loading && llManager != null && llManager.findLastVisibleItemPosition() == adapter.items.size() - 1 && !allLoaded) {

                    // Set before the post, so a later scroll event posts no second load; appendResults clears it again
                    // on success or on failure.
                    loading = true;

                    // Posted so the adapter change runs after the current scroll callback returns.
                    recyclerView.post(() -> {

                        adapter.setLoading(true);

                        loadNextPage();

                    });

                }

            }

        });

        // Runs after the adapter and listeners exist, because each load below fills the adapter.
        if (pendingQuery != null) {
            search(pendingQuery);
            pendingQuery = null;
        }

        if (pendingId != null && pendingTitle != null) {
            loadItemById(pendingTitle, pendingId);
            pendingId = null;
            pendingTitle = null;
        }

        // Local track lists are shown without a section title and with paging off; since
        // pendingFilter stays set, a recreated view loads them again.
        if (pendingFilter != null) {

            if (pendingFilter == DownloadFilter.DOWNLOADED) {

                if (getActivity() != null) {
                    showResults(FileUtils.loadDownloadedTracks(getActivity()), null, false);
                }

            }
            else if (pendingFilter == DownloadFilter.ALL) {

                if (getActivity() != null) {
                    showResults(FileUtils.loadLocalTracks(getActivity()), null, false);
                }

            }

        }

    }

    /**
     * Replaces the list with the items fetched for id, without a header and without paging. The
     * request runs on an io thread and its result on the main thread. On failure the loader hides
     * and the error message is toasted, and the old list stays.
     */
    public void loadItemById(String title, String id) {

        // Disposing the previous load keeps an older response from overwriting these results.
        if (loadDisposable != null && !loadDisposable.isDisposed()) loadDisposable.dispose();

        loaderLayout.setVisibility(View.VISIBLE);

        loadDisposable = ApiClient.RatingService.fetch(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {

                    showResults(result.items, null, false);

                    loaderLayout.setVisibility(View.GONE);

                }, error -> {

                    loaderLayout.setVisibility(View.GONE);

                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();

                });

    }

    /**
     * Advances currentPage before the request, so the first call after search asks for page 2 with
     * the latest token. Every outcome ends in appendResults: a result error or a thrown error
     * appends an empty list, which marks the list as fully loaded.
     */
    public void loadNextPage() {

        currentPage += 1;

        loadDisposable = SearchClient.search(
                searchQuery,
                currentPage,
                getString(R.string.lang),
                nextPageToken
        ).subscribe(result -> {

            if (result.error != null) {
                appendResults(new ArrayList<>());
            }
            else {

                // A page with no token keeps the previous one, so the next request reuses it.
                if (result.nextPageToken != null) {
                    nextPageToken = result.nextPageToken;
                }

                appendResults(result.items);

            }

        }, throwable -> {

            appendResults(new ArrayList<>());

            throwable.printStackTrace();

        });

    }

    /**
     * Starts a new search from page 1: shows the loader, resets the paging state, and replaces the
     * list through showResults with paging on. The result's correction becomes the section title,
     * even when the result carries an error.
     */
    public void search(String query) {

        if (loadDisposable != null && !loadDisposable.isDisposed()) loadDisposable.dispose();

        loaderLayout.setVisibility(View.VISIBLE);
        searchQuery = query;
        currentPage = 1;
        // Reset before the call, so the first request always goes out with a null token.
        nextPageToken = null;

        loadDisposable = SearchClient.search(
                query,
                1,
                getString(R.string.lang),
                nextPageToken
        ).subscribe(result -> {

            if (result.error != null) {
                showResults(new ArrayList<>(), result.correction, true);
            }
            else {

                if (result.nextPageToken != null) {
                    nextPageToken = result.nextPageToken;
                }

                showResults(result.items, result.correction, true);

            }
            // Both result branches end here, so the loader hides after any delivered result.
            loaderLayout.setVisibility(View.GONE);
        }, throwable -> {
            // A thrown error shows the empty state with no title.
            showResults(new ArrayList<>(), null, true);
            throwable.printStackTrace();
            loaderLayout.setVisibility(View.GONE);
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Disposing here stops any pending result from touching views after they are destroyed.
        if (loadDisposable != null && !loadDisposable.isDisposed()) loadDisposable.dispose();
    }



    /**
     * Replaces the adapter's rows and resets the paging flags for a fresh list. Rows go in a fixed
     * order: a PlayAllItem for premium users, then a SectionItem when sectionTitle is set, then
     * the results. Example: a premium user with a title and 3 results gets 5 rows.
     */
    public void showResults(ArrayList<SearchResultItem> searchResults, String sectionTitle, boolean hasMorePages) {

        allLoaded = false;
        loading = false;
        this.hasMorePages = hasMorePages;

        if (searchResults.size() > 0) {

            ArrayList<ListItem> searchResultsModified = new ArrayList<>();

            if (PremiumManager.getInstance().isPremium()) {
                searchResultsModified.add(new PlayAllItem());
            }

            if (sectionTitle != null) searchResultsModified.add(new SectionItem(sectionTitle));

            searchResultsModified.addAll(searchResults);

            adapter.setItems(searchResultsModified);

            // A new list always starts from its top.
            recyclerView.scrollToPosition(0);
            recyclerView.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);

        }
        else {

            // With no results but a title, only the header rows are shown, so a correction still
            // appears.
            if (sectionTitle != null) {

                ArrayList<ListItem> searchResultsModified = new ArrayList<>();

                if (PremiumManager.getInstance().isPremium()) {
                    searchResultsModified.add(new PlayAllItem());
                }

                searchResultsModified.add(new SectionItem(sectionTitle));

                adapter.setItems(searchResultsModified);

                recyclerView.scrollToPosition(0);
                recyclerView.setVisibility(View.VISIBLE);
                noResultLayout.setVisibility(View.GONE);
            }
            else {
                // With neither results nor a title, only the empty layout is shown over the list;
                // the adapter keeps its old rows.
                noResultLayout.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Ends a next-page load: it hides the adapter's loading row and appends a non-empty page. An
     * empty page toasts that everything is loaded and sets allLoaded so the scroll listener stops.
     * For premium users, each appended page is preceded by its own PlayAllItem.
     */
    public void appendResults(ArrayList<SearchResultItem> searchResults) {

        adapter.setLoading(false);

        if (searchResults.size() > 0) {
            ArrayList<ListItem> searchResultsModified = new ArrayList<>();

            if (PremiumManager.getInstance().isPremium()) {
                searchResultsModified.add(new PlayAllItem());
            }

            searchResultsModified.addAll(searchResults);
            adapter.addItems(searchResultsModified);
            allLoaded = false;
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.all_loaded), Toast.LENGTH_SHORT).show();
            allLoaded = true;
        }

        // Cleared in both cases, so a later scroll can trigger again unless allLoaded is set.
        loading = false;

    }

    /**
     * Builds a popup for one result: rename and delete for local files; for streams, MP3 download
     * and, when the config allows it, MP4 download. All items use group 47.
     */
    private void showItemMenu(SearchResultItem resultItem, View anchorView) {

        android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(getActivity(), anchorView);

        if (resultItem.sourceType == SourceType.FILE) {

            popupMenu.getMenu().add(47, 0, 0, getString(R.string.item_rename)).setOnMenuItemClickListener(item -> {

                InputDialog inputDialog = new InputDialog(getActivity(), (name) -> {

                    // Renames in storage first, then the row's title, and refreshes the whole list
                    // because the row's position is not known here.
                    FileUtils.updateTitle(getActivity(), name, resultItem.fileId);
                    resultItem.setTitle(name);
                    adapter.notifyDataSetChanged();

                });

                inputDialog.setText(resultItem.title);

                inputDialog.show();

                return true;

            });

            popupMenu.getMenu().add(47, 0, 0, getString(R.string.item_delete)).setOnMenuItemClickListener(item -> {

                ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), () -> {

                    // Deletes the stored track, then removes its row from the adapter.
                    FileUtils.deleteTrack(getActivity(), resultItem.fileId);
                    adapter.removeItem(resultItem);

                });

                confirmDialog.setTitleText(getString(R.string.title_delete));
                confirmDialog.setMessage(getString(R.string.text_delete));
                confirmDialog.setPositiveText(getString(R.string.btn_yes));
                confirmDialog.setNegativeText(getString(R.string.btn_no));

                confirmDialog.show();

                return true;

            });

        }
        else {

            popupMenu.getMenu().add(47, 0, 0, getString(R.string.button_download_mp3)).setOnMenuItemClickListener(item -> {

                // The audio download copies author, duration and thumbnail; the video download
                // below copies no author.
                MediaItem mediaItem = new MediaItem(SourceType.AUDIO_STREAM, resultItem.id, resultItem.title);

                mediaItem.setAuthor(resultItem.author);
                mediaItem.setDuration(resultItem.duration);
                mediaItem.setThumbnailUrl(resultItem.thumbnailUrl);

                PendingActionRunner.run(new DownloadAction(mediaItem), getActivity());

                return true;
            });

            // MP4 download appears only when the config mode is 1 and video downloads are enabled
            // in its options.
            if (AppConfig.getInstance().settings.mode == 1 && AppConfig.getInstance().settings.options.videoDownloadEnabled) {
                popupMenu.getMenu().add(47, 1, 0, getString(R.string.button_download_mp4)).setOnMenuItemClickListener(item -> {

                    MediaItem mediaItem = new MediaItem(SourceType.VIDEO_STREAM, resultItem.id, resultItem.title);

                    mediaItem.setDuration(resultItem.duration);
                    mediaItem.setThumbnailUrl(resultItem.thumbnailUrl);

                    PendingActionRunner.run(new DownloadAction(mediaItem), getActivity());

                    return true;
                });
            }

        }

        popupMenu.show();

    }

}
