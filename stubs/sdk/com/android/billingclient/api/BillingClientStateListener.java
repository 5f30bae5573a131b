// Stand-in for the Google Play Billing Library 1.x, not the real SDK.
package com.android.billingclient.api;

/** Hears the end of BillingClient's set-up. */
public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);
}
