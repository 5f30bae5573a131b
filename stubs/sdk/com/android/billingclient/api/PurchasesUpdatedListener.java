// Stand-in for the Google Play Billing Library 1.x, not the real SDK.
package com.android.billingclient.api;

import java.util.List;

/** Hears the outcome of a purchase flow. */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
