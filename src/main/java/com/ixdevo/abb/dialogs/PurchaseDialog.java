package com.ixdevo.abb.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.ixdevo.abb.R;
import com.ixdevo.abb.billing.PremiumManager;

/**
 * Offers monthly_premium and one_time_premium; a choice is bought through PremiumManager, which
 * says so in a Toast when the purchase does not complete.
 */
public class PurchaseDialog {

    private final Context context;

    public PurchaseDialog(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.p_buy)
                .setItems(R.array.purchase_items, (d, which) ->
                        PremiumManager.purchase((Activity) context, which == 0 ? "monthly_premium" : "one_time_premium"))
                .show();
    }
}
