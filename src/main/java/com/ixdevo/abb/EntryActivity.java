/*
 * Sets the music download directory, then fetches the remote config on an IO thread. On the main
 * thread it stores the config in AppConfig, or stores null and turns offline mode on when the
 * fetch fails, and then opens the main screen. Either outcome ends in openMain, and the launcher
 * finishes itself there. onDestroy disposes the fetch if the activity goes away before an answer
 * comes.
 */
package com.ixdevo.abb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.ixdevo.abb.api.ApiClient;
import com.ixdevo.abb.player.MainActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

/**
 * The launcher: loads the remote config into AppConfig (offline mode when it can't), then opens
 * MainActivity. A URL given as its data (from a notification) is opened after that.
 */
public class EntryActivity extends Activity {

    private Disposable configDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is Music/<app name> in public storage. DownloadAction builds its target
        // directory from this value, so it has to be set before any download runs.
        AppConfig.getInstance().musicDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), getString(R.string.app_name)).getAbsolutePath();
        configDisposable = ApiClient.getConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(config -> {
                    AppConfig.getInstance().setConfig(config);
                    AppConfig.getInstance().offlineMode = false;
                    openMain();
                }, error -> {
                    // setConfig(null) clears both config and settings, so readers have to check
                    // for null while offlineMode is true.
                    AppConfig.getInstance().setConfig(null);
                    AppConfig.getInstance().offlineMode = true;
                    openMain();
                });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // The view intent for the launch URL starts after MainActivity, so it opens on top of it.
        Uri data = getIntent().getData();
        if (data != null)
            startActivity(new Intent(Intent.ACTION_VIEW, data));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing drops the pending callbacks, so openMain can't run on an activity that is
        // already destroyed.
        if (configDisposable != null) configDisposable.dispose();
    }
}
