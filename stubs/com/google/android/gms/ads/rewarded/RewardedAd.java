/*
 * Stand-in for Google Mobile Ads, which no registry here serves: only the members the app calls.
 * There is no ad server, so an ad never fills.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private final String adUnitId;
    private AdRequest request;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Records the request; no ad ever arrives for it. */
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        // The callback is ignored, so no load outcome is reported; the SDK reports one.
        this.request = request;
    }

    public boolean isLoaded() {
        return false;
    }

    /** There is never an ad to show: the failure goes to the callback. */
    public void show(Activity activity, RewardedAdCallback callback) {
        callback.onRewardedAdFailedToShow(new AdError(0, "No ad loaded"));
    }
}
