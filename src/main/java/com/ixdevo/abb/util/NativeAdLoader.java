package com.ixdevo.abb.util;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads one AdMob banner for adUnitId into container and shows the container.
 */
public class NativeAdLoader {

    public NativeAdLoader(Activity activity, String adUnitId, LinearLayout container) {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.loadAd(new AdRequest.Builder().build());
        container.addView(adView);
        container.setVisibility(View.VISIBLE);
    }
}
