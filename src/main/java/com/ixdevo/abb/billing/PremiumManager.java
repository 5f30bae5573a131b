/*
 * A single instance wraps the billing client. init has to run before start or purchase, since both
 * use the client without checking it. start connects and, once setup answers OK, queries owned
 * purchases of both types and reports what it finds; refresh reports only when the answer differs
 * from the stored state. Purchases started through launchBillingFlow come back to
 * onPurchasesUpdated, which marks premium and forwards each purchase. The listeners are static, so
 * only one of each is kept and setting a new one replaces the old.
 */
package com.ixdevo.abb.billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.ixdevo.abb.R;

import java.util.List;

/**
 * Whether premium (monthly_premium or one_time_premium) was bought through Play Billing, and
 * whether ads show. Tells the listeners what it finds and starts purchases.
 */
public class PremiumManager implements PurchasesUpdatedListener {

    public interface PremiumListener {
        /** value is true when no premium purchase was found: ads and the buy row show. */
        void onPremiumChanged(boolean value);
    }

    public interface PurchaseListener {
        void onPurchaseCompleted(Purchase purchase);
    }

    private static final PremiumManager INSTANCE = new PremiumManager();
    private static PremiumListener premiumListener;
    private static PurchaseListener purchaseListener;

    private BillingClient client;
    private Context context;
    private boolean premium;
    private boolean adsEnabled;

    public static PremiumManager getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        // The application context outlives any activity, so the toast in onPurchasesUpdated still
        // has a context when it runs later.
        INSTANCE.context = context.getApplicationContext();
        INSTANCE.client = BillingClient.newBuilder(context).setListener(INSTANCE).build();
    }

    public static void setPremiumListener(PremiumListener listener) {
        premiumListener = listener;
    }

    public static void setPurchaseListener(PurchaseListener listener) {
        purchaseListener = listener;
    }

    /** Connects; once set up, the premium state found is reported. */
    public static void start() {
        INSTANCE.client.startConnection(code -> {
            if (code == BillingResponse.OK)
                INSTANCE.query(true);
        });
    }

    /** Queries again and reports only a change. */
    public static void refresh() {
        if (INSTANCE.client != null)
            INSTANCE.query(false);
    }

    public static void release(Context context) {
        if (INSTANCE.client != null)
            INSTANCE.client.endConnection();
    }

    /** Starts buying sku; onPurchasesUpdated hears how it ended. */
    public static void purchase(Activity activity, String sku) {
        // Only monthly_premium is bought as a subscription. Any other sku is bought as a one-time
        // product.
        String type = sku.equals("monthly_premium") ? SkuType.SUBS : SkuType.INAPP;
        INSTANCE.client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(sku).setType(type).build());
    }

    private void query(boolean report) {
        boolean found = false;
        // Queries in-app products and then subscriptions. A single purchase of either premium sku
        // in either list makes found true.
        for (String type : new String[]{SkuType.INAPP, SkuType.SUBS})
            for (Purchase purchase : client.queryPurchases(type).getPurchasesList())
                found |= purchase.getSku().equals("monthly_premium") || purchase.getSku().equals("one_time_premium");
        // start passes true, so even an unchanged state is reported. refresh passes false, so with
        // premium true and found true nothing is reported.
        if (report || found != premium) {
            premium = found;
            if (premiumListener != null)
                premiumListener.onPremiumChanged(!found);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // An OK update with a purchase list sets premium for whatever that list holds. Any other
        // code, or a null list, only shows the toast.
        if (responseCode == BillingResponse.OK && purchases != null) {
            premium = true;
            for (Purchase purchase : purchases)
                if (purchaseListener != null)
                    purchaseListener.onPurchaseCompleted(purchase);
        } else
            Toast.makeText(context, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Changes only through setAdsEnabled; query leaves it alone.
     */
    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }
}
