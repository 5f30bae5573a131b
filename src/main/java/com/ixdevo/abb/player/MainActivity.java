/*
 * Runs the app's main screen. onCreate first checks that remote config is loaded or offline mode
 * is on. It then sets up the downloader SDK, the player bridge, PremiumManager and a OneSignal
 * open handler, builds the drawer menu and toolbar, and shows a first screen. Drawer items,
 * toolbar actions and search all put an InfoItemsFragment or ListsFragment into the single
 * fragmentContainer. Startup popups, rating prompts and ads are driven by fields of AppConfig's
 * config and by counters in this activity's private SharedPreferences. The ad objects are only
 * built when PremiumManager calls onPremiumChanged, and onCreate registers the listeners before it
 * calls PremiumManager.start().
 */
package com.ixdevo.abb.player;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.ixdevo.abb.AppConfig;
import com.ixdevo.abb.EntryActivity;
import com.ixdevo.abb.PrivacyActivity;
import com.ixdevo.abb.R;
import com.ixdevo.abb.adapters.MenuAdapter;
import com.ixdevo.abb.api.ApiClient;
import com.ixdevo.abb.api.model.RatingResponse;
import com.ixdevo.abb.api.model.config.DrawerConfig;
import com.ixdevo.abb.billing.PremiumManager;
import com.ixdevo.abb.dialogs.ConfirmDialog;
import com.ixdevo.abb.dialogs.ContactDialog;
import com.ixdevo.abb.dialogs.PurchaseDialog;
import com.ixdevo.abb.dialogs.RatingDialog;
import com.ixdevo.abb.downloader.SdkInitializer;
import com.ixdevo.abb.extractor.SdkConfigurator;
import com.ixdevo.abb.fragments.InfoItemsFragment;
import com.ixdevo.abb.fragments.ListsFragment;
import com.ixdevo.abb.bridge.PlayerBridge;
import com.ixdevo.abb.actions.PendingActionRunner;
import com.ixdevo.abb.util.ImageLoader;
import com.ixdevo.abb.util.NativeAdLoader;
import com.ixdevo.abb.util.PermissionChecker;
import com.onesignal.OneSignal;

import java.util.Locale;

/**
 * Mainactivity
 */
public final class MainActivity extends BaseActivity implements PlayerBridge.PlayerHost, PremiumManager.PremiumListener, PremiumManager.PurchaseListener {
    //region Properties
    public InterstitialAd interstitialAd;
    /**
     * Like interstitialAd, this is only created in onPremiumChanged, when value is true and its id
     * is configured; otherwise it stays null.
     */
    public InterstitialAd secondInterstitialAd;
    /**
     * These ad views and downloadsButton are looked up in onCreate only when offline mode is off,
     * so they are null in offline mode.
     */
    public LinearLayout adContainer;
    public LinearLayout imgAdContainer;
    public ImageView imgAd;
    public TextView downloadsButton;

    /**
     * Holds whichever rating request started last, either from showStartupDialogs or from the
     * drawer's rate item. onDestroy disposes only the one held here.
     */
    protected io.reactivex.disposables.Disposable ratingDisposable;

    /**
     * Its cursor is replaced by the query-text listener with a fresh MatrixCursor of results, or
     * with emptyCursor when the input is short.
     */
    private androidx.cursoradapter.widget.SimpleCursorAdapter suggestionsAdapter;
    /**
     * A cursor with no rows and the same two columns as the suggestion cursors, reused whenever
     * suggestions are cleared so the "query" column mapping still resolves.
     */
    private final MatrixCursor emptyCursor = new MatrixCursor(new String[]{"_id", "query"});
    /**
     * Disposed before each new suggestion request, and again by showItems and showTitledItems when
     * they navigate away from search.
     */
    private io.reactivex.disposables.Disposable searchDisposable;

    Toolbar toolbar;
    DrawerLayout drawerLayout;
    RelativeLayout leftDrawer;
    LinearLayout rightDrawer;
    FrameLayout fragmentContainer;
    androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;

    /**
     * Only assigned in onCreateOptionsMenu when search is kept (online and mode not 0), so it
     * stays null in other cases; every use below checks for null first.
     */
    SearchView searchView = null;
    //endregion

    /**
     * Open url in browser
     *
     * @param url url
     */
    private void openInBrowser(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets the browser start in its own task, separate from this activity's back
        // stack.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        browserIntent.setPackage("com.android.chrome");
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException ex) {
            // Chrome browser presumably not installed, so allow user to choose instead
            browserIntent.setPackage(null);
            // If no app at all can handle the URL, this second call throws
            // ActivityNotFoundException, which is not caught here and goes to the caller.
            startActivity(browserIntent);
        }
    }

    /**
     * Request code 1 is what onRequestPermissionsResult handles. When the permission is missing,
     * this returns at once and the current screen stays as it was.
     */
    public void showAllMusics() {
        if (!PermissionChecker.checkOrRequest(this, 1))
            return;

        drawerLayout.closeDrawer(leftDrawer);
        drawerLayout.closeDrawer(rightDrawer);//closes right drawer

        setTitle(getString(R.string.musics_all));
        // The same flow as showDownloadedMusics; only the DownloadFilter differs (ALL here).
        InfoItemsFragment fragment = new InfoItemsFragment(InfoItemsFragment.DownloadFilter.ALL);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Every screen is given fragmentContainer's id, so all of this activity's screens share
        // that one container.
        ft.replace(fragmentContainer.getId(), fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * Reached from the downloads button, from drawer id 2, and as the first screen in offline
     * mode.
     */
    public void showDownloadedMusics() {
        if (!PermissionChecker.checkOrRequest(this, 1))
            return;

        drawerLayout.closeDrawer(leftDrawer);
        drawerLayout.closeDrawer(rightDrawer);//closes right drawer

        setTitle(getString(R.string.musics));
        InfoItemsFragment fragment = new InfoItemsFragment(InfoItemsFragment.DownloadFilter.DOWNLOADED);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainer.getId(), fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * Shows lists
     */
    public void showLists() {
        // Unlike the two music screens, this one needs no permission check and only calls
        // closeDrawer on the left drawer.
        drawerLayout.closeDrawer(leftDrawer);
        setTitle(R.string.lists);
        ListsFragment listsFragment = new ListsFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainer.getId(), listsFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * Maybe show ad
     */
    public void maybeShowAd() {
        // When ads are off, this returns before reading or changing the counter, so premium use
        // never advances it.
        if (!PremiumManager.getInstance().isAdsEnabled())
            return;
        //Show ad
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        // Example with interstitialInterval 3: calls one to three store 1, 2 and 3; the fourth
        // call reads 3, which is at least 3, so it shows and resets to 0. That gives one ad per
        // four calls.
        long showedAdCount = settings.getLong("showed_ad_count", 0);
        SharedPreferences.Editor editor = settings.edit();
        if (showedAdCount >= AppConfig.getInstance().config.ads.interstitialInterval) {
            // A type of "url" means the browser is opened instead of using interstitialAd. A null
            // type falls through to the id branch.
            if (AppConfig.getInstance().config.ads.interstitialType != null && AppConfig.getInstance().config.ads.interstitialType.equals("url")) {
                if (AppConfig.getInstance().config.ads.interstitialUrl != null && AppConfig.getInstance().config.ads.interstitialUrl.trim().length() > 0) {
                    // A value of 1 limits the URL to builds whose R.string.lang is "tr". Other
                    // languages open nothing.
                    if (AppConfig.getInstance().config.ads.interstitialUrlTrOnly == 1) {
                        if (getString(R.string.lang).equalsIgnoreCase("tr")) {
                            openInBrowser(AppConfig.getInstance().config.ads.interstitialUrl);
                        }
                    } else {
                        openInBrowser(AppConfig.getInstance().config.ads.interstitialUrl);
                    }
                    // The count is reset even when the language gate opened nothing, so those
                    // builds simply skip that turn.
                    editor.putLong("showed_ad_count", 0);
                }
            } else if (AppConfig.getInstance().config.ads.interstitialId != null && AppConfig.getInstance().config.ads.interstitialId.length() > 0) {
                com.google.android.gms.ads.AdRequest ad = new com.google.android.gms.ads.AdRequest.Builder().build();
                // interstitialAd only exists if onPremiumChanged ran with value true and an
                // interstitialId set. This branch needs the same id, so the two conditions line
                // up.
                interstitialAd.loadAd(ad);
                editor.putLong("showed_ad_count", 0);
            }
        } else
            editor.putLong("showed_ad_count", showedAdCount + 1);
        editor.apply();
    }

    @Override
    public void openRightDrawer() {
        // Same openDrawer call as the toolbar download action. It is part of
        // PlayerBridge.PlayerHost, so playback code can reach the right drawer.
        drawerLayout.openDrawer(rightDrawer);
    }

    @Override
    public Intent getPlayerIntent() {
        // Tells PlayerBridge which service to bind: always BackgroundPlayer.
        return new Intent(this, BackgroundPlayer.class);
    }

    @Override
    public void disconnectPlayer() {
        // The holder is only used when it is a BackgroundPlayer.PlayerBinder; a null or other
        // binder is ignored. This is the reverse of connectPlayer's addHost.
        if (playerHolder != null) {
            if (playerHolder instanceof BackgroundPlayer.PlayerBinder)
                ((BackgroundPlayer.PlayerBinder) playerHolder).removeHost(this);
        }
    }

    @Override
    public void onBackPressed() {
        // The right drawer is checked before the left one, so each back press handles at most one
        // drawer. Only when isDrawerOpen is false for both does the exit dialog appear.
        if (drawerLayout.isDrawerOpen(rightDrawer))
            drawerLayout.closeDrawer(rightDrawer);
        else if (drawerLayout.isDrawerOpen(leftDrawer))
            drawerLayout.closeDrawer(leftDrawer);
        else {
            // finish is the confirm callback; choosing no leaves the activity running.
            ConfirmDialog confirmDialog = new ConfirmDialog(this, this::finish);
            confirmDialog.setTitleText(getString(R.string.exit_title));
            confirmDialog.setMessage(getString(R.string.exit_message));
            confirmDialog.setPositiveText(getString(R.string.btn_yes));
            confirmDialog.setNegativeText(getString(R.string.btn_no));
            confirmDialog.show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is shown as a number, not read as a string resource id.
        Toast.makeText(this, String.valueOf(item.getItemId()), Toast.LENGTH_SHORT).show();
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Online mode with no config yet means startup was skipped. The activity returns to
        // EntryActivity after one second and returns early, so none of the fields below are set.
        if (!AppConfig.getInstance().offlineMode && AppConfig.getInstance().config == null) {
            new Handler().postDelayed(() -> {
                Intent intent = new Intent(this, EntryActivity.class);
                startActivity(intent);
                finish();
            }, 1000);
            return;
        }

        //region Downloader
        SdkInitializer.init(null);
        // SdkConfigurator gets the instance that SdkInitializer.init has just set up, so these two
        // calls must keep this order.
        SdkConfigurator.init(SdkInitializer.getInstance());
        //endregion

        //region Player Connection
        PlayerBridge.attach(this);

        //Prevent screenshot
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        //region Ads
        if (!AppConfig.getInstance().offlineMode) {
            // The ad views, the downloads button and the startup dialogs are all skipped in
            // offline mode, where config may be null.
            adContainer = findViewById(R.id.ad_container);
            imgAdContainer = findViewById(R.id.img_ad_container);
            imgAd = findViewById(R.id.img_ad);
            downloadsButton = findViewById(R.id.downloads);
            downloadsButton.setOnClickListener(v -> showDownloadedMusics());
            // MobileAds.initialize is only called when the configured AdMob app id is non-empty.
            if (AppConfig.getInstance().config.ads.adMobAppId != null && AppConfig.getInstance().config.ads.adMobAppId.length() > 0)
                MobileAds.initialize(this, AppConfig.getInstance().config.ads.adMobAppId);
            // Runs before the drawer and toolbar are set up; it only shows dialogs and starts the
            // rating request.
            showStartupDialogs();
        }
        //endregion

        //region Premium changes
        PremiumManager.init(this);
        // Both listeners are registered before start(), so whatever start() reports reaches
        // onPremiumChanged and onPurchaseCompleted.
        PremiumManager.setPremiumListener((PremiumManager.PremiumListener) this);
        PremiumManager.setPurchaseListener((PremiumManager.PurchaseListener) this);

        PremiumManager.start();
        //endregion

        //region OneSignal
        OneSignal.Builder oneSignalBuilder = OneSignal.startInit(this);

        oneSignalBuilder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);

        oneSignalBuilder.unsubscribeWhenNotificationsAreDisabled(true);
        // The string in result.notification.payload.launchURL is parsed as a Uri and handed to
        // EntryActivity as its data.
        // Any exception, such as a null field, is printed and the tap opens nothing.
        oneSignalBuilder.setNotificationOpenedHandler(result -> {
            try {
                String customKey = result.notification.payload.launchURL;
                Intent intent = new Intent(getApplicationContext(), EntryActivity.class);
                intent.setData(Uri.parse(customKey));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        oneSignalBuilder.init();
        //endregion

        //Search
        String[] columns = {"query"};
        int[] to = new int[]{android.R.id.text1};

        // Maps the "query" column to text1 of the platform dropdown row. It starts with no cursor;
        // the query listener supplies one later.
        suggestionsAdapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(this,
                android.R.layout.simple_spinner_dropdown_item,
                null,
                columns,
                to,
                androidx.cursoradapter.widget.CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // These lookups must come before drawerToggle is built, because the drawer and toolbar are
        // passed to it and the menu handlers below use them.
        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer);
        rightDrawer = findViewById(R.id.right_drawer);
        fragmentContainer = findViewById(R.id.fragmentContainer);
        //endregion

        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setHomeAsUpIndicator(R.drawable.exo_controls_fastforward);
        // Both string arguments are R.string.app_name.
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        DrawerConfig.DrawerItem item;

        // Home is always the first drawer row. Its id is -1, and the click handler maps it to the
        // first configured category.
        item = new DrawerConfig.DrawerItem(getString(R.string.home));
        item.setId(-1);
        menuAdapter.addItem(item);

        // Online, Lists always appears; the music and rating rows appear only when mode is 1.
        // Offline, the two music rows appear without Lists or rating.
        if (!AppConfig.getInstance().offlineMode) {

            item = new DrawerConfig.DrawerItem(getString(R.string.lists));
            item.setId(0);
            menuAdapter.addItem(item);
            if (AppConfig.getInstance().config.mode == 1) {

                item = new DrawerConfig.DrawerItem(getString(R.string.musics));
                item.setId(2);
                menuAdapter.addItem(item);

                item = new DrawerConfig.DrawerItem(getString(R.string.musics_all));
                item.setId(5);
                menuAdapter.addItem(item);

                item = new DrawerConfig.DrawerItem(getString(R.string.t_rate));
                item.setId(3);
                menuAdapter.addItem(item);
            }
        } else {
            item = new DrawerConfig.DrawerItem(getString(R.string.musics));
            item.setId(2);
            menuAdapter.addItem(item);

            item = new DrawerConfig.DrawerItem(getString(R.string.musics_all));
            item.setId(5);
            menuAdapter.addItem(item);
        }

        // Contact and privacy are added in every mode, always as the last two rows.
        item = new DrawerConfig.DrawerItem(getString(R.string.t_contact));
        item.setId(4);
        menuAdapter.addItem(item);

        item = new DrawerConfig.DrawerItem(getString(R.string.privacy_policy));
        item.setId(1);
        menuAdapter.addItem(item);

        // Dispatch is by item id, not by position, so the differing row order across modes does
        // not matter. Ids missing from the switch do nothing.
        menuAdapter.setOnItemClickListener((row, position) -> {
            switch (row.id) {
                case 1:
                    Intent intent = new Intent(this, PrivacyActivity.class);
                    startActivity(intent);
                    break;
                case 0:
                    showLists();
                    break;
                case 4:
                    new ContactDialog(MainActivity.this).show();
                    break;
                case 3:
                    // Read here so the lambda below can pass the same preferences to
                    // handleRatingChoice.
                    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

                    // Unlike the startup prompt, this request applies no download threshold. It
                    // overwrites ratingDisposable, so only this latest request is disposed in
                    // onDestroy.
                    ratingDisposable = ApiClient.RatingService.getRating(getString(R.string.lang))
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(ratingRequest -> {
                                if (ratingRequest.rating.enabled) {
                                    RatingDialog ratingDialog = new RatingDialog(this, rating -> handleRatingChoice(rating, ratingRequest, settings));
                                    ratingDialog.setTitleText(getString(R.string.title_rating));
                                    ratingDialog.setMessage(ratingRequest.rating.firstMessage);
                                    ratingDialog.show();
                                } else {
                                    // When rating is turned off in the response, the store page
                                    // for this app opens directly.
                                    openPlayStore(getPackageName());
                                }
                            }, Throwable::printStackTrace);
                    break;
                case 2:
                    showDownloadedMusics();
                    break;
                case 5:
                    showAllMusics();
                    break;
                case -1:
                    // With no config (offline) or an empty category list, Home does nothing.
                    if (AppConfig.getInstance().config != null && AppConfig.getInstance().config.content.categories.size() > 0) {
                        showTitledItems(AppConfig.getInstance().config.content.categories.get(0).name, AppConfig.getInstance().config.content.categories.get(0).key);
                    }
                    break;
                // Premium entry
                case 99:
                    // Id 99 is never added in onCreate; onPremiumChanged appends it.
                    new PurchaseDialog(this).show();
                    break;
            }
        });
        // The first screen is the downloaded list in offline mode, otherwise the first category.
        // If there are no categories, the lists screen is shown.
        if (AppConfig.getInstance().offlineMode)
            showDownloadedMusics();
        else if (AppConfig.getInstance().config.content.categories.size() > 0)
            showTitledItems(AppConfig.getInstance().config.content.categories.get(0).name, AppConfig.getInstance().config.content.categories.get(0).key);
        else
            showLists();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        MenuItem action_search = menu.findItem(R.id.action_search);
        MenuItem action_download = menu.findItem(R.id.action_download);
        MenuItem action_lists = menu.findItem(R.id.action_lists);
        // Opens the right drawer with the same openDrawer call as openRightDrawer.
        action_download.setOnMenuItemClickListener(item -> {
            drawerLayout.openDrawer(rightDrawer);
            return true;
        });
        action_lists.setOnMenuItemClickListener(item -> {
            showLists();
            return true;
        });
        // Offline keeps no toolbar actions, mode 0 keeps everything but search, and any other mode
        // gets full search.
        if (AppConfig.getInstance().offlineMode) {
            menu.removeItem(action_search.getItemId());
            menu.removeItem(action_download.getItemId());
            menu.removeItem(action_lists.getItemId());
        } else if (AppConfig.getInstance().config.mode == 0) {
            menu.removeItem(action_search.getItemId());
        } else {

            // Associate searchable configuration with the SearchView
            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            if (action_search != null) {
                searchView =
                        (SearchView) action_search.getActionView();
                // Integer.MAX_VALUE removes the SearchView's width cap so it can span the toolbar.
                searchView.setMaxWidth(Integer.MAX_VALUE);
                searchView.setQueryHint(getString(R.string.search_hint));
            }

            if (searchView != null) {
                if (searchManager != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                }
                searchView.setIconified(true);
                searchView.setSuggestionsAdapter(suggestionsAdapter);
                // onSuggestionClick reads the "query" column of the chosen row and passes it to
                // searchView.setQuery with true. onSuggestionSelect returns true and does nothing
                // else.
                searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

                    @Override
                    public boolean onSuggestionClick(int position) {
                        // This cursor is the one last set by the query listener, so positions
                        // match the suggestions on screen.
                        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                        cursor.moveToPosition(position);
                        String query = cursor.getString(cursor.getColumnIndex("query"));
                        searchView.setQuery(query, true);
                        return true;
                    }

                    @Override
                    public boolean onSuggestionSelect(int position) {
                        return true;
                    }
                });
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    // Loads suggestions for queries longer than three characters
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Disposing the earlier request first means a slow older reply cannot
                        // replace suggestions for newer text.
                        if (searchDisposable != null && !searchDisposable.isDisposed())
                            searchDisposable.dispose();
                        // Only more than three characters triggers a fetch. For example, "rock"
                        // (4) fetches while "roc" (3) clears the list to emptyCursor.
                        if (newText.length() > 3) {
                            searchDisposable = ApiClient.getSuggestions(newText, getString(R.string.lang))
                                    .subscribe(suggestions -> {
                                        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "query"});
                                        // Row ids are the list indexes 0 to n-1, and each row's
                                        // "query" value is the suggestion text.
                                        for (int i = 0; i < suggestions.size(); i++) cursor.addRow(new Object[]{i, suggestions.get(i)});
                                        suggestionsAdapter.changeCursor(cursor);
                                    }, Throwable::printStackTrace);
                        } else
                            suggestionsAdapter.changeCursor(emptyCursor);
                        // Both text callbacks return false.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }
                });
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing here keeps a pending rating reply from opening dialogs for a destroyed
        // activity.
        if (ratingDisposable != null && !ratingDisposable.isDisposed())
            ratingDisposable.dispose();
        // The bridge and PremiumManager are released after the premium listener is cleared. The
        // purchase listener is not cleared here.
        PlayerBridge.release();
        PremiumManager.setPremiumListener((PremiumManager.PremiumListener) null);
        PremiumManager.release(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A submitted search arrives as ACTION_SEARCH with the text in SearchManager.QUERY. It is
        // shown through showItems, then the SearchView is emptied and iconified.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            showItems(query);
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled, the code used by showAllMusics and showDownloadedMusics.
        switch (requestCode) {
            case 1:
                for (int grantResult : grantResults) {
                    // A single denied permission shows the toast and returns, leaving pendingTask
                    // in place for a later grant.
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, getString(R.string.permissions), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The pending task runs once and is then set to null, so a later grant does not
                // run it again.
                if (AppConfig.getInstance().pendingTask != null) {
                    //Run pending task
                    PendingActionRunner.run(AppConfig.getInstance().pendingTask, this);
                    //Clear
                    AppConfig.getInstance().pendingTask = null;
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, after onCreate has already called start().
        PremiumManager.refresh();
    }

    @Override
    public void connectPlayer() {
        // Registers this activity as a host only when the holder is a
        // BackgroundPlayer.PlayerBinder; disconnectPlayer undoes it.
        if (playerHolder != null) {
            if (playerHolder instanceof BackgroundPlayer.PlayerBinder)
                ((BackgroundPlayer.PlayerBinder) playerHolder).addHost(this);
        }
    }

    void showStartupDialogs() {
        // A guard for callers that arrive without config; onCreate only calls this online, where
        // config is already set.
        if (AppConfig.getInstance().config == null)
            return;

        DrawerConfig.StartupPopup popupStartup = AppConfig.getInstance().config.content.startupPopup;
        // Shown only when a non-empty packageName is configured. Confirming opens the store page
        // for that package.
        if (popupStartup != null && popupStartup.packageName != null && popupStartup.packageName.length() > 0) {
            ConfirmDialog startupDialog = new ConfirmDialog(MainActivity.this, () -> openPlayStore(popupStartup.packageName));
            startupDialog.setTitleText(popupStartup.title);
            startupDialog.setMessage(popupStartup.message);
            startupDialog.setDismissible(popupStartup.dismissible);
            startupDialog.setNegativeText(popupStartup.negativeText);
            startupDialog.setPositiveText(popupStartup.positiveText);
            startupDialog.setNegativeVisible(popupStartup.negativeVisible);
            startupDialog.show();
        }

        DrawerConfig.PromoPopup promoPopup = AppConfig.getInstance().config.content.updatePopup;

        // 103 is the version code of this build
        if (103 < AppConfig.getInstance().config.content.latestVersionCode) {
            // Shown when config's latestVersionCode is above 103. For example, 104 shows this
            // dialog and 103 does not; confirming opens this app's store page.
            ConfirmDialog promoDialog = new ConfirmDialog(MainActivity.this, () -> openPlayStore(getPackageName()));
            promoDialog.setTitleText(promoPopup.title);
            promoDialog.setMessage(promoPopup.message);
            promoDialog.setDismissible(promoPopup.dismissible);
            promoDialog.setNegativeText(promoPopup.negativeText);
            promoDialog.setPositiveText(promoPopup.positiveText);
            promoDialog.setNegativeVisible(promoPopup.negativeVisible);
            promoDialog.show();
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        // Each popup is keyed by its id in preferences. For example, id 7 uses "popup-7".
        for (DrawerConfig.Popup popup : AppConfig.getInstance().config.content.popups) {
            // A seen flag only suppresses popups whose frequency is "single"; any other frequency
            // is checked on every start.
            if (settings.getBoolean(String.format(Locale.getDefault(), "popup-%d", popup.id), false) && popup.frequency.equals("single"))
                continue;

            // The flag is written before the condition is tested, so a "single" popup is marked as
            // seen even when its condition stops it from showing.
            SharedPreferences.Editor popEditor = settings.edit();
            popEditor.putBoolean(String.format(Locale.getDefault(), "popup-%d", popup.id), true);
            popEditor.apply();

            // An operator other than "all", "ge" or "le" shows nothing.
            if (popup.condition.operator.equals("all"))
                showPopup(popup);
            else if (popup.condition.operator.equals("ge")) {
                // "ge" shows when 103 is at least versionCode. For example, versionCode 100 shows
                // and 110 does not.
                if (103 >= popup.condition.versionCode)
                    showPopup(popup);
            } else if (popup.condition.operator.equals("le")) {
                // "le" shows when versionCode is at least 103. For example, versionCode 110 shows
                // and 100 does not.
                if (popup.condition.versionCode >= 103)
                    showPopup(popup);
            }
        }

        // Both are read once, before the request, and the lambda uses these snapshots. A stored
        // rating of -1 means none has been saved yet.
        int downloadCount = settings.getInt("downloads", 0);
        int ratingValue = settings.getInt("rating", -1);

        ratingDisposable = ApiClient.RatingService.getRating(getString(R.string.lang))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(ratingRequest -> {
                    if (!ratingRequest.rating.enabled)
                        return;
                    // Thresholds: with no rating saved, ask after more than 5 downloads. A stored
                    // 0 waits for more than 20, 1 for more than 15, 2 for more than 10 and 3 for
                    // more than 5. A stored 4 or 5 matches no case, so the prompt never returns.
                    if (ratingValue == -1) {
                        if (downloadCount > 5) {
                            RatingDialog ratingDialog = new RatingDialog(MainActivity.this, rating -> handleRatingChoice(rating, ratingRequest, settings));
                            ratingDialog.setTitleText(getString(R.string.title_rating));
                            ratingDialog.setMessage(ratingRequest.rating.firstMessage);
                            ratingDialog.show();
                        }
                    } else {
                        switch (ratingValue) {
                            case 0:
                                if (downloadCount > 20) {
                                    RatingDialog ratingDialog = new RatingDialog(MainActivity.this, rating -> handleRatingChoice(rating, ratingRequest, settings));
                                    ratingDialog.setTitleText(getString(R.string.title_rating));
                                    ratingDialog.setMessage(ratingRequest.rating.repeatMessage);
                                    ratingDialog.show();
                                }
                                break;
                            case 1:
                                if (downloadCount > 15) {
                                    RatingDialog ratingDialog = new RatingDialog(MainActivity.this, rating -> handleRatingChoice(rating, ratingRequest, settings));
                                    ratingDialog.setTitleText(getString(R.string.title_rating));
                                    ratingDialog.setMessage(ratingRequest.rating.repeatMessage);
                                    ratingDialog.show();
                                }
                                break;
                            case 2:
                                if (downloadCount > 10) {
                                    RatingDialog ratingDialog = new RatingDialog(MainActivity.this, rating -> handleRatingChoice(rating, ratingRequest, settings));
                                    ratingDialog.setTitleText(getString(R.string.title_rating));
                                    ratingDialog.setMessage(ratingRequest.rating.repeatMessage);
                                    ratingDialog.show();
                                }
                                break;
                            case 3:
                                if (downloadCount > 5) {
                                    RatingDialog ratingDialog = new RatingDialog(MainActivity.this, rating -> handleRatingChoice(rating, ratingRequest, settings));
                                    ratingDialog.setTitleText(getString(R.string.title_rating));
                                    ratingDialog.setMessage(ratingRequest.rating.repeatMessage);
                                    ratingDialog.show();
                                }
                                break;
                        }
                    }
                }, Throwable::printStackTrace);
    }

    //region Inner
    private void openPlayStore(String url) {
        Uri uri = Uri.parse("market://details?id=" + url);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack, and MULTIPLE_TASK with
        // NEW_DOCUMENT opens it as its own document task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException ex) {
            // When nothing handles the market scheme, the same package is opened as a web page. If
            // that also has no handler, the exception is not caught.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + url)));
        }
    }

    /**
     * The first argument becomes the toolbar title, while the fragment receives the second
     * argument first. From Home the category name is shown and the fragment gets (key, name).
     */
    public void showTitledItems(String title, String id) {
        if (searchView != null)
            searchView.clearFocus();
        if (searchDisposable != null && !searchDisposable.isDisposed())
            searchDisposable.dispose();
        drawerLayout.closeDrawer(leftDrawer);
        setTitle(title);
        InfoItemsFragment fragment = new InfoItemsFragment(id, title);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainer.getId(), fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    public void showCategory(String title) {
        // A category opened this way behaves exactly like a typed search.
        showItems(title);
    }

    @Override
    public void showCategoryWithTitle(String id, String title) {
        // Passes title as the first argument, so the list's title becomes the toolbar title and its id is fetched.
        showTitledItems(title, id);
    }

    /**
     * The search counterpart of showTitledItems. It clears search focus and any pending suggestion
     * request before changing screens.
     */
    public void showItems(String query) {
        if (searchView != null)
            searchView.clearFocus();
        if (searchDisposable != null && !searchDisposable.isDisposed())
            searchDisposable.dispose();
        drawerLayout.closeDrawer(leftDrawer);
        setTitle(query);
        InfoItemsFragment fragment = new InfoItemsFragment(query);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(fragmentContainer.getId(), fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    private void showPopup(DrawerConfig.Popup popup) {
        // The confirm action depends on actionType: "app" opens the store for actionTarget, "url"
        // opens it in the browser, and "purchase" opens PurchaseDialog. Any other type does
        // nothing on confirm.
        ConfirmDialog dialog = new ConfirmDialog(MainActivity.this, () -> {
            if (popup.actionType.equals("app"))
                openPlayStore(popup.actionTarget);
            else if (popup.actionType.equals("url"))
                openInBrowser(popup.actionTarget);
            else if (popup.actionType.equals("purchase"))
                new PurchaseDialog(MainActivity.this).show();
        });
        dialog.setTitleText(popup.title);
        dialog.setMessage(popup.message);
        dialog.setDismissible(popup.dismissible);
        dialog.setNegativeText(popup.negativeText);
        dialog.setPositiveText(popup.positiveText);
        dialog.setNegativeVisible(popup.negativeVisible);
        dialog.show();
    }

    /**
     * The choice is saved and the download count reset, so showStartupDialogs measures its next
     * threshold from this moment.
     */
    private void handleRatingChoice(int rating, RatingResponse ratingRequest, SharedPreferences settings) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("rating", rating);
        editor.putInt("downloads", 0);
        editor.apply();

        switch (rating) {
            case 1:
                // Ratings 1 to 3 each show that star's message, and confirming opens
                // ContactDialog.
                ConfirmDialog d1 = new ConfirmDialog(MainActivity.this, () -> new ContactDialog(MainActivity.this).show());
                d1.setTitleText(getString(R.string.title_rating));
                d1.setMessage(ratingRequest.rating.oneStarMessage);
                d1.show();
                break;
            case 2:
                ConfirmDialog d2 = new ConfirmDialog(MainActivity.this, () -> new ContactDialog(MainActivity.this).show());
                d2.setTitleText(getString(R.string.title_rating));
                d2.setMessage(ratingRequest.rating.twoStarMessage);
                d2.show();
                break;
            case 3:
                ConfirmDialog d3 = new ConfirmDialog(MainActivity.this, () -> new ContactDialog(MainActivity.this).show());
                d3.setTitleText(getString(R.string.title_rating));
                d3.setMessage(ratingRequest.rating.threeStarMessage);
                d3.show();
                break;
            case 4:
                // Ratings 4 and 5 show a dismissible dialog with no negative button; its rate
                // button opens this app's store page. Any other value is saved but shows nothing.
                ConfirmDialog d4 = new ConfirmDialog(MainActivity.this, () -> openPlayStore(getPackageName()));
                d4.setDismissible(true);
                d4.setTitleText(getString(R.string.title_rating));
                d4.setNegativeVisible(false);
                d4.setPositiveText(getString(R.string.btn_rate));
                d4.setMessage(ratingRequest.rating.fourStarMessage);
                d4.show();
                break;
            case 5:
                ConfirmDialog d5 = new ConfirmDialog(MainActivity.this, () -> openPlayStore(getPackageName()));
                d5.setDismissible(true);
                d5.setTitleText(getString(R.string.title_rating));
                d5.setNegativeVisible(false);
                d5.setPositiveText(getString(R.string.btn_rate));
                d5.setMessage(ratingRequest.rating.fiveStarMessage);
                d5.show();
                break;
        }
    }

    @Override
    public void onPremiumChanged(boolean value) {
        // Ads are enabled exactly when value is true, so true is the branch that builds the ad
        // objects below.
        PremiumManager.getInstance().setAdsEnabled(value);
        if (!value) {
            DrawerConfig.DrawerItem item = new DrawerConfig.DrawerItem(getString(R.string.p_look));
            item.setId(99);
            // Both branches append a new id-99 row and then call notifyDataSetChanged on the
            // adapter, so each call adds one more premium row.
            menuAdapter.addItem(item);
            menuAdapter.notifyDataSetChanged();
        } else {
            DrawerConfig.DrawerItem item = new DrawerConfig.DrawerItem(getString(R.string.p_buy));
            item.setId(99);
            menuAdapter.addItem(item);
            menuAdapter.notifyDataSetChanged();
            //Initiate ads
            if (AppConfig.getInstance().config != null) {
                if (AppConfig.getInstance().config.ads.secondInterstitialId != null && AppConfig.getInstance().config.ads.secondInterstitialId.length() > 0) {//Second interstitial
                    secondInterstitialAd = new InterstitialAd(MainActivity.this);
                    // The listener's onAdLoaded callback calls show() on this same object, after
                    // the super call.
                    secondInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            secondInterstitialAd.show();
                        }
                    });
                    // A fresh AdRequest is passed right after the id is set. The first
                    // interstitialAd below gets its AdRequest only later, in maybeShowAd.
                    secondInterstitialAd.setAdUnitId(AppConfig.getInstance().config.ads.secondInterstitialId);
                    com.google.android.gms.ads.AdRequest ad = new com.google.android.gms.ads.AdRequest.Builder().build();
                    secondInterstitialAd.loadAd(ad);
                }
                if (AppConfig.getInstance().config.ads.nativeAdId != null && AppConfig.getInstance().config.ads.nativeAdId.length() > 0) {//Native ad
                    // The loader is given adContainer. The returned object is not kept.
                    new NativeAdLoader(MainActivity.this, AppConfig.getInstance().config.ads.nativeAdId, adContainer);
                }
                if (AppConfig.getInstance().config.ads.interstitialId != null && AppConfig.getInstance().config.ads.interstitialId.length() > 0) {//Interstitial
                    interstitialAd = new InterstitialAd(MainActivity.this);
                    interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            interstitialAd.show();
                        }
                    });
                    interstitialAd.setAdUnitId(AppConfig.getInstance().config.ads.interstitialId);
                }
                // A blank or whitespace-only URL shows no image ad. The click handler is only set
                // when imageAdLink is non-null.
                if (AppConfig.getInstance().config.ads.imageAdUrl != null && AppConfig.getInstance().config.ads.imageAdUrl.trim().length() > 0) {//Custom ad
                    // As with the interstitial URL, 1 limits the image ad to builds whose
                    // R.string.lang is "tr".
                    if (AppConfig.getInstance().config.ads.imageAdTrOnly == 1) {
                        if (getString(R.string.lang).equalsIgnoreCase("tr")) {
                            if (AppConfig.getInstance().config.ads.imageAdLink != null)
                                imgAdContainer.setOnClickListener(v -> openInBrowser(AppConfig.getInstance().config.ads.imageAdLink));
                            imgAdContainer.setVisibility(View.VISIBLE);
                            ImageLoader.with(this).load(AppConfig.getInstance().config.ads.imageAdUrl).into(imgAd);
                        }
                    } else {
                        if (AppConfig.getInstance().config.ads.imageAdLink != null)
                            imgAdContainer.setOnClickListener(v -> openInBrowser(AppConfig.getInstance().config.ads.imageAdLink));
                        imgAdContainer.setVisibility(View.VISIBLE);
                        ImageLoader.with(this).load(AppConfig.getInstance().config.ads.imageAdUrl).into(imgAd);
                    }
                }
            }

        }
    }

    @Override
    public void onPurchaseCompleted(com.android.billingclient.api.Purchase purchases) {
        // The string from getSku() is compared case-insensitively. Only "monthly_premium" and
        // "one_time_premium" are handled; any other value does nothing.
        if (purchases.getSku().equalsIgnoreCase("monthly_premium")) {
            PremiumManager.getInstance().setAdsEnabled(false);
            Toast.makeText(MainActivity.this, getString(R.string.p_monthly_success), Toast.LENGTH_LONG).show();
            // After one second the activity starts a new copy of itself and finishes, so onCreate
            // runs again with ads already disabled.
            new Handler().postDelayed(() -> {
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }, 1000);
        } else if (purchases.getSku().equalsIgnoreCase("one_time_premium")) {
            PremiumManager.getInstance().setAdsEnabled(false);
            Toast.makeText(MainActivity.this, getString(R.string.p_one_time_success), Toast.LENGTH_LONG).show();
            new Handler().postDelayed(() -> {
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }, 1000);
        }
    }
    //endregion
}
