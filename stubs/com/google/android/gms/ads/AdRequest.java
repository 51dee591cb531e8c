/*
 * Stand-in for the ad service's request (the ad service is not rebuilt and has no server here).
 * It carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /** The code a load reports when no ad can be had. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
