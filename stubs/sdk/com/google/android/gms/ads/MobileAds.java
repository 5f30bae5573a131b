// Stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** SDK start-up; only logs the app id. */
public class MobileAds {

    public static void initialize(Context context, String appId) {
        Log.d("MobileAds", "initialize " + appId);
    }
}
