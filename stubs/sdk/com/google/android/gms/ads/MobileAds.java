// Stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;

/** SDK start-up; nothing to set up here. */
public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}
