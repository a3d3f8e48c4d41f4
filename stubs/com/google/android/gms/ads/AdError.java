/*
 * Stand-in for Google Mobile Ads, which no registry here serves: only the members the app calls.
 * There is no ad server, so an ad never fills.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
