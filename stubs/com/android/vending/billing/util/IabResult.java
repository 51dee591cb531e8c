/*
 * Stand-in for the store's billing result, under the names the app calls it by.
 */
package com.android.vending.billing.util;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /**
     * True when the call failed.
     */
    public boolean c() {
        return response != 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (" + response + ")";
    }
}
