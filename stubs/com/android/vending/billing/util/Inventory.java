/*
 * Stand-in for the store's billing inventory, under the names the app calls it by. It answers
 * unpaid: only a test's own call puts a purchase in it.
 */
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * True when the item is owned.
     */
    public boolean a(String sku) {
        return purchases.containsKey(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.b(), purchase);
    }
}
