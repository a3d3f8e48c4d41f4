/*
 * Stand-in for Google Mobile Ads, which no registry here serves: only the members the app calls.
 * There is no ad server, so an ad never fills.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
    }
}
