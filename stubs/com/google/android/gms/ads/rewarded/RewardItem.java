/*
 * Stand-in for Google Mobile Ads, which no registry here serves: only the members the app calls.
 * There is no ad server, so an ad never fills.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
