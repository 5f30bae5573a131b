// Stand-in for the Google Mobile Ads SDK, not the real SDK.
package com.google.android.gms.ads;

/** A request for one ad; carries nothing. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
