/*
 * Sends the user to the system screen for setting a live wallpaper, with this app's service
 * preselected. The calling activity is finished afterwards when asked.
 */
package com.talvilin.videowallpaper.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.talvilin.videowallpaper.engine.VideoWallpaperService;

/**
 * Opens the system live-wallpaper picker at this app's live wallpaper, or the general
 * live-wallpaper chooser where the picker is missing.
 */
public class LiveWallpaperChooser {
    private final Activity activity;
    private final boolean finishActivity;

    public LiveWallpaperChooser(Activity activity, boolean finishActivity) {
        this.activity = activity;
        this.finishActivity = finishActivity;
    }

    /**
     * NetworkUtil uses this too when it checks for the current wallpaper, so both compare against
     * the same component.
     */
    public static ComponentName getComponent(Context context) {
        return new ComponentName(context, VideoWallpaperService.class);
    }

    public void show() {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, getComponent(activity));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
        }

        if (finishActivity) {
            activity.finish();
        }
    }
}
