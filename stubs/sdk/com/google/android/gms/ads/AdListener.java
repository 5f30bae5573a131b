// Stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads;

/** Callbacks of an ad. */
public abstract class AdListener {

    public void onAdLoaded() {
    }
}
