/*
 * Two system checks: whether any network is connected, and whether the running live wallpaper is
 * this app's service.
 */
package com.talvilin.videowallpaper.util;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity, and whether this app's live wallpaper is the current one.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isLiveWallpaperSet(Context context) {
        WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
        // A static image wallpaper has no WallpaperInfo, so it counts as not set.
        return info != null && info.getComponent().equals(LiveWallpaperChooser.getComponent(context));
    }
}
