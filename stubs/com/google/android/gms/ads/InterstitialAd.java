/*
 * Stand-in for Google Mobile Ads, which no registry here serves: only the members the app calls.
 * There is no ad server, so an ad never fills.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private AdRequest request;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Records the request; no ad ever arrives for it. */
    public void loadAd(AdRequest request) {
        // No listener callback fires here, whereas the SDK calls onAdLoaded or onAdFailedToLoad.
        this.request = request;
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is loaded, so nothing is shown. */
    public void show() {
    }
}
