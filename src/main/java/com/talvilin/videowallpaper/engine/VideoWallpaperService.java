/*
 * Runs the live wallpaper. Each engine creates a player when its surface appears, plays the id
 * read from preferences, and releases the player when the surface goes away. The played id is
 * kept, so becoming visible again replays only when the stored id has changed since.
 */
package com.talvilin.videowallpaper.engine;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.talvilin.videowallpaper.preference.WallpaperPreference;

/**
 * This app's live wallpaper: plays the wallpaper that Apply stored.
 */
public class VideoWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    private class VideoEngine extends Engine {
        private final WallpaperPreference preference = new WallpaperPreference(VideoWallpaperService.this);
        private WallpaperEngineBase player;
        private String playing;

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            player = new WallpaperEngineBase(VideoWallpaperService.this, holder);
            playStored();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // A wallpaper applied while this one runs is picked up when it is seen again.
            if (visible && player != null && !preference.getLiveWallpaper().equals(playing)) {
                playStored();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            if (player != null) {
                player.release();
                player = null;
            }
        }

        /**
         * Needs player to be set. playing is updated first, so the next visibility check compares
         * against this id.
         */
        private void playStored() {
            playing = preference.getLiveWallpaper();
            player.play(playing);
        }
    }
}
