/*
 * Stand-in for the store's in-app billing helper, under the names the app calls it by. Billing is
 * not rebuilt: it answers unpaid, so a purchase flow always reports a failed result.
 */
package com.android.vending.billing.util;

import android.app.Activity;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Ends any earlier asynchronous operation; the stand-in has none.
     */
    public void a() {
    }

    /**
     * Starts a purchase flow, which fails at once: nothing can be bought here.
     */
    public void a(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing unavailable"), null);
        }
    }
}
