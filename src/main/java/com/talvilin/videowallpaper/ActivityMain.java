/*
 * Builds the list that the wallpaper pager opens with and hands it over. The bundled wallpaper
 * always sits at index 0, followed by one remote entry per name in the string array. The list
 * activity is started at position 0 and this one finishes, so it does not stay in the back stack.
 */
package com.talvilin.videowallpaper;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talvilin.videowallpaper.data.model.WallpaperItem;

import java.util.ArrayList;

/**
 * Launcher: builds the wallpaper list, the bundled basic wallpaper first, then the remote ones
 * named in the settings, and opens it in ActivityLWPList.
 */
public class ActivityMain extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        ArrayList<WallpaperItem> wallpapers = new ArrayList<>();
        wallpapers.add(new WallpaperItem(ResourceIds.BASIC_THUMBNAIL, ResourceIds.BASIC_WALLPAPER));

        String server = getString(ResourceIds.WALLPAPER_SERVER);
        for (String name : getResources().getStringArray(ResourceIds.REMOTE_WALLPAPERS)) {
            // The server string is used as a plain prefix, so it must end with a slash: the name
            // "ocean" gives server + "ocean.png" and server + "ocean.mp4".
            wallpapers.add(new WallpaperItem(server + name + ".png", server + name + ".mp4"));
        }

        Intent intent = new Intent(this, ActivityLWPList.class);
        intent.putExtra(IntentExtras.EXTRA_WALLPAPERS, wallpapers);
        intent.putExtra(IntentExtras.EXTRA_POSITION, 0);
        startActivity(intent);
        finish();
    }
}
