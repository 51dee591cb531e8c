/*
 * Stand-in for the store's billing inventory, under the names the app calls it by. It answers
 * unpaid: nothing is ever owned.
 */
package com.android.vending.billing.util;

public class Inventory {

    /**
     * True when the item is owned.
     */
    public boolean a(String sku) {
        return false;
    }
}
