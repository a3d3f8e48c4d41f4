/*
 * Stores one string in a private preferences file: the list screen writes it on Apply and the live
 * wallpaper engine reads it. When nothing is stored yet, the bundled wallpaper's URI is returned.
 */
package com.talvilin.videowallpaper.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvilin.videowallpaper.ResourceIds;

/**
 * The id of the wallpaper that the live wallpaper plays: the basic wallpaper's value, or a
 * downloaded file's name.
 */
public class WallpaperPreference {
    private static final String KEY_LIVE_WALLPAPER = "live_wallpaper";

    private final SharedPreferences preferences;

    public WallpaperPreference(Context context) {
        preferences = context.getSharedPreferences("wallpaper", Context.MODE_PRIVATE);
    }

    public void setLiveWallpaper(String id) {
        // apply writes to disk in the background, but later reads in the same process see the new
        // value at once.
        preferences.edit().putString(KEY_LIVE_WALLPAPER, id).apply();
    }

    public String getLiveWallpaper() {
        return preferences.getString(KEY_LIVE_WALLPAPER, ResourceIds.BASIC_WALLPAPER);
    }
}
