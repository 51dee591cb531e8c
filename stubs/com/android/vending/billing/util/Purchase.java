/*
 * Stand-in for the store's purchase record, under the names the app calls it by.
 */
package com.android.vending.billing.util;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    /**
     * The product id.
     */
    public String b() {
        return sku;
    }
}
