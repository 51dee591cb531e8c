/*
 * Stand-in for the ad service's listener (the ad service is not rebuilt and has no server here).
 * Every callback is empty; subclasses override the ones they need.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
